/*
 * Holds one login account: the fields persisted by AccountDatabase (id, domain, username,
 * password, last offer, user id, last login) plus session, purchase-flag and setting values that
 * other code fills in. Values derived from the domain come from DomainSettings: the classic
 * domain, a language code cached on first use, and a request URL that also depends on accountType.
 * getPasswordHash digests that request URL with MD5 and caches the hex string, so domain and
 * accountType must be final before its first call. inflateRow builds a list-row view from the
 * username and domain icon, and applyBudgetJson reads a budget out of a JSON response.
 */
package account;

import app.bookmaker.AppSettings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelnevan.comuniodroid.ComdroidApi;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfo 
{
    private boolean active = false;

	/* the user name in plain text */
	private String username = null;
	/* the domain in plain text */
	private String domain = null;
    /**
     * Filled by the first getCachedDomainKey call that finds a domain; setDomain does not clear
     * it.
     */
    private String cachedDomainKey = null;
	/* the password in plain text */
	private String password = null;

    private int lastOffer = 0;
	/* the comunio user id */
	private int userId = 0;
    private long lastLogin = 0;
	/* the comuniodroid account id */
	private long id = -1;

    private int accountType = 0;
    private int budget = 0;
    private int points = 0;
    public boolean proPlayer = false;
    private boolean premium = false;
	private Date lastSync = null;

    private boolean refreshed = false;
    private boolean selected = false;
    private int status = 0;

    /**
     * Starting value 2 matches the UNIQUEID column defaults for infonline and matomo.
     */
    public int infonlineLevel = 2;
    public int matomoLevel = 2;
    public int notifyLevel = 2;
    private boolean injuryAlerts = false;
    private boolean lastPointsAlerts = false;

    private int pendingCount = 0;
    private String note = "";
    private String title = "";
    private String ownerName;
    private String secondaryName;

    private String shortName = "";

    public long serverTime = 0;
    public boolean hasBundle = false;
    public boolean hasInjuryStatus = false;
    public boolean hasStatistics = false;
    public boolean hasLastPoints = false;
    public boolean hasAdFree1 = false;
    public boolean hasAdFree6 = false;
    public boolean hasEm2021 = false;
    public boolean hasWc2022 = false;
    public boolean hasEm2024 = false;
    public boolean hasTestPurchase = false;
    public boolean isFavorite = false;
    public boolean isAdmin = false;
    public int extraCount = 0;
    public boolean hasOffer = false;
    public boolean isLocked = false;
    public int sequence = -1;
    public int lastOfferDay = -1;
    public boolean hasCached = false;
    public boolean autoLogin = true;
    public boolean dirty = false;
    public long lastUpdate = 0;
    /**
     * False while the user has an ad-free period or purchase; set at login.
     */
    public boolean adsEnabled = true;
    /**
     * Set at login by ComdroidApi.updateRandomFlag: this session takes part in the sticky-bottom
     * rollout (extraCount percent of the sessions).
     */
    public boolean randomFlag = false;

    public String publicKey = null;
    /**
     * Cached MD5 hex string from getPasswordHash; setDomain and setAccountType do not reset it.
     */
    private String cachedHash = null;

    private AppSettings extras = new AppSettings();

	public boolean isSelected() {
		return selected;
	}
	public boolean isPremium() {
		return premium;
	}

    /**
     * Returns an empty string rather than null when no domain is set.
     */
    public String getEncodedDomain() {
        if (getDomain() != null) {
            DomainSettings domainSettings = new DomainSettings();
            return domainSettings.getClassicDomain(getDomain());
        } else {
            return "";
        }
    }

	public void setRefreshed(boolean refreshed) {
		this.refreshed = refreshed;
	}

    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setBudget(int budget) {
        this.budget = budget;
    }

    public void setLastPointsAlerts(boolean lastPointsAlerts) {
        this.lastPointsAlerts = lastPointsAlerts;
    }

    public void setInjuryAlerts(boolean injuryAlerts) {
        this.injuryAlerts = injuryAlerts;
    }

    public void setPoints(int points) {
        this.points = points;
    }
    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

	/**
	 * @param domain
	 *            the domain to set
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * @param selected
	 *            the selected to set
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

    public void setSecondaryName(String secondaryName) {
        this.secondaryName = secondaryName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setLastLogin(long lastLogin) {
        this.lastLogin = lastLogin;
    }

	public void setUserId(int userId) {
		this.userId = userId;
	}

    public void setLastOffer(int lastOffer) {
        this.lastOffer = lastOffer;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

    public void setStatus(int status) {
        this.status = status;
    }


    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    /**
	 * @param lastSync
	 *            the lastSync to set
	 */
	public void setLastSync(Date lastSync) {
		this.lastSync = lastSync;
	}

	/**
	 * @param active
	 *            the active to set
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
     * @param id
     *            the id to set
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Stays null while the domain is null, so a later call after setDomain can still fill the key.
     */
    public String getCachedDomainKey() {
        if (getDomain() != null && cachedDomainKey == null) {
            DomainSettings domainSettings = new DomainSettings();
            cachedDomainKey = domainSettings.getLanguageCode(getDomain());
        }

        return cachedDomainKey;
    }
	/**
	 * @param username
	 *            the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}

    /**
     * Starts ComdroidApi.session first if it is missing, because the icon lookup goes through it;
     * the icon is set only when a domain is known.
     */
    public ViewGroup inflateRow(Context context)
    {
        int layoutId = R.layout.account_row;
        ViewGroup layout = (ViewGroup) View.inflate(context, layoutId, null);

        TextView accountText = (TextView) layout.findViewById(R.id.accountName);
        accountText.setText(getUsername());

        ImageView accountImage = (ImageView) layout.findViewById(R.id.accountImage);
        if (ComdroidApi.session == null) {
            ComdroidApi.initSession(context);
        }
        if (getDomain() != null) {
            accountImage.setImageResource(ComdroidApi.session.getIconResId(getDomain()));
        }

        return layout;
    }

	/**
	 * Expects a nested object shaped like {"budget":{"budget":123}}; missing keys leave the budget
	 * unchanged. Malformed text or a non-object "budget" value raises JSONException, which is only
	 * logged.
	 */
	public void applyBudgetJson(String order) {
		try {
			JSONObject responseObject = null;
			responseObject = new JSONObject(order);
			if (responseObject.has("budget")) {
				JSONObject usersObject = responseObject.getJSONObject("budget");
				if (usersObject.has("budget")) {
					setBudget(usersObject.getInt("budget"));
				}
			}
		} catch (JSONException e) {
			Logging.Write("TAG", "exception");
		}
	}

    public int getPendingCount()
    {
        return pendingCount;
    }
    public String getNote()
    {
        return note;
    }
    public int getBudget()
    {
        return budget;
    }

    /**
     * The ",##0" pattern groups digits in threes with the locale's separator, so 1234567 gives
     * "1,234,567" in an English locale and at least one digit for 0.
     */
    public String formatBalance()
    {
        DecimalFormat decimalFormat = new DecimalFormat(",##0");

        return decimalFormat.format(getBudget());
    }

    public int getPoints()
    {
        return points;
    }
    public int getAccountType()
    {
        return accountType;
    }

    public AppSettings getExtras() {
        return extras;
    }
	/**
	 * @return the domain
	 */
	public String getDomain() {
		return domain;
	}

    /**
     * The result depends on both domain and accountType, which is why the hash built from it must
     * not be taken before both are set.
     */
    public String getRequestUrl() {
        DomainSettings domainSettings = new DomainSettings();
        return domainSettings.getLanguageCodeWithNumber(getDomain(), getAccountType());
    }

    public String getOwnerName()
    {
            return ownerName;
        }
    public long getLastLogin() {
        return lastLogin;
    }

	/**
	 * @return the userId
	 */
	public int getUserId() {
		return userId;
	}

    // MD5 hex digest of the request url, cached after the first call
    public String getPasswordHash()
    {
        // Returns the cached value even if domain or accountType changed after the first call.
        if (cachedHash != null) {
            return cachedHash;
        }

        // Returns null without caching, so a later call made after accountType is set will compute
        // the hash.
        if (accountType == 0) {
            return null;
        }

        StringBuilder hexString = new StringBuilder();
        String requestUrl = getRequestUrl();
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(requestUrl.getBytes());
            byte [] hash = messageDigest.digest();

            // Each byte is masked to 0–255 and left-padded to two hex digits, giving 32 characters
            // for the 16-byte digest.
            for (byte aHash : hash) {
                String hex = Integer.toHexString(0xFF & aHash);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                hexString.append(hex);
            }
        } catch (NoSuchAlgorithmException e) {
            Logging.Write("AccountInfo", "Could not locate MD5 Digest.");
        }

        // If MD5 is unavailable, the empty builder is cached and returned.
        cachedHash = hexString.toString();

        return cachedHash;
    }


	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	public int getStatus() {
		return status;
	}

	public String getShortName() {
		return shortName;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * @return the lastSync
	 */
	public Date getLastSync() {
		return lastSync;
	}

    @Override
    public String toString()
    {
        // The "ID" line prints accountType, not the row id, and the password is left out.
        String output = "Account Info:\n";
        output += "Username: " + getUsername() + "\n";
        output += "ID: " + getAccountType() + "\n";
        output += "Balance: " + getBudget() + "\n";
        output += "Domain: " + getDomain() + "\n";
        if (proPlayer) output += "ProPlayer\n";

        return output;
    }

    /**
     * @return the active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @return the id
     */
    public long getId() {
        return id;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    public boolean isRefreshed() {
        return refreshed;
    }
    public boolean isLastPointsAlerts() {
        return lastPointsAlerts;
    }
    public boolean isInjuryAlerts() {
        return injuryAlerts;
    }
}
