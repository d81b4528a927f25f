/*
 * Wires up a player row's count field and its stepper buttons. bindStepper attaches the
 * thousands-formatting watcher at most once per view and replaces any earlier edit watcher stored
 * in a view tag. It fills in a starting value and gives the minus, plus and max buttons listeners
 * that write preset amounts into the field. Any later edit clears the player's pending transfer.
 * The nested LoadTradeTask submits offers in the background and passes a localized error message
 * to the fragment. SelectionClickListener toggles a player's transfer state and refreshes the
 * owner's counts.
 */
package account;

import app.bookmaker.ThousandsTextWatcher;
import app.fragments.LineupFragment;
import app.fragments.OfferStyles;
import app.ui.ActivityFragmentTask;
import app.ui.BaseAdActivity;
import app.ui.BaseFragment;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.ComdroidApi;
import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Fills a count field with a preset amount when a stepper button is clicked.
 */
public class StepperClickListener implements View.OnClickListener {
    private final TextView target;
    private final TextView secondary;
    private int base;

    /**
     * With increase set, a tenth of the base is added using integer division. Base 250 becomes
     * 275, and base 9 stays 9.
     */
    private StepperClickListener(TextView target, TextView secondary, int base, boolean increase) {
        this.target = target;
        this.secondary = secondary;
        this.base = base;
        if (increase) {
            this.base += (base / 10);
        }
    }

