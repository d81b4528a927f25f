/*
 * Translates country names that arrive as fixed English strings into the app's localized string
 * resources, and falls back to the input when no resource is registered. A single static map from
 * name to resource id is built by fillCountryMap the first time translate finds it null or empty,
 * and later calls reuse it. The class holds only static members and no instance state, so callers
 * use translate directly with any Context that can resolve the app's strings.
 */
package app.ui;

import android.content.Context;

import de.pelnevan.comuniodroid.R;

import java.util.HashMap;

/**
 * Declared abstract and given only static members, so it works as a namespace; nothing here needs
 * or creates an instance.
 */
public abstract class CountryNames {

    /**
     * Raw map from the exact English name (String) to a string resource id (Integer, boxed from
     * the R.string constant). It stays null until the first translate call fills it, and every
     * caller shares it afterwards.
     */
    private static HashMap countryResIds;

    /**
     * Returns the localized name when key is registered, and otherwise key itself. For example
     * "Germany" yields the text of country_germany in the device language, while "germany" or
     * "Deutschland" miss and come back as given. A null key is looked up like any other; it has no
     * entry, so null is returned. The context is only used on a hit.
     */
    public static String translate(Context context, String key) {
        // Testing for empty as well as null means a map that exists but holds nothing is rebuilt,
        // instead of making every lookup miss.
        if (countryResIds == null || countryResIds.isEmpty()) {
            fillCountryMap();
        }
        // Lookup is an exact String.equals match, so case, spacing, punctuation and accents all
        // count: "Korea (Republic of)" matches but "Korea, Republic of" does not.
        Integer resId = (Integer) countryResIds.get(key);
        // getString resolves the id against the current configuration, so the same key can yield
        // different text after a locale change without rebuilding the map.
        if (resId != null) return context.getString(resId);
        // An unknown name passes through untranslated instead of failing, so the caller still gets
        // a displayable string.
        return key;
    }

