/*
 * Maps country and region names, as received in English, to localized display text from Android
 * string resources. A single static table from exact name to string resource id is built lazily on
 * the first translation and reused for every later call. Translate looks the input up and, when
 * found, resolves the id through the supplied Context so the text comes from that context's
 * resources. Names with no entry are returned unchanged, so unknown values still display in their
 * incoming form.
 */
package de.pelnevan.comuniodroid.compat;

import android.content.Context;

import de.pelnevan.comuniodroid.R;

import java.util.HashMap;

/**
 * Has only static members, so one table is shared by all callers and contexts; that works because
 * the resource ids don't depend on the Context, only the text they resolve to does.
 */
public class NationsTranslator
{
    /**
     * Key is the exact incoming name, value the R.string id. It stays null until the first
     * Translate call. populateCountryMap then replaces it with a fresh map, so it is either null
     * or holds every entry listed below.
     */
    private static HashMap<String, Integer> countryResources = null;

    /**
     * Returns the localized name for inputString using caller's resources, or inputString itself
     * when no key matches. Matching is exact and case-sensitive: "Germany" resolves to
     * R.string.Germany, whereas "germany" or "Germany " with a trailing space has no key and comes
     * back unchanged. A null input finds no entry, since no null key is ever put, so null is
     * returned.
     */
    public static String Translate(Context caller, String inputString)
    {
        // Builds the table on first use. The isEmpty check would also rebuild it if it were ever
        // emptied; after a build it always holds entries, so later calls skip this step.
        if (countryResources == null || countryResources.isEmpty())
        {
            populateCountryMap();
        }

        // A boxed Integer is used so a missing key shows up as null instead of a valid id;
        // unboxing straight to int would throw on every miss.
        Integer resId = countryResources.get(inputString);
        if (resId != null)
            return caller.getString(resId);
        else
            return inputString;
    }

