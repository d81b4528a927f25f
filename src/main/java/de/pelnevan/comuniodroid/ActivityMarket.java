/*
 * Shows the transfer market and the offers made to the user as two tabs. LoadInBackground loads
 * market data through ComunioParser, then PostFillTabs has each fragment build its rows from the
 * shared State lists. The fragment references and the search state are static, so the menu
 * handlers, the search task and each fragment's onResume all read and write the same values.
 * FillTabs must have run before the menu or the search buttons call marketfragment. Offer buttons
 * open ActivityOfferAccept, and onActivityResult turns the returned extras into an AsyncUserAction
 * that accepts or declines.
 */
package de.pelnevan.comuniodroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.ActivityBaseTab;
import de.infonline.lib.IOLEventType;

import java.util.ArrayList;
import java.util.Collections;

public class ActivityMarket extends ActivityBaseTab implements View.OnClickListener {
	/**
	 * Set in FillTabs, and the offers reference is also set by the OffersFragment constructor;
	 * being static, they are shared by every instance of this activity.
	 */
	private static MarketFragment marketfragment = null;
	private static OffersFragment offersfragment = null;

	/**
	 * searchShow puts the search form above the list, and searchShowResult replaces the market
	 * list with search results; MarketFragment.onResume passes both to FillView.
	 */
	public static String searchTerm = "";
	public static boolean searchShow = false;
	public static boolean searchShowResult = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        INFOnlineWrapper.onActivityStart();
        INFOnlineWrapper.logEvent(IOLEventType.ViewAppeared, "Market");
	}

    @Override
    public void onStop() {
        INFOnlineWrapper.onActivityStop();
        super.onStop();
    }

	@Override
	public void onResume() {
		// Marks the data for reload when no market list has been loaded yet; the flag is set
		// before super.onResume runs.
		if(State.comMarketPlayers == null)
			update = true;

		super.onResume();
	}

	/* ========================================================================================================================
	 *                                         Menu operations
	 * ======================================================================================================================== */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.marketsort, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		Logging.Write("select");

		// sortMode 0 keeps list order, because FillView calls Collections.sort only for non-zero
		// values; 1 to 3 follow the position, value and points menu entries. Search also resets to
		// mode 0 and opens the empty search form.
		switch (item.getItemId()) {
		case R.id.search:
			Player.sortMode = 0;
			searchShow = true;
			searchShowResult = false;
            marketfragment.FillView(searchShow, searchShowResult);
            Logging.Write("serch");
			break;

		case R.id.MarketSortByDate:
			Player.sortMode = 0;
            marketfragment.FillView(searchShow, searchShowResult);
			break;

		case R.id.MarketSortByPosition:
			Player.sortMode = 1;
            marketfragment.FillView(searchShow, searchShowResult);
			break;

		case R.id.MarketSortByValue:
			Player.sortMode = 2;
            marketfragment.FillView(searchShow, searchShowResult);
			break;

		case R.id.MarketSortByPoints:
			Player.sortMode = 3;
            marketfragment.FillView(searchShow, searchShowResult);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/**
	 * The dialog id is used directly as the title string resource, and OK closes the whole
	 * activity.
	 */
	protected Dialog onCreateDialog(int id) {
		return new AlertDialog.Builder(ActivityMarket.this)
				.setTitle(id)
				.setPositiveButton(
						"OK",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
                                ActivityMarket.this.finish();
							}
						}).create();
	}

	/* ========================================================================================================================
	 *                                         Handling onDestroy etc.
	 * ======================================================================================================================== */

	@Override
	protected void onDestroy() {
		// Dismisses a progress dialog still open from a running search so it is not left attached
		// to a destroyed activity.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
			pd = null;
		}

		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The term is kept in searchTerm so FillView can put it back into the edit field; an empty
		// term starts no search.
		case R.id.buttonSearch: {
			EditText term = (EditText) findViewById(R.id.editSearchTerm);

            if (term != null) {
				searchTerm = term.getText().toString();
				Logging.Write("SEARCH",searchTerm);
				if (searchTerm.length() > 0) {
	                (new SearchPlayers()).execute();
				}
			}
		}
		break;
		// Hides both the form and the results and returns to the plain market list.
		case R.id.buttonClose: {
            searchShow = false;
            searchShowResult = false;
            marketfragment.FillView(searchShow, searchShowResult);
		}
		break;
		default:
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// A missing index defaults to -1 and a missing exec flag to false, so either case does
		// nothing. The index is also checked against the current size of comOffersToUser before
		// use.
		if (resultCode == Activity.RESULT_OK) {
			int index = data.getIntExtra("index", -1);
			boolean accept = data.getBooleanExtra("accept", false);
			boolean exec = data.getBooleanExtra("exec", false);

			if ((index != -1) && exec) {
				if ((State.comOffersToUser != null)
						&& index < State.comOffersToUser.size()) {
					Player p = State.comOffersToUser.get(index);
					AsyncUserAction am;

					if (accept) {
						am = new AsyncUserAction(this, 8,
								p, "");
					} else {
						am = new AsyncUserAction(this,
								9, p, "");
					}

					// Keeps this activity open and asks for it to be resumed once the action ends.
					am.SetFinishParent(false);
					am.SetResumeParent(true);
					am.execute();
				}
			}
		}
	}

    @Override
    public boolean FillTabs() {
        // Tab order follows the AddFragment calls: market first, then offers.
        marketfragment = new MarketFragment();
        AddFragment(R.string.ViewMarket, marketfragment);

        offersfragment = new OffersFragment();
        AddFragment(R.string.ViewOffers, offersfragment);

        return true;
    }

    @Override
    public boolean PostFillTabs() {
        // If the market list cannot be built yet (no activity or no container), the offers tab is
        // skipped; both paths return true.
        if(marketfragment != null) {
            boolean res = marketfragment.FillView(searchShow, searchShowResult);
            if(res == false) {
                Logging.Write("market", "return market");
                return true;
            }
        }

        if(offersfragment != null) {
            boolean res = offersfragment.FillView();
            if(res == false) {
                Logging.Write("market", "return offersfragment");
            }
        }

        return true;
    }

	@Override
	public boolean LoadInBackground() {
		// GetMarket fills the State lists; the result reports only whether the session is still
		// logged in.
		ComunioParser.GetMarket();

		return ComunioParser.isLoggedIn;
	}

    @Override
    protected void HandleTabChanged(int pos) {

    }


	/**
	 * Shows a progress dialog on the UI thread, runs ComunioParser.SearchPlayers in the
	 * background, then switches the market tab into result mode, where FillView reads
	 * State.comSearchPlayers.
	 */
	private class SearchPlayers extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			pd = ProgressDialog.show(ActivityMarket.this, "", getResources()
					.getString(R.string.LoadingDialog), true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			ComunioParser.SearchPlayers(searchTerm);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (marketfragment != null) {
                Logging.Write("MARKET", "fill with search");
                searchShow = true;
                searchShowResult = true;
				marketfragment.FillView(searchShow, searchShowResult);
			}

			if (pd != null) {
				pd.dismiss();
			}

			// Cleared even when no dialog was showing, so onDestroy finds nothing to dismiss.
			pd = null;
		}
	}

	public static class OffersFragment extends Fragment {

		public OffersFragment() {
            // Registers itself in the static field, so an instance the system recreates is also
            // the one PostFillTabs fills.
            offersfragment = this;
        }

		@Override
		public void onResume() {
			super.onResume();

			FillView();
		}

		public boolean FillView() {
			ActivityMarket parent = (ActivityMarket)getActivity();
			// Both fragments inflate the same layout with the same container id, so each gives its
			// container its own id. The lookup falls back to this fragment's view and renames the
			// container for later calls.
			LinearLayout scroller = (LinearLayout) parent.findViewById(ActivityBase.IdContentWrapper2);

			if (scroller == null) {
				scroller = (LinearLayout) getView().findViewById(R.id.ScrollContentWrapper);

				if(scroller == null)
					return false;

				scroller.setId(ActivityBase.IdContentWrapper2);
			}

			scroller.removeAllViews();

			if (State.comOffersToUser != null) {
				ArrayList<Player> p = State.comOffersToUser;
				Player curp;
				int size = p.size();
				View cur, curfull;
				int numOff = 0;

				for (int i = 0; i < size; i++) {
					curp = p.get(i);
					curfull = null;

					// numOff counts only finished offers. Once 20 of them are built, no further
					// rows of any kind are built: with 20 gray rows already added, a pending offer
					// later in the list is skipped.
					if (numOff < 20) {
						curfull = curp.getAsOfferLayout(parent);
					}

					if (curfull != null) {
						cur = curfull.findViewById(R.id.ColorSwitch);

						Button baccept = (Button) cur.findViewById(R.id.ButtonAcceptOffer);
						Button bdecline = (Button) cur.findViewById(R.id.ButtonDeclineOffer);

						// A finished offer gets a gray row with both buttons hidden.
						if (curp.onmarket == false && curp.offerStatus != Player.tra.pending) {
							cur.setBackgroundResource(R.drawable.tablegray);
							baccept.setVisibility(View.GONE);
							bdecline.setVisibility(View.GONE);
							numOff++;
						} else {
							// offer to user
							if (curp.offerStatus == Player.tra.pending) {
								cur.setBackgroundResource(R.drawable.tableyellow);
								// The listeners carry the list position i, which onActivityResult
								// later uses as an index into comOffersToUser.
								baccept.setOnClickListener(new OnClickOffer(parent, i, true));
								bdecline.setOnClickListener(new OnClickOffer(parent, i, false));
							} else {
								// Shading alternates by list position, not by the number of rows
								// shown, so skipped rows can make two neighbours share a shade.
								if (i % 2 == 0)
									cur.setBackgroundResource(R.drawable.tablelight);
								else
									cur.setBackgroundResource(R.drawable.tabledark);
							}
						}

						scroller.addView(curfull);
					}
				}
			}

			return true;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			/* create the layout */
			View v = inflater.inflate(R.layout.defaultview, container, false);

			// Renamed at creation so the first FillView finds the container through the activity.
			v.findViewById(R.id.ScrollContentWrapper).setId(ActivityBase.IdContentWrapper2);

			return v;
		}

		private class OnClickOffer implements View.OnClickListener {

			private int index;
			private boolean accept;

			public OnClickOffer(ActivityMarket am, int index, boolean accept) {
				this.index = index;
				this.accept = accept;
			}

			@Override
			public void onClick(View v) {
				/* fire intent and wait for return */
				Intent myIntent = new Intent(OffersFragment.this.getActivity(), ActivityOfferAccept.class);

				myIntent.putExtra("index", index);
				myIntent.putExtra("accept", accept);
				// Request code 0; the offer screen returns index and accept together with exec.
				OffersFragment.this.startActivityForResult(myIntent, 0);
			}
		}
	}


	public static class MarketFragment extends Fragment {

		@Override
		public void onResume() {
			super.onResume();

			FillView(searchShow, searchShowResult);
		}

		/**
		 * Returns false when the fragment is not attached or has no container, otherwise true.
		 * Search results replace the market list, and the search form sits above whichever list is
		 * shown.
		 */
		public boolean FillView(boolean showsearch, boolean showresult) {
			boolean ret = true;
			ActivityMarket parent = (ActivityMarket)getActivity();

			if(parent == null)
				return false;

			LinearLayout scroller = (LinearLayout) parent.findViewById(ActivityBase.IdContentWrapper1);

			if (scroller == null) {
 				scroller = (LinearLayout) getView().findViewById(R.id.ScrollContentWrapper);

				if(scroller == null)
					return false;

				scroller.setId(ActivityBase.IdContentWrapper1);
			}

            scroller.removeAllViews();

			if (State.comMarketPlayers != null) {
				if (showsearch) {
					// Inflating with a root attaches the form to that FrameLayout and returns the
					// FrameLayout, so searchview wraps the form.
					ViewGroup root = new FrameLayout(parent);
                    View searchview = parent.getLayoutInflater().inflate(
							R.layout.searchplayer, root);
					scroller.addView(searchview);

					View button = searchview.findViewById(R.id.buttonSearch);
					// Both buttons are handled by the activity's onClick.
					button.setOnClickListener(parent);
					button = searchview.findViewById(R.id.buttonClose);
					button.setOnClickListener(parent);

					EditText et = (EditText) searchview.findViewById(R.id.editSearchTerm);
					et.setText(searchTerm);
				}

				if (showresult) {
					// The list is cloned so sorting does not reorder the shared State list. The
					// clone is shallow, so numInList is written on the shared Player objects and
					// records each player's position before the sort.
					ArrayList<Player> p = (ArrayList<Player>) State.comSearchPlayers.clone();
					Player curp;
					int i;

					for (i = 0; i < p.size(); i++) {
						curp = p.get(i);
						curp.numInList = i;
					}

					if (Player.sortMode != 0) {
						Collections.sort(p);
					}

					// Same size as the clone, since nothing has been added or removed since
					// cloning.
					int size = State.comSearchPlayers.size();

					Logging.Write("MARKET","the size "+size);

					for (i = 0; i < size; i++) {
						curp = p.get(i);

						View curfull = curp.getAsMarketLayout(parent);
						if (curfull != null) {
							View cur = curfull.findViewById(R.id.ColorSwitch);

							if (curp.offerStatus == Player.tra.pending) {
								cur.setBackgroundResource(R.drawable.tableyellow);
							} else {
								if (i % 2 == 0) {
									cur.setBackgroundResource(R.drawable.tablelight);
								} else {
									cur.setBackgroundResource(R.drawable.tabledark);
								}
							}

							// Passes the position from before the sort, so the click refers to the
							// original State list entry.
							cur.setOnClickListener(new OnClickPlayer(curp.numInList, true));
							scroller.addView(curfull);
						}
					}

					// search results are shown instead of the market list
					return ret;
				}

				ArrayList<Player> p = (ArrayList<Player>) State.comMarketPlayers
						.clone();
				Player curp;

				if (Player.sortMode != 0) {
					Collections.sort(p);
				}

				// The past-transfers header is added once, directly before the first finished
				// transfer in the current sort order.
				boolean firstOff = true;
				int size = State.comMarketPlayers.size();
				int numOff = 0;
				for (int i = 0; i < size; i++) {
					curp = p.get(i);

					View curfull = null;

					// Same cap as the offers tab but at 10: after 10 finished transfers are built,
					// no later rows are built at all.
					if (numOff < 10) {
						curfull = curp.getAsMarketLayout(parent);
					}

					if (curfull != null) {
						View cur = curfull.findViewById(R.id.ColorSwitch);
						if (curp.offerStatus == Player.tra.pending) {
							cur.setBackgroundResource(R.drawable.tableyellow);
						} else {
							if (i % 2 == 0) {
								cur.setBackgroundResource(R.drawable.tablelight);
							} else {
								cur.setBackgroundResource(R.drawable.tabledark);
							}
						}

						// Finished transfers are grayed, override the earlier shading and get no
						// click listener.
						if (curp.onmarket == false && curp.offerStatus != Player.tra.pending) {
							if (firstOff) {
								firstOff = false;
								TextView tv = new TextView(parent);

								tv.setText(R.string.TransferPast);
								tv.setGravity(Gravity.CENTER_HORIZONTAL);
								tv.setTextSize(14);

								tv.setTextColor(parent.getResources().getColor(
										R.drawable.stdtextcolor));
								tv.setBackgroundResource(R.drawable.listborder);

								scroller.addView(tv);
							}

							cur.setBackgroundResource(R.drawable.tablegray);
							numOff++;
						} else {
							cur.setOnClickListener(new OnClickPlayer(curp.numInList, false));
						}

						scroller.addView(curfull);
					}
				}
			}

			return ret;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			/* create the layout */
			View v = inflater.inflate(R.layout.defaultview, container, false);

			// The market container gets IdContentWrapper1, distinct from the offers tab.
			v.findViewById(R.id.ScrollContentWrapper).setId(ActivityBase.IdContentWrapper1);

			return v;
		}

		/**
		 * Opens ActivityManageOffer with the player's list position, marked as coming from the
		 * market and, when fromsearch is true, from the search list.
		 */
		private class OnClickPlayer implements View.OnClickListener {

			private int arrayid;
			private boolean fromsearch = false;
			public OnClickPlayer(int arrayid, boolean fromsearch) {
				this.arrayid = arrayid;
				this.fromsearch = fromsearch;
			}

			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(MarketFragment.this.getActivity(), ActivityManageOffer.class);

				myIntent.putExtra("arrayid", arrayid);
				myIntent.putExtra("fromMarket", true);
				myIntent.putExtra("fromSearch", fromsearch);
				startActivity(myIntent);
			}
		}

	}


}
