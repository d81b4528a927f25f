/*
 * Holds one community's settings as public fields: plain values such as id, name and password,
 * plus Setting objects that each pair a server key with an ordered list of allowed string options.
 * Each inner subclass only fills key, options and, for some, a resource id in defaultValue or
 * altValue and a limit, all in a private constructor, so instances come only from the field
 * initialisers below. Selection state lives in the inherited selectedIndex, which selectOption
 * sets from a server string and getSelectedOption turns back into that string. limit, overflowFlag
 * and useLimit together shorten the option count the base class reports.
 */
package app.bookmaker;

import de.pelnevan.comuniodroid.R;

import java.util.ArrayList;
import java.util.Arrays;

public class AppSettings {

	/**
	 * Two-option setting whose first option is "true", so index 0 means on.
	 */
	public class ToggleSetting extends Setting {
		public boolean isTrue() {
			// selectedIndex starts at 0, so a toggle that was never selected reads as true.
			return (selectedIndex == 0);
		}

		private ToggleSetting(String k) {
			key = k;
			options = Arrays.asList("true", "false");
		}
	}

	;

	public class OfferTypeSetting extends Setting {
		private OfferTypeSetting() {
			key = "type";
			options = Arrays.asList("PRO_SEPARATELY", "PRO_TEAM_TEN", "PRO_TEAM_UNLIMITED");
			// defaultValue here holds a string-array resource id, not an option index; getMaxValue
			// returns it.
			defaultValue = R.array.ComsettingsCommunityType;
		}
	}

	public class LanguageSetting extends Setting {
		private LanguageSetting() {
			key = "language";
			options = Arrays.asList("en_US", "de_DE", "es_ES", "tr_TR", "fr_FR");
			defaultValue = R.array.ComsettingsLanguage;
		}
	}

	public class NewMembersSetting extends Setting {
		private NewMembersSetting() {
			key = "new_members";
			options = Arrays.asList("ASSIGN_ANEW", "NO_TRADABLES", "ASSIGN_ANEW_COMPENSATION");
			defaultValue = R.array.ComsettingsNewMembers;
			// limit 2 makes getOptionCount report 2 of the 3 options while useLimit is true, or 3
			// if overflowFlag is above 0.
			limit=2;
		}
	}

	public class CreditFactorSetting extends Setting {
		private CreditFactorSetting() {
			key = "creditfactor";
			options = Arrays.asList("0", "dynamic", "0.25", "0.5", "0.75", "1");
			// With limit 2 only "0" and "dynamic" are counted unless overflowFlag is set or
			// useLimit is turned off.
			limit = 2;
			defaultValue = R.array.ComsettingsCreditFactor;
		}

	}

	public class NextSeasonSetting extends Setting {

		/**
		 * True only for indices 3 to 5, the three options whose names start with KEEP_FIVE; any
		 * other index gives false.
		 */
		public boolean keepsTradables() {
			switch (selectedIndex) {

				case 3:
					return true;
				case 4:
					return true;
				case 5:
					return true;
			}
			return false;
		}

		private NextSeasonSetting() {
			key = "next_season";
			options = Arrays.asList("KEEP_ALL", "ASSIGN_ANEW", "NO_TRADABLES", "KEEP_FIVE", "KEEP_FIVE_VARIABLE_TYPES", "KEEP_FIVE_NO_TRADABLES", "ASSIGN_ANEW_COMPENSATION", "KEEP_TRADABLE_VALUE", "REALLOCATE_BUDGETS");
			defaultValue = R.array.ComsettingsNextSeason;
			// altValue replaces defaultValue in getMaxValue when useAlt is set.
			altValue = R.array.ComsettingsNextSeasonSecondLeague;
			// limit 5 counts only the first five options, KEEP_ALL to KEEP_FIVE_VARIABLE_TYPES,
			// while useLimit is true.
			limit = 5;
		}
	}

	/**
	 * Numeric setting whose options are generated from a min..max range, optionally followed by
	 * "unlimited".
	 */
	public class RangeSetting extends Setting {

		int minValue = 0;
		int maxValue = 0;
		/**
		 * When true, an empty input maps to the trailing "unlimited" option.
		 */
		boolean allowUnlimited = false;
		/**
		 * When true, labels are shifted up by one and selectOption parses the input as the index
		 * itself instead of searching the labels.
		 */
		boolean startsAtOne = false;

