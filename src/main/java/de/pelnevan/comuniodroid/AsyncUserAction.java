/*
 * Runs one server-side user action on a background thread while a blocking progress dialog is
 * shown, then reports the outcome on the calling Activity. A constructor fixes the action code and
 * the inputs that action reads. doInBackground dispatches on the code to a ComunioParser call that
 * fills the shared Message with any server reply and returns success. onPostExecute closes the
 * dialog and, on failure, shows an error. On success it updates the Player, shows a confirmation,
 * logs an analytics event, notifies the activity through UpdateAfterUserTask and finishes it
 * unless told not to.
 */
package de.pelnevan.comuniodroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import de.pelnevan.comuniodroid.compat.ActivityBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncUserAction extends AsyncTask<Void, Void, Void> {
    /**
     * Action codes passed to the constructors and switched on in every phase, so the values must
     * stay distinct; doInBackground also handles 14, which has no named constant.
     */
    public static final int AC_ACCEPTOFFER = 8;
    public static final int AC_ADDNEWS = 13;
    public static final int AC_ADDNEWS_COMMENT = 24;
    public static final int AC_ADDNEWS_PRIVATE = 22;
    public static final int AC_ADDTOWATCHLIST = 18;
    public static final int AC_ADMIN_CANCELTRANSFER = 16;
    public static final int AC_ADMIN_COMMUNITYSETTING = 20;
    public static final int AC_ADMIN_PENALTY = 17;
    public static final int AC_CUP_ARCHIVE = 25;
    public static final int AC_CUP_DELETE = 26;
    public static final int AC_DECLINEOFFER = 9;
    public static final int AC_DIRECTOFFER = 1;
    public static final int AC_EXCHANGEOFFER = 23;
    public static final int AC_MARKETADD = 2;
    public static final int AC_MARKETREMOVE = 3;
    public static final int AC_OFFERCHANGE = 5;
    public static final int AC_OFFERDELETE = 4;
    public static final int AC_PAY_BUYOUT_PRICE = 27;
    public static final int AC_PLACEOFFER = 0;
    public static final int AC_POLLVOTE = 21;
    public static final int AC_REMOVEFROMWATCHLIST = 19;
    public static final int AC_SETPREDICTION = 15;

    /**
     * Static, so all instances share one slot: a later task's dialog replaces the reference, and
     * onPostExecute dismisses whatever is stored and then clears it.
     */
    private static ProgressDialog progressDialog;
    /**
     * Held weakly so a running task does not keep a finished Activity alive; every phase re-reads
     * it and stops when it is gone.
     */
    private final WeakReference<Activity> activityRef;
    private final int actionType;
    /**
     * Input fields: each constructor fills only the ones its actions read, and the rest keep these
     * defaults.
     */
    private Player player = null;
    private String price = "";
    private String newsTitle = "";
    private String newsContent = "";
    private int predictionAway = 0;
    private int predictionDraw = 0;
    private int predictionHome = 0;
    private int targetId = 0;
    private long pollId = 0;
    private int penaltyAmount = 0;
    private int penaltyType = 0;
    private String penaltyReason = "";
    private Object payload = null;
    /**
     * Written on the background thread and read in onPostExecute; it stays false for any action
     * code without a case.
     */
    private boolean success = false;
    /**
     * Carries the server reply: m holds the text shown and logged on failure, and critical chooses
     * the connection-error dialog.
     */
    private final Message response = new Message();
    /**
     * When true, a successful action closes the parent Activity; SetFinishParent or the penalty
     * action turn it off.
     */
    private boolean finishParent = true;

    /**
     * Used by the offer, market, watchlist and buyout actions. player must be non-null for these,
     * because doInBackground reads player.offerId for change, delete, accept and decline, and
     * player.id for place, direct offer and market calls.
     */
    public AsyncUserAction(Activity activity, int action, Player player, String price) {
        activityRef = new WeakReference<>(activity);
        actionType = action;
        this.player = player;
        this.price = price;
    }

    /**
     * Used by AC_SETPREDICTION; the three counts are passed to SetPrediction in home, away, draw
     * order.
     */
    public AsyncUserAction(Activity activity, int action, int predHome, int predAway, int predDraw) {
        activityRef = new WeakReference<>(activity);

        actionType = action;
        predictionHome = predHome;
        predictionAway = predAway;
        predictionDraw = predDraw;
    }

    /**
     * Used by AC_ADMIN_CANCELTRANSFER, which passes the id on as targetId.
     */
    public AsyncUserAction(Activity activity, int action, int cupId) {
        activityRef = new WeakReference<>(activity);

        actionType = action;
        targetId = cupId;
    }

    /**
     * Used by AC_ADMIN_PENALTY.
     */
    public AsyncUserAction(Activity activity, int action, int penalty, int type, String reason) {
        activityRef = new WeakReference<>(activity);

        actionType = action;
        penaltyAmount = penalty;
        penaltyType = type;
        penaltyReason = reason;
    }

    /**
     * Used by AC_POLLVOTE: voteId becomes pollId, and both ids are passed to PollVote.
     */
    public AsyncUserAction(Activity activity, int action, long voteId, int targetId) {
        activityRef = new WeakReference<>(activity);

        actionType = action;
        this.targetId = targetId;
        pollId = voteId;
    }

    /**
     * Used by actions driven by payload. AC_EXCHANGEOFFER and AC_ADMIN_COMMUNITYSETTING cast it to
     * JSONObject, AC_ADDNEWS_COMMENT to JSONArray, and the cup actions to ViewSetupCup. A wrong
     * type throws ClassCastException on the background thread.
     */
    public AsyncUserAction(Activity activity, int action, Object payload) {
        activityRef = new WeakReference<>(activity);

        actionType = action;
        this.payload = payload;
    }

    /**
     * Used by AC_ADDNEWS and AC_ADDNEWS_PRIVATE; payload is passed through to the parser untyped.
     */
    public AsyncUserAction(Activity activity, int action, String title, String content, Object payload) {
        activityRef = new WeakReference<>(activity);

        actionType = action;
        newsTitle = title;
        newsContent = content;
        this.payload = payload;
    }

    /**
     * Called only after success. Market and offer actions log "aMarket", AC_ADDNEWS logs
     * "aPostNews", and every other code logs nothing. The event reaches the tracker only while
     * AnalyticsWrapper has tracker status 1.
     */
    private void logActionEvent() {
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        AnalyticsWrapper analytics = AnalyticsWrapper.getInstance(activity);
        if (analytics == null) {
            return;
        }
        switch (actionType) {
            case AC_ACCEPTOFFER:
            case AC_DECLINEOFFER:
            case AC_DIRECTOFFER:
            case AC_MARKETADD:
            case AC_MARKETREMOVE:
            case AC_OFFERCHANGE:
            case AC_OFFERDELETE:
            case AC_PLACEOFFER:
                analytics.logGameEvent("aMarket");
                break;
            case AC_ADDNEWS:
                analytics.logGameEvent("aPostNews");
                break;
        }
    }

    @Override
    protected void onPreExecute() {
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        // The dialog is indeterminate and not cancelable, so the user cannot dismiss it while the
        // request runs.
        progressDialog = ProgressDialog.show(activity, "",
                activity.getResources().getString(R.string.LoadingDialog), true, false);
    }

    @Override
    protected Void doInBackground(Void... params) {
        switch (actionType) {
            case AsyncUserAction.AC_PLACEOFFER:
                success = ComunioParser.OfferPlace(player.id, price, response);
                break;
            case AsyncUserAction.AC_DIRECTOFFER:
                success = ComunioParser.OfferPlaceDirect(player.id, price, response);
                break;
            case AsyncUserAction.AC_OFFERCHANGE:
                success = ComunioParser.OfferChange(player.offerId, price, response);
                break;
            case AsyncUserAction.AC_OFFERDELETE:
                success = ComunioParser.OfferDelete(player.offerId, response);
                break;
            case AsyncUserAction.AC_MARKETADD:
                success = ComunioParser.MarketAdd(player.id, price, response);
                break;
            case AsyncUserAction.AC_MARKETREMOVE:
                success = ComunioParser.MarketRemove(player.id, response);
                break;
            case AsyncUserAction.AC_ACCEPTOFFER:
                success = ComunioParser.OfferAccept(player.offerId, response);
                break;
            case AsyncUserAction.AC_DECLINEOFFER:
                success = ComunioParser.OfferDecline(player.offerId, response);
                break;
            case AsyncUserAction.AC_ADDNEWS:
                success = ComunioParser.PostComNews(newsTitle, newsContent, payload);
                break;
            // No result is stored for this code, so success stays false and onPostExecute takes
            // the failure path with whatever response holds.
            case 14:
                ComunioParser.GetPredictionGame();
                break;
            case AsyncUserAction.AC_SETPREDICTION:
                success = ComunioParser.SetPrediction(predictionHome, predictionAway, predictionDraw, response);
                break;
            case AsyncUserAction.AC_ADMIN_CANCELTRANSFER:
                success = ComunioParser.AdminCancelTransfer(targetId);
                break;
            case AsyncUserAction.AC_ADMIN_PENALTY:
                success = ComunioParser.SetPenalty(penaltyAmount, penaltyType, penaltyReason, response);
                break;
            // Watchlist calls take a list, so the single player is wrapped; true adds it and false
            // removes it.
            case AsyncUserAction.AC_ADDTOWATCHLIST: {
                ArrayList<Player> list = new ArrayList<>();
                list.add(player);
                success = ComunioParser.WatchlistModify(true, list, response);
                break;
            }
            case AsyncUserAction.AC_REMOVEFROMWATCHLIST: {
                ArrayList<Player> list = new ArrayList<>();
                list.add(player);
                success = ComunioParser.WatchlistModify(false, list, response);
                break;
            }
            case AsyncUserAction.AC_POLLVOTE:
                success = ComunioParser.PollVote(pollId, targetId, response);
                break;
            case AsyncUserAction.AC_ADDNEWS_PRIVATE:
                success = ComunioParser.PostPrivateNews(newsTitle, newsContent, payload);
                break;
            case AsyncUserAction.AC_EXCHANGEOFFER:
                success = ComunioParser.ExchangeOffer((JSONObject) payload, response);
                break;
            case AsyncUserAction.AC_ADDNEWS_COMMENT:
                success = ComunioParser.PostNewsComment((JSONArray) payload);
                break;
            case AsyncUserAction.AC_ADMIN_COMMUNITYSETTING:
                success = ComunioParser.SetCommunitySettings((JSONObject) payload, response);
                break;
            case AsyncUserAction.AC_CUP_ARCHIVE:
                // The assignment inside the condition records the server result in success, and
                // unsetCup runs only when it is true, here on the background thread. Archive
                // passes true and true, while delete passes true and false.
                if (success = ComunioParser.ArchiveCup(response)) {
                    ((ViewSetupCup) payload).unsetCup(true, true);
                }
                break;
            case AsyncUserAction.AC_CUP_DELETE:
                if (success = ComunioParser.DeleteCup(response)) {
                    ((ViewSetupCup) payload).unsetCup(true, false);
                }
                break;
            case AsyncUserAction.AC_PAY_BUYOUT_PRICE:
                success = ComunioParser.PayBuyoutClause(player, response);
                break;
            default:
                break;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // A gone parent returns before the dialog is dismissed.
        Activity parent = activityRef.get();
        if (parent == null) {
            return;
        }

        // Dismissal can throw if the dialog's window is gone; that error is ignored and the slot
        // is cleared either way.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
        progressDialog = null;

        // keep the parent open after setting a penalty
        if (actionType == AC_ADMIN_PENALTY) {
            finishParent = false;
        }

        // Both dialogs need a FragmentActivity. If the cast or show fails, the message is still
        // logged, so the failure path never throws here, and the parent is not finished.
        if (!success) {
            try {
                if (response.critical) {
                    DialogAlert.ConnectionErrorDialog((FragmentActivity) parent, response.m).show();
                } else {
                    DialogAlert.defaultDialog((FragmentActivity) parent,
                            "Server Message", response.m, false).show();
                }
                Logging.Write("AsyncUserAction", response.m);
            } catch (Exception e) {
                Logging.Write("AsyncUserAction", response.m);
            }
        } else {
            // The local Player is brought in line with the server: the offer is cleared or the
            // market state is set, and marketIntend is reset in each case.
            switch (actionType) {
                case AC_OFFERCHANGE:
                case AC_OFFERDELETE:
                    player.offer = 0;
                    player.marketIntend = null;
                    break;
                case AC_MARKETADD:
                    player.onmarket = true;
                    player.marketIntend = null;
                    break;
                case AC_MARKETREMOVE:
                    player.onmarket = false;
                    player.marketIntend = null;
                    break;
                case AsyncUserAction.AC_ADMIN_COMMUNITYSETTING:
                    DialogAlert.defaultDialog((FragmentActivity) parent,
                            parent.getResources().getString(R.string.CommunitySettings),
                            parent.getResources().getString(R.string.AdminSettingsSaved),
                            false).show();
                    break;
                case AsyncUserAction.AC_PAY_BUYOUT_PRICE:
                    DialogAlert.defaultDialog(
                            (FragmentActivity) parent,
                            parent.getResources().getString(R.string.PaymentSaved),
                            parent.getResources().getString(R.string.BuyoutPlayerwillbetransferred),
                            true).show();
                    break;
                case AsyncUserAction.AC_ADMIN_PENALTY:
                    DialogMessage.showDialog((FragmentActivity) parent,
                            parent.getResources().getString(R.string.TransferProcessed));
                    break;
            }
            logActionEvent();
            // Unlike the failure path, this cast is unguarded, so parent must extend ActivityBase.
            // The flag is stored in userData before UpdateAfterUserTask runs.
            ActivityBase fragParent = (ActivityBase) parent;
            fragParent.userData.putBoolean("asyncActionSuccess", success);
            fragParent.UpdateAfterUserTask(actionType);

            // success is always true in this branch, so only finishParent decides.
            if (finishParent && success) {
                parent.finish();
            }
        }
    }

    /**
     * Must be set before onPostExecute runs, and AC_ADMIN_PENALTY overrides it to false there.
     */
    public void SetFinishParent(boolean flag) {
        finishParent = flag;
    }
}
