/*
 * Shows a plain list and returns the tapped entry to the caller; it also holds static helpers that
 * turn formation strings into indices and display names. The caller picks the list through the
 * "choices" extra: 0 the formations allowed for the current user, 1 the legacy formations, 2 the
 * league names, 3 the strings passed in the "custom" extra. A tap sets RESULT_OK with the matching
 * value under "choice" and the position under "choiceNumber", then finishes.
 */
package de.pelnevan.comuniodroid;

import account.AccountInfo;
import account.AnalyticsWrapper;
import account.DomainSettings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/*
 * Activity which lets the user select an item from the given list.
 */
public class ActivityChooseFromList extends Activity {
    private static final String[] standardFormations = new String[]{"4-4-2", "3-4-3", "3-5-2", "4-3-3", "4-5-1"};
    /**
     * The first five entries equal standardFormations, so positions 0 to 4 mean the same formation
     * in both lists.
     */
    private static final String[] proFormations = new String[]{"4-4-2", "3-4-3", "3-5-2", "4-3-3", "4-5-1", "3-6-1 (PRO)", "4-2-4 (PRO)", "5-3-2 (PRO)", "5-4-1 (PRO)", "3-3-4 (PRO)", "4-6-0 (PRO)", "5-2-3 (PRO)"};
    /**
     * Plain codes in the same order as proFormations; indices 5 and above are the pro formations.
     */
    private static final String[] formationCodes = new String[]{"4-4-2", "3-4-3", "3-5-2", "4-3-3", "4-5-1", "3-6-1", "4-2-4", "5-3-2", "5-4-1", "3-3-4", "4-6-0", "5-2-3"};
    private static final String[] legacyFormations = new String[]{"2-4-4-2", "1-5-5-1", "3-3-3-3", "2-5-4-1", "1-4-5-2"};

    /**
     * Returns the position of the first entry the given string starts with, searching
     * formationCodes and then legacyFormations, or -1 if none matches. The index does not say
     * which list matched: "4-4-2" and "2-4-4-2" both give 0. A labeled name such as "3-6-1 (PRO)"
     * still matches and gives 5.
     */
    public static int indexOfFormation(String formation) {
        int index = -1;
        String[][] lists = new String[][]{formationCodes, legacyFormations};
        for (String[] list : lists) {
            for (int j = 0; j < list.length; j++) {
                if (formation.startsWith(list[j])) {
                    index = j;
                    return index;
                }
            }
        }
        return index;
    }

    /**
     * Maps an index to a display string. An index out of range gives an empty string. With no user
     * or a pro user the plain code is returned; anyone else gets the labeled name, so index 7
     * becomes "5-3-2 (PRO)".
     */
    public static String formationName(int formationIndex) {
        if (formationIndex < 0) {
            return "";
        }
        if (formationIndex >= formationCodes.length) {
            return "";
        }

        AccountInfo currentUser = AppSession.currentUser;
        if (currentUser == null) {
            return formationCodes[formationIndex];
        }
        if (currentUser.proPlayer) {
            return formationCodes[formationIndex];
        }
        return proFormations[formationIndex];
    }

    /**
     * Passes a formation through indexOfFormation and formationName; if nothing matches, the input
     * comes back unchanged. A legacy string becomes the entry at the same index, so "2-4-4-2"
     * turns into "4-4-2" for a pro user.
     */
    public static String normalizeFormation(String formation) {
        String name = formationName(indexOfFormation(formation));
        if (name.length() > 0) {
            return name;
        }
        return formation;
    }

    /**
     * Needs an exact plain code, and indices 5 to 11 count as pro. So "5-3-2" is true, while
     * "4-4-2", an unknown string and a labeled name like "5-3-2 (PRO)" are all false.
     */
    public static boolean isProFormation(String formation) {
        int index = -1;
        for (int j = 0; j < formationCodes.length; j++) {
            if (formation.equals(formationCodes[j])) {
                index = j;
            }
        }
        return index > 4;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ListView listView = new ListView(this);
        setContentView(listView);

        Intent intent = getIntent();
        // -1 when the extra is missing; an unknown value leaves the list without an adapter.
        final int choices = intent.getIntExtra("choices", -1);
        final String[] customItems = intent.getStringArrayExtra("custom");
        switch (choices) {
            case 0: {
                AccountInfo currentUser = AppSession.currentUser;
                // Without a user, result code 1234 is set and the empty list stays open; the
                // activity does not finish here.
                if (currentUser == null) {
                    setResult(1234, new Intent());
                    return;
                }
                // Pro users see the plain codes; other users see the labeled list when injury
                // alerts are on and the basic five otherwise.
                if (currentUser.proPlayer) {
                    listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, formationCodes));
                }
                else {
                    if (currentUser.isInjuryAlerts()) {
                        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, proFormations));
                    }
                    else {
                        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, standardFormations));
                    }
                }
                break;
            }
            case 1:
                listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, legacyFormations));
                break;
            // Shows league names but returns DomainSettings.webDomains at the same position, so
            // the two arrays must line up.
            case 2:
                listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, DomainSettings.leagueNames));
                break;
            case 3:
                listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, customItems));
                break;
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                Intent intent = new Intent();
                switch (choices) {
                    case 0: {
                        AccountInfo currentUser = AppSession.currentUser;
                        if (currentUser == null) {
                            setResult(1234, intent);
                            finish();
                            return;
                        }
                        // Non-pro users get the labeled name. This is still right for the basic
                        // list, because its five entries equal the first five of proFormations.
                        if (currentUser.proPlayer) {
                            intent.putExtra("choice", formationCodes[position]);
                        } else {
                            intent.putExtra("choice", proFormations[position]);
                        }
                        break;
                    }
                    case 1:
                        intent.putExtra("choice", legacyFormations[position]);
                        break;
                    case 2:
                        intent.putExtra("choice", DomainSettings.webDomains[position]);
                        break;
                    case 3:
                        intent.putExtra("choice", customItems[position]);
                        break;
                }
                // The position is returned for every list, including the custom one.
                intent.putExtra("choiceNumber", position);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        AnalyticsWrapper.onActivityStart(this);
    }

    @Override
    public void onStop() {
        AnalyticsWrapper.onActivityStop(this);
        super.onStop();
    }
}
