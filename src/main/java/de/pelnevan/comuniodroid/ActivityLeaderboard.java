/*
 * Shows the league leaderboard in three tabs: total score, last matchday, and live score.
 * LoadInBackground fetches all three lists through ComunioParser, and FillTabs then adds one
 * fragment subclass per tab. Each subclass stores its view type in its argument bundle. The shared
 * onCreateView reads that type, picks the matching list from State, and adds one row per manager.
 * Each row gets alternating backgrounds, a highlight for the logged-in manager, and a
 * ManagerOnClick handler.
 */
package de.pelnevan.comuniodroid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.pelnevan.comuniodroid.compat.ActivityBaseTab;
import de.infonline.lib.IOLEventType;

import java.util.ArrayList;

public class ActivityLeaderboard extends ActivityBaseTab
{
    private static final String TAG = "comleaderboard";
    
    /**
     * View types stored in each fragment's arguments; they select which State list is shown and
     * how its rows are formatted.
     */
    private static final int VIEW_TOTAL = 0;
    private static final int VIEW_LAST = 1;
    private static final int VIEW_LIVE = 2;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        INFOnlineWrapper.onActivityStart();
        INFOnlineWrapper.logEvent(IOLEventType.ViewAppeared, "Leaderboard");
    }
    
    @Override
    public void onStop()
    {
        INFOnlineWrapper.onActivityStop();
        super.onStop();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }

    public boolean FillTabs() 
    {
        AddFragment(R.string.TotalScore, new LeaderBoardFragmentTotal());
        AddFragment(R.string.LastDay, new LeaderBoardFragmentLastday());
        AddFragment(R.string.LiveScore, new LeaderBoardFragmentLive());

        return true;
    }

    /**
     * The activity's success result is the parser's login flag, not whether the lists are
     * non-null.
     */
    public boolean LoadInBackground()
    {
        ComunioParser.GetLeaderboards();
        
        return ComunioParser.isLoggedIn;
    }

    public static class LeaderboardFragment extends Fragment
    {
        /**
         * Static, so every leaderboard fragment shares one activity reference. Each constructor
         * resets it, and onCreateView takes it from getActivity when it is null.
         */
        protected static ActivityLeaderboard parent = null;
        public int detailedopenedid = -1;
        public int detailedmanagerid = -1;
        protected int viewtype = 0;
        
        public LeaderboardFragment()
        {
            parent = null;
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View rootView = inflater.inflate(R.layout.boardheader, container, false);

            if(parent == null)
            {
                parent = (ActivityLeaderboard)getActivity();
            }
            
            Bundle args = getArguments();
            // Relies on the subclass constructor having set the arguments bundle; the plain
            // LeaderboardFragment sets none.
            viewtype = args.getInt("viewtype");

            final LinearLayout scroller = (LinearLayout)rootView.findViewById(R.id.ScrollContentWrapper);

            ArrayList<Manager> p = null;
            int stringfortext = 0;
            
            switch(viewtype)
            {
            case VIEW_TOTAL:
                p = State.leaderboardTotal;
                stringfortext = R.string.TotalScore;
                // The Text3 header column is shown only for the total view and hidden for the
                // other two.
                scroller.findViewById(R.id.Text3).setVisibility(View.VISIBLE);
                break;
            case VIEW_LAST:
                p = State.leaderboardLastday;
                stringfortext = R.string.LastDay;
                scroller.findViewById(R.id.Text3).setVisibility(View.GONE);
                break;
            case VIEW_LIVE:
                p = State.leaderboardLive;
                stringfortext = R.string.LiveScore;
                scroller.findViewById(R.id.Text3).setVisibility(View.GONE);
                break;
            }

            // A null list, or a view type outside the three constants, leaves the header text
            // unset and adds no rows.
            if(p != null)
            {
                TextView tv;
                int size = p.size();
                
                tv = (TextView)scroller.findViewById(R.id.TextHeader);
                tv.setText(stringfortext);
                
                for(int i = 0; i < size; i++)
                {
                    
                    Manager curp = p.get(i);
                    View curfull = curp.getAsBoardItemLayout(parent);
                    if(curfull != null)
                    {
                        // Position, points and background are applied to the ColorSwitch child,
                        // while the whole row view is what gets added to the scroller.
                        View cur = curfull.findViewById(R.id.ColorSwitch);
                        
                        tv = (TextView)cur.findViewById(R.id.BoardPosition);
                        tv.setText((i+1) + ".");
                        
                        if(viewtype == VIEW_LIVE)
                        {
                            tv = (TextView)cur.findViewById(R.id.PlayerPoints);
                            // The live view shows the combined total plus the signed live delta.
                            // For example, points 100 with livepoints 7 gives "107 (+7)", with -3
                            // gives "97 (-3)", and with 0 gives "100 (+0)".
                            String text = (curp.points+curp.livepoints) + "";
                            if(curp.livepoints >= 0)
                            {
                                text += " (+" + curp.livepoints + ")";
                            }
                            else
                            {
                                text += " (" + curp.livepoints + ")";
                            }
                            
                            tv.setText(text);
                        }
                        
                        // Even indices get the light background and odd ones the dark, so rows
                        // alternate starting with light.
                        if( i % 2 == 0)
                        {
                            cur.setBackgroundResource(R.drawable.tablelight);
                        }
                        else
                        {
                            cur.setBackgroundResource(R.drawable.tabledark);
                        }
                        
                        scroller.addView(curfull);
                        
                        //if its my manager, highlight
                        if(curp.userid == State.accountInfo.comid)
                        {
                            // Set after the alternating background, so the highlight replaces it
                            // for the logged-in manager's row.
                            cur.setBackgroundResource(R.drawable.tablelightyellow);
                            // Both branches attach the same handler, passing the manager's userid
                            // and the value i+2.
                            cur.setOnClickListener(new ManagerOnClick(this, scroller, curp.userid, i+2));
                        }
                        else
                        {
                            cur.setOnClickListener(new ManagerOnClick(this, scroller, curp.userid, i+2));
                        }
                    }
                } 
            }

            
            return rootView;
        }
    }
    
    public static class LeaderBoardFragmentTotal extends LeaderboardFragment
    {
        public LeaderBoardFragmentTotal()
        {
            // Setting the arguments in the no-argument constructor means a fragment rebuilt
            // through that constructor still carries its view type.
            Bundle b = new Bundle();
            
            b.putInt("viewtype", VIEW_TOTAL);
            this.setArguments(b);
        }
    }

    public static class LeaderBoardFragmentLastday extends LeaderboardFragment
    {
        public LeaderBoardFragmentLastday()
        {
            Bundle b = new Bundle();
            
            b.putInt("viewtype", VIEW_LAST);
            this.setArguments(b);
        }
    }
    
    public static class LeaderBoardFragmentLive extends LeaderboardFragment
    {
        public LeaderBoardFragmentLive()
        {
            Bundle b = new Bundle();
            
            b.putInt("viewtype", VIEW_LIVE);
            this.setArguments(b);
        }
    }

    /**
     * Nothing is done on tab change, because each fragment builds its rows from State when its
     * view is created.
     */
    @Override
    protected void HandleTabChanged(int tab)
    {
    }

    /**
     * Nothing is needed after the tabs are filled, so this only reports success.
     */
    @Override
    public boolean PostFillTabs() 
    {
        return true;
    }
    
}