    /** Sets up the count field and its stepper buttons for a player row and clears the pending transfer when the count is edited. */
    public static void bindStepper(View view, final Player player) {
        if (view == null) {
            return;
        }

        // The extended stepper is only bound when the row layout contains this prompt view.
        boolean supportsExtendedStepper = view.findViewById(R.id.imageViewDranPrompt) != null;
        TextView valueView = (TextView) view.findViewById(R.id.card_price);
        if (valueView != null) {
            // The formatting watcher is kept in a tag so that repeated binding of the same view
            // never adds a second one.
            if (valueView.getTag(R.id.prediction_bids_ad) == null) {
                valueView.setTag(R.id.prediction_bids_ad, new ThousandsTextWatcher());
                valueView.addTextChangedListener((TextWatcher) valueView.getTag(R.id.prediction_bids_ad));
            }
            // Removes the edit watcher from a previous bind, so a reused row never keeps a watcher
            // tied to an earlier player.
            if(valueView.getTag(R.id.ftime) != null) {
                valueView.removeTextChangedListener((TextWatcher)valueView.getTag(R.id.ftime));
            }
        }

        if (supportsExtendedStepper && valueView != null) {
            View minusButton = view.findViewById(R.id.btnDranMin);
            View plusButton = view.findViewById(R.id.btnDranPlus);
            View maxButton = view.findViewById(R.id.btnDranMax);
            // On the current matchday the field shows total points. On matchday 1 it shows the
            // larger of goals and matchPoints, so goals 100 and matchPoints 150 give "150".
            // Otherwise it shows goals.
            if (player.teamMatchday == AppSession.getMatchdayIndex()) {
                valueView.setText("" + player.totalPoints);
            } else if (player.matchday == 1) {
                valueView.setText("" + Math.max(player.goals, player.matchPoints));
            } else {
                valueView.setText("" + player.goals);
            }

            if (player.matchday == 1) {
                // On matchday 1 the buttons get no secondary field, so negative tags only clear
                // the count.
                minusButton.setOnClickListener(new StepperClickListener(valueView, null, Math.max(player.goals, player.matchPoints), false));
                plusButton.setOnClickListener(new StepperClickListener(valueView, null, Math.max(player.goals, player.matchPoints), true));
            } else {
                minusButton.setOnClickListener(new StepperClickListener(valueView, (TextView) view.findViewById(R.id.tvSelectableStatus), player.goals, false));
                plusButton.setOnClickListener(new StepperClickListener(valueView, (TextView) view.findViewById(R.id.tvSelectableStatus), player.goals, true));
            }

            // The max button appears only from 160000 upward. Exactly 160000 shows it, and it
            // fills in matchPoints.
            if (player.matchPoints >= 160000) {
                maxButton.setVisibility(View.VISIBLE);
                maxButton.setOnClickListener(new StepperClickListener(valueView, null, player.matchPoints, false));
            } else {
                maxButton.setVisibility(View.GONE);
            }
        }

        if (valueView != null) {
            // The new watcher is added only after the initial setText above, so filling the
            // starting value does not clear a pending transfer. Later stepper clicks and typing do
            // clear it.
            valueView.setTag(R.id.ftime, new TextWatcher() {
                @Override
                public void afterTextChanged(Editable paramEditable) {
                }

                @Override
                public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
                }

                @Override
                public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
                    Logging.Write("COUNT", "" + paramInt3);

                    // A pending transfer is dropped and the row background reset on the first
                    // edit. Further edits find null and do nothing.
                    if (player.transferInfo != null) {
                        player.transferInfo = null;
                        view.setBackgroundResource(R.drawable.transactable_box);
                    }
                }
            });
            valueView.addTextChangedListener((TextWatcher) valueView.getTag(R.id.ftime));
        }
    }

    /** Without a tag the base amount is filled in; a negative tag goes to the secondary field, a positive one to the count field. */
    @Override
    public void onClick(View view) {
        int value;
        // The tag must be an Integer. A missing tag counts as 0 and fills in the base amount.
        if (view.getTag() != null) {
            value = (Integer) view.getTag();
        } else {
            value = 0;
        }

        if (value == 0) {
            target.setText("" + base);
        } else if (value < 0) {
            if (secondary != null) {
                secondary.setText("" + value);
            }
            target.setText("");
        } else {
            // A positive tag is written as the count and clears the secondary field.
            target.setText("" + value);
            if (secondary != null) {
                secondary.setText("");
            }
        }
    }

    /** Submits offers for the given tradables in the background and hands an error message to the fragment. */
    public static class LoadTradeTask extends ActivityFragmentTask {
        /**
         * Stays true unless submitOffers reports failure. The failure text is read from
         * result.message.
         */
        boolean success = true;

        ArrayList tradables;
        TradeResult result;


        public LoadTradeTask(BaseAdActivity activity, BaseFragment fragment, ArrayList tradables) {
            super(activity, fragment);
            this.tradables = tradables;
            result = new TradeResult();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread. submitOffers returns success and fills result with the
            // server message.
            success = ComdroidApi.submitOffers(tradables, result);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            BaseAdActivity activity = getActivity();
            BaseFragment fragment = (BaseFragment) getFragment();

            // Activity or fragment may already be gone. In that case the outcome is dropped
            // without any UI update.
            if (activity != null && fragment != null) {
                activity.onPageChanged(0);

                if (!success) {
                    // Three known codes are swapped for localized strings. Any other message is
                    // passed on unchanged.
                    if(this.result.message.compareTo("TRADABLE_BANNED_FROM_MARKET_HINT") == 0) {
                        this.result.message = activity.getResources().getString(R.string.tradable_banned_from_market_hint);
                    } else if(this.result.message.compareTo("TRADABLE_HAS_ACCEPTED_OFFER_HINT") == 0) {
                        this.result.message = activity.getResources().getString(R.string.tradable_has_accepted_offer_hint);
                    } else if(this.result.message.compareTo("TRADABLE_NOT_PUT_ON_MARKET_FURTHER_ALLOWED_HINT") == 0) {
                        this.result.message = activity.getResources().getString(R.string.tradable_not_put_on_market_further_allowed_hint);
                    }
                }

                // The message is only handed over on failure, to whichever of the two fragment
                // types this is.
                if (!success && fragment instanceof OfferStyles) {
                    ((OfferStyles) fragment).pendingMessage = this.result.message;
                }

                if (!success && fragment instanceof LineupFragment) {
                    ((LineupFragment) fragment).pendingText = this.result.message;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /** Toggles player selection state on list items that expose transfer buttons. */
    public static class SelectionClickListener implements View.OnClickListener {
        /**
         * The view and owners are held weakly. Each constructor sets only one owner reference, and
         * the other stays null.
         */
        private WeakReference<View> viewRef;
        private WeakReference<LineupFragment> ownerRef = null;
        private WeakReference<OfferStyles> fragmentRef = null;
        private Player state = null;

        public SelectionClickListener(LineupFragment owner, View targetView, Player player) {
            viewRef = new WeakReference<View>(targetView);
            state = player;
            ownerRef = new WeakReference<>(owner);
        }

        public SelectionClickListener(OfferStyles fragment, View targetView, Player player) {
            viewRef = new WeakReference<View>(targetView);
            state = player;
            fragmentRef = new WeakReference<OfferStyles>(fragment);
        }

        @Override
        public void onClick(View view) {
            // Does nothing while no user is logged in.
            if (AppSession.currentUser == null) {
                return;
            }

            LineupFragment owner = null;
            OfferStyles fragment = null;
            View target;

            if (ownerRef != null) {
                owner = ownerRef.get();
            }

            if (fragmentRef != null) {
                fragment = fragmentRef.get();
            }

            // If the row view has been collected, the click is ignored.
            target = viewRef.get();
            if (target == null) {
                return;
            }

            // A pending transfer is cleared and the row reset to the default look. Otherwise
            // updateTransferButton applies the action tied to the clicked button's id.
            if (state.transferInfo != null) {
                state.transferInfo = null;
                target.setBackgroundResource(R.drawable.default_box);
                View label = target.findViewById(R.id.card_transfer_status);
                label.setVisibility(View.GONE);
            } else {
                state.updateTransferButton(target, view.getId());
            }

            // Whichever owner is still alive refreshes its selected count after the change.
            if (fragment != null) {
                fragment.updatePlayerCount();
            }

            if (owner != null) {
                owner.updateSelectedCount();
            }
        }
    }
}
