/*
 * Six named event kinds, from a view appearing to disappearing.
 */
package de.pelnevan.comuniodroid.compat;

public enum IOLEventType {
	ViewAppeared,
	DataRefresh,
	DocumentOpen,
	GameAction,
	ViewRefreshed,
	ViewDisappeared
}
