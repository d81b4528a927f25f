/*
 * Adapter that shows a list of Player objects as rows, building a new row layout on first use and
 * refilling a recycled row otherwise. After a row is filled, it sets a status icon and a joker
 * label from the player's flags and the adapter's selection and lock options. Both the item id and
 * the row's view id are the player id plus 1000.
 */
package de.pelnevan.comuniodroid.data;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.R;

import java.util.List;

public class PlayerItemAdapter extends BaseAdapter
{
    private final List<Player> players;
    private final boolean selectionMode;
    private final boolean forceLock;
    private final Activity activity;

    public PlayerItemAdapter(Activity activity, List<Player> players, final boolean inSelectionMode, final boolean forceLock)
    {
        this.activity = activity;
        this.players = players;
        this.selectionMode = inSelectionMode;
        this.forceLock = forceLock;
    }

    @Override
    public int getCount()
    {
        return players.size();
    }

    @Override
    public Object getItem(int position)
    {
        return players.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Same value that getView assigns as the row's view id.
        return players.get(position).id+1000L;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent)
    {
        final Player player = players.get(position);

        // A new row comes from fillLinearLayout with the selection layout. A recycled row is
        // refilled in place, so everything shown must be rewritten for the new player.
        if (view == null)
        {
            view = player.fillLinearLayout(activity, R.layout.playerselectitem, selectionMode);
        }
        else
            player.getAsPlayerListLayout(activity, false, selectionMode, view);

        final ImageView lockImage = (ImageView) view.findViewById(R.id.PlayerLockImage);

        if (lockImage != null)
        {
            // Hidden first, because a recycled row may still show an icon from its previous
            // player.
            lockImage.setVisibility(View.INVISIBLE);

            if (player.clearchooselistitem)
            {
                lockImage.setImageResource(R.drawable.ic_baseline_close_24);
                lockImage.setVisibility(View.VISIBLE);
            }

            // Runs after the close icon, so in selection mode the lock wins when both apply;
            // forceLock locks every row in selection mode.
            if (selectionMode && (!player.live_exchangeable || forceLock))
            {
                lockImage.setImageResource(R.drawable.ic_baseline_lock_24);
                lockImage.setVisibility(View.VISIBLE);
            }
        }

        final TextView addInfo = (TextView) view.findViewById(R.id.PlayerNameAdditionalInfo);
        if (addInfo != null)
        {
            // Set on every call for the same recycling reason, and shown only for players marked
            // useAsJokerPrepare.
            addInfo.setVisibility(player.useAsJokerPrepare?View.VISIBLE:View.GONE);
            addInfo.setText("Joker");
        }

        view.setId(players.get(position).id+1000);
        return view;
    }
}
