/*
 * Maps each supported web domain to its position in webDomains and uses that position to read
 * matching values from parallel lookup tables: API and classic hosts, shop link, logo and flag
 * drawables, suffixes, league name, language code and team count. The constructor fills the map,
 * and each instance getter checks containsKey before indexing, falling back to a fixed value for
 * an unknown domain. The static getTeamCount builds its own map on every call, and
 * getSpecialSiteType matches two hosts that are not in the tables at all. Adding a domain means
 * adding an entry at the same position in every table the getters read.
 */
package account;

import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.R;

import java.util.HashMap;

public class DomainSettings extends HashMap {
    public static final String webDomains[] = new String[] {
            "www.comunio.de",
            "comduo.comunio.de",
            "www.comunio-cl.com",
            "www.comunio.com.tr",
            "www.comunio.es",
            "www.comuniodesegunda.es",
            "www.comunio.it",
            "www.comunio.co.uk",
            "www.comunio.fr",
            "www.comunio.com",
            "core02.dev.comunio.net" };

    /**
     * Entry i is the API host for webDomains[i]; position 9 is a path on the web host rather than
     * a separate subdomain.
     */
    private static final String apiDomains[] = new String[] {
            "api.comunio.de",
            "api.comduo.comunio.de",
            "api.comunio-cl.com",
            "api.comunio.com.tr",
            "api.comunio.es",
            "api.comuniodesegunda.es",
            "api.comunio.it",
            "api.comunio.co.uk",
            "api.comunio.fr",
            "www.comunio.com/api",
            "core02.dev.comunio.net"};

    /**
     * Classic-site host for each web domain in the same order; position 9 reuses the web host
     * itself.
     */
    private static final String classicDomains[] = new String[] {
            "classic.comunio.de",
            "classic.comduo.comunio.de",
            "classic.comunio-cl.com",
            "classic.comunio.com.tr",
            "classic.comunio.es",
            "classic.comuniodesegunda.es",
            "classic.comunio.it",
            "classic.comunio.co.uk",
            "classic.comunio.fr",
            "www.comunio.com",
            "core02.dev.comunio.net" };
    /**
     * Shop links by domain position, read by getShopUrl; several positions share one link.
     */
    private static final String shopUrls[] = new String[]{
            "https://www.shop.comunio.com/",// 0
            "https://www.comunio-cl.com/", // 1
            "https://www.shop.comunio.com/",// 2
            "https://www.instagram.com/comuniosuperlig/", // 3
            "https://www.tiktok.com/@comunioes/", // 4
            "https://www.tiktok.com/@comunioes/", // 5
            "https://www.comunio-cl.com/", // 6
            "https://www.comunio-cl.com/",// 7
            "https://www.comunio-cl.com/",// 8
            "https://www.comunio-cl.com/",// 9
            "https://www.comunio-cl.com/"};// 10

    /**
     * Logo drawable per domain position, read by getIconResId.
     */
    private static final int iconResIds[] = new int[]{
            R.drawable.logo_comunio,
            R.drawable.logo_comunio_l1et,
            R.drawable.logo_comunio,
            R.drawable.logo_comunio_trl,
            R.drawable.logo_comunio_es1,
            R.drawable.logo_comunio_es1,
            R.drawable.logo_comunio_l1et,
            R.drawable.logo_comunio_l1et,
            R.drawable.logo_comunio_l1et,
            R.drawable.logo_comunio_l1et,
            R.drawable.logo_comunio_l1et,
    };


    private static final String domainSuffixes[] = new String[]{
            "de",
            "de2",
            "cl",
            "tr",
            "es",
            "es2",
            "it",
            "uk",
            "fr",
            "em",
            "dev"
    };

    /**
     * League identifier per domain position, in the same order as webDomains.
     */
    private static final String leagueSuffixes[] = new String[]{
            "1.BL",
            "2.BL",
            "CL",
            ".tr",
            ".es",
            ".es2",
            ".it",
            ".co.uk",
            ".fr",
            "em2024",
            "dev1"
    };

    /**
     * Holds names for positions 0 to 9 only; leagueNamesDev adds position 10, and getLeagueName
     * reads that table.
     */
    public static final String leagueNames[] = new String[]{
            "Bundesliga",// 0
            "2. Bundesliga",// 1
            "Champions League",// 2
            "Süper Lig",// 3
            "La Liga",// 4
            "La Liga 2",// 5
            "Serie A",// 6
            "Premier League",// 7
            "France 1",// 8
            "Comunio 2024",// 9
    };

    public static final String leagueNamesDev[] = new String[]{
            "Bundesliga",// 0
            "2. Bundesliga",// 1
            "Champions League",// 2
            "Süper Lig",// 3
            "La Liga",// 4
            "La Liga 2",// 5
            "Serie A",// 6
            "Premier League",// 7
            "France 1",// 8
            "Comunio 2024",// 9
            "dev",// 10
    };

    /**
     * Stored lowercase and upper-cased by the getters; position 2 is empty, so that domain yields
     * "" from getLanguageCode and only the number from getLanguageCodeWithNumber.
     */
    public static final String languageCodes[] = new String[]{
            "de", // 0
            "zl", // 1
            "", // 2
            "tr", // 3
            "es", // 4
            "es", // 5
            "it", // 6
            "en", // 7
            "fr", // 8
            "wc", // 9
            "de",
    };

