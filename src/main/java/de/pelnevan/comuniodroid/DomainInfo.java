/*
 * Maps each supported game host name to its position in the domains array, then uses that position
 * to read per-host values from parallel arrays: logos, ad boards, API and news hosts, labels, ID
 * prefixes, default languages and game-day counts. The constructor fills the map. Instance methods
 * look up a host's index through the inherited HashMap and, for an unknown host, mostly fall back
 * to the first host's entry. Static helpers give game days, game type and default language without
 * the caller building an instance. Arrays read by index must keep the same order as domains.
 */
package de.pelnevan.comuniodroid;

import java.util.HashMap;

/**
 * The instance itself is the lookup table: get(host) returns the host's index into every per-host
 * array.
 */
public class DomainInfo extends HashMap<String, Integer> {
    /**
     * Fixed serialization id, since HashMap is Serializable.
     */
    private static final long serialVersionUID = -2001347794598790380L;

    /**
     * A host's position here is the index used by all per-host arrays below, so adding a host
     * means inserting at the same position in each of them.
     */
    public static final String domains[] = {
            "www.comunio.de",
            "comduo.comunio.de",
            "www.comunio-cl.com",
            "www.comunio.com.tr",
            "www.comunio.es",
            "www.comuniodesegunda.es",
            "www.comunio.it",
            "www.comunio.co.uk",
            "www.comunio.fr",
            "www.comunio.com",//wc
            "core02.dev.comunio.net"};