		@Override
		public void selectOption(String option) {
			if (options == null) {
				return;
			}

			// For players_member_per_club, whose labels start at "1", the input "0" is treated
			// like an empty one and selects "unlimited".
			if ((option.length() == 0 && allowUnlimited) || (allowUnlimited && this.key.compareTo("players_member_per_club") == 0 && option.compareTo("0") == 0)) {
				option = "unlimited";
			}

			// The first case-insensitive label match wins; no match leaves selectedIndex
			// unchanged.
			if (startsAtOne == false) {
				for (int i = 0; i < options.size(); i++) {
					String o = (String) options.get(i);
					if (option.equalsIgnoreCase(o)) {
						this.selectedIndex = i;
						break;
					}
				}
			} else {
				// The number itself becomes the index: for max_days_offers_are_pending, "3"
				// selects index 3, labelled "4". A non-number leaves the index unchanged.
				try {
					selectedIndex = Integer.parseInt(option);
				} catch (NumberFormatException ex) {

				}

			}

			// Clamping applies only when overflowFlag is set and limits are in use; e.g. limit 14
			// and input "20" yields index 14.
			if (limit > 0 && overflowFlag > 0 && useLimit && selectedIndex > limit) {
				selectedIndex = limit;
			}
		}

		/**
		 * Parses the selected label; "unlimited" or any other non-number gives 0.
		 */
		public int getIntValue() {
			int val = 0;
			try {
				val = Integer.parseInt(getSelectedOption());
			} catch (java.lang.NumberFormatException ex) {

			}
			return val;
		}

		/**
		 * Builds one label for each integer from min to max inclusive; e.g. min 0 and max 8 with
		 * startsAtOne gives "1" to "9".
		 */
		private RangeSetting(String key, int min, int max, boolean unlimited, boolean startsAtOne) {
			this.key = key;
			minValue = min;
			maxValue = max;
			allowUnlimited = unlimited;
			this.startsAtOne = startsAtOne;
			options = new ArrayList<String>();
			int i;
			for (i = min; i <= max; i++) {
				options.add(Integer.toString(startsAtOne ? (i + 1) : i));
			}

			if (unlimited) {
				options.add("unlimited");
			}
		}
	}

	/**
	 * Range setting whose limit is the passed default choice, and whose overflowFlag can be set
	 * from outside to turn on clamping and the extra counted option.
	 */
	public class TradableRangeSetting extends RangeSetting {
		public void setOverflowFlag(int overflowFlag) {
			this.overflowFlag = overflowFlag;
		}

		private TradableRangeSetting(String key, int min, int max, boolean unlimited, boolean startsAtOne, int defaultChoiceValue) {
			super(key, min, max, unlimited, startsAtOne);
			// Set after super, because the base constructor leaves limit at 0.
			limit = defaultChoiceValue;
		}
	}

	public class MaxTradablesSetting extends RangeSetting {
		private MaxTradablesSetting(String key) {
			super(key, 0, 0, true, false);
			options.clear();
			// The fixed list replaces the two-entry list the super constructor built;
			// Arrays.asList gives a fixed-size list, so later add or clear calls on options throw.
			options = Arrays.asList("15", "18", "20", "22", "23", "25", "30", "35", "40", "50", "unlimited");
		}
	}

	public class InjuredOfferFactorSetting extends Setting {
		private InjuredOfferFactorSetting() {
			key = "injured_tradable_offer_factor";
			options = Arrays.asList("1", ".75", ".5", ".25", "0");
			defaultValue = R.array.ComsettingsInjuredFactor;
		}
	}

	/**
	 * Same replacement pattern, with day counts; allowUnlimited is true, so an empty input looks
	 * for "unlimited", which this list lacks, and leaves the index unchanged.
	 */
	public class SalesBanSetting extends RangeSetting {
		private SalesBanSetting(String key) {
			super(key, 0, 0, true, false);
			options.clear();
			options = Arrays.asList("0", "1", "2", "3", "5", "7", "14", "30", "60", "90", "180", "365");
		}
	}

