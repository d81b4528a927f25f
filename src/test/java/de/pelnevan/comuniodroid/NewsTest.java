/*
 * Drives the news area end to end through AppDriver. Each test logs a seed account in, opens the
 * news drawer area and waits for a known headline. It then types, taps and clicks views, and
 * checks both the visible texts and the records in the server's world data. The two private
 * helpers find poll views by walking the decor view tree with a predicate, so they rely on the
 * label or title view and its radio or vote button sharing one ancestor. AppSession statics
 * outlive a test, so the blog test saves them and restores them in a finally block.
 */
package de.pelnevan.comuniodroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
// real text layout, so that a tap lands on a link in a news text
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsTest {

    /**
     * Rebuilt before every test by setUp; the tests reach the server's world data through its
     * server field.
     */
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    /** Logs in and opens the news area from the drawer, waiting until the given text shows. */
    private ActivityComunio openNews(String user, String password, String shown) throws Exception {
        ActivityComunio main = LoginTest.login(app, user, password);
        // openArea reports whether the drawer item could be selected; asserting it stops the test
        // at the drawer rather than inside the wait that follows.
        assertTrue(AppDriver.openArea(main, R.id.tab_msg));
        // Waiting for a headline means the list has been loaded before any helper searches the
        // view tree for rows in it.
        AppDriver.waitFor(() -> AppDriver.visibleTexts(main).contains(shown));
        return main;
    }


    /** The radio button of the poll option with the given label. */
    private static RadioButton option(ActivityComunio main, String label) {
        // An option label may carry a leading "* ", which marks the option already voted (the vote
        // test waits for that form), so the prefix is stripped before comparing with the plain
        // label.
        View row = AppDriver.find(main.getWindow().getDecorView(), v -> v.findViewById(R.id.option_label) != null
                && label.equals(((TextView) v.findViewById(R.id.option_label)).getText().toString().replace("* ", "")));
        return row.findViewById(R.id.radio_selector);
    }

    /** The vote button of the poll shown with the given question. */
    private static View voteButton(ActivityComunio main, String question) {
        // Polls are told apart by their question text, because one news list can hold more than
        // one poll.
        View poll = AppDriver.find(main.getWindow().getDecorView(), v -> v.findViewById(R.id.poll_title) != null
                && ((TextView) v.findViewById(R.id.poll_title)).getText().toString().equals(question));
        return poll.findViewById(R.id.poll_vote_button);
    }

    @Test
    public void newsListShowsTheCommunitysNewsAndOwnPrivateMessages() throws Exception {
        ActivityComunio main = openNews("anna", "secret1", "Willkommen in der Kreisliga Nord");
        assertTrue(AppDriver.visibleTexts(main).contains("Tauschangebot"));
        assertTrue(AppDriver.visibleTexts(main).contains("Wer gewinnt das Derby?"));
        // A headline from another community must not appear in this account's list.
        assertFalse(AppDriver.visibleTexts(main).contains("Andere Liga"));

        // a tap on the link to Dora's page in Ben's news opens her sheet with her players
        app.server.world.list("market").put(new JSONObject().put("player", 9051).put("price", 1000000));
        // The matching text must be a Spanned with at least one URLSpan, or the cast and the [0]
        // below fail.
        TextView text = (TextView) AppDriver.find(main.getWindow().getDecorView(),
                v -> v instanceof TextView && ((TextView) v).getText().toString().contains("Doras Team"));
        Spanned spanned = (Spanned) text.getText();
        // The tap target is the first character of the first link span in the text.
        int at = spanned.getSpanStart(spanned.getSpans(0, spanned.length(), URLSpan.class)[0]);
        Layout layout = text.getLayout();
        // Layout coordinates start inside the padding, so the total left padding is added; the
        // extra 1 px moves the point into the character rather than onto its left edge.
        float x = layout.getPrimaryHorizontal(at) + 1 + text.getTotalPaddingLeft();
        // The baseline minus 1 px, shifted by the top padding, puts the point inside the line that
        // holds the link character.
        float y = layout.getLineBaseline(layout.getLineForOffset(at)) - 1 + text.getTotalPaddingTop();
        // A DOWN and then an UP at the same point form the tap; both events go straight to the
        // view's onTouchEvent.
        text.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        text.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // await returns the ledger activity that the link started.
        ActivityLedger sheet = app.await(ActivityLedger.class);
        AppDriver.waitFor(() -> AppDriver.visibleTexts(sheet).containsAll(List.of("Dora Lenz", "Vincent Ott", "Mika Dorn")));
        // a tap on one of her players, whom she has put on the market, opens an offer for him with a price
        View row = AppDriver.findText(sheet.getWindow().getDecorView(), "Vincent Ott");
        // Climbs from the name's text view up to its offerBar ancestor, which is the view that
        // gets clicked; the name must sit inside such a row.
        while (row.getId() != R.id.offerBar)
            row = (View) row.getParent();
        row.performClick();
        ActivityManageOffer offer = app.await(ActivityManageOffer.class);
        // The confirm label and the visible price panel show that the screen opened as an offer
        // for a listed player, which depends on the market entry added above.
        assertEquals(offer.getString(R.string.button_confirm_offer), ((TextView) offer.findViewById(R.id.button_confirm)).getText().toString());
        assertTrue(offer.findViewById(R.id.price_panel).isShown());
    }

    @Test
    public void postedNewsWithAPollIsListed() throws Exception {
        ActivityComunio main = openNews("anna", "secret1", "Willkommen in der Kreisliga Nord");
        // The compose overlay opens the entry form whose fields are filled next.
        main.findViewById(R.id.compose_overlay).performClick();
        ((EditText) main.findViewById(R.id.addNewsHeadline)).setText("Saisonabschluss");
        ((EditText) main.findViewById(R.id.addNewsData)).setText("Grillen am Sonntag.");
        ((EditText) main.findViewById(R.id.addNewsPollTitle)).setText("Wer kommt?");
        // The poll box must already hold at least two option rows; each row's pollOptionValue
        // field takes one answer.
        ViewGroup options = main.findViewById(R.id.addNewsPollBox);
        ((EditText) options.getChildAt(0).findViewById(R.id.pollOptionValue)).setText("Ich");
        ((EditText) options.getChildAt(1).findViewById(R.id.pollOptionValue)).setText("Leider nicht");
        // The duration button is pressed once; the only check on its effect is that the stored
        // poll has an endTime.
        main.findViewById(R.id.addNewsDurationMore).performClick();
        main.findViewById(R.id.newsSubmitButton).performClick();

        // The form is gone from the tree (newsEntry is null) and the new headline is listed, so
        // the post finished and the list was reloaded.
        AppDriver.waitFor(() -> main.findViewById(R.id.newsEntry) == null && AppDriver.visibleTexts(main).contains("Saisonabschluss"));
        assertTrue(AppDriver.visibleTexts(main).contains("Wer kommt?"));
        assertTrue(AppDriver.visibleTexts(main).contains("Leider nicht"));
        // The news record is looked up by title in the server's world; two stored options match
        // the two rows filled above.
        JSONObject poll = app.server.world.find("news", "title", "Saisonabschluss").getJSONObject("poll");
        assertEquals(2, poll.getJSONArray("options").length());
        assertTrue(poll.has("endTime"));
    }

    @Test
    public void anEmptyMessageIsRefusedBeforeSending() throws Exception {
        ActivityComunio main = openNews("anna", "secret1", "Willkommen in der Kreisliga Nord");
        // Counting the server's news before composing lets the test show that no entry was added.
        int before = app.server.world.list("news").length();
        main.findViewById(R.id.compose_overlay).performClick();
        ((EditText) main.findViewById(R.id.addNewsHeadline)).setText("Nur ein Titel");
        // Submits a headline with no message body.
        main.findViewById(R.id.newsSubmitButton).performClick();

        // The dialog shows the app's own sorry_no_message string, not a text from the server.
        AppDriver.awaitDialog(main.getString(R.string.sorry_no_message));
        assertEquals(before, app.server.world.list("news").length());
    }

    @Test
    public void aRefusedPostShowsTheServersMessage() throws Exception {
        ActivityComunio main = openNews("anna", "secret1", "Willkommen in der Kreisliga Nord");
        int before = app.server.world.list("news").length();
        main.findViewById(R.id.compose_overlay).performClick();
        ((EditText) main.findViewById(R.id.addNewsHeadline)).setText("   ");
        ((EditText) main.findViewById(R.id.addNewsData)).setText("Nur Leerzeichen im Titel.");
        // A headline of three spaces with a body gets past the app's own check, so the refusal
        // comes from the server and its message is shown as sent.
        main.findViewById(R.id.newsSubmitButton).performClick();

        AppDriver.awaitDialog("Title and message are required");
        assertEquals(before, app.server.world.list("news").length());
    }

    @Test
    public void aVoteCountsAndMarksThePollAsVoted() throws Exception {
        ActivityComunio main = openNews("anna", "secret1", "Wer gewinnt das Derby?");
        // Picks the option by its label, then votes with the button of the poll that has this
        // question.
        option(main, "Gast").performClick();
        voteButton(main, "Wer gewinnt das Derby?").performClick();

        // After the vote, the chosen option's label gains the "* " prefix that option() strips.
        AppDriver.waitFor(() -> AppDriver.visibleTexts(main).contains("* Gast"));
        // The vote button's text switches to poll_alreadyvoted once the vote counts.
        assertEquals(main.getString(R.string.poll_alreadyvoted),
                ((TextView) voteButton(main, "Wer gewinnt das Derby?")).getText().toString());
        // The vote count is read from the option_votes_text view in the radio button's parent row.
        assertEquals("1", ((TextView) ((View) option(main, "Gast").getParent()).findViewById(R.id.option_votes_text)).getText().toString());
    }

    @Test
    public void aVoteOnAnEndedPollShowsTheServersMessage() throws Exception {
        // The server holds this poll as already ended, so a vote is answered with its refusal text
        // in a dialog.
        ActivityComunio main = openNews("anna", "secret1", "Wer wird Herbstmeister?");
        option(main, "Anna").performClick();
        voteButton(main, "Wer wird Herbstmeister?").performClick();

        AppDriver.awaitDialog("The poll has ended");
    }

    @Test
    public void aCommentShowsUnderItsNews() throws Exception {
        ActivityComunio main = openNews("anna", "secret1", "Tauschangebot");
        // The search is limited to newsCard; the item is the view whose newswebdate view reads
        // exactly the headline.
        View item = AppDriver.find(main.findViewById(R.id.newsCard), v -> v.findViewById(R.id.newswebdate) != null
                && "Tauschangebot".contentEquals(((TextView) v.findViewById(R.id.newswebdate)).getText()));
        ((EditText) item.findViewById(R.id.newswebreplys)).setText("Gern, wen bietest du?");
        // newswebreply sends the text typed into newswebreplys.
        item.findViewById(R.id.newswebreply).performClick();

        // A comment shows as the author's display name, a colon and the text in one string, so
        // each visible string is checked with contains.
        AppDriver.waitFor(() -> AppDriver.visibleTexts(main).stream().anyMatch(t -> t.contains("Anna Berg: Gern, wen bietest du?")));
    }

    @Test
    public void aProManagerSendsAPrivateMessage() throws Exception {
        // A PRO account in another league; a private message needs a recipient chosen in the
        // spinner.
        ActivityComunio main = openNews("emil", "secret5", "Willkommen in der Profiliga");
        main.findViewById(R.id.compose_overlay).performClick();
        Spinner recipients = main.findViewById(R.id.addNewsForPlayerSpinner);
        // The recipient spinner is filled asynchronously; a count above one means entries beyond
        // the first have arrived.
        AppDriver.waitFor(() -> recipients.getCount() > 1);
        // Selects by the entry's label; if no entry matches, the selection stays where it was and
        // the recipient check below fails.
        for (int i = 0; i < recipients.getCount(); i++)
            if ("Frida Haas".equals(recipients.getItemAtPosition(i)))
                recipients.setSelection(i);
        ((EditText) main.findViewById(R.id.addNewsHeadline)).setText("Nur fuer dich");
        ((EditText) main.findViewById(R.id.addNewsData)).setText("Tausch gefaellig?");
        main.findViewById(R.id.newsSubmitButton).performClick();

        AppDriver.waitFor(() -> main.findViewById(R.id.newsEntry) == null && AppDriver.visibleTexts(main).contains("Nur fuer dich"));
        // The stored news keeps the recipient's account id in its to field.
        assertEquals(1006, app.server.world.find("news", "title", "Nur fuer dich").getInt("to"));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void theBlogAndCupInfoPagesListTheServedFeeds() throws Exception {
        // The app detects the device language once per process; Robolectric keeps the process
        // between tests, so this German device starts with the language undetected.
        String language = AppSession.languageCode;
        // Both statics are saved so the finally block can restore them for later tests in the same
        // process.
        boolean germanMode = AppSession.germanMode;
        // Clearing the language code makes the app detect the language again, here from the de-rDE
        // qualifier.
        AppSession.languageCode = "";
        // the blog's second item comes without its author
        String feed = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/pages/feed")), "UTF-8");
        // String.replace drops every occurrence of that exact author line plus newline plus the
        // start of the description, so it depends on the file's line layout; the replaced text is
        // built on each request from the file read once above.
        app.server.endpoint("feed/", (r, w) -> feed.replace("<dc:creator>Redaktion</dc:creator>\n<description>Der", "<description>Der"));
        try {
            ActivityComunio main = openNews("anna", "secret1", "Willkommen in der Kreisliga Nord");
            TabLayout tabs = main.findViewById(R.id.sliding_tabs);
            // The news area shows three tabs: tab 1 lists the blog feed and tab 2 the cup info
            // page, as the waited-for texts show.
            assertEquals(3, tabs.getTabCount());
            tabs.getTabAt(1).select();
            AppDriver.waitFor(() -> AppDriver.visibleTexts(main).containsAll(List.of("Die Einkaufstipps zum 14. Spieltag", "Verletzte Spieler vor dem Wochenende")));
            tabs.getTabAt(2).select();
            // The cup page's text is read only from the subtree of contentLayout.
            AppDriver.waitFor(() -> AppDriver.textsOf(main.findViewById(R.id.contentLayout)).contains("Die Punktebesten des Spieltags"));
        } finally {
            // Resets the feed handler with null; this and the restored statics run even when a
            // wait or an assertion fails.
            app.server.endpoint("feed/", null);
            AppSession.languageCode = language;
            AppSession.germanMode = germanMode;
        }
    }
}
