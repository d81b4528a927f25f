/*
 * Common base for the pages of the cup creation flow hosted by ActivityCreateCup. onCreateView
 * inflates a shared scroll layout and empties it for the subclass's page. onResume calls refresh
 * to fetch the activity again. setupNavigation wires the header's prev and next buttons to
 * onClick, which asks the activity to change page. It also maps tournament placement and stage
 * values to string resource ids for headers, and formats counts with German grouping.
 */
package app.cup.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.bookmaker.Tournament;
import de.pelnevan.comuniodroid.ActivityCreateCup;
import de.pelnevan.comuniodroid.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Base for the cup creation pages. It holds the content container and the hosting activity, which
 * is looked up again on every Refresh.
 */
public class BaseCupFragment extends Fragment implements View.OnClickListener {
    /**
     * Null until onCreateView has run, which setupNavigation checks for.
     */
    protected ViewGroup content = null;
    // the same container as content, under the name the grid pages use
    protected ViewGroup contentView = null;
    /**
     * Null before the first refresh or click, and again whenever the activity is finishing.
     */
    protected ActivityCreateCup activity = null;

    public BaseCupFragment()
    {
    }

    /**
     * Leaves activity null when the fragment is detached or the activity is finishing.
     * Subclasses call this first and check for null.
     */
    public void refresh()
    {
        activity = (ActivityCreateCup)getActivity();
        if( activity != null && activity.isFinishing())
            activity = null;
    }

    /**
     * Formats with German grouping, for example 2500000 becomes "2.500.000". Returns an empty
     * string if formatting throws NumberFormatException.
     */
    public String formatCount(int amount)
    {
        String ammountString = "";
        try {
            // The instance is cast to DecimalFormat to apply a pattern that groups by three. An
            // int never shows decimals, so 1234 gives "1.234" and -1234 gives "-1.234".
            NumberFormat formatter = NumberFormat.getInstance(Locale.GERMAN);
            ((DecimalFormat) formatter).applyPattern("###,###.###");
            ammountString = formatter.format(amount);
        }
        catch( NumberFormatException e)
        {

        }

        return ammountString;
    }

    /**
     * Prev and next only act while the activity exists and is not finishing.
     */
    public void onClick( View v)
    {
        // Read again on each click and stored back into the field, so the finishing check sees the
        // current state.
        activity = (ActivityCreateCup)getActivity();
        if( activity != null && !activity.isFinishing() )
        {
            // Clicks on any other view id do nothing here.
            if( v.getId() == R.id.ButtonNext )
                activity.goToNextPage();
            else
            if( v.getId() == R.id.ButtonPrev )
                activity.goToPreviousPage();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false, so the returned root is the inflated view and the framework
        // attaches it itself.
        View root = inflater.inflate(R.layout.defaultview, container, false);
        contentView = content = root.findViewById(R.id.DefaultScrollView);
        // Clears the default children so that a subclass can inflate exactly one layout of its own
        // into the scroll view.
        content.removeAllViews();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the config every time the page comes back into view.
        refresh();
    }

    /**
     * Does nothing unless the header is already in the content, so it must be called after the
     * page layout is inflated. A button that is not wanted is hidden instead of getting the click
     * listener.
     */
    public void setupNavigation(int headerTextID, boolean hasPrevious, boolean hasNext)
    {
        if( content == null )
            return;

        View header = content.findViewById(R.id.CupNavHeader );
        if( header == null )
            return;

        TextView head = header.findViewById(R.id.CupNavName);
        head.setText(headerTextID);
        // An unwanted button is set to GONE, so it takes no space in the header.
        if(hasPrevious)
            header.findViewById(R.id.ButtonPrev).setOnClickListener(this);
        else
            header.findViewById(R.id.ButtonPrev).setVisibility(View.GONE);

        if(hasNext)
            header.findViewById(R.id.ButtonNext).setOnClickListener(this);
        else
            header.findViewById(R.id.ButtonNext).setVisibility(View.GONE);
    }

    /**
     * Returns 0 for types without a label.
     */
    public int getPlacementNameId(Tournament.Placement awardType)
    {
        int headerTextID = 0;

        // Example: groupSecond gives CupModeGroupPhases2nd. A null awardType throws
        // NullPointerException at the switch. Check a result of 0 before passing it to
        // setupNavigation, because 0 is not a valid string resource id.
        switch (awardType)
        {
            case group:
                headerTextID = R.string.CupModeGroupPhases;
                break;
            case groupFirst:
                headerTextID = R.string.CupModeGroupPhases1st;
                break;
            case groupSecond:
                headerTextID = R.string.CupModeGroupPhases2nd;
                break;
            case groupThird:
                headerTextID = R.string.CupModeGroupPhases3rd;
                break;
            case roundof16:
                headerTextID = R.string.CupModeRoundof16;
                break;
            case quarter:
                headerTextID = R.string.CupModeQuarterfinal;
                break;
            case semi:
                headerTextID = R.string.CupModeSemifinal;
                break;
            case finals:
                headerTextID = R.string.CupModeFinal;
                break;
            case winner:
                headerTextID = R.string.CupModeWinner;
                break;
            default:
                break;
        }
        return headerTextID;
    }

    /**
     * Returns 0 for round types without a label.
     */
    public int getStageNameId(Tournament.Stage roundType)
    {
        int headerTextID = 0;

        // group, roundof16, quarter, semi and finals share the placement strings. Any other stage
        // gives 0.
        switch (roundType)
        {
            case group:
                headerTextID = R.string.CupModeGroupPhases;
                break;
            case roundof16:
                headerTextID = R.string.CupModeRoundof16;
                break;
            case quarter:
                headerTextID = R.string.CupModeQuarterfinal;
                break;
            case semi:
                headerTextID = R.string.CupModeSemifinal;
                break;
            case finals:
                headerTextID = R.string.CupModeFinal;
                break;
            default:
                break;
        }
        return headerTextID;
    }
}