	public class SecondHighestOffersSetting extends Setting {
		private SecondHighestOffersSetting() {
			key = "second_highest_offers";
			options = Arrays.asList("true", "false", "full");
			defaultValue = R.array.ComsettingsSecondHighest;
		}
	}

	public class BuyoutClauseFactorSetting extends Setting {
		/**
		 * Parses the selected label as a float; a parse failure gives 0.0.
		 */
		public float getFloatValue() {
			float val = 0.0f;
			try {
				val = Float.parseFloat(getSelectedOption());
			} catch (java.lang.NumberFormatException ex) {

			}
			return val;
		}

		private BuyoutClauseFactorSetting() {
			super();
			key = "buyout_clause_factor";
			options = Arrays.asList("1.5", "2", "3", "5");
		}
	}

	public class BuyoutClauseDaysSetting extends Setting {
		private BuyoutClauseDaysSetting() {
			super();
			key = "buyout_clause_trade_lock";
			options = Arrays.asList("1", "2", "3", "5", "7", "14", "30", "60", "90", "180", "365");
		}
	}

	public boolean debugEnabled = false;
	public boolean offlineMode = false;
	public int version = 0;
	public String appName = "";
	public String appVersion = "";

	public String leagueName = "";

	// community id, name, description and invitation code as the server sends them
	public int id = 0;
	public String name = "";
	public String description = "";
	public String invitationCode = "";
	public String password = "";
	// set once the server reports the buyout clause setting
	public boolean hasBuyoutClause = false;
	// set once the community settings are loaded; cleared to force a reload
	public boolean settingsLoaded = false;

	/**
	 * Each setting starts at index 0, its first option, until selectOption is called.
	 */
	public ToggleSetting privateLeague = new ToggleSetting("private");
	public OfferTypeSetting offerType = new OfferTypeSetting();
	public LanguageSetting languageSetting = new LanguageSetting();
	public NewMembersSetting newMembersSetting = new NewMembersSetting();
	public CreditFactorSetting creditFactorSetting = new CreditFactorSetting();
	public NextSeasonSetting nextSeasonSetting = new NextSeasonSetting();
	public ToggleSetting salaries = new ToggleSetting("salaries");
	public ToggleSetting publicTransactionValues = new ToggleSetting("public_transaction_values");
	/**
	 * The range 0..8 with startsAtOne gives the labels "1" to "9".
	 */
	public RangeSetting maxDaysOffersPending = new RangeSetting("max_days_offers_are_pending", 0, 8, false, true);
	public RangeSetting maxDaysOffersPendingUsers = new RangeSetting("max_days_offers_are_pending_users", 0, 8, false, true);
	/**
	 * Labels "0" to "25"; 14 becomes the limit, so once overflowFlag is set, index 14 is the
	 * highest one selectOption keeps.
	 */
	public TradableRangeSetting tradablesOnExchangeMarket = new TradableRangeSetting("tradables_on_exchangemarket", 0, 25, false, false, 14);
	public RangeSetting playersTradablesOnExchangeMarket = new RangeSetting("players_tradables_on_exchangemarket", 0, 20, true, false);
	public RangeSetting maxTradablesPerUser = new MaxTradablesSetting("max_tradables_per_user");
	public InjuredOfferFactorSetting injuredOfferFactor = new InjuredOfferFactorSetting();
	public RangeSetting salesBan = new SalesBanSetting("sales_ban");
	public RangeSetting salesBanProOffers = new SalesBanSetting("sales_ban_pro_offers");
	public SecondHighestOffersSetting secondHighestOffers = new SecondHighestOffersSetting();
	/**
	 * Labels "1" to "10" plus "unlimited".
	 */
	public RangeSetting playersMemberPerClub = new RangeSetting("players_member_per_club", 1, 10, true, false);
	public ToggleSetting tradableChange = new ToggleSetting("tradablechange");
	public ToggleSetting locked = new ToggleSetting("locked");
	public String title = "";

	public ToggleSetting buyoutClause = new ToggleSetting("buyout_clause");
	public BuyoutClauseFactorSetting buyoutClauseFactor = new BuyoutClauseFactorSetting();
	public BuyoutClauseDaysSetting buyoutClauseDays = new BuyoutClauseDaysSetting();

}