    /**
     * Builds the whole table in one pass and replaces the field with a fresh map, so entries from
     * an earlier build do not linger. Insertion order has no effect on lookups, and if the same
     * key were put twice the later put would win.
     */
    private static void fillCountryMap() {
        countryResIds = new HashMap();

        // Not a country but a grouping label; it is translated through the same lookup as the real
        // country names.
        countryResIds.put("outside EU", R.string.country_outside_eu);
        countryResIds.put("Afghanistan", R.string.country_afghanistan);
        // Keys with non-ASCII letters such as Å, ô, ç or é must match the incoming text code point
        // for code point. A name spelled without the accent, or with the accent written as a
        // separate combining character, misses and is returned unchanged.
        countryResIds.put("Åland Islands", R.string.country_aland_islands);
        countryResIds.put("Albania", R.string.country_albania);
        // The entries do not follow English alphabetical order (Germany sits among the A names,
        // Saudi Arabia and Algeria near Argentina). The map is hashed, so where an entry is placed
        // makes no difference to translate.
        countryResIds.put("Germany", R.string.country_germany);
        countryResIds.put("Andorra", R.string.country_andorra);
        countryResIds.put("Angola", R.string.country_angola);
        countryResIds.put("Anguilla", R.string.country_anguilla);
        countryResIds.put("Antarctica", R.string.country_antarctica);
        countryResIds.put("Antigua and Barbuda", R.string.country_antigua_and_barbuda);
        countryResIds.put("Saudi Arabia", R.string.country_saudi_arabia);
        countryResIds.put("Algeria", R.string.country_algeria);
        countryResIds.put("Argentina", R.string.country_argentina);
        countryResIds.put("Armenia", R.string.country_armenia);
        countryResIds.put("Aruba", R.string.country_aruba);
        countryResIds.put("Australia", R.string.country_australia);
        countryResIds.put("Austria", R.string.country_austria);
        countryResIds.put("Azerbaijan", R.string.country_azerbaijan);
        countryResIds.put("Bahamas", R.string.country_bahamas);
        countryResIds.put("Bangladesh", R.string.country_bangladesh);
        countryResIds.put("Barbados", R.string.country_barbados);
        countryResIds.put("Bahrain", R.string.country_bahrain);
        countryResIds.put("Belgium", R.string.country_belgium);
        countryResIds.put("Belize", R.string.country_belize);
        countryResIds.put("Benin", R.string.country_benin);
        countryResIds.put("Bermuda", R.string.country_bermuda);
        countryResIds.put("Belarus", R.string.country_belarus);
        countryResIds.put("Bolivia", R.string.country_bolivia);
        // Names that contain commas or parentheses are single keys, so the whole string including
        // ", Sint Eustatius and Saba" has to arrive exactly as written here.
        countryResIds.put("Bonaire, Sint Eustatius and Saba", R.string.country_bonaire_sint_eustatius_and_saba);
        countryResIds.put("Bosnia and Herzegovina", R.string.country_bosnia_and_herzegovina);
        countryResIds.put("Botswana", R.string.country_botswana);
        countryResIds.put("Brazil", R.string.country_brazil);
        countryResIds.put("Brunei Darussalam", R.string.country_brunei_darussalam);
        countryResIds.put("Bulgaria", R.string.country_bulgaria);
        countryResIds.put("Burkina Faso", R.string.country_burkina_faso);
        countryResIds.put("Burundi", R.string.country_burundi);
        countryResIds.put("Bhutan", R.string.country_bhutan);
        countryResIds.put("Cabo Verde", R.string.country_cabo_verde);
        countryResIds.put("Cambodia", R.string.country_cambodia);
        countryResIds.put("Cameroon", R.string.country_cameroon);
        countryResIds.put("Canada", R.string.country_canada);
        countryResIds.put("Qatar", R.string.country_qatar);
        countryResIds.put("Chad", R.string.country_chad);
        countryResIds.put("Chile", R.string.country_chile);
        countryResIds.put("China", R.string.country_china);
        countryResIds.put("Cyprus", R.string.country_cyprus);
        countryResIds.put("Colombia", R.string.country_colombia);
        countryResIds.put("Comoros", R.string.country_comoros);
        // The two Koreas differ only in their parenthesised suffix, so a bare "Korea" matches
        // neither and is returned as is.
        countryResIds.put("Korea (Democratic People's Republic of)", R.string.country_korea_democratic_people_s_republic_of);
        countryResIds.put("Korea (Republic of)", R.string.country_korea_republic_of);
        // The resource name replaces the accented letter with an underscore (c_te), while the key
        // keeps it. Only the key has to match the incoming text; the same holds for Curaçao,
        // Réunion and Saint Barthélemy below.
        countryResIds.put("Côte d'Ivoire", R.string.country_c_te_d_ivoire);
        countryResIds.put("Costa Rica", R.string.country_costa_rica);
        countryResIds.put("Croatia", R.string.country_croatia);
        countryResIds.put("Cuba", R.string.country_cuba);
        countryResIds.put("Curaçao", R.string.country_cura_ao);
        countryResIds.put("Denmark", R.string.country_denmark);
        countryResIds.put("Dominica", R.string.country_dominica);
        countryResIds.put("Ecuador", R.string.country_ecuador);
        countryResIds.put("Egypt", R.string.country_egypt);
        countryResIds.put("El Salvador", R.string.country_el_salvador);
        countryResIds.put("United Arab Emirates", R.string.country_united_arab_emirates);
        countryResIds.put("Eritrea", R.string.country_eritrea);
        countryResIds.put("Slovakia", R.string.country_slovakia);
        countryResIds.put("Slovenia", R.string.country_slovenia);
        countryResIds.put("Spain", R.string.country_spain);
        // Only the long form is registered, so "USA" or "United States" is shown untranslated.
        countryResIds.put("United States of America", R.string.country_united_states_of_america);
        countryResIds.put("Estonia", R.string.country_estonia);
        countryResIds.put("Ethiopia", R.string.country_ethiopia);
        countryResIds.put("Philippines", R.string.country_philippines);
        countryResIds.put("Finland", R.string.country_finland);
        countryResIds.put("Fiji", R.string.country_fiji);
        countryResIds.put("France", R.string.country_france);
        countryResIds.put("Gabon", R.string.country_gabon);
        countryResIds.put("Gambia", R.string.country_gambia);
        countryResIds.put("Georgia", R.string.country_georgia);
        countryResIds.put("Ghana", R.string.country_ghana);
        countryResIds.put("Gibraltar", R.string.country_gibraltar);
        countryResIds.put("Grenada", R.string.country_grenada);
        countryResIds.put("Greece", R.string.country_greece);
        countryResIds.put("Greenland", R.string.country_greenland);
        countryResIds.put("Guadeloupe", R.string.country_guadeloupe);
        countryResIds.put("Guam", R.string.country_guam);
        countryResIds.put("Guatemala", R.string.country_guatemala);
        countryResIds.put("French Guiana", R.string.country_french_guiana);
        countryResIds.put("Guernsey", R.string.country_guernsey);
        // Matching is whole-string, not prefix, so "Guinea" never catches "Guinea-Bissau" or
        // "Equatorial Guinea"; each of those needs its own entry, as below.
        countryResIds.put("Guinea", R.string.country_guinea);
        countryResIds.put("Guinea-Bissau", R.string.country_guinea_bissau);
        countryResIds.put("Equatorial Guinea", R.string.country_equatorial_guinea);
        countryResIds.put("Guyana", R.string.country_guyana);
        countryResIds.put("Haiti", R.string.country_haiti);
        countryResIds.put("Honduras", R.string.country_honduras);
        countryResIds.put("Hong Kong", R.string.country_hong_kong);
        countryResIds.put("Hungary", R.string.country_hungary);
        countryResIds.put("India", R.string.country_india);
        countryResIds.put("Indonesia", R.string.country_indonesia);
        countryResIds.put("Iraq", R.string.country_iraq);
        countryResIds.put("Iran (Islamic Republic of)", R.string.country_iran_islamic_republic_of);
        countryResIds.put("Ireland", R.string.country_ireland);
        countryResIds.put("Bouvet Island", R.string.country_bouvet_island);
        countryResIds.put("Isle of Man", R.string.country_isle_of_man);
        countryResIds.put("Christmas Island", R.string.country_christmas_island);
        countryResIds.put("Iceland", R.string.country_iceland);
        countryResIds.put("Cayman Islands", R.string.country_cayman_islands);
        countryResIds.put("Cocos (Keeling) Islands", R.string.country_cocos_keeling_islands);
        countryResIds.put("Cook Islands", R.string.country_cook_islands);
        countryResIds.put("Faroe Islands", R.string.country_faroe_islands);
        countryResIds.put("South Georgia and the South Sandwich Islands", R.string.country_south_georgia_and_the_south_sandwich_islands);
        countryResIds.put("Heard Island and McDonald Islands", R.string.country_heard_island_and_mcdonald_islands);
        countryResIds.put("Falkland Islands (Malvinas)", R.string.country_falkland_islands_malvinas);
        countryResIds.put("Northern Mariana Islands", R.string.country_northern_mariana_islands);
        countryResIds.put("Marshall Islands", R.string.country_marshall_islands);
        countryResIds.put("Pitcairn", R.string.country_pitcairn);
        countryResIds.put("Solomon Islands", R.string.country_solomon_islands);
        countryResIds.put("Turks and Caicos Islands", R.string.country_turks_and_caicos_islands);
        countryResIds.put("United States Minor Outlying Islands", R.string.country_united_states_minor_outlying_islands);
        countryResIds.put("Virgin Islands (British)", R.string.country_virgin_islands_british);
        countryResIds.put("Virgin Islands (U.S.)", R.string.country_virgin_islands_u_s);
        countryResIds.put("Israel", R.string.country_israel);
        countryResIds.put("Italy", R.string.country_italy);
        countryResIds.put("Jamaica", R.string.country_jamaica);
        countryResIds.put("Japan", R.string.country_japan);
        countryResIds.put("Jersey", R.string.country_jersey);
        countryResIds.put("Jordan", R.string.country_jordan);
        countryResIds.put("Kazakhstan", R.string.country_kazakhstan);
        countryResIds.put("Kenya", R.string.country_kenya);
        countryResIds.put("Kyrgyzstan", R.string.country_kyrgyzstan);
        countryResIds.put("Kiribati", R.string.country_kiribati);
        countryResIds.put("Kuwait", R.string.country_kuwait);
        countryResIds.put("Lao People's Democratic Republic", R.string.country_lao_people_s_democratic_republic);
        countryResIds.put("Lesotho", R.string.country_lesotho);
        countryResIds.put("Latvia", R.string.country_latvia);
        countryResIds.put("Lebanon", R.string.country_lebanon);
        countryResIds.put("Liberia", R.string.country_liberia);
        countryResIds.put("Libya", R.string.country_libya);
        countryResIds.put("Liechtenstein", R.string.country_liechtenstein);
        countryResIds.put("Lithuania", R.string.country_lithuania);
        countryResIds.put("Luxembourg", R.string.country_luxembourg);
        countryResIds.put("Macao", R.string.country_macao);
        countryResIds.put("Macedonia (the former Yugoslav Republic of)", R.string.country_macedonia_the_former_yugoslav_republic_of);
        countryResIds.put("Madagascar", R.string.country_madagascar);
        countryResIds.put("Malaysia", R.string.country_malaysia);
        countryResIds.put("Malawi", R.string.country_malawi);
        countryResIds.put("Maldives", R.string.country_maldives);
        countryResIds.put("Mali", R.string.country_mali);
        countryResIds.put("Malta", R.string.country_malta);
        countryResIds.put("Morocco", R.string.country_morocco);
        countryResIds.put("Martinique", R.string.country_martinique);
        countryResIds.put("Mauritius", R.string.country_mauritius);
        countryResIds.put("Mauritania", R.string.country_mauritania);
        countryResIds.put("Mayotte", R.string.country_mayotte);
        countryResIds.put("Mexico", R.string.country_mexico);
        countryResIds.put("Micronesia (Federated States of)", R.string.country_micronesia_federated_states_of);
        countryResIds.put("Moldova (Republic of)", R.string.country_moldova_republic_of);
        countryResIds.put("Monaco", R.string.country_monaco);
        countryResIds.put("Mongolia", R.string.country_mongolia);
        countryResIds.put("Montenegro", R.string.country_montenegro);
        countryResIds.put("Montserrat", R.string.country_montserrat);
        countryResIds.put("Mozambique", R.string.country_mozambique);
        countryResIds.put("Myanmar", R.string.country_myanmar);
        countryResIds.put("Namibia", R.string.country_namibia);
        countryResIds.put("Nauru", R.string.country_nauru);
        countryResIds.put("Nepal", R.string.country_nepal);
        countryResIds.put("Nicaragua", R.string.country_nicaragua);
        countryResIds.put("Niger", R.string.country_niger);
        countryResIds.put("Nigeria", R.string.country_nigeria);
        countryResIds.put("Niue", R.string.country_niue);
        countryResIds.put("Norfolk Island", R.string.country_norfolk_island);
        countryResIds.put("Norway", R.string.country_norway);
        countryResIds.put("New Caledonia", R.string.country_new_caledonia);
        countryResIds.put("New Zealand", R.string.country_new_zealand);
        countryResIds.put("Oman", R.string.country_oman);
        countryResIds.put("Netherlands", R.string.country_netherlands);
        countryResIds.put("Pakistan", R.string.country_pakistan);
        countryResIds.put("Palau", R.string.country_palau);
        countryResIds.put("Palestine, State of", R.string.country_palestine_state_of);
        countryResIds.put("Panama", R.string.country_panama);
        countryResIds.put("Papua New Guinea", R.string.country_papua_new_guinea);
        countryResIds.put("Paraguay", R.string.country_paraguay);
        countryResIds.put("Peru", R.string.country_peru);
        countryResIds.put("French Polynesia", R.string.country_french_polynesia);
        countryResIds.put("Poland", R.string.country_poland);
        countryResIds.put("Portugal", R.string.country_portugal);
        countryResIds.put("Puerto Rico", R.string.country_puerto_rico);
        // Only the full official form is registered; "United Kingdom" or "England" has no entry
        // and is shown untranslated.
        countryResIds.put("United Kingdom of Great Britain and Northern Ireland", R.string.country_united_kingdom_of_great_britain_and_northern_ireland);
        countryResIds.put("Western Sahara", R.string.country_western_sahara);
        countryResIds.put("Central African Republic", R.string.country_central_african_republic);
        countryResIds.put("Czechia", R.string.country_czechia);
        // "Congo" and "Congo (Democratic Republic of the)" are separate keys with separate
        // resources, and the same goes for "Sudan" and "South Sudan".
        countryResIds.put("Congo", R.string.country_congo);
        countryResIds.put("Congo (Democratic Republic of the)", R.string.country_congo_democratic_republic_of_the);
        countryResIds.put("Dominican Republic", R.string.country_dominican_republic);
        countryResIds.put("Réunion", R.string.country_r_union);
        countryResIds.put("Rwanda", R.string.country_rwanda);
        countryResIds.put("Romania", R.string.country_romania);
        // Here too only the formal name is a key, so "Russia" passes through untranslated.
        countryResIds.put("Russian Federation", R.string.country_russian_federation);
        countryResIds.put("Samoa", R.string.country_samoa);
        countryResIds.put("American Samoa", R.string.country_american_samoa);
        countryResIds.put("Saint Barthélemy", R.string.country_saint_barth_lemy);
        countryResIds.put("Saint Kitts and Nevis", R.string.country_saint_kitts_and_nevis);
        countryResIds.put("San Marino", R.string.country_san_marino);
        countryResIds.put("Saint Martin (French part)", R.string.country_saint_martin_french_part);
        countryResIds.put("Saint Pierre and Miquelon", R.string.country_saint_pierre_and_miquelon);
        countryResIds.put("Saint Vincent and the Grenadines", R.string.country_saint_vincent_and_the_grenadines);
        countryResIds.put("Saint Helena, Ascension and Tristan da Cunha", R.string.country_saint_helena_ascension_and_tristan_da_cunha);
        countryResIds.put("Saint Lucia", R.string.country_saint_lucia);
        countryResIds.put("Sao Tome and Principe", R.string.country_sao_tome_and_principe);
        countryResIds.put("Senegal", R.string.country_senegal);
        countryResIds.put("Serbia", R.string.country_serbia);
        countryResIds.put("Seychelles", R.string.country_seychelles);
        countryResIds.put("Sierra Leone", R.string.country_sierra_leone);
        countryResIds.put("Singapore", R.string.country_singapore);
        countryResIds.put("Sint Maarten (Dutch part)", R.string.country_sint_maarten_dutch_part);
        countryResIds.put("Syrian Arab Republic", R.string.country_syrian_arab_republic);
        countryResIds.put("Somalia", R.string.country_somalia);
        countryResIds.put("Sri Lanka", R.string.country_sri_lanka);
        countryResIds.put("Swaziland", R.string.country_swaziland);
        countryResIds.put("South Africa", R.string.country_south_africa);
        countryResIds.put("Sudan", R.string.country_sudan);
        countryResIds.put("South Sudan", R.string.country_south_sudan);
        countryResIds.put("Sweden", R.string.country_sweden);
        countryResIds.put("Switzerland", R.string.country_switzerland);
        countryResIds.put("Suriname", R.string.country_suriname);
        countryResIds.put("Svalbard and Jan Mayen", R.string.country_svalbard_and_jan_mayen);
        countryResIds.put("Thailand", R.string.country_thailand);
        countryResIds.put("Taiwan, Province of China", R.string.country_taiwan_province_of_china);
        countryResIds.put("Tanzania, United Republic of", R.string.country_tanzania_united_republic_of);
        countryResIds.put("Tajikistan", R.string.country_tajikistan);
        countryResIds.put("British Indian Ocean Territory", R.string.country_british_indian_ocean_territory);
        countryResIds.put("French Southern Territories", R.string.country_french_southern_territories);
        countryResIds.put("Timor-Leste", R.string.country_timor_leste);
        countryResIds.put("Togo", R.string.country_togo);
        countryResIds.put("Tokelau", R.string.country_tokelau);
        countryResIds.put("Tonga", R.string.country_tonga);
        countryResIds.put("Trinidad and Tobago", R.string.country_trinidad_and_tobago);
        countryResIds.put("Tunisia", R.string.country_tunisia);
        countryResIds.put("Turkmenistan", R.string.country_turkmenistan);
        countryResIds.put("Turkey", R.string.country_turkey);
        countryResIds.put("Tuvalu", R.string.country_tuvalu);
        countryResIds.put("Ukraine", R.string.country_ukraine);
        countryResIds.put("Uganda", R.string.country_uganda);
        countryResIds.put("Uruguay", R.string.country_uruguay);
        countryResIds.put("Uzbekistan", R.string.country_uzbekistan);
        countryResIds.put("Vanuatu", R.string.country_vanuatu);
        countryResIds.put("Holy See", R.string.country_holy_see);
        countryResIds.put("Venezuela", R.string.country_venezuela);
        countryResIds.put("Viet Nam", R.string.country_viet_nam);
        countryResIds.put("Wallis and Futuna", R.string.country_wallis_and_futuna);
        countryResIds.put("Yemen", R.string.country_yemen);
        countryResIds.put("Djibouti", R.string.country_djibouti);
        countryResIds.put("Zambia", R.string.country_zambia);
        countryResIds.put("Zimbabwe", R.string.country_zimbabwe);

        // Added after the list of formal names, "Ivory Coast" is registered alongside "Côte
        // d'Ivoire" with its own resource, so either spelling of the incoming name is translated.
        countryResIds.put("Ivory Coast", R.string.country_ivory_coast);
        // Kosovo has a key as well, so it is translated instead of being passed through.
        countryResIds.put("Kosovo", R.string.country_kosovo);
    }
}
