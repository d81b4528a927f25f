/*
 * Builds the app's dialogs through static helpers. The show methods replace whatever fragment
 * holds the "dialog" tag in one back-stacked transaction and add a new ComunioDialogFragment whose
 * argument bundle describes the dialog. onCreateDialog reads that bundle whenever the framework
 * creates the dialog, including after the fragment is recreated. The create methods return plain
 * AlertDialogs with no fragment behind them. Button handlers pass control on to AppSession, the
 * host activity's callbacks, AdminFragment or AsyncUserAction.
 */
package de.pelnevan.comuniodroid;

import account.AsyncUserAction;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.bookmaker.TrackedLinkStarter;
import app.fragments.AdminFragment;
import app.ui.BaseAdActivity;
import app.ui.ErrorMessages;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * One fragment class serves many dialogs. The int argument "dialog" selects which one
 * onCreateDialog builds, but a "msgs" string or a nonzero "msg" id in the arguments takes
 * precedence over it.
 */
public class ComunioDialogFragment
        extends DialogFragment
{
    /**
     * The price shown is p.bonus. The player id travels in the arguments and is only used when OK
     * is tapped.
     */
    public static void showPlayerPriceDialog(FragmentActivity a, Player p)
    {
        // Groups thousands with the device locale's separator, for example 1500000 becomes
        // "1,500,000" or "1.500.000". It has no decimals, so a fractional price is rounded.
        NumberFormat numberFormat_n = new DecimalFormat(",##0");
        // The old dialog is removed and the new one added in the same transaction, so the swap
        // happens in one commit.
        FragmentTransaction ft = a.getSupportFragmentManager().beginTransaction();
        Fragment prev = a.getSupportFragmentManager().findFragmentByTag("dialog");

        // Every show method uses the same "dialog" tag, so removing the earlier fragment keeps
        // only one of these dialogs on screen at a time.
        if (prev != null)
        {
            ft.remove(prev);
        }
        // Putting the transaction on the back stack lets Back pop the dialog and restore any
        // dialog removed above.
        ft.addToBackStack(null);

        ComunioDialogFragment dialog = new ComunioDialogFragment();
        Bundle args = new Bundle();
        // R.attr ids serve only as dialog type keys here. onCreateDialog compares against the same
        // constants, so a value used here needs a matching branch there.
        args.putInt("dialog", R.attr.dialogBuyoutConfirm);
        // Stored as an int and read back by the buyout branch of onCreateDialog at click time.
        args.putInt("playerId", p.playerId);
        args.putString("playerName", p.displayName);
        // The price is formatted now and stored as a string because it is inserted as a format
        // argument into the confirm text.
        args.putString("playerPrice", numberFormat_n.format(p.bonus));
        dialog.setArguments(args);
        // show() commits the transaction itself with a plain commit, so calling this after the
        // activity has saved its state throws.
        dialog.show(ft, "dialog");
    }
    // show cancel transfer dialog
    public static void showTransferDialog(FragmentActivity a, String s, int id) {
        // Same replace, back-stack and show sequence as showPlayerPriceDialog. Because show()
        // commits plainly, it has the same limit on timing.
        FragmentTransaction ft = a.getSupportFragmentManager().beginTransaction();
        Fragment prev = a.getSupportFragmentManager().findFragmentByTag("dialog");

        if (prev != null)
        {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        ComunioDialogFragment dialog = new ComunioDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialog", R.attr.dialogAdminTransferCancel);
        // Both values are read by the transfer-cancel branch of onCreateDialog. The text becomes
        // the message body and the id goes to AdminFragment.cancelTransfer.
        args.putInt("transferId", id);
        args.putString("transferText", s);
        dialog.setArguments(args);
        dialog.show(ft, "dialog");
    }

    /**
     * Example trace: a msgId of 0 fails the nonzero check, and no branch handles
     * R.attr.dialogServerMessage, so the dialog falls through to the "empty dialog" text.
     */
    public static void showOfferDialog(FragmentActivity a, int msgId) {
        // Create and show the dialog.
        FragmentTransaction ft = a.getSupportFragmentManager().beginTransaction();
        Fragment prev = a.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) ft.remove(prev);

        // This sets a "msg" key. A nonzero msgId makes onCreateDialog show that resource, whatever
        // the dialog type is.
        ComunioDialogFragment result = ComunioDialogFragment.createDialogFragmentWithMsg(R.attr.dialogServerMessage, msgId);
        ft.addToBackStack(null);
        // The fragment is added with the tag instead of calling show(), so the commit below is the
        // only one.
        ft.add(result, "dialog");
        // Unlike show(), this commit is allowed after state saving. A dialog added that late may
        // be lost on restore instead of throwing.
        ft.commitAllowingStateLoss();
    }

    /**
     * Only builds the dialog; the caller must show it. The server text passes through the
     * translator before display.
     */
    public static Dialog createYesNoDialog(final FragmentActivity a, String desc)
    {
        // Translation happens before the builder runs, so the dialog shows the translated text.
        desc = ErrorMessages.translate(a, desc);
        AlertDialog d  = new AlertDialog.Builder(a)
                .setTitle(R.string.connection_error)
                .setMessage(desc)
                .setPositiveButton(R.string.connection_error_retry, new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int whichButton )
                    {
                        // Retry restarts the app from the splash screen.
                        AppSession.restartFromSplash(a);
                    }
                })
                .setNegativeButton(R.string.connection_error_logout, new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int whichButton )
                    {
                        // The negative button leaves for the account view instead of retrying.
                        AppSession.showAccountView(a);
                    }
                })
                .create();

        return d;
    }

    /**
     * Same state-loss-tolerant path as showOfferDialog, but the text goes into the arguments as
     * "msgs", so onCreateDialog shows it directly.
     */
    public static void showServerMessage(FragmentActivity a, String msgText)
    {
        // Create and show the dialog.
        FragmentTransaction ft = a.getSupportFragmentManager().beginTransaction();
        Fragment prev = a.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) ft.remove(prev);

        ComunioDialogFragment result = ComunioDialogFragment.createDialogFragmentWithMessages(R.attr.dialogServerMessage, msgText);
        ft.addToBackStack(null);
        ft.add(result, "dialog");
        ft.commitAllowingStateLoss();
    }

    /**
     * Asks to confirm removing the account. OK deletes it on the server; on success the host's
     * onPageChanged drops the stored account and logs out.
     */
    public static Dialog createRetryDialog(final FragmentActivity a)
    {
        // Cancel has a null listener, so it only dismisses the dialog.
        AlertDialog d  = new AlertDialog.Builder(a)
                .setTitle(R.string.settings_remove_data)
                .setMessage(R.string.remove_data_confirm)
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int whichButton )
                    {
                        // The deletion runs through execute(), so this click handler returns at
                        // once.
                        new AsyncUserAction(a, AsyncUserAction.DELETE_ACCOUNT, (Object) null).execute();
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();

        return d;
    }

    /**
     * OK only closes the dialog. The other button is the one that switches the target tab and
     * finishes the host.
     */
    public static Dialog createExitDialog(final FragmentActivity a)
    {
        AlertDialog d  = new AlertDialog.Builder(a)
                .setIcon(R.drawable.ic_checkmark2)
                .setTitle(R.string.InstantOfferHeader)
                .setMessage(R.string.InstantOfferComplete)
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int whichButton )
                    {
                    }
                })
                .setNegativeButton(R.string.InstantOfferToOffer, new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int whichButton )
                    {
                        // The static field is set before finish() so the value outlives this
                        // activity.
                        AppSession.targetActivity = R.id.tab_nfl;
                        a.finish();
                    }
                })
                .create();

        return d;
    }

    public static Dialog createQuitDialog(final FragmentActivity a)
    {
        AlertDialog d  = new AlertDialog.Builder(a)
                .setIcon(R.drawable.ic_checkmark2)
                .setTitle(R.string.MarketSummonHeader)
                .setMessage(R.string.MarketSummonPlayerComplete)
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int whichButton )
                    {
                        // OK sets the target and finishes here, and closing the dialog then runs
                        // the dismiss listener below as well.
                        AppSession.targetActivity = R.id.tab_nfl;
                        a.finish();
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
                {
                    // Cancel needs no code of its own because the dismiss listener finishes the
                    // host anyway.
                    public void onClick( DialogInterface dialog, int whichButton )
                    {
                    }
                })
                .setOnDismissListener( new DialogInterface.OnDismissListener()
                {
                    // Any way of closing ends in dismiss, so Cancel and Back also set the market
                    // target and finish the activity.
                    public void onDismiss( DialogInterface dialog )
                    {
                        AppSession.targetActivity = R.id.tab_nfl;
                        a.finish();
                    }
                })
                .create();

        return d;
    }

    public static Dialog VisitWebsite(final FragmentActivity a, final String url, final String str)
    {
        // The url string serves both as the button label and as the link that is opened.
        AlertDialog d  = new AlertDialog.Builder(a)
                .setTitle(R.string.ServerMessage)
                .setMessage(str)
                .setPositiveButton(url, new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int whichButton )
                    {
                        // The link is started through TrackedLinkStarter instead of being opened
                        // directly.
                        new TrackedLinkStarter(a, url, -1).start();
                    }
                })
                .setOnDismissListener( new DialogInterface.OnDismissListener()
                {
                    public void onDismiss( DialogInterface dialog )
                    {}
                })
                .create();

        return d;
    }

    /**
     * A message about the next step of an action, titled with the name it concerns.
     */
    public static Dialog createActionDialog(final FragmentActivity a, String name, String message)
    {
        // OK has a null listener, so it only closes the dialog and leaves the host activity
        // running.
        AlertDialog d  = new AlertDialog.Builder(a)
                .setTitle(name)
                .setMessage(message)
                .setPositiveButton(R.string.Ok, null)
                .create();

        return d;
    }

    /**
     * Builds a dialog from a server message. The text is translated first. OK finishes the host
     * only when finishOnOk is set.
     */
    public static Dialog createTextDialog(final FragmentActivity a, String title, String desc, final boolean finishOnOk)
    {
        // Only this String overload translates. The resource-id overload below shows the resource
        // text as it is.
        desc = ErrorMessages.translate(a, desc);
        AlertDialog d  = new AlertDialog.Builder(a)
                .setTitle(title)
                .setMessage(desc)
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int whichButton )
                    {
                        if (finishOnOk) a.finish();
                    }
                })
                .create();

        return d;
    }

    /**
     * Resource-id overload. The message is not passed through the translator.
     */
    public static Dialog createTextDialog(final FragmentActivity a, String title, int desc, final boolean finishOnOk)
    {
        // setMessage(int) resolves the string resource itself, so no lookup is needed here.
        AlertDialog d  = new AlertDialog.Builder(a)
                .setTitle(title)
                .setMessage(desc)
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int whichButton )
                    {
                        if (finishOnOk) a.finish();
                    }
                })
                .create();

        return d;
    }

    /**
     * The resource text becomes the title. No message body of its own is given.
     */
    private static Dialog defaultDialogFromResource(FragmentActivity a, int titleId, boolean finishOnOk)
    {
        Resources res = a.getResources();
        // getString throws if titleId is not a string resource, so only R.string ids may reach
        // this method.
        String title = res.getString(titleId);

        // An empty string is passed as the body, so the dialog shows only the title and OK.
        return createTextDialog(a, title, "", finishOnOk);
    }

    /**
     * Used only by showDialog. Because "msg" is 0, the dialog type alone picks the branch.
     */
    private static ComunioDialogFragment createDialogFragment(int dialogType) {
        ComunioDialogFragment result = new ComunioDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialog", dialogType);
        // A "msg" of 0 means "no message", so onCreateDialog falls through to the type dispatch.
        args.putInt("msg", 0);
        result.setArguments(args);
        return result;
    }

    private static ComunioDialogFragment createDialogFragmentWithMsg(int dialogType, int msgId) {
        ComunioDialogFragment result = new ComunioDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialog", dialogType);
        // A nonzero msgId is later shown as a string resource through the resource-id
        // createTextDialog.
        args.putInt("msg", msgId);
        result.setArguments(args);
        return result;
    }

    private static ComunioDialogFragment createDialogFragmentWithMessages(int dialogType, String msgText)
    {
        ComunioDialogFragment result = new ComunioDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialog", dialogType);
        // Only "msgs" is set. onCreateDialog checks that key first, so the dialog type is not
        // consulted.
        args.putString("msgs", msgText);
        result.setArguments(args);
        return result;
    }

    /**
     * ID may be an R.attr type or an R.string id. onCreateDialog handles both kinds.
     */
    public static void showDialog(FragmentActivity a, int ID)
    {
        // Create and show the dialog.
        FragmentTransaction ft = a.getSupportFragmentManager().beginTransaction();
        Fragment prev = a.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) ft.remove(prev);
        ft.addToBackStack(null);
        // show() commits with a plain commit, unlike showOfferDialog and showServerMessage, so it
        // must run before the activity saves its state.
        ComunioDialogFragment.createDialogFragment(ID).show(ft, "dialog");
    }

    /**
     * Arguments are assumed present, since every factory in this class sets them. Host activity
     * casts inside click listeners run at click time, when getActivity() may differ from the
     * activity at creation.
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Pick the correct Dialog and create it.
        int id = getArguments().getInt("dialog");

        // The check order matters. A message text wins, then a nonzero message id, then the dialog
        // type.
        if (getArguments().containsKey("msgs"))
        {
            String msgs = getArguments().getString("msgs");

            // The title is the literal English text, while the body is translated inside
            // createTextDialog.
            return createTextDialog(getActivity(), "Server Message", msgs, false);

        }
        else if (getArguments().containsKey("msg"))
        {
            int msg = getArguments().getInt("msg");
            if (msg != 0)
            {
                // Here the nonzero msg is a string resource id, shown without translation.
                return createTextDialog(getActivity(), "Server Message", msg, false);
            }
        }

        // The title reads AppSession.currentUser while the dialog is built, so it must be set by
        // then. OK assumes the host is an ActivityAccount.
        if (id == R.bool.dialog_delete_account)
        {
            AlertDialog d  = new AlertDialog.Builder(getActivity())
                    .setTitle("delete " + AppSession.currentUser.getUsername() + " on " + AppSession.currentUser.getDomain() + "?")
                    .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener()
                    {
                        // OK only calls the host's reloadAccounts. The cast throws if the host is
                        // any other activity.
                        public void onClick( DialogInterface dialog, int whichButton )
                        {
                            ((ActivityAccount)getActivity()).reloadAccounts();
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick( DialogInterface dialog, int whichButton )
                        {
                        }
                    })
                    .create();

            return d;
        }
        else if (id == R.attr.dialogWrongUsername)
        {
            // Fixed English title with no body. OK only closes the dialog.
            AlertDialog d  = new AlertDialog.Builder(getActivity())
                    .setTitle("wrong username/password")
                    .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick( DialogInterface dialog, int whichButton )
                        {
                        }
                    })
                    .create();

            return d;

        }
        else if (id == R.attr.dialogLoginDisabled)
        {
            // Same pattern as the wrong-username dialog: a fixed title, and OK only closes it.
            AlertDialog d  = new AlertDialog.Builder(getActivity())
                    .setTitle("Login temporarily disabled. Please try again later.")
                    .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick( DialogInterface dialog, int whichButton )
                        {
                        }
                    })
                    .create();

            return d;

        }
        else if (id == R.attr.dialogHttpTimeout)
        {
            // Also a fixed title with a single OK that only closes the dialog.
            AlertDialog d  = new AlertDialog.Builder(getActivity())
                    .setTitle("Connection timeout. Please try again later.")
                    .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick( DialogInterface dialog, int whichButton )
                        {
                        }
                    })
                    .create();

            return d;

        }
        else if (id == R.bool.dialog_lineup_changed)
        {
            // The host must be a BaseAdActivity. Both buttons report back with the button string id
            // and this dialog's id, so the host decides what to do.
            AlertDialog d  = new AlertDialog.Builder(getActivity())
                    .setTitle("Do you want to save your lineup?")
                    .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick( DialogInterface dialog, int whichButton )
                        {
                            ((BaseAdActivity)getActivity()).onDialogResult(R.string.Ok, R.bool.dialog_lineup_changed);
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick( DialogInterface dialog, int whichButton )
                        {
                            ((BaseAdActivity)getActivity()).onDialogResult(R.string.Cancel, R.bool.dialog_lineup_changed);
                        }
                    })
                    .create();

            return d;
        }
        else if (id == R.string.PlayerNotLongerOnMarket ||
                id == R.string.OfferTooLow ||
                id == R.string.OnlyNumbers ||
                id == R.string.ServerError)
        {
            // Example: OfferTooLow shows that string as the title with an empty body, and OK then
            // finishes the host activity.
            return defaultDialogFromResource(getActivity(), id, true);
        }
        else if (id == R.string.CupWarningOnLeave || id == R.string.offerPriceExceptionMessage || id == R.string.offerPriceTooLowMessage)
        {
            // The id is both the type and the message resource. OK leaves the activity open.
            return createTextDialog(getActivity(), "Server Message", id, false);
        }
        else if (id == R.attr.dialogAdminTransferCancel)
        {
            // Both values are read once here and captured by the listener, so they stay fixed for
            // this dialog instance.
            final String s = getArguments().getString("transferText");
            // getInt returns 0 if showTransferDialog did not set the key.
            final int transferId = getArguments().getInt("transferId");

            AlertDialog d  = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.confirm_transfer_cancel)
                    .setMessage(s)
                    .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick( DialogInterface dialog, int whichButton )
                        {
                            // A detached fragment returns null here and fails the instanceof
                            // check, so OK then does nothing.
                            if (getActivity() instanceof BaseAdActivity)
                                AdminFragment.cancelTransfer((BaseAdActivity) getActivity(), transferId);
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick( DialogInterface dialog, int whichButton )
                        {
                        }
                    })
                    .create();

            return d;
        }
        else if (id == R.attr.dialogBuyoutConfirm)
        {
            // The format arguments are passed as price first, then name, and the resource's
            // placeholders must follow that order.
            AlertDialog d  = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.PayPlayersBuyoutClause)
                    .setMessage(getActivity().getString(R.string.PayPlayersBuyoutClauseConfirm,
                            getArguments().getString("playerPrice"), getArguments().getString("playerName")))
                    .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener()
                    {
                        // The Cancel button below has an empty handler, so it only closes the
                        // dialog.
                        public void onClick( DialogInterface dialog, int whichButton )
                        {
                            // The player id is read from the arguments at click time. The tap does
                            // nothing unless the host is ActivityManageOffer.
                            if (getActivity() instanceof ActivityManageOffer)
                                ((ActivityManageOffer)getActivity()).refreshPlayer(getArguments().getInt("playerId"));
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick( DialogInterface dialog, int whichButton )
                        {
                        }
                    })
                    .create();

            return d;
        }

        // Fallback for any id without a branch above, including a "msg" of 0 with an unknown type.
        return createTextDialog(getActivity(), "Server Message", "empty dialog", false);
    }
}