    /**
     * Creates a new map and registers each known name with its string resource. The order of the
     * put calls has no effect on lookups, because HashMap is unordered. If the same key were put
     * twice, the later entry would replace the earlier one.
     */
    private static void populateCountryMap()
    {
        // A new instance is assigned before filling, so a rebuild never mixes with entries from an
        // older map.
        countryResources = new HashMap<String, Integer>();

        // Not a country but a grouping label; it is translated the same way as the country names.
        countryResources.put("outside EU", R.string.outsideEU);
        countryResources.put("Afghanistan", R.string.Afghanistan);
        // Resource names may hold non-ASCII letters such as Å, which Java allows in identifiers.
        // The key must match the input character for character, including such accents, so an
        // input spelled "Aland Islands" is not found.
        countryResources.put("Åland Islands", R.string.ÅlandIslands);
        countryResources.put("Albania", R.string.Albania);
        // Entries are not sorted by key. Finding or adding one means searching the whole list, and
        // the order makes no difference to the result.
        countryResources.put("Germany", R.string.Germany);
        countryResources.put("Andorra", R.string.Andorra);
        countryResources.put("Angola", R.string.Angola);
        countryResources.put("Anguilla", R.string.Anguilla);
        countryResources.put("Antarctica", R.string.Antarctica);
        countryResources.put("Antigua and Barbuda", R.string.AntiguaandBarbuda);
        countryResources.put("Saudi Arabia", R.string.SaudiArabia);
        countryResources.put("Algeria", R.string.Algeria);
        countryResources.put("Argentina", R.string.Argentina);
        countryResources.put("Armenia", R.string.Armenia);
        countryResources.put("Aruba", R.string.Aruba);
        countryResources.put("Australia", R.string.Australia);
        countryResources.put("Austria", R.string.Austria);
        countryResources.put("Azerbaijan", R.string.Azerbaijan);
        countryResources.put("Bahamas", R.string.Bahamas);
        countryResources.put("Bangladesh", R.string.Bangladesh);
        countryResources.put("Barbados", R.string.Barbados);
        countryResources.put("Bahrain", R.string.Bahrain);
        countryResources.put("Belgium", R.string.Belgium);
        countryResources.put("Belize", R.string.Belize);
        countryResources.put("Benin", R.string.Benin);
        countryResources.put("Bermuda", R.string.Bermuda);
        countryResources.put("Belarus", R.string.Belarus);
        countryResources.put("Bolivia", R.string.Bolivia);
        // Resource names drop spaces, commas, parentheses, apostrophes and hyphens from the key;
        // for example, "Bonaire, Sint Eustatius and Saba" becomes BonaireSintEustatiusandSaba. The
        // key itself keeps the punctuation because it must equal the incoming text.
        countryResources.put("Bonaire, Sint Eustatius and Saba", R.string.BonaireSintEustatiusandSaba);
        countryResources.put("Bosnia and Herzegovina", R.string.BosniaandHerzegovina);
        countryResources.put("Botswana", R.string.Botswana);
        countryResources.put("Brazil", R.string.Brazil);
        countryResources.put("Brunei Darussalam", R.string.BruneiDarussalam);
        countryResources.put("Bulgaria", R.string.Bulgaria);
        countryResources.put("Burkina Faso", R.string.BurkinaFaso);
        countryResources.put("Burundi", R.string.Burundi);
        countryResources.put("Bhutan", R.string.Bhutan);
        countryResources.put("Cabo Verde", R.string.CaboVerde);
        countryResources.put("Cambodia", R.string.Cambodia);
        countryResources.put("Cameroon", R.string.Cameroon);
        countryResources.put("Canada", R.string.Canada);
        countryResources.put("Qatar", R.string.Qatar);
        countryResources.put("Chad", R.string.Chad);
        countryResources.put("Chile", R.string.Chile);
        countryResources.put("China", R.string.China);
        countryResources.put("Cyprus", R.string.Cyprus);
        countryResources.put("Colombia", R.string.Colombia);
        countryResources.put("Comoros", R.string.Comoros);
        // Keys with parenthesized qualifiers must arrive with exactly this wording. A shorter name
        // such as "Korea" alone has no entry and is returned untranslated.
        countryResources.put("Korea (Democratic People's Republic of)", R.string.KoreaDemocraticPeoplesRepublicof);
        countryResources.put("Korea (Republic of)", R.string.KoreaRepublicof);
        // The accented ô and the apostrophe are part of the key, so only input with this exact
        // spelling matches here.
        countryResources.put("Côte d'Ivoire", R.string.CôtedIvoire);
        countryResources.put("Costa Rica", R.string.CostaRica);
        countryResources.put("Croatia", R.string.Croatia);
        countryResources.put("Cuba", R.string.Cuba);
        countryResources.put("Curaçao", R.string.Curaçao);
        countryResources.put("Denmark", R.string.Denmark);
        countryResources.put("Dominica", R.string.Dominica);
        countryResources.put("Ecuador", R.string.Ecuador);
        countryResources.put("Egypt", R.string.Egypt);
        countryResources.put("El Salvador", R.string.ElSalvador);
        countryResources.put("United Arab Emirates", R.string.UnitedArabEmirates);
        countryResources.put("Eritrea", R.string.Eritrea);
        countryResources.put("Slovakia", R.string.Slovakia);
        countryResources.put("Slovenia", R.string.Slovenia);
        countryResources.put("Spain", R.string.Spain);
        countryResources.put("United States of America", R.string.UnitedStatesofAmerica);
        countryResources.put("Estonia", R.string.Estonia);
        countryResources.put("Ethiopia", R.string.Ethiopia);
        countryResources.put("Philippines", R.string.Philippines);
        countryResources.put("Finland", R.string.Finland);
        countryResources.put("Fiji", R.string.Fiji);
        countryResources.put("France", R.string.France);
        countryResources.put("Gabon", R.string.Gabon);
        countryResources.put("Gambia", R.string.Gambia);
        countryResources.put("Georgia", R.string.Georgia);
        countryResources.put("Ghana", R.string.Ghana);
        countryResources.put("Gibraltar", R.string.Gibraltar);
        countryResources.put("Grenada", R.string.Grenada);
        countryResources.put("Greece", R.string.Greece);
        countryResources.put("Greenland", R.string.Greenland);
        countryResources.put("Guadeloupe", R.string.Guadeloupe);
        countryResources.put("Guam", R.string.Guam);
        countryResources.put("Guatemala", R.string.Guatemala);
        countryResources.put("French Guiana", R.string.FrenchGuiana);
        countryResources.put("Guernsey", R.string.Guernsey);
        countryResources.put("Guinea", R.string.Guinea);
        countryResources.put("Guinea-Bissau", R.string.GuineaBissau);
        countryResources.put("Equatorial Guinea", R.string.EquatorialGuinea);
        countryResources.put("Guyana", R.string.Guyana);
        countryResources.put("Haiti", R.string.Haiti);
        countryResources.put("Honduras", R.string.Honduras);
        countryResources.put("Hong Kong", R.string.HongKong);
        countryResources.put("Hungary", R.string.Hungary);
        countryResources.put("India", R.string.India);
        countryResources.put("Indonesia", R.string.Indonesia);
        countryResources.put("Iraq", R.string.Iraq);
        countryResources.put("Iran (Islamic Republic of)", R.string.IranIslamicRepublicof);
        countryResources.put("Ireland", R.string.Ireland);
        countryResources.put("Bouvet Island", R.string.BouvetIsland);
        countryResources.put("Isle of Man", R.string.IsleofMan);
        countryResources.put("Christmas Island", R.string.ChristmasIsland);
        countryResources.put("Iceland", R.string.Iceland);
        countryResources.put("Cayman Islands", R.string.CaymanIslands);
        countryResources.put("Cocos (Keeling) Islands", R.string.CocosKeelingIslands);
        countryResources.put("Cook Islands", R.string.CookIslands);
        countryResources.put("Faroe Islands", R.string.FaroeIslands);
        countryResources.put("South Georgia and the South Sandwich Islands", R.string.SouthGeorgiaandtheSouthSandwichIslands);
        countryResources.put("Heard Island and McDonald Islands", R.string.HeardIslandandMcDonaldIslands);
        // The parenthesized part is part of the key; "Falkland Islands" without it is not matched.
        countryResources.put("Falkland Islands (Malvinas)", R.string.FalklandIslandsMalvinas);
        countryResources.put("Northern Mariana Islands", R.string.NorthernMarianaIslands);
        countryResources.put("Marshall Islands", R.string.MarshallIslands);
        countryResources.put("Pitcairn", R.string.Pitcairn);
        countryResources.put("Solomon Islands", R.string.SolomonIslands);
        countryResources.put("Turks and Caicos Islands", R.string.TurksandCaicosIslands);
        countryResources.put("United States Minor Outlying Islands", R.string.UnitedStatesMinorOutlyingIslands);
        countryResources.put("Virgin Islands (British)", R.string.VirginIslandsBritish);
        // The resource name drops the dots of "U.S.", but the key keeps them; input written "US"
        // finds no entry.
        countryResources.put("Virgin Islands (U.S.)", R.string.VirginIslandsUS);
        countryResources.put("Israel", R.string.Israel);
        countryResources.put("Italy", R.string.Italy);
        countryResources.put("Jamaica", R.string.Jamaica);
        countryResources.put("Japan", R.string.Japan);
        countryResources.put("Jersey", R.string.Jersey);
        countryResources.put("Jordan", R.string.Jordan);
        countryResources.put("Kazakhstan", R.string.Kazakhstan);
        countryResources.put("Kenya", R.string.Kenya);
        countryResources.put("Kyrgyzstan", R.string.Kyrgyzstan);
        countryResources.put("Kiribati", R.string.Kiribati);
        countryResources.put("Kuwait", R.string.Kuwait);
        countryResources.put("Lao People's Democratic Republic", R.string.LaoPeoplesDemocraticRepublic);
        countryResources.put("Lesotho", R.string.Lesotho);
        countryResources.put("Latvia", R.string.Latvia);
        countryResources.put("Lebanon", R.string.Lebanon);
        countryResources.put("Liberia", R.string.Liberia);
        countryResources.put("Libya", R.string.Libya);
        countryResources.put("Liechtenstein", R.string.Liechtenstein);
        countryResources.put("Lithuania", R.string.Lithuania);
        countryResources.put("Luxembourg", R.string.Luxembourg);
        countryResources.put("Macao", R.string.Macao);
        countryResources.put("Macedonia (the former Yugoslav Republic of)", R.string.MacedoniatheformerYugoslavRepublicof);
        countryResources.put("Madagascar", R.string.Madagascar);
        countryResources.put("Malaysia", R.string.Malaysia);
        countryResources.put("Malawi", R.string.Malawi);
        countryResources.put("Maldives", R.string.Maldives);
        countryResources.put("Mali", R.string.Mali);
        countryResources.put("Malta", R.string.Malta);
        countryResources.put("Morocco", R.string.Morocco);
        countryResources.put("Martinique", R.string.Martinique);
        countryResources.put("Mauritius", R.string.Mauritius);
        countryResources.put("Mauritania", R.string.Mauritania);
        countryResources.put("Mayotte", R.string.Mayotte);
        countryResources.put("Mexico", R.string.Mexico);
        countryResources.put("Micronesia (Federated States of)", R.string.MicronesiaFederatedStatesof);
        countryResources.put("Moldova (Republic of)", R.string.MoldovaRepublicof);
        countryResources.put("Monaco", R.string.Monaco);
        countryResources.put("Mongolia", R.string.Mongolia);
        countryResources.put("Montenegro", R.string.Montenegro);
        countryResources.put("Montserrat", R.string.Montserrat);
        countryResources.put("Mozambique", R.string.Mozambique);
        countryResources.put("Myanmar", R.string.Myanmar);
        countryResources.put("Namibia", R.string.Namibia);
        countryResources.put("Nauru", R.string.Nauru);
        countryResources.put("Nepal", R.string.Nepal);
        countryResources.put("Nicaragua", R.string.Nicaragua);
        countryResources.put("Niger", R.string.Niger);
        countryResources.put("Nigeria", R.string.Nigeria);
        countryResources.put("Niue", R.string.Niue);
        countryResources.put("Norfolk Island", R.string.NorfolkIsland);
        countryResources.put("Norway", R.string.Norway);
        countryResources.put("New Caledonia", R.string.NewCaledonia);
        countryResources.put("New Zealand", R.string.NewZealand);
        countryResources.put("Oman", R.string.Oman);
        countryResources.put("Netherlands", R.string.Netherlands);
        countryResources.put("Pakistan", R.string.Pakistan);
        countryResources.put("Palau", R.string.Palau);
        // Inverted forms with a comma, like this one and the Taiwan and Tanzania entries further
        // down, match only with that comma and word order.
        countryResources.put("Palestine, State of", R.string.PalestineStateof);
        countryResources.put("Panama", R.string.Panama);
        countryResources.put("Papua New Guinea", R.string.PapuaNewGuinea);
        countryResources.put("Paraguay", R.string.Paraguay);
        countryResources.put("Peru", R.string.Peru);
        countryResources.put("French Polynesia", R.string.FrenchPolynesia);
        countryResources.put("Poland", R.string.Poland);
        countryResources.put("Portugal", R.string.Portugal);
        countryResources.put("Puerto Rico", R.string.PuertoRico);
        // Only the full long-form name is a key here. Inputs such as "United Kingdom" are not
        // listed and pass through untranslated.
        countryResources.put("United Kingdom of Great Britain and Northern Ireland", R.string.UnitedKingdomofGreatBritainandNorthernIreland);
        countryResources.put("Western Sahara", R.string.WesternSahara);
        countryResources.put("Central African Republic", R.string.CentralAfricanRepublic);
        countryResources.put("Czechia", R.string.Czechia);
        countryResources.put("Congo", R.string.Congo);
        countryResources.put("Congo (Democratic Republic of the)", R.string.CongoDemocraticRepublicofthe);
        countryResources.put("Dominican Republic", R.string.DominicanRepublic);
        countryResources.put("Réunion", R.string.Réunion);
        countryResources.put("Rwanda", R.string.Rwanda);
        countryResources.put("Romania", R.string.Romania);
        // Long official forms are used throughout, for example this one and "Viet Nam". Common
        // short names for these countries are not listed and stay untranslated.
        countryResources.put("Russian Federation", R.string.RussianFederation);
        countryResources.put("Samoa", R.string.Samoa);
        countryResources.put("American Samoa", R.string.AmericanSamoa);
        countryResources.put("Saint Barthélemy", R.string.SaintBarthélemy);
        countryResources.put("Saint Kitts and Nevis", R.string.SaintKittsandNevis);
        countryResources.put("San Marino", R.string.SanMarino);
        countryResources.put("Saint Martin (French part)", R.string.SaintMartinFrenchpart);
        countryResources.put("Saint Pierre and Miquelon", R.string.SaintPierreandMiquelon);
        countryResources.put("Saint Vincent and the Grenadines", R.string.SaintVincentandtheGrenadines);
        countryResources.put("Saint Helena, Ascension and Tristan da Cunha", R.string.SaintHelenaAscensionandTristandaCunha);
        countryResources.put("Saint Lucia", R.string.SaintLucia);
        countryResources.put("Sao Tome and Principe", R.string.SaoTomeandPrincipe);
        countryResources.put("Senegal", R.string.Senegal);
        countryResources.put("Serbia", R.string.Serbia);
        countryResources.put("Seychelles", R.string.Seychelles);
        countryResources.put("Sierra Leone", R.string.SierraLeone);
        countryResources.put("Singapore", R.string.Singapore);
        countryResources.put("Sint Maarten (Dutch part)", R.string.SintMaartenDutchpart);
        countryResources.put("Syrian Arab Republic", R.string.SyrianArabRepublic);
        countryResources.put("Somalia", R.string.Somalia);
        countryResources.put("Sri Lanka", R.string.SriLanka);
        countryResources.put("Swaziland", R.string.Swaziland);
        countryResources.put("South Africa", R.string.SouthAfrica);
        countryResources.put("Sudan", R.string.Sudan);
        countryResources.put("South Sudan", R.string.SouthSudan);
        countryResources.put("Sweden", R.string.Sweden);
        countryResources.put("Switzerland", R.string.Switzerland);
        countryResources.put("Suriname", R.string.Suriname);
        countryResources.put("Svalbard and Jan Mayen", R.string.SvalbardandJanMayen);
        countryResources.put("Thailand", R.string.Thailand);
        countryResources.put("Taiwan, Province of China", R.string.TaiwanProvinceofChina);
        countryResources.put("Tanzania, United Republic of", R.string.TanzaniaUnitedRepublicof);
        countryResources.put("Tajikistan", R.string.Tajikistan);
        countryResources.put("British Indian Ocean Territory", R.string.BritishIndianOceanTerritory);
        countryResources.put("French Southern Territories", R.string.FrenchSouthernTerritories);
        countryResources.put("Timor-Leste", R.string.TimorLeste);
        countryResources.put("Togo", R.string.Togo);
        countryResources.put("Tokelau", R.string.Tokelau);
        countryResources.put("Tonga", R.string.Tonga);
        countryResources.put("Trinidad and Tobago", R.string.TrinidadandTobago);
        countryResources.put("Tunisia", R.string.Tunisia);
        countryResources.put("Turkmenistan", R.string.Turkmenistan);
        countryResources.put("Turkey", R.string.Turkey);
        countryResources.put("Tuvalu", R.string.Tuvalu);
        countryResources.put("Ukraine", R.string.Ukraine);
        countryResources.put("Uganda", R.string.Uganda);
        countryResources.put("Uruguay", R.string.Uruguay);
        countryResources.put("Uzbekistan", R.string.Uzbekistan);
        countryResources.put("Vanuatu", R.string.Vanuatu);
        countryResources.put("Holy See", R.string.HolySee);
        countryResources.put("Venezuela", R.string.Venezuela);
        countryResources.put("Viet Nam", R.string.VietNam);
        countryResources.put("Wallis and Futuna", R.string.WallisandFutuna);
        countryResources.put("Yemen", R.string.Yemen);
        countryResources.put("Djibouti", R.string.Djibouti);
        countryResources.put("Zambia", R.string.Zambia);
        countryResources.put("Zimbabwe", R.string.Zimbabwe);
        // An alternative name for the earlier "Côte d'Ivoire" entry. Both keys exist, so either
        // input form is translated.
        countryResources.put("Ivory Coast", R.string.IvoryCoast);
        // Last entry. A name added to the string resources is only translated once it is also put
        // here; until then, Translate keeps returning the input unchanged.
        countryResources.put("Kosovo", R.string.Kosovo);
    }


}
