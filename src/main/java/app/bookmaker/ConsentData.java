package app.bookmaker;

/**
 * Consent state handed to the market area when it is opened. The market tab takes it in its
 * constructor; the drawer opens the market with none (null), after asking the application to
 * provide the consent form itself.
 */
public class ConsentData {
}