    /**
     * Index 9 holds a host plus path rather than a bare host, so callers must treat the value as a
     * string prefix.
     */
    private static final String teamImgDomains[] = {"api.comunio.de",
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

    private static final String newsBaseDomains[] = {"classic.comunio.de",
            "classic.comduo.comunio.de",
            "classic.comunio-cl.com",
            "classic.comunio.com.tr",
            "classic.comunio.es",
            "classic.comuniodesegunda.es",
            "classic.comunio.it",
            "classic.comunio.co.uk",
            "classic.comunio.fr",
            "www.comunio.com",//wc
            "core02.dev.comunio.net"};

    /**
     * Paired by index with adBoardImages; several hosts share the same link.
     */
    private static final String adBoardLinks[] = {"https://www.shop.comunio.com/",
            "https://www.comunio-cl.com/",
            "https://www.shop.comunio.com/",
            "https://www.instagram.com/comuniosuperlig/",
            "https://www.youtube.com/user/comunioes",
            "https://www.youtube.com/user/comunioes",
            "https://www.comunio-cl.com/",
            "https://www.comunio-cl.com/",
            "https://www.comunio-cl.com/",
            "https://www.comunio-cl.com/",
            "https://www.comunio-cl.com/"};

    private static final int adBoardImages[] = {R.drawable.adboard_com_shop,
            R.drawable.adboard_android_cl,
            R.drawable.adboard_com_shop,
            R.drawable.adboard_android_ig_tr,
            R.drawable.youtube_es_android,
            R.drawable.youtube_es_android,
            R.drawable.adboard_android_cl,
            R.drawable.adboard_android_cl,
            R.drawable.adboard_android_cl,
            R.drawable.adboard_android_cl,
            R.drawable.adboard_android_cl};

    /**
     * Short codes per host index, e.g. "es2" for index 5.
     */
    private static final String imageLocations[] = {"de", "de2", "cl", "tr", "es", "es2", "it", "uk", "fr", "wc", "dev"};

    private static final String shortDomains[] = {"1.BL", "2.BL", "CL", ".tr", ".es", ".es2", ".it", ".co.uk", ".fr", "wc2022", "dev1"};

    /**
     * Has ten entries and no dev entry; description reads domainDescriptionsDev and uses this
     * array only for unknown hosts.
     */
    public static final String domainDescriptions[] = { "Bundesliga",
            "2. Bundesliga",
            "Champions League",
            "S\u00fcper Lig",
            "La Liga",
            "La Liga 2",
            "Serie A",
            "Premier League",
            "France 1",
            "Weltmeisterschaft" };

    public static final String domainDescriptionsDev[] = { "Bundesliga",
            "2. Bundesliga",
            "Champions League",
            "S\u00fcper Lig",
            "La Liga",
            "La Liga 2",
            "Serie A",
            "Premier League",
            "France 1",
            "Weltmeisterschaft",
            "dev" };

    /**
     * Uppercased by idString; empty for the CL host, so its IDs carry no prefix, and two hosts
     * each share "es" and "de".
     */
    public static final String domainIDPrefixes[] = {"de", "zl", "", "tr", "es", "es", "it", "en", "fr", "wc", "de"};
    public static final String domainDefaultLang[] = {"DE", "DE", "EN", "TR", "ES", "SD", "IT", "UK", "FR", "DE", "DE"};

    private static final int imageIds[] = {R.drawable.comunio_de,
            R.drawable.comduo_comunio_de,
            R.drawable.comunio_cl_com,
            R.drawable.comunio_com_tr,
            R.drawable.comunio_es,
            R.drawable.comunio_es2,
            R.drawable.comunio_it,
            R.drawable.comunio_co_uk,
            R.drawable.comunio_fr,
            R.drawable.logo_comunio2022_white_small,
            R.drawable.comunio_de};

    /**
     * Zero for the Champions League host at index 2.
     */
    private static final int gameDaysPerDomain[] = {34, 34, 0, 42, 38, 42, 38, 38, 38, 34, 34};

    public static int gameDaysForDomain(String domain)
    {
        // Builds a fresh map on every call because the method is static and has no instance to
        // query.
        DomainInfo di = new DomainInfo();

        if (di.containsKey(domain))
        {
            int index = di.get(domain);
            return gameDaysPerDomain[index];
        }

        return 0;
    }

    public DomainInfo ()
    {
        // put basic domains
        for (int i = 0; i < domains.length; i++)
        {
            // Key is the host, value its array position.
            put(domains[i], i);
        }
    }

    public int imageID(String domain)
    {
        // An unknown host gets the first host's logo.
        if (containsKey(domain))
            return imageIds[get(domain).intValue()];

        return imageIds[0];
    }

    public String imageLocation(String domain)
    {
        if (containsKey(domain))
            return imageLocations[get(domain).intValue()];

        return imageLocations[0];
    }

    public int adBoardImage(String domain)
    {
        int retVal = 0;

        if (containsKey(domain))
        {
            int index = get(domain).intValue();
            retVal = adBoardImages[index];
            // A zero entry means no ad board for this host; the method then retries with the DE,
            // ES or TR host matching the account in State, and if none matches it falls through to
            // the default image.
            if (retVal == 0)
            {
                // if not defined, check de, es and tr
                if (State.accountIsDE())
                    return adBoardImage("www.comunio.de");
                else if (State.accountIsES())
                    return adBoardImage("www.comunio.es");
                else if (State.accountIsTR())
                    return adBoardImage("www.comunio.com.tr");
            }
        }

        // return some default image
        if (retVal == 0)
            retVal = R.drawable.adboard_android_cl;
        return retVal;
    }

    public String adBoardLink(String domain)
    {
        String retStr = "";

        if (containsKey(domain))
        {
            int index = get(domain).intValue();
            retStr = adBoardLinks[index];
            // An empty link is treated like a missing one: retry via the account's DE, ES or TR
            // host, otherwise the default link below.
            if (retStr.length() == 0)
            {
                // if not defined, check de, es and tr
                if (State.accountIsDE())
                    return adBoardLink("www.comunio.de");
                else if (State.accountIsES())
                    return adBoardLink("www.comunio.es");
                else if (State.accountIsTR())
                    return adBoardLink("www.comunio.com.tr");
            }
        }

        // return some default link
        if (retStr.length() == 0)
            retStr = "https://www.comunio-cl.com/";
        return retStr;
    }

    public String description(String domain)
    {
        if (containsKey(domain))
            return domainDescriptionsDev[get(domain).intValue()];

        return domainDescriptions[0];
    }

    public String idString(String domain)
    {
        if (containsKey(domain))
            return domainIDPrefixes[get(domain).intValue()].toUpperCase();

        return "";
    }

    public String idString(String domain, int id)
    {
        // For example, "comduo.comunio.de" with id 17 gives "ZL17"; an unknown host gives just
        // "17".
        if (containsKey(domain))
            return domainIDPrefixes[get(domain).intValue()].toUpperCase() + id;

        return "" + id;
    }

    public String shortDomain(String domain) {
        if (containsKey(domain))
            return shortDomains[get(domain).intValue()];

        return shortDomains[0];
    }

    public String teamImgDomain(String domain)
    {
        // The null check makes a null host return "" instead of the index 0 host.
        if (domain == null)
            return "";

        if (containsKey(domain))
            return teamImgDomains[get(domain).intValue()];

        return teamImgDomains[0];
    }

    public String newsBaseDomain(String domain)
    {
        if (domain == null)
            return "";

        if (containsKey(domain))
            return newsBaseDomains[get(domain).intValue()];

        return newsBaseDomains[0];
    }

    /**
     * The two hosts compared here are not in domains, so this check does not use the map; any
     * other host gives 0, and a null domain throws NullPointerException.
     */
    public static int gameTypeFromDomain(String domain)
    {
        int gameType = 0;
        if (domain.compareTo("www.wintercomunio.com") == 0)
            gameType = 2;
        else if (domain.compareTo("www.comuniogp.com") == 0)
            gameType = 1;
        return gameType;
    }

    public static String getDefaultLang(String domain)
    {
        for (int i = 0; i < domains.length; i++)
            if (domain.equalsIgnoreCase(domains[i]))
                return domainDefaultLang[i];
        return "";
    }
}
