/*
 * Turns a shared, mutable list of players into list rows, each showing the player's name, a
 * computer or human icon, and a delete control. The row and each of its parts carry the player as
 * their tag and send clicks to the adapter's single onClick. A click on the row, icon or name
 * hands that player to the registered listener. A click on delete removes the player from the list
 * and refreshes the view. The list is kept by reference, so removals also change the caller's
 * list.
 */
package de.bravotix.hexagonfight.configuration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.bravotix.hexagonfight.R;
import de.bravotix.hexagonfight.game.HexagonFightPlayer;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationPlayerListAdapter extends BaseAdapter implements
        View.OnClickListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationPlayerListAdapter.class);

    /**
     * Receives the player tagged on the clicked row, icon or name view, which is null for a row
     * built for an out-of-range position.
     */
    public static interface PlayerListListener {

        public abstract void addPlayer(HexagonFightPlayer player);
    }

    private final Context context;
    private final List<HexagonFightPlayer> players;
    /**
     * Only one listener is held: addListener replaces any earlier one, and until it is called,
     * selection clicks are ignored.
     */
    private PlayerListListener listener;

    public ConfigurationPlayerListAdapter(final Context context, final List<HexagonFightPlayer> players) {
        this.context = context;
        this.players = players;
    }

    public void addListener(final PlayerListListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // A new row is inflated on every call; convertView is not reused.
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rowView = inflater.inflate(R.layout.configuration_player_listentry, parent, false);
        rowView.setOnClickListener(this);

        HexagonFightPlayer player = null;
        // An out-of-range position leaves player null, so the row keeps the layout's default text
        // and icon, and all its tags are null.
        if (position >= 0 && position < players.size()) {
            player = players.get(position);
        }

        final ImageView playerTypeView = (ImageView) rowView.findViewById(R.id.config_playerlist_icon);
        final View deleteView = rowView.findViewById(R.id.config_playerlist_delete);
        deleteView.setOnClickListener(this);
        // The tag ties the clicked view to its player, so onClick needs no position lookup.
        deleteView.setTag(player);
        final TextView playerNameView = (TextView) rowView.findViewById(R.id.config_playerlist_name);
        playerNameView.setOnClickListener(this);
        playerNameView.setTag(player);
        rowView.setTag(player);
        if (player != null) {
            playerNameView.setText(player.getName());
            playerTypeView.setImageResource(player.getType() == HexagonFightPlayer.PlayerType.COMPUTER ? R.drawable.computer : R.drawable.human);
        }
        playerTypeView.setOnClickListener(this);
        playerTypeView.setTag(player);

        return rowView;
    }

    @Override
    public void onClick(final View v) {

        // Dispatches by view id; a clicked view whose id is none of these falls through to the
        // warning.
        switch (v.getId()) {
            case R.id.config_playerlist_row:
            case R.id.config_playerlist_icon:
            case R.id.config_playerlist_name:
                if (listener != null) {
                    listener.addPlayer((HexagonFightPlayer) v.getTag());
                }
                break;
            case R.id.config_playerlist_delete:
                deletePlayer(v);
                break;
            default:
                LOGGER.warn("onClick: unexpected click");
        }
    }

    private void deletePlayer(final View v) {
        if (v.getTag() != null) {
            // Removes by equality with the tagged player, from the same list the caller passed in,
            // then notifies the list so it redraws with one row fewer.
            players.remove(v.getTag());
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return players.size();
    }

    @Override
    public Object getItem(final int position) {
        return players.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Uses the player's own idx as the item id rather than the position.
        return players.get(position).getIdx();
    }
}
