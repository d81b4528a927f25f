/*
 * Shows the community's admin settings from State.accountInfo.getComsettings() in text fields and
 * spinners, and on save sends only the values the user changed. Refresh copies the stored settings
 * into the views. Save clicks go through onClick to buildSettingsJson, which compares each widget
 * with its stored setting through putChangedSetting and putSpinnerSetting and hands the resulting
 * JSONObject to AsyncUserAction. Non-pro accounts get disabled single-entry "pro only" spinners,
 * and the change check ignores disabled spinners, so those settings are not sent. Refresh must
 * have filled the spinners before a save, because the save reads their selected positions.
 */
package de.pelnevan.comuniodroid.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.pelnevan.comuniodroid.ActivityInviteFriends;
import de.pelnevan.comuniodroid.AsyncUserAction;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.State;
import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.FragmentBase;
import de.pelnevan.comuniodroid.data.CommunitySettingBase;
import de.pelnevan.comuniodroid.data.TrackedLinkStarter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CommunitySettingsFragment extends FragmentBase implements View.OnClickListener {

    public CommunitySettingsFragment() {
        fragment_tag = R.id.NavAdmin;
    }

    @Override
    public void Refresh() {
        ActivityBase a = (ActivityBase) getActivity();
        // Leaves the views untouched while the activity is gone or finishing, or before the
        // community settings have been loaded.
        if (a == null || a.isFinishing() || State.accountInfo == null || State.accountInfo.getComsettings() == null) {
            return;
        }

        // If AdminLeagueID is not in the layout, the whole refresh stops. The lookups below are
        // cast and dereferenced without their own null checks.
        TextView tv = (TextView) a.findViewById(R.id.AdminLeagueID);
        if (tv == null)
            return;
        tv.setText(getString(R.string.CupNr,State.accountInfo.getComsettings().communityid));

        ((TextView) a.findViewById(R.id.AdminCommunityName)).setText(State.accountInfo.getComsettings().communityname);
        ((TextView) a.findViewById(R.id.AdminDescription)).setText(State.accountInfo.getComsettings().description);

        // These two spinners take their labels from a localized resource array, chosen per domain
        // inside setLocalizedSpinner.
        setLocalizedSpinner(a, R.id.AdminNewMembersGet, State.accountInfo.getComsettings().newMembers);
        setLocalizedSpinner(a, R.id.AdminNextSeason, State.accountInfo.getComsettings().nextSeason);

        ((Spinner) a.findViewById(R.id.AdminLanguage)).setSelection(State.accountInfo.getComsettings().language.getInt());
        ((Spinner) a.findViewById(R.id.AdminPrivateLeague)).setSelection(State.accountInfo.getComsettings().privateLeague.getInt());
        ((Spinner) a.findViewById(R.id.AdminPublicTransfers)).setSelection(State.accountInfo.getComsettings().public_transaction_values.getInt());

        // For pro accounts these spinners get their entries from a fixed string array. Otherwise
        // they get the disabled placeholder.
        setProSpinner(a, R.id.AdminSecondHighestBid, R.array.ComsettingsSecondHighest, State.accountInfo.getComsettings().second_highest_offers.getInt());
        setProSpinner(a, R.id.AdminSalaries, R.array.ComsettingsBoolean, State.accountInfo.getComsettings().salaries.getInt());

        ((Spinner) a.findViewById(R.id.AdminCommunityClosed)).setSelection(State.accountInfo.getComsettings().locked.getInt());

        setProSpinner(a, R.id.AdminBarterDeals, R.array.ComsettingsBoolean, State.accountInfo.getComsettings().tradablechange.getInt());

        // setProOnlySpinner has to run after setNumericSpinner on the same id. For non-pro
        // accounts it replaces the adapter just built with the placeholder, and the reverse order
        // would overwrite the placeholder instead.
        setNumericSpinner(a, R.id.AdminNumberDaysExpire, State.accountInfo.getComsettings().max_days_offers_are_pending);
        setNumericSpinner(a, R.id.AdminNumberDaysExpireMember, State.accountInfo.getComsettings().max_days_offers_are_pending_users);
        setProOnlySpinner(a, R.id.AdminNumberDaysExpireMember);
        setNumericSpinner(a, R.id.AdminNumberOfferedByComputer, State.accountInfo.getComsettings().tradables_on_exchangemarket);
        setNumericSpinner(a, R.id.AdminNumberMaxPlayersOnMarket, State.accountInfo.getComsettings().players_tradables_on_exchangemarket);
        setNumericSpinner(a, R.id.AdminMaxPlayersInSquad, State.accountInfo.getComsettings().max_tradables_per_user);
        setProOnlySpinner(a, R.id.AdminMaxPlayersInSquad);
        setNumericSpinner(a, R.id.AdminPlayersOfOneClub, State.accountInfo.getComsettings().players_member_per_club);
        setProOnlySpinner(a, R.id.AdminPlayersOfOneClub);
        setNumericSpinner(a, R.id.AdminKeepPlayerDays, State.accountInfo.getComsettings().sales_ban);
        setNumericSpinner(a, R.id.AdminKeepPlayerDaysBetweenMembers, State.accountInfo.getComsettings().sales_ban_pro_offers);
        setProOnlySpinner(a, R.id.AdminKeepPlayerDaysBetweenMembers);
        ((Spinner) a.findViewById(R.id.AdminNewMembersGet)).setSelection(State.accountInfo.getComsettings().newMembers.getInt());
        ((Spinner) a.findViewById(R.id.AdminPriceForInjured)).setSelection(State.accountInfo.getComsettings().injured_tradable_offer_factor.getInt());
        // For non-pro accounts this drops the selection made on the line before and shows the
        // placeholder at position 0.
        setProOnlySpinner(a, R.id.AdminPriceForInjured);
        ((Spinner) a.findViewById(R.id.AdminMembershipFee)).setSelection(State.accountInfo.getComsettings().communitytype.getInt());
        setProOnlySpinner(a, R.id.AdminMembershipFee);
        ((Spinner) a.findViewById(R.id.AdminMaxCredit)).setSelection(State.accountInfo.getComsettings().creditFactor.getInt());

        ((Spinner) a.findViewById(R.id.AdminBuyoutClauseEnable)).setSelection(State.accountInfo.getComsettings().buyout_clause.getInt());
        setProOnlySpinner(a, R.id.AdminBuyoutClauseEnable);
        ((Spinner) a.findViewById(R.id.AdminBuyoutClauseFactor)).setSelection(State.accountInfo.getComsettings().buyout_clause_factor.getInt());
        setProOnlySpinner(a, R.id.AdminBuyoutClauseFactor);
        ((Spinner) a.findViewById(R.id.AdminBuyoutClauseTradelock)).setSelection(State.accountInfo.getComsettings().buyout_clause_trade_lock.getInt());
        setProOnlySpinner(a, R.id.AdminBuyoutClauseTradelock);
        // The three buyout rows are shown only when the community has the buyout feature.
        // buildSettingsJson reads the buyout spinners under the same condition.
        int visibility = State.accountInfo.getComsettings().hasBuyoutClauseFeature ? View.VISIBLE : View.GONE;
        a.findViewById(R.id.BuyoutRow1).setVisibility(visibility);
        a.findViewById(R.id.BuyoutRow2).setVisibility(visibility);
        a.findViewById(R.id.BuyoutRow3).setVisibility(visibility);

    }

    /**
     * Builds the whole adapter itself, unlike setProOnlySpinner, which for pro accounts keeps the
     * adapter set earlier. The disabled state of the non-pro branch makes putSpinnerSetting skip
     * this spinner.
     */
    void setProSpinner(ActivityBase a, int id, int arrayId, int value)
    {
        boolean isPro = State.accountInfo.proPlayer;
        Spinner sp = a.findViewById(id);
        if (isPro)
        {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(a, R.layout.admin_spinner_item, a.getResources().getStringArray(arrayId));
            sp.setAdapter(adapter);
            sp.setSelection(value);
            sp.setEnabled(true);
        }
        else
        {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(a, R.layout.admin_spinner_item, new String[] {a.getString(R.string.AdminProOnly)});
            sp.setAdapter(adapter);
            sp.setSelection(0);
            sp.setEnabled(false);
        }
    }

    /**
     * Only the save button, invite button and MOTM view get this listener in onCreateView, so any
     * click that is not one of the first two is a save.
     */
    @Override
    public void onClick(View v) {
        ActivityBase a = (ActivityBase) getActivity();
        if (a == null || a.isFinishing()) return;

        if (v.getId() == R.id.AdminSportMOTMVoting)
        {
            new TrackedLinkStarter(a, "https://www.sport.de/fussball/deutschland-bundesliga/man-of-the-match-admin/",0,false).click();
            return;
        }

        if (v.getId() == R.id.AdminInviteFriends)
        {
            Intent intent = new Intent(a, ActivityInviteFriends.class);
            startActivity(intent);
            return;
        }

        // The settings are sent even when nothing changed, in which case buildSettingsJson returns
        // an empty object.
        AsyncUserAction at = new AsyncUserAction(a, 20, buildSettingsJson());
        at.SetFinishParent(false);
        at.execute();
    }

    /**
     * The settings layout is inflated into the ScrollContentWrapper of the shared default view.
     */
    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.defaultview, container, false);
        ViewGroup mainContainer = v.findViewById(R.id.ScrollContentWrapper);
        inflater.inflate(R.layout.admin_comsettings,mainContainer);
        ActivityBase a = (ActivityBase) getActivity();
        if (a == null)
            return v;

        // The save button is dereferenced without a check, so admin_comsettings must contain it.
        // The invite and MOTM views are checked because they may be absent.
        Button btn = (Button) v.findViewById(R.id.AdminSaveCommunitySettings);
        btn.setOnClickListener(this);
        btn = v.findViewById(R.id.AdminInviteFriends);
        if (btn != null)
            btn.setOnClickListener(this);

        View v2 = v.findViewById(R.id.AdminSportMOTMVoting);
        if (v2 != null) {
            // The MOTM entry is visible and clickable only for accounts where
            // State.accountHasSportalMOTM() is true, and hidden otherwise.
            if (State.accountHasSportalMOTM()) {
                v2.setVisibility(View.VISIBLE);
                v2.setOnClickListener(this);
            } else {
                v2.setVisibility(View.GONE);
            }
        }

        return v;
    }

    /**
     * Writes one spinner's value under setting.xmlIdent() and returns whether it wrote anything.
     * Without skipcheck it writes only when the spinner is enabled and its position differs from
     * setting.getInt(). For example, stored 2 and selected 3 writes setting.getString(3), while
     * selected 2 or a disabled placeholder writes nothing and returns false.
     */
    boolean putSpinnerSetting(ActivityBase a, int id, CommunitySettingBase setting, JSONObject json, boolean skipcheck) throws JSONException {
        Spinner sp = (Spinner) a.findViewById(id);
        int num = sp.getSelectedItemPosition();
        if (skipcheck || (setting.getInt() != num && sp.isEnabled())) {
            String val = setting.getString(num);
            // For the two offer-expiry spinners the position itself is sent, so position 5 becomes
            // "5" whatever label is shown.
            if (id == R.id.AdminNumberDaysExpire || id == R.id.AdminNumberDaysExpireMember)
                val = Integer.toString(num);

            // "unlimited" is sent as "0" for the players-per-club limit and as an empty string for
            // every other setting.
            if (val.compareTo("unlimited") == 0)
                if (id == R.id.AdminPlayersOfOneClub)
                    val = "0";
                else
                    val = "";
            json.put(setting.xmlIdent(), val);
            return true;
        }
        return false;
    }

    /**
     * Returns an empty object when the activity or the stored settings are unavailable, so the
     * caller always gets a non-null result.
     */
    JSONObject buildSettingsJson() {
        JSONObject json = new JSONObject();
        TextView tv;

        ActivityBase a = (ActivityBase) getActivity();
        if (a == null || a.isFinishing() || State.accountInfo == null || State.accountInfo.getComsettings() == null) {
            return json;
        }

       // A JSONException from any put skips the remaining settings. The keys already written stay
       // in the returned object.
       try {
           tv = (TextView) a.findViewById(R.id.AdminCommunityName);
           // The name and description are compared as text with the stored values and sent under
           // fixed keys only when they differ.
           if (tv != null && tv.getText() != null && tv.getText().toString().compareTo(State.accountInfo.getComsettings().communityname) != 0)
               json.put("name", tv.getText().toString());

           tv = (TextView) a.findViewById(R.id.AdminDescription);
           if (tv != null && tv.getText() != null && tv.getText().toString().compareTo(State.accountInfo.getComsettings().description) != 0)
               json.put("description", tv.getText().toString());

           putChangedSetting(a, R.id.AdminPrivateLeague, State.accountInfo.getComsettings().privateLeague, json);
           putChangedSetting(a, R.id.AdminNextSeason, State.accountInfo.getComsettings().nextSeason, json);
           putChangedSetting(a, R.id.AdminLanguage, State.accountInfo.getComsettings().language, json);
           putChangedSetting(a, R.id.AdminPublicTransfers, State.accountInfo.getComsettings().public_transaction_values, json);
           putChangedSetting(a, R.id.AdminSecondHighestBid, State.accountInfo.getComsettings().second_highest_offers, json);
           putChangedSetting(a, R.id.AdminSalaries, State.accountInfo.getComsettings().salaries, json);
           putChangedSetting(a, R.id.AdminCommunityClosed, State.accountInfo.getComsettings().locked, json);
           putChangedSetting(a, R.id.AdminBarterDeals, State.accountInfo.getComsettings().tradablechange, json);
           putChangedSetting(a, R.id.AdminNumberDaysExpire, State.accountInfo.getComsettings().max_days_offers_are_pending, json);
           putChangedSetting(a, R.id.AdminNumberDaysExpireMember, State.accountInfo.getComsettings().max_days_offers_are_pending_users, json);
           putChangedSetting(a, R.id.AdminNumberOfferedByComputer, State.accountInfo.getComsettings().tradables_on_exchangemarket, json);
           putChangedSetting(a, R.id.AdminNumberMaxPlayersOnMarket, State.accountInfo.getComsettings().players_tradables_on_exchangemarket, json);
           putChangedSetting(a, R.id.AdminMaxPlayersInSquad, State.accountInfo.getComsettings().max_tradables_per_user, json);
           putChangedSetting(a, R.id.AdminPlayersOfOneClub, State.accountInfo.getComsettings().players_member_per_club, json);
           putChangedSetting(a, R.id.AdminKeepPlayerDays, State.accountInfo.getComsettings().sales_ban, json);
           putChangedSetting(a, R.id.AdminKeepPlayerDaysBetweenMembers, State.accountInfo.getComsettings().sales_ban_pro_offers, json);
           putChangedSetting(a, R.id.AdminNewMembersGet, State.accountInfo.getComsettings().newMembers, json);
           putChangedSetting(a, R.id.AdminPriceForInjured, State.accountInfo.getComsettings().injured_tradable_offer_factor, json);
           putChangedSetting(a, R.id.AdminMembershipFee, State.accountInfo.getComsettings().communitytype, json);
           putChangedSetting(a, R.id.AdminMaxCredit, State.accountInfo.getComsettings().creditFactor, json);

           // When the buyout enable setting was written, the factor is forced in with skipcheck
           // true, so it goes along with the switch even if it is unchanged.
           if (State.accountInfo.getComsettings().hasBuyoutClauseFeature) {
               boolean cmpFactor = putChangedSetting(a, R.id.AdminBuyoutClauseEnable, State.accountInfo.getComsettings().buyout_clause, json);
               putSpinnerSetting(a, R.id.AdminBuyoutClauseFactor, State.accountInfo.getComsettings().buyout_clause_factor, json, cmpFactor);
               putChangedSetting(a, R.id.AdminBuyoutClauseTradelock, State.accountInfo.getComsettings().buyout_clause_trade_lock, json);
           }



       } catch (JSONException e)
       {
           // The exception is only logged, and the partly filled object is still returned and
           // sent.
           Logging.Write("AdminComSettingsFragment", "exception");
       }


        return json;
    }


    /**
     * Sets isBasic from the pro status on the shared setting object before reading getNum and
     * getString, so the entry list is built under that flag. The labels come from getString(i) for
     * i from 0 to getNum()-1, and the selection from getInt().
     */
    void setNumericSpinner(ActivityBase a, int id, CommunitySettingBase setting)
    {
        setting.isBasic = !State.accountInfo.proPlayer;
        Spinner sp = a.findViewById(id);

        ArrayList<String> str = new ArrayList<>();
        for (int i = 0; i < setting.getNum(); i++)
            str.add(setting.getString(i));

        ArrayAdapter<String> adapter = new ArrayAdapter<>(a, R.layout.admin_spinner_item, str);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);
        sp.setSelection(setting.getInt());
    }


    /**
     * isSecondLeague is true when the account domain contains "comduo" or "segunda". Both flags
     * are set before getLocalizedArrayId and getNum are read.
     */
    void setLocalizedSpinner(ActivityBase a, int id, CommunitySettingBase setting)
    {
        boolean isPro = State.accountInfo.proPlayer;
        boolean isComDuo = State.accountInfo.getDomain().contains("comduo");
        setting.isSecondLeague = isComDuo || State.accountInfo.getDomain().contains("segunda");
        setting.isBasic = !isPro;

        // The resource array must have at least getNum() entries, or the loop below throws
        // ArrayIndexOutOfBoundsException.
        String[] arr = a.getResources().getStringArray(setting.getLocalizedArrayId());

        ArrayList<String> str = new ArrayList<>();
        for (int i = 0; i < setting.getNum(); i++)
            str.add(arr[i]);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(a, R.layout.admin_spinner_item, str);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner sp = a.findViewById(id);
        sp.setAdapter(adapter);
        sp.setSelection(setting.getInt());
    }

    /**
     * For pro accounts this only enables the spinner and keeps its current adapter and selection.
     * Otherwise it swaps in the disabled single-entry placeholder.
     */
    void setProOnlySpinner(ActivityBase a, int id)
    {
        boolean isPro = State.accountInfo.proPlayer;
        Spinner sp = (Spinner) a.findViewById(id);
        if (isPro)
        {
            sp.setEnabled(true);
        }
        else
        {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(a, R.layout.admin_spinner_item, new String[] {a.getString(R.string.AdminProOnly)});
            sp.setAdapter(adapter);
            sp.setSelection(0);
            sp.setEnabled(false);
        }
    }

    /**
     * The usual change-only path. putSpinnerSetting is called with skipcheck false.
     */
    boolean putChangedSetting(ActivityBase a, int id, CommunitySettingBase setting, JSONObject json) throws JSONException
    {
        return putSpinnerSetting(a,id,setting,json, false);
    }

}
