/*
 * Lists kinds of UI events as plain enum constants with no behavior.
 */
package app.ui;

public enum UiEvent {
    ViewAppeared, DataRefresh, DocumentOpen, GameAction, ViewRefreshed, ViewDisappeared
}
