/*
 * Runs one user action against the game server on a background thread and then updates the screen
 * from the result. Each constructor records the action code and fills only the fields that action
 * reads. runAction, called from doInBackground, switches on the code, calls the matching
 * ComdroidApi method and stores the success flag in _result, with any server text in
 * serverMessage. onPreExecute may show a shared progress dialog. onActionFinished, called from
 * onPostExecute, dismisses that dialog and then either shows the failure text or applies the
 * success side effects, records analytics, notifies the hosting activity and may close it. The
 * activity is held weakly, so if it is gone by then, no UI step runs.
 */
package account;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import app.ui.BaseAdActivity;

import de.pelnevan.comuniodroid.ComdroidApi;
import de.pelnevan.comuniodroid.ComunioDialogFragment;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncUserAction extends AsyncTask<Void, Void, Void> {

    /**
     * Action codes pick the branch in runAction, trackAction and onActionFinished; the values are
     * not contiguous, and a code with no case in runAction leaves _result false.
     */
    public static final int OFFER = 0;
    public static final int DIRECT_BUY = 1;

    public static final int ADD_TRANSFER_PLAYER = 2;
    public static final int DELETE_TRANSFER_PLAYER = 3;
    public static final int DELETE_OWN_OFFER = 4;
    public static final int CHANGE_OWN_OFFER = 5;
    public static final int ACCEPT_OWN_OFFER = 8;
    public static final int DECLINE_OWN_OFFER = 9;

    public static final int DELETE_CUP = 26;

    public static final int ADD_NEWS = 13;

    public static final int FETCH_PREDICTION_GAME = 14;

    public static final int SAVE_PREDICTIONS = 15;

    public static final int CANCEL_TRANSFER_PLAYER = 16;

    public static final int SEND_PENALTY = 17;

    public static final int ADD_WATCHLIST = 18;
    public static final int REMOVE_WATCHLIST = 19;

    public static final int SAVE_COMMUNITY_SETTINGS = 20;

    public static final int SEND_VOTE = 21;

    public static final int ADD_PRIVATE_NEWS = 22;

    public static final int CALCULATE_OFFERS = 23;

    public static final int CREATE_COMMENT = 24;

    public static final int END_CUP = 25;

    public static final int PAY_BUYOUT_CLAUSE = 27;

    public static final int DELETE_ACCOUNT = 28;

    /**
     * Static, so all running tasks share one dialog reference. A newer task dismisses the dialog
     * already shown and overwrites the reference, and whichever task finishes first dismisses that
     * dialog and clears the reference.
     */
    private static ProgressDialog pDialog = null;

    /**
     * Read by the market, buyout and watchlist actions; it is dereferenced there, so those codes
     * need a non-null player. Offer change, accept, decline and delete pass its marketValue field
     * to the API.
     */
    private Player gamePlayer = null;
    private String betPrice = "";
    private String message = "";
    private String communityName = "";
    private int mid = 0;

    /**
     * Together with mid, these are read only by SAVE_PREDICTIONS.
     */
    private int token1 = 0;
    private int token2 = 0;

    /**
     * Set by the three-argument and the timestamp constructors; read by CANCEL_TRANSFER_PLAYER and
     * SEND_VOTE.
     */
    private int cancelPosition = 0;

    /**
     * Read only by SEND_PENALTY; receiver holds the query argument of its constructor.
     */
    private int startPlace = 0;
    private int endPlace = 0;
    private String receiver = "";
    /**
     * Cast according to the action: CupTab for the cup actions, JSONObject for settings and offer
     * calculation, JSONArray for comments, and passed through unchanged for news.
     */
    private Object extraData = null;

    private long timestamp = 0;

    /**
     * _result stays false until runAction sets it. serverMessage collects the API's answer, and
     * onActionFinished shows its message on failure.
     */
    private boolean _result = false;
    private final TradeResult serverMessage = new TradeResult();

    /**
     * With the default true, a successful action closes the activity; SEND_PENALTY always turns
     * this off.
     */
    private boolean finishOnSuccess = true;
    private boolean showProgress = true;

    private int action = 0;
    private WeakReference<Activity> ref;

    public AsyncUserAction(Activity mContext, int action, int mid, int token1, int token2) {
        ref = new WeakReference<>(mContext);
        this.action = action;
        this.mid = mid;
        this.token1 = token1;
        this.token2 = token2;
    }

    public AsyncUserAction(Activity mContext, int action, int token1) {
        ref = new WeakReference<>(mContext);
        this.action = action;
        this.cancelPosition = token1;
    }

    /**
     * Used by the news actions: the two strings go into communityName and message, and the last
     * argument is passed through as extraData.
     */
    public AsyncUserAction(Activity mContext, int action, String communityName, String nameFilter, Object bool) {
        ref = new WeakReference<>(mContext);
        this.action = action;
        this.communityName = communityName;
        this.message = nameFilter;
        this.extraData = bool;
    }

    public AsyncUserAction(Activity mContext, int action, int startPlace, int endPlace, String query) {
        ref = new WeakReference<>(mContext);
        this.action = action;
        this.startPlace = startPlace;
        this.endPlace = endPlace;
        this.receiver = query;
    }

    public AsyncUserAction(Activity mContext, int action, Object data) {
        ref = new WeakReference<>(mContext);
        this.action = action;
        this.extraData = data;
    }

    /**
     * The mid argument is stored in cancelPosition, which SEND_VOTE sends along with the
     * timestamp.
     */
    public AsyncUserAction(Activity mContext, int action, long timestamp, int mid) {
        ref = new WeakReference<>(mContext);
        this.action = action;
        this.cancelPosition = mid;
        this.timestamp = timestamp;
    }

    public AsyncUserAction(Activity mContext, int action, Player gamePlayer, String betPrice) {
        ref = new WeakReference<>(mContext);
        this.action = action;
        this.gamePlayer = gamePlayer;
        this.betPrice = betPrice;
    }

    public void setFinishOnSuccess (boolean finish) {
        finishOnSuccess = finish;
    }

    public void setShowProgress (boolean show) {
        showProgress = show;
    }

    /**
     * Runs on the worker thread, so it touches no views. It always returns null; the outcome
     * travels in _result and serverMessage.
     */
    protected Void runAction (Void... unused) {
        switch (action) {
            case OFFER:
                _result = ComdroidApi.newOffer(gamePlayer.playerId, betPrice, serverMessage);
                break;
            case CHANGE_OWN_OFFER:
                _result = ComdroidApi.changeOffer(gamePlayer.marketValue, betPrice, serverMessage);
                break;
            case DELETE_CUP:
                _result = ComdroidApi.deleteCup(serverMessage);
                // The cup cache is cleared only after the server confirms. Delete and end differ
                // only in the second flag passed to clearCache.
                if (_result)
                    ((CupTab)extraData).clearCache(true, false);
                break;
            case END_CUP:
                _result = ComdroidApi.endCup(serverMessage);
                if (_result)
                    ((CupTab)extraData).clearCache(true, true);
                break;
            case CANCEL_TRANSFER_PLAYER:
                _result = ComdroidApi.cancelTransfer(cancelPosition);
                break;
            case DECLINE_OWN_OFFER:
                _result = ComdroidApi.declineOffer(gamePlayer.marketValue, serverMessage);
                break;
            case ACCEPT_OWN_OFFER:
                _result = ComdroidApi.acceptOffer(gamePlayer.marketValue, serverMessage);
                break;
            case DIRECT_BUY:
                _result = ComdroidApi.directOffer(gamePlayer.playerId, betPrice, serverMessage);
                break;
            case DELETE_OWN_OFFER:
                _result = ComdroidApi.deleteOffer(gamePlayer.marketValue, serverMessage);
                break;
            case ADD_TRANSFER_PLAYER:
                _result = ComdroidApi.addTransferPlayer(gamePlayer.playerId, betPrice, serverMessage);
                break;
            case PAY_BUYOUT_CLAUSE:
                _result = ComdroidApi.payBuyoutClause(gamePlayer, serverMessage);
                break;
            case DELETE_TRANSFER_PLAYER:
                _result = ComdroidApi.deleteTransferPlayer(gamePlayer.playerId, serverMessage);
                break;
            case SEND_PENALTY:
                _result = ComdroidApi.sendPenalty(startPlace, endPlace, receiver, serverMessage);
                break;
            case ADD_NEWS:
                // These calls take no TradeResult, so the text is copied from
                // ComdroidApi.lastMessage to make the failure dialog work the same way.
                _result = ComdroidApi.setNews(communityName, message, extraData);
                serverMessage.message = ComdroidApi.lastMessage;
                break;
            case ADD_PRIVATE_NEWS:
                _result = ComdroidApi.setPrivateNews(communityName, message, extraData);
                serverMessage.message = ComdroidApi.lastMessage;
                break;
            case FETCH_PREDICTION_GAME:
                _result = ComdroidApi.fetchPredictionGame();
                break;
            case SAVE_PREDICTIONS:
                _result = ComdroidApi.savePrediction(mid, token1, token2, serverMessage);
                break;
            case ADD_WATCHLIST: {
                    // The watchlist call takes a list, so the single player is wrapped in a
                    // one-element list.
                    ArrayList<Player> list = new ArrayList<>();
                    list.add(gamePlayer);
                    _result = ComdroidApi.updateWatchlist(true, list, serverMessage);
                }
                break;
            case REMOVE_WATCHLIST: {
                    ArrayList<Player> list = new ArrayList<>();
                    list.add(gamePlayer);
                    _result = ComdroidApi.updateWatchlist(false, list, serverMessage);
                }
                break;
            case SAVE_COMMUNITY_SETTINGS:
                _result = ComdroidApi.saveCommunitySettings((JSONObject)extraData, serverMessage);
                break;
            case SEND_VOTE:
                _result = ComdroidApi.vote(timestamp, cancelPosition, serverMessage);
                break;
            case CALCULATE_OFFERS:
                _result = ComdroidApi.calculateOffers((JSONObject)extraData, serverMessage);
                break;
            case CREATE_COMMENT:
                _result = ComdroidApi.createComment((JSONArray)extraData);
                serverMessage.message = ComdroidApi.lastMessage;
                break;
            case DELETE_ACCOUNT:
                _result = ComdroidApi.deleteAccount(AppSession.currentUser, serverMessage);
                break;
        }
        return null;
    }

    /**
     * Records analytics only for the eight market codes, as aMarket, and for ADD_NEWS, as
     * aPostNews. It is called only after a successful action.
     */
    private void trackAction () {
        Activity c = ref.get();
        if (c == null)
            return;

        AnalyticsWrapper w = AnalyticsWrapper.getInstance(c);
        if (w == null)
            return;

        switch (action) {
            case OFFER:
            case DIRECT_BUY:
            case DELETE_OWN_OFFER:
            case ACCEPT_OWN_OFFER:
            case DECLINE_OWN_OFFER:
            case ADD_TRANSFER_PLAYER:
            case DELETE_TRANSFER_PLAYER:
            case CHANGE_OWN_OFFER:
                w.trackGameEvent("aMarket");
                break;
            case ADD_NEWS:
                w.trackGameEvent("aPostNews");
                break;
        }
    }

    protected void onActionFinished (Void unused) {
        Activity c = ref.get();
        if (c == null)
            return;

        // Any exception from dismissing is ignored. The shared reference is cleared either way, so
        // a later task never dismisses a dialog that is already gone.
        try {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        } catch (Exception e) {
        }
        pDialog = null;

        // A penalty success shows its own message dialog, so the activity must stay open to
        // display it.
        if (action == SEND_PENALTY)
            finishOnSuccess = false;

        // On failure, serverMessage.success chooses the dialog: true gives a yes/no dialog with
        // the message, false gives a text dialog titled "Server Message". If building or showing
        // the dialog throws, for example when the activity is not a FragmentActivity, the message
        // is still logged.
        if (!_result) {
            try {
                if (serverMessage.success) {
                    Dialog _dialog = ComunioDialogFragment.createYesNoDialog((FragmentActivity) c, serverMessage.message);
                    _dialog.show();
                } else {
                    Dialog _dialog = ComunioDialogFragment.createTextDialog((FragmentActivity) c, "Server Message", serverMessage.message, false);
                    _dialog.show();
                }

                Logging.Write("AsyncUserAction", serverMessage.message);
            } catch (Exception e) {
                Logging.Write("AsyncUserAction", serverMessage.message);
            }
        } else {
            // Patches the local player so the screen reflects the change without reloading. Offer
            // change or delete sets totalPoints to 0, listing sets hasPlayed to true, delisting
            // sets it to false, and all three clear transferInfo.
            switch (action) {
                case CHANGE_OWN_OFFER:
                case DELETE_OWN_OFFER:
                    gamePlayer.totalPoints = 0;
                    gamePlayer.transferInfo = null;
                    break;
                case ADD_TRANSFER_PLAYER:
                    gamePlayer.hasPlayed = true;
                    gamePlayer.transferInfo = null;
                    break;
                case DELETE_TRANSFER_PLAYER:
                    gamePlayer.hasPlayed = false;
                    gamePlayer.transferInfo = null;
                    break;
                case PAY_BUYOUT_CLAUSE: {
                    Dialog _dialog = ComunioDialogFragment.createTextDialog((FragmentActivity) c, c.getResources().getString(R.string.infoDialogTitle_GratulateMessage), c.getResources().getString(R.string.infoDialogBody_GratulateMessage), true);
                    _dialog.show();
                    break;
                }
                case SAVE_COMMUNITY_SETTINGS: {
                    Dialog _dialog = ComunioDialogFragment.createTextDialog((FragmentActivity) c, c.getResources().getString(R.string.comuniosettings_title), c.getResources().getString(R.string.infoDialogBody_CommunitySettingsSaved), false);
                    _dialog.show();
                    break;
                }
                case SEND_PENALTY:
                    MessageDialogFragment.showDialog((FragmentActivity) c, c.getResources().getString(R.string.dlgSuccessPenaltyBody));
                    break;
            }

            trackAction();

            // Casts the hosting activity to BaseAdActivity, so this path requires one. The success
            // flag is stored in adRequestBundle before onPageChanged receives the action code.
            BaseAdActivity ac = (BaseAdActivity) c;
            ac.adRequestBundle.putBoolean("asyncActionSuccess", _result);
            ac.onPageChanged(action);

            // _result is always true in this branch, so finishOnSuccess alone decides whether the
            // activity closes.
            if (finishOnSuccess && _result)
                c.finish();
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return runAction(voids);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        onActionFinished(aVoid);
    }

    /**
     * Runs on the UI thread before the background work. It does nothing when showProgress is false
     * or the activity is gone. Otherwise it dismisses any dialog left by another task and shows a
     * new one that is indeterminate and cannot be cancelled by the user.
     */
    @Override
    protected void onPreExecute() {
        Context mContext = ref.get();
        if (mContext == null || !showProgress)
            return;

        try {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        } catch (Exception e) {
        }
        pDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.dlgProgress), true, false);
    }
}
