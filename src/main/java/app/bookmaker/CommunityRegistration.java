/*
 * Holds the fields of one account and community sign-up and turns them into the nested JSON
 * request body. Callers fill it through the setters, with setCommunityType deriving team start,
 * leader flag and access from the chosen type, and then call toJson. toJson reads the fields at
 * call time, so any setter called afterwards needs a new toJson. The type constants are the values
 * setCommunityType compares against. The domain is kept beside the request but is not serialised.
 */
package app.bookmaker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects sign-up fields and serialises them as the regData request.
 */
public class CommunityRegistration
{
    /**
     * Only the two private constants and the "new" prefix change behaviour. existingOpen,
     * existingOpenRandom and newOpen all end in the default "open" branches.
     */
    public static final String communityTypeExistingOpen = "existingOpen";
    public static final String communityTypeExistingOpenRandom = "existingOpenRandom";
    public static final String communityTypeExistingPrivate = "existingPrivate";
    public static final String communityTypeNewOpen = "newOpen";
    public static final String communityTypeNewPrivate = "newPrivate";

    final String accountType = "BASIC";
    /**
     * Stays empty until setCommunityType runs. With it empty, toJson sends an empty community
     * type, empty team start, access and leader, and cor "BE".
     */
    String communityType = "";

    String communityName = "";
    String communityPassword = "";
    String communityAccess = "";
    String teamStart = "";
    String teamDescription = "";
    int communityId = 0;

    String userLeader = "";
    String userMsisdn = "00000000000";
    String userEmail = "";
    String userName = "";
    String userSurname = "";
    String userLoginName = "";
    String userPassword = "";
    String userPasswordRepeat = "";
    /**
     * Unlike communityId, a referrer id of 0 is still sent.
     */
    int userReferrerId = 0;

    private String domain;

    /**
     * Types starting with "new" (case-sensitive) get team start ASSIGN_ANEW and make the user
     * leader. For both kinds, the private type (compared ignoring case) gives access "closed" and
     * any other gives "open". A null type throws.
     */
    public void setCommunityType(String CommunityType)
    {
        // The field is assigned before any check, so a null argument is stored before startsWith
        // throws.
        communityType = CommunityType;
        // Example: "NewPrivate" fails this case-sensitive prefix test and also fails the
        // existingPrivate test. It therefore gets team start "", leader "N" and access "open".
        if (communityType.startsWith("new"))
        {
            teamStart = "ASSIGN_ANEW";
            // Both branches overwrite userLeader, so a setUserLeader call only sticks if made
            // after setCommunityType.
            userLeader = "Y";
            if (communityType.equalsIgnoreCase(communityTypeNewPrivate))
                communityAccess = "closed";
            else
                communityAccess = "open";
        }
        else
        {
            teamStart = "";
            communityAccess = "";
            userLeader = "N";
            if (communityType.equalsIgnoreCase(communityTypeExistingPrivate))
                communityAccess = "closed";
            else
                communityAccess = "open";
        }
    }

    /**
     * Builds {"regData": {accountType, communityType, communityData, userData,
     * partnerAccountData}}. Returns null if any put throws JSONException.
     */
    public JSONObject toJson()
    {
        // referenz is the object returned and holds neu as its only entry. The other three are
        // nested into neu.
        JSONObject neu = new JSONObject();
        JSONObject community = new JSONObject();
        JSONObject user = new JSONObject();
        JSONObject partner = new JSONObject();
        JSONObject referenz = new JSONObject();
        try
        {
            neu.put("accountType", accountType);
            neu.put("communityType", communityType);

            // Nested objects are added before they are filled. org.json keeps the reference, so
            // later puts still appear in the output.
            neu.put("communityData", community);

            community.put("name", communityName);
            community.put("password", communityPassword);
            community.put("type", communityAccess);
            community.put("teamStart", teamStart);
            community.put("description", teamDescription);
            // communityid is sent only when non-zero, that is, after setCommunityId with a
            // non-zero value.
            if (0 != communityId)
                community.put("communityid", communityId);

            neu.put("userData", user);

            // userLeader is "Y" or "N" from setCommunityType, whatever setUserLeader set later, or
            // the empty default.
            user.put("leader", userLeader);
            user.put("msisdn", userMsisdn);
            user.put("email", userEmail);
            user.put("name", userName);
            user.put("surname", userSurname);
            user.put("username", userLoginName);
            user.put("password", userPassword);
            // Both password fields carry userPassword.
            user.put("passwordRepeat", userPassword);
            // cor is the number 0 for existing private communities and the string "BE" for every
            // other type.
            if (communityType.equalsIgnoreCase(communityTypeExistingPrivate))
                user.put("cor", 0);
            else
                user.put("cor", "BE");
            user.put("referrerId", userReferrerId);

            // partnerAccountData gets fixed values only, and no setter affects it.
            neu.put("partnerAccountData", partner);

            partner.put("partnerId", 0);
            partner.put("partnerServiceId", 2020);
            partner.put("partnerName", "-");
            partner.put("username", "");
            partner.put("password", "");
            partner.put("verifyFor", "-");

            // The wrapper is filled last, after every inner object is complete.
            referenz.put("regData", neu);

            return referenz;
        } catch (final JSONException e)
        {
        }
        // Reached only when a put threw, so callers get null rather than a partial request.
        return null;
    }

    public CommunityRegistration()
    {
    }

    /**
     * The domain is held for callers and never written into the JSON.
     */
    public String getAccountName()
    {
        return domain;
    }

    public String getPassword()
    {
        // This value is sent as both password and passwordRepeat.
        return userPassword;
    }

    public String getUsername()
    {
        return userLoginName;
    }

    public void setCommunityId(int communityid)
    {
        communityId = communityid;
    }

    public void setCommunityName(String communityname)
    {
        communityName = communityname;
    }

    public void setCommunityPassword(String communitypassword)
    {
        communityPassword = communitypassword;
    }

    public void setAccountName(String domain)
    {
        this.domain = domain;
    }

    public void setEmail(String userEMail)
    {
        userEmail = userEMail;
    }

    public void setUserLeader(String userleader)
    {
        // A later setCommunityType call overwrites this.
        userLeader = userleader;
    }

    public void setUsername(String userloginname)
    {
        userLoginName = userloginname;
    }

    public void setUserMSISDN(String userMSISDN)
    {
        userMsisdn = userMSISDN;
    }

    public void setFirstName(String userName)
    {
        this.userName = userName;
    }

    public void setPassword(String userPassword)
    {
        this.userPassword = userPassword;
    }

    public void setPasswordRepeat(String userPasswordRepeat)
    {
        this.userPasswordRepeat = userPasswordRepeat;
    }

    public void setUserReferrerId(int userReferrerId)
    {
        this.userReferrerId = userReferrerId;
    }

    public void setSurname(String usersurname)
    {
        userSurname = usersurname;
    }
}
