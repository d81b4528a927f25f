/*
 * Applies a JSON login response to a caller-supplied AccountInfo and records any error text. parse
 * walks the top-level keys in parseLoginFields, which sets account fields and AppSession flags and
 * hands the nested "community" object to parseAccountFields. parseRaw feeds a bare community
 * object straight to parseAccountFields. Both entry points store the account in a field before any
 * parsing, and the private methods write through that field. Keys are matched case-insensitively,
 * and unknown keys have no effect.
 */
package app.parse;

import account.AccountInfo;
import app.bookmaker.AppSettings;
import app.ui.DateFormats;
import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.Logging;
import java.util.Iterator;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginParser {
    /**
     * Starts as empty and is only overwritten, never cleared. On a reused instance, a message from
     * an earlier call stays visible until something replaces it.
     */
    private String errorMessage;
    private AccountInfo account;

    /**
     * Copies the known community keys into the account's extras. Each key is handled on its own: a
     * value that getString cannot return is skipped, so one bad key never stops the rest. Every
     * branch ends the iteration, so each key sets at most one field. Most values go through
     * selectOption on the matching setting object; only id, name, password and description are
     * stored directly.
     */
    private void parseAccountFields(JSONObject parent) {
        AppSettings extras = account.getExtras();
        Iterator<String> iterator = parent.keys();
        while (iterator.hasNext()) {
            String currKey = iterator.next();
            String freeTextValue;

            try {
                freeTextValue = parent.getString(currKey);
            } catch (JSONException exception) {
                continue;
            }
            if (currKey.equalsIgnoreCase("id")) {
                // A non-numeric id becomes 0 and is logged instead of failing: "42" gives 42,
                // "abc" gives 0.
                extras.id = parseIntOrZero(freeTextValue);
                continue;
            } else if (currKey.equalsIgnoreCase("name")) {
                extras.name = freeTextValue;
                continue;
            } else if (currKey.equalsIgnoreCase("type")) {
                extras.offerType.selectOption(freeTextValue);
                continue;
            } else if (currKey.equalsIgnoreCase("password") || currKey.equalsIgnoreCase("private")) {
                if (currKey.equalsIgnoreCase("password")) {
                    extras.password = freeTextValue;
                } else {
                    extras.privateLeague.selectOption(freeTextValue);
                }
                continue;
            } else if (currKey.equalsIgnoreCase("language")) {
                extras.languageSetting.selectOption(freeTextValue);
                continue;
            } else if (currKey.equalsIgnoreCase("description")) {
                extras.description = freeTextValue;
                continue;
            }

            if (currKey.equalsIgnoreCase("new_members")) {
                extras.newMembersSetting.selectOption(freeTextValue);
                continue;
            } else if (currKey.equalsIgnoreCase("nextseason") || currKey.equalsIgnoreCase("next_season")) {
                extras.nextSeasonSetting.selectOption(freeTextValue);
                continue;
            }

            if (currKey.equalsIgnoreCase("salaries")) {
                extras.salaries.selectOption(freeTextValue);
                continue;
            } else if (currKey.equalsIgnoreCase("public_transaction_values")) {
                extras.publicTransactionValues.selectOption(freeTextValue);
                continue;
            } else if (currKey.equalsIgnoreCase("locked")) {
                extras.locked.selectOption(freeTextValue);
                continue;
            }

            if (currKey.equalsIgnoreCase("max_days_offers_are_pending")) {
                extras.maxDaysOffersPending.selectOption(freeTextValue);
                continue;
            } else if (currKey.equalsIgnoreCase("max_days_offers_are_pending_users")) {
                extras.maxDaysOffersPendingUsers.selectOption(freeTextValue);
                continue;
            } else if (currKey.equalsIgnoreCase("tradables_on_exchangemarket")) {
                extras.tradablesOnExchangeMarket.selectOption(freeTextValue);
                continue;
            } else if (currKey.equalsIgnoreCase("players_tradables_on_exchangemarket")) {
                extras.playersTradablesOnExchangeMarket.selectOption(freeTextValue);
                continue;
            } else if (currKey.equalsIgnoreCase("max_tradables_per_user")) {
                extras.maxTradablesPerUser.selectOption(freeTextValue);
                continue;
            } else if (currKey.equalsIgnoreCase("injured_tradable_offer_factor")) {
                extras.injuredOfferFactor.selectOption(freeTextValue);
                continue;
            } else if (currKey.equalsIgnoreCase("sales_ban")) {
                extras.salesBan.selectOption(freeTextValue);
                continue;
            } else if (currKey.equalsIgnoreCase("sales_ban_pro_offers")) {
                extras.salesBanProOffers.selectOption(freeTextValue);
                continue;
            } else if (currKey.equalsIgnoreCase("second_highest_offers")) {
                extras.secondHighestOffers.selectOption(freeTextValue);
                continue;
            } else if (currKey.equalsIgnoreCase("players_member_per_club")) {
                extras.playersMemberPerClub.selectOption(freeTextValue);
                continue;
            } else if (currKey.equalsIgnoreCase("tradablechange")) {
                extras.tradableChange.selectOption(freeTextValue);
                continue;
            } else if (currKey.equalsIgnoreCase("creditfactor")) {
                extras.creditFactorSetting.selectOption(freeTextValue);
                continue;
            }

            // The flag is set whenever this key is present, whatever value selectOption receives;
            // nothing in this class sets it back to false.
            if (currKey.equalsIgnoreCase("buyout_clause")) {
                extras.buyoutClause.selectOption(freeTextValue);
                extras.hasBuyoutClause = true;
            } else if (currKey.equalsIgnoreCase("buyout_clause_factor")) {
                extras.buyoutClauseFactor.selectOption(freeTextValue);
            } else if (currKey.equalsIgnoreCase("buyout_clause_trade_lock")) {
                extras.buyoutClauseDays.selectOption(freeTextValue);
            }
        }
    }

    /**
     * Walks the top-level login keys and applies each one to the account or to AppSession. Unlike
     * parseAccountFields, failures are not contained per key. getString, getJSONObject and the
     * Integer/Long parse calls throw out of this method, ending the walk with the keys already
     * applied left in place; parse then turns the failure into the "error" message.
     */
    private void parseLoginFields(JSONObject parent) throws JSONException {
        JSONObject currObj;
        String freeTextValue;
        Iterator<String> iterator = parent.keys();

        // Only specific keys set these two session flags, so they are reset first. Without the
        // reset, a value from an earlier login would survive a response that lacks playfield_img
        // or livepoints_for_own_basic.
        AppSession.pendingSave = false;
        AppSession.setMaintenanceMode(false);
        while (iterator.hasNext()) {
            String currKey = iterator.next();
            if (currKey.equalsIgnoreCase("community")) {
                currObj = parent.getJSONObject(currKey);
                parseAccountFields(currObj);
                continue;
            }

            freeTextValue = parent.getString(currKey);
            Logging.Write("JSONAdditional", currKey + " - " + freeTextValue);

            // Both id keys write the same field, so when both are present the one iterated later
            // wins. A non-numeric value throws and ends the walk.
            if (currKey.equalsIgnoreCase("comid") || currKey.equalsIgnoreCase("userid")) {
                account.setAccountType(Integer.parseInt(freeTextValue));
            } else if (currKey.equalsIgnoreCase("playertype")) {
                // Status defaults to 0 and is then raised by the tests below. "PLUS" gives 1 with
                // premium false, "PLUS_TMP" gives 1 with premium true, and "pro" gives 2 because
                // that test ignores case. "plus" stays 0 because startsWith is case-sensitive.
                account.setStatus(0);
                if (freeTextValue.startsWith("PLUS")) {
                    account.setStatus(1);
                    account.setPremium(freeTextValue.equalsIgnoreCase("PLUS_TMP"));
                } else if (freeTextValue.equalsIgnoreCase("PRO")) {
                    account.setStatus(2);
                }
                AccountInfo info = this.account;
                info.proPlayer = info.getStatus() == 2;
            } else if (currKey.equalsIgnoreCase("registered")) {
                DateFormats formats = new DateFormats();
                account.setLastSync(formats.parseDate(freeTextValue));
            } else if (currKey.equalsIgnoreCase("teamid")) {
                // Unlike the community id, this uses Integer.parseInt, so a bad team id ends the
                // walk instead of becoming 0.
                account.getExtras().id = Integer.parseInt(freeTextValue);
            } else if (currKey.equalsIgnoreCase("teamname")) {
                account.getExtras().name = freeTextValue;
            } else if (currKey.equalsIgnoreCase("leader")) {
                // Only the text "true", in any case, gives true; anything else gives false.
                account.setRefreshed(freeTextValue.equalsIgnoreCase("true"));
            } else if (currKey.equalsIgnoreCase("budget")) {
                account.setBudget(Integer.parseInt(freeTextValue));
            } else if (currKey.equalsIgnoreCase("fullname")) {
                account.setOwnerName(freeTextValue);
            } else if (currKey.equalsIgnoreCase("firstname")) {
                account.setSecondaryName(freeTextValue);
            } else if (currKey.equalsIgnoreCase("error")) {
                this.errorMessage = freeTextValue;
            } else if (currKey.equalsIgnoreCase("public_transaction_values")) {
                account.getExtras().publicTransactionValues.selectOption(freeTextValue);
            } else if (currKey.equalsIgnoreCase("max_days_offers_are_pending")) {
                account.getExtras().maxDaysOffersPending.selectOption(freeTextValue);
            } else if (currKey.equalsIgnoreCase("max_days_offers_are_pending_users")) {
                account.getExtras().maxDaysOffersPendingUsers.selectOption(freeTextValue);
            } else if (currKey.equalsIgnoreCase("adservice")) {
                account.infonlineLevel = Integer.parseInt(freeTextValue);
            } else if (currKey.equalsIgnoreCase("adservice_de")) {
                account.matomoLevel = Integer.parseInt(freeTextValue);
            } else if (currKey.equalsIgnoreCase("adservice_es")) {
                account.notifyLevel = Integer.parseInt(freeTextValue);
            } else if (currKey.equalsIgnoreCase("announce")) {
                // The value is a four-character number followed by free text: "0003Hello" sets the
                // pending count to 3 and the note to "Hello". A value shorter than four characters
                // throws StringIndexOutOfBoundsException, and a non-numeric prefix throws
                // NumberFormatException; either one ends the walk.
                account.setPendingCount(Integer.parseInt(freeTextValue.substring(0, 4)));
                account.setNote(freeTextValue.substring(4));
            } else if (currKey.equalsIgnoreCase("playfield_img")) {
                account.setTitle(freeTextValue);
                // This is the only place that sets pendingSave back to true after the reset at the
                // top of the method.
                AppSession.pendingSave = true;
            } else if (currKey.equalsIgnoreCase("playfield_click_url")) {
                account.setShortName(freeTextValue);
            } else if (currKey.equalsIgnoreCase("interstitial_timer")) {
                // The number is scaled by 1000 in long arithmetic, so "30" stores 30000;
                // adfree_until below is stored unscaled.
                account.serverTime = Long.parseLong(freeTextValue) * 1000;
            } else if (currKey.equalsIgnoreCase("cup_enable")) {
                // Boolean.parseBoolean gives true only for "true" in any case, so "1" or "yes"
                // store false. The same holds for every parseBoolean key below.
                account.hasBundle = Boolean.parseBoolean(freeTextValue);
            } else if (currKey.equalsIgnoreCase("cup_basics_enable")) {
                account.hasInjuryStatus = Boolean.parseBoolean(freeTextValue);
            } else if (currKey.equalsIgnoreCase("sport_de_motm_enable")) {
                account.hasStatistics = Boolean.parseBoolean(freeTextValue);
            } else if (currKey.equalsIgnoreCase("spitch_enable")) {
                AppSession.stateFlag = Boolean.parseBoolean(freeTextValue);
            } else if (currKey.equalsIgnoreCase("spitch_playfield")) {
                account.setActive(Boolean.parseBoolean(freeTextValue));
            } else if (currKey.equalsIgnoreCase("buyout_clause")) {
                account.getExtras().buyoutClause.selectOption(freeTextValue);
                account.getExtras().hasBuyoutClause = true;
            } else if (currKey.equalsIgnoreCase("gcm_reg")) {
                account.publicKey = freeTextValue;
            } else if (currKey.equalsIgnoreCase("premium_lineup_option")) {
                account.setInjuryAlerts(Boolean.parseBoolean(freeTextValue));
            } else if (currKey.equalsIgnoreCase("unibet_playfield")) {
                AppSession.dataAllowed = Boolean.parseBoolean(freeTextValue);
            } else if (currKey.equalsIgnoreCase("event_account")) {
                account.setSelected(Boolean.parseBoolean(freeTextValue));
            } else if (currKey.equalsIgnoreCase("livepoints_for_own_basic")) {
                AppSession.setMaintenanceMode(Boolean.parseBoolean(freeTextValue));
            } else if (currKey.equalsIgnoreCase("livepoints_for_all_basic")) {
                AppSession.setLoginRequired(Boolean.parseBoolean(freeTextValue));
            } else if (currKey.equalsIgnoreCase("predictiongame_for_basic")) {
                account.setLastPointsAlerts(Boolean.parseBoolean(freeTextValue));
            } else if (currKey.equalsIgnoreCase("lastpoints_for_basic")) {
                // Guest mode is only ever switched on here. A false value leaves it as it was, so
                // a later login response does not clear it.
                if (Boolean.parseBoolean(freeTextValue)) {
                    AppSession.setGuestMode(true);
                }
            } else if (currKey.equalsIgnoreCase("matchday_subs")) {
                account.hasLastPoints = Boolean.parseBoolean(freeTextValue);
            } else if (currKey.equalsIgnoreCase("matchday_subs_included_in_pack")) {
                account.hasAdFree1 = Boolean.parseBoolean(freeTextValue);
            } else if (currKey.equalsIgnoreCase("playerdetails_extended")) {
                account.hasTestPurchase = Boolean.parseBoolean(freeTextValue);
            } else if (currKey.equalsIgnoreCase("instant_offers")) {
                account.hasAdFree6 = Boolean.parseBoolean(freeTextValue);
            } else if (currKey.equalsIgnoreCase("free_instant_offers")) {
                account.hasEm2021 = Boolean.parseBoolean(freeTextValue);
            } else if (currKey.equalsIgnoreCase("invitationCode")) {
                account.getExtras().invitationCode = freeTextValue;
            } else if (currKey.equalsIgnoreCase("bought_event_package")) {
                AppSession.setPaidSubscription(Boolean.parseBoolean(freeTextValue));
            } else if (currKey.equalsIgnoreCase("bought_package")) {
                // One value drives both session flags. Forced update is cleared only when the
                // value is true and left untouched when it is false.
                boolean eventState = Boolean.parseBoolean(freeTextValue);
                AppSession.setSyncDone(eventState);
                AppSession.setOfflineMode(eventState);
                if (eventState) {
                    AppSession.setForcedUpdate(false);
                }
            } else if (currKey.equalsIgnoreCase("free_matchdaysub")) {
                account.isFavorite = Boolean.parseBoolean(freeTextValue);
            } else if (currKey.equalsIgnoreCase("free_prolineup")) {
                account.isAdmin = Boolean.parseBoolean(freeTextValue);
            } else if (currKey.equalsIgnoreCase("sticky_bottom")) {
                // These numeric keys use parseIntOrZero, so bad text stores 0 rather than ending
                // the walk.
                account.extraCount = parseIntOrZero(freeTextValue);
            } else if (currKey.equalsIgnoreCase("sticky_bottom_collapsible")) {
                account.sequence = parseIntOrZero(freeTextValue);
            } else if (currKey.equalsIgnoreCase("sticky_bottom_pagechange_reload")) {
                account.isLocked = Boolean.parseBoolean(freeTextValue);
            } else if (currKey.equalsIgnoreCase("news_large_banner_ad")) {
                account.lastOfferDay = parseIntOrZero(freeTextValue);
            } else if (currKey.equalsIgnoreCase("budgetOnMatchdayStart")) {
                account.setPoints(Integer.parseInt(freeTextValue));
            } else if (currKey.equalsIgnoreCase("market_summon_player")) {
                account.hasWc2022 = Boolean.parseBoolean(freeTextValue);
            } else if (currKey.equalsIgnoreCase("lineup_joker_player")) {
                account.hasEm2024 = Boolean.parseBoolean(freeTextValue);
            } else if (currKey.equalsIgnoreCase("mybet_playfield")) {
                account.hasCached = Boolean.parseBoolean(freeTextValue);
            } else if (currKey.equalsIgnoreCase("skalden_prebid")) {
                account.autoLogin = Boolean.parseBoolean(freeTextValue);
            } else if (currKey.equalsIgnoreCase("adfree_available")) {
                account.dirty = Boolean.parseBoolean(freeTextValue);
            } else if (currKey.equalsIgnoreCase("adfree_until")) {
                account.lastUpdate = Long.parseLong(freeTextValue);
            }
        }

        // Runs after the loop, so it sees the final selected state whatever the key order. It
        // adds the last tradables option, 25, beyond the limit.
        if (account.isSelected()) {
            account.getExtras().tradablesOnExchangeMarket.setOverflowFlag(25);
        }
    }

    /**
     * Returns the parsed int, or 0 on any failure, which is logged: "12" gives 12, while "", "x7"
     * and "3000000000" (beyond int range) all give 0. Callers cannot tell a real 0 from a failure.
     */
    private int parseIntOrZero(String value) {
        int ret = 0;
        try {
            ret = Integer.parseInt(value);
        } catch (Exception e) {
            Logging.Write("JSONParseLogin", "value invalid");
        }
        return ret;
    }

    public LoginParser() {
        account = null;
        errorMessage = "";
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Entry point for a full login response. The top-level "error" value is read first, so it is
     * kept if nothing later fails; parseLoginFields meets the same key and stores it again. Any
     * exception replaces the message with "error". Fields applied before the failure stay on the
     * account, so a non-empty message can come with a partly updated account.
     */
    public void parse(AccountInfo account, JSONObject loginObj) {
        this.account = account;
        try {
            if (loginObj.has("error")) {
                errorMessage = loginObj.getString("error");
            }
            parseLoginFields(loginObj);
        } catch (Exception e) {
            Logging.Write("JSONParseLogin", "exception");
            errorMessage = "error";
        }
    }

    /**
     * Fills only the account's extras from a bare community object; no login fields or AppSession
     * flags are touched. parseAccountFields contains its own per-key failures, so the catch is
     * reached only by invalid JSON text or a null account.
     */
    public void parseRaw(AccountInfo account, String jsonStr) {
        this.account = account;
        try {
            parseAccountFields(new JSONObject(jsonStr));
        } catch (Exception e) {
            Logging.Write("JSONParseLogin", "exception");
            errorMessage = "error";
        }
    }

}
