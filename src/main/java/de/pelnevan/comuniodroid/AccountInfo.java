/*
 * Holds one user's login data together with session state filled in from server responses. The
 * stored fields (domain, username, password, row id, notification values and last login) are what
 * AccountDatabase reads and writes, while balance, flags and the public feature switches are set
 * elsewhere. A few helpers derive values from the domain through DomainInfo, inflate a list row
 * for the account, and parse the budget out of a JSON response. sqlid stays -1 until the account
 * is saved or loaded, and a comid of 0 marks the account as not valid.
 */
package de.pelnevan.comuniodroid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelnevan.comuniodroid.data.CommunitySettings;

import java.text.DecimalFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfo{

		private boolean spitchPlayfield = false;
		private String username = null;
		private String domain = null;
		private String domainIdCache = null;
		private String password = null;
		private int notifylastoffer = 0;
		private int notifyid = 0;
		private long lastlogin = 0;
		/**
		 * Stays -1 until AccountDatabase assigns the row id; removeAccount skips accounts that are
		 * still at -1.
		 */
		private long sqlid = -1;
		/**
		 * getValid returns false while this is 0.
		 */
		private int comid = 0;

		private int balance = 0;	
		private int budgetOnMatchdayStart = 0;
		
		/**
		 * The public fields here and below are read and written directly by other classes, without
		 * getters or setters.
		 */
		public boolean proPlayer = false;
		private boolean plusTemporary = false;
		private Date registeredDate = null;
		private boolean admin = false;
		private boolean event = false;
	
		private int playerType = 0;
		
		public int adservice = 2;
		public int adservice_de = 2;
		public int adservice_es = 2;
		
		private boolean basicHasProLineupPremium = false;
		private boolean basicHasPredictionGame = false;
		
		private int announceNum = 0;
		private String announceText = "";
		private String playfieldImg = "";
		private String playfieldClickUrl = "";		
		public long interstitial_timer = 0;
		
		public boolean cup_enable = false;
		public boolean cup_basics_enable = false;
		public boolean sport_de_motm_enable = false;
		public boolean matchday_subs_enable = false;
		public boolean matchday_subs_included_in_pack = false;
		public boolean instant_offers_enable = false;
		public boolean market_summon_player_enable = false;
		public boolean lineup_joker_player_enable = false;
		public boolean player_details_extended = false;
		public boolean free_matchdaysub = false;
		public boolean free_prolineup = false;
		public int sticky_bottom = 0;
		public boolean sticky_bottom_active = false;
	public boolean sticky_bottom_pagechange_reload = false;
	public boolean mybet_playfield_enable = false;

	public String gcm_reg_on_server = null;
		
		private CommunitySettings comsettings = new CommunitySettings();

		/**
		 * Computes the domain's id string once through DomainInfo and caches it. It returns null
		 * while the domain is null, and a later setDomain does not clear the cache, so the first
		 * computed value is kept.
		 */
		public String DomainIDPrefix(){
			if (getDomain()!=null&& domainIdCache==null) {
				DomainInfo info = new DomainInfo();
				domainIdCache = info.idString(getDomain());
			}
	       return domainIdCache;
		}
		
		/**
		 * Inflates the account item layout and fills in the username and the domain's image.
		 * ComunioParser.Start runs first when its domainInfo is still null, because imageID is
		 * read from it. With no domain, the image is left unset.
		 */
		public ViewGroup GetAsAccountItemLayout(Context c)
		{
			ViewGroup v = (ViewGroup) View.inflate(c, R.layout.accountitem, null);
			TextView txt = (TextView) v.findViewById(R.id.AccountName);
			txt.setText(getUsername());
			ImageView img = (ImageView) v.findViewById(R.id.AccountDomainImage);
			
			if (ComunioParser.domainInfo == null) {
				ComunioParser.Start(c);
			}
			if(getDomain()!=null){
			int imgid = ComunioParser.domainInfo.imageID(getDomain()); 
			img.setImageResource(imgid);
			}
			return v;
		}
		/**
		 * Formats the balance with grouping separators from the default locale, so 1234567 becomes
		 * 1,234,567 in an English locale.
		 */
		public String getBalanceAsString() {
			DecimalFormat myFormatter = new DecimalFormat(",##0");
			String output = myFormatter.format(getBalance());
			return output;
		}

		/**
		 * Returns an empty string, not null, when no domain is set.
		 */
		public String newsBaseDomain() {
			String ret = "";
			if(getDomain()!=null) {
				DomainInfo info = new DomainInfo();
				ret = info.newsBaseDomain(getDomain());
			}
			return ret;
		}
		@Override
		public String toString() {
			String ret = "Account Info:\n";
			ret += "Username: "+getUsername()+"\n";
			ret += "ID: "+ getComid()+"\n";
			ret += "Balance: "+getBalance() + "\n";
			ret += "Domain: "+getDomain()+"\n";
			if (proPlayer) {
				ret += "ProPlayer\n";
			}
			return ret;
		}
		/**
		 * Reads budget.budget from a JSON object such as {"budget":{"budget":500}} and sets the
		 * balance to 500. If either key is missing, the balance stays as it was; malformed JSON is
		 * logged and ignored.
		 */
		public void updateBudgetFromJson(String jsonAsString) {
			try {
				JSONObject reader = new JSONObject(jsonAsString);
				if (reader.has("budget")) {
					JSONObject budjetobj = reader.getJSONObject("budget");
					if (budjetobj.has("budget")) {
						int balance = budjetobj.getInt("budget");
						setBalance(balance);
					}
				}
			} catch (JSONException e) {
				Logging.Write("TAG","exception");
			}
		} 
		public int getAnnounceNum()	{
			return announceNum;
		}
		public String getAnnounceText()	{
			return announceText;
		}
		public int getBalance()	{
			return balance;
		}
		public int getBudgetOnMatchdayStart() {
			return budgetOnMatchdayStart;
		} 
		
		public int getComid() {
			return comid;
		}
		public CommunitySettings getComsettings() {
			return comsettings;
		}
		public String getDomain() {
			return domain;
		}
		public String getFirstname() {
			return firstname;
		}
		public String getFullname() {
			return fullname;
		}
		public long getLastlogin() {
			return lastlogin;
		}
		public int getNotifyid()	{
			return notifyid;
		}
	public String getPassword() {
			return password;
		}
	public int getNotifylastoffer()	{
			return notifylastoffer;
		}
	public int getPlayerType() {
			return playerType;
		}
	public String getPlayfieldClickUrl() {
			return playfieldClickUrl;
		}
		
	public String getPlayfieldImg() {
			return playfieldImg;
		}
		/**
		 * Declared among the getters and left null until setFullname or setFirstname runs.
		 */
		private String fullname;
		private String firstname;
	public Date getRegisteredDate() {
			return registeredDate;
		}
	public boolean getSpitchPlayfield() {
			return spitchPlayfield;
		}
	public long getSqlid() {
			return sqlid;
		}
	public String getUsername() {
			return username;
		}
	/**
	 * True once a non-zero comid has been set.
	 */
	public boolean getValid() {
			return getComid() != 0;
		}
	public boolean isAdmin() {
			return admin;
		}
	public boolean isBasicHasPredictionGame() {
			return basicHasPredictionGame;
		}
	public boolean isBasicHasProLineupPremium() {
			return basicHasProLineupPremium;
		}
	public boolean isEvent() {
			return event;
		}
	public boolean isPlusTemporary() {
			return plusTemporary;
		}
	public void setAdmin(boolean admin) {
			this.admin = admin;
		}
	public void setAnnounceNum(int announceNum) {
			this.announceNum = announceNum;
		}
	public void setAnnounceText(String announceText) {
			this.announceText = announceText;
		}
	public void setBalance(int balance) {
			this.balance = balance;
		}
	public void setBasicHasPredictionGame(boolean basicHasPredictionGame) {
			this.basicHasPredictionGame = basicHasPredictionGame;
		}
	public void setBasicHasProLineupPremium(boolean basicHasProLineupPremium) {
			this.basicHasProLineupPremium = basicHasProLineupPremium;
		}
		
		public void setBudgetOnMatchdayStart(int budgetOnMatchdayStart) {
			this.budgetOnMatchdayStart = budgetOnMatchdayStart;
		}
		public void setComid(int comid) {
			this.comid = comid;
		}
		public void setComsettings(CommunitySettings comsettings) {
			this.comsettings = comsettings;
		}
		public void setDomain(String domain) {
			this.domain = domain;
		}
		public void setEvent(boolean event) {
			this.event = event;
		}
		public void setFirstname(String firstname) {
			this.firstname = firstname;
		}
		public void setFullname(String fullName) {
			this.fullname = fullName;
		}
		public void setLastlogin(long lastlogin) {
			this.lastlogin = lastlogin;
		}
		public void setNotifyid(int notifyid) {
			this.notifyid = notifyid;
		}
		public void setNotifylastoffer(int notifylastoffer) {
			this.notifylastoffer = notifylastoffer;
		}
	public void setPassword(String password) {
			this.password = password;
		}
	public void setPlayerType(int playerType) {
			this.playerType = playerType;
		}
	public void setPlayfieldClickUrl(String playfieldClickUrl) {
			this.playfieldClickUrl = playfieldClickUrl;
		}
	public void setPlayfieldImg(String playfieldImg) {
			this.playfieldImg = playfieldImg;
		}
		public void setPlusTemporary(boolean plusTemporary) {
			this.plusTemporary = plusTemporary;
		}
		public void setRegisteredDate(Date registeredDate) {
			this.registeredDate = registeredDate;
		}
		public void setSpitchPlayfield(boolean spitchPlayfield) {
			this.spitchPlayfield = spitchPlayfield;
		}
	public void setSqlid(long sqlid) {
			this.sqlid = sqlid;
		}
	public void setUsername(String username) {
			this.username = username;
		}
	}
