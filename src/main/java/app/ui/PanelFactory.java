/*
 * One static factory method whose result callers must check for null; as shown, it always returns
 * null.
 */
package app.ui;

import android.view.View;

/**
 * Builds the partner vote panel that the market shows above its filters for German accounts with
 * the man-of-the-match option (AppSession.isGermanDefault). The app carries no address for that
 * panel, so there is none to build and the market is shown without it.
 */
public class PanelFactory {

    /**
     * Returns the panel view, or null when there is no panel to show.
     */
    public static View createPanel(BaseAdActivity activity) {
        return null;
    }
}