    /**
     * Country code per domain position; several positions share "DE".
     */
    public static final String countryCodes[] = new String[]{
            "DE", // 0
            "DE", // 1
            "EN", // 2
            "TR", // 3
            "ES", // 4
            "SD", // 5
            "IT", // 6
            "UK", // 7
            "FR", // 8
            "DE", // 9
            "DE",
    };

    private static final int flagResIds[] = new int[]{
            R.drawable.flag_de, // 0
            R.drawable.flag_cl, // 1
            R.drawable.flag_en, // 2
            R.drawable.flag_tr, // 3
            R.drawable.flag_es, // 4
            R.drawable.flag_es2,// 5
            R.drawable.flag_it, // 6
            R.drawable.flag_uk, // 7
            R.drawable.flag_fr, // 8
            R.drawable.flag_wc, // 9
            R.drawable.flag_de,
    };

    /**
     * Team count per position, returned by getTeamCount; position 2 holds 0, the same value an
     * unknown domain gets.
     */
    private static final int teamCounts[] = new int[] {
            34, // 0
            34, // 1
            0, // 2
            42, // 3
            38, // 4
            42, // 5
            38, // 6
            38, // 7
            38, // 8
            34, // 9
            34, // 10
    };

    public DomainSettings() {
        // Keys are the hosts and values their boxed int positions; a host listed twice would keep
        // only its later position.
        for (int i = 0; i < webDomains.length; i++) {
            put(webDomains[i], i);
        }
    }

    public static int getTeamCount(String webDomain) {
        DomainSettings domainSettings = new DomainSettings();
        if (domainSettings.containsKey(webDomain)) {
            int id = (int) domainSettings.get(webDomain);
            return teamCounts[id];
        } else {
            return 0;
        }
    }

    public static int getSpecialSiteType(String webDomain) {
        int specialGameMode = 0;
        if (webDomain.compareTo("www.wintercomunio.com") == 0) {
            specialGameMode = 2;
        } else if (webDomain.compareTo("www.comuniogp.com") == 0) {
            specialGameMode = 1;
        }
        return specialGameMode;
    }
    /**
     * get the icon for defined domain (returns default icon, if domain is not set)
     * @return the drawable resource id of the logo icon
     */
    public int getIconResId(String domain) {
        // Starting at 0 lets an unknown domain fall through to the app icon below.
        int id = 0;
        if (containsKey(domain)) {
            id = (int) get(domain);
            id = iconResIds[id];
            // A zero entry defers to the logo of the German, Spanish or Turkish host as reported
            // by AppSession, checked in that order; if none matches, the app icon is used.
            if (id==0) {
                if (AppSession.isGermanHost()) return getIconResId("www.comunio.de");
                if (AppSession.isSpanishHost()) return getIconResId("www.comunio.es");
                if (AppSession.isTurkeyHost()) return getIconResId("www.comunio.com.tr");
            }
        }
        if (id == 0) {
            id = R.drawable.app_icon;
        }
        return id;
    }

    /**
     * get the shop url for defined domain (returns default, if domain is not set)
     * @return the mobile shop url for the domain
     */
    public String getShopUrl(String domain) {
        // The empty string marks "nothing found yet", so both an unknown domain and an empty table
        // entry end at the default link below.
        String url = "";
        if (containsKey(domain)) {
            int id = (int) get(domain);
            url = shopUrls[id];
            if (url.length()==0) {
                if (AppSession.isGermanHost()) return getShopUrl("www.comunio.de");
                if (AppSession.isSpanishHost()) return getShopUrl("www.comunio.es");
                if (AppSession.isTurkeyHost()) return getShopUrl("www.comunio.com.tr");
            }
        }
        if (url.length() == 0) {
            url = "https://www.comunio-cl.com/";
        }
        return url;
    }

    public String getLeagueName(String domain) {
        if (containsKey(domain)) {
            int id = (int) get(domain);
            // Reads leagueNamesDev because it has an entry for every position, including the dev
            // host at 10; an unknown domain gets the first name, "Bundesliga".
            return leagueNamesDev[id];
        }
        return leagueNames[0];
    }

    public String getLanguageCode(String domain) {
        if (containsKey(domain)) {
            int id = (int) get(domain);
            return languageCodes[id].toUpperCase();
        }
        return "";
    }

    public String getLanguageCodeWithNumber(String domain, int teamCount) {
        if (containsKey(domain)) {
            int id = (int) get(domain);
            return languageCodes[id].toUpperCase() + teamCount;
        }
        // An unknown domain yields just the number, so 18 gives "18".
        return "" + teamCount;
    }

    public int getFlagResId(String domain) {
        if (containsKey(domain)) {
            int id = (int) get(domain);
            return flagResIds[id];
        }
        // An unknown domain gets the flag at position 0.
        return flagResIds[0];
    }

    public String getDomainSuffix(String domain) {
        if (containsKey(domain)) {
            int id = (int) get(domain);
            return domainSuffixes[id];
        }
        return domainSuffixes[0];
    }

    public String getClassicDomain(String domain) {
        // A null domain returns "" before the map lookup; an unknown one falls back to position 0,
        // "classic.comunio.de".
        if (domain == null) {
            return "";
        }
        if (containsKey(domain)) {
            int id = (int) get(domain);
            return classicDomains[id];
        }
        return classicDomains[0];
    }

    public String getApiDomain(String domain) {
        // Same null and fallback rules as getClassicDomain; an unknown domain gets
        // "api.comunio.de".
        if (domain == null) {
            return "";
        }
        if (containsKey(domain)) {
            int id = (int) get(domain);
            return apiDomains[id];
        }
        return apiDomains[0];
    }
}
