/*
 * Shows the players of a running game as an expandable list. Each group is one player, shown in
 * that player's color, with the active player's title in bold and a dead player's in grey. Each
 * group has four fixed children: the player type, connected fields, total fields and attack dice.
 * The adapter keeps its own copy of the game's player list. Dead players are pruned from that copy
 * on construction and on every notifyDataSetChanged, while resetPlayersList refills it with all
 * players, dead ones included, until the next notify.
 */
package de.bravotix.hexagonfight;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.bravotix.hexagonfight.game.HexagonFightGame;
import de.bravotix.hexagonfight.game.HexagonFightPlayer;

import java.util.ArrayList;
import java.util.List;

public class GamePlayerListAdapter extends BaseExpandableListAdapter{

    /**
     * Must match the cases in getChild's switch, which cover children 0 to 3.
     */
    private static final int SUB_ELEMENTS_AMOUNT   = 4;
    
    private final List<HexagonFightPlayer> players = new ArrayList<HexagonFightPlayer>();    
    private final Context                  context;
    private final HexagonFightGame         game;
    private final LayoutInflater           inflater;
    
    public GamePlayerListAdapter(Context context, HexagonFightGame game) {
        this.context  = context;
        this.game     = game;
        players.addAll( game.getPlayers() );
        removeDeadPlayers();
        inflater = LayoutInflater.from(context);
    }
    
    /**
     * Dead players are only removed in the adapters list but not in real game.
     */
    public void removeDeadPlayers(){
        if(players != null && !players.isEmpty()){
            // Dead players are collected first and removed afterwards, because removing from
            // players inside the for-each would throw ConcurrentModificationException.
            List<HexagonFightPlayer> deadPlayers = new ArrayList<HexagonFightPlayer>();
            for(HexagonFightPlayer player : players){
                if( player.isDead() )
                    deadPlayers.add(player);
            }
            players.removeAll(deadPlayers);
        }
    }
    
    public void resetPlayersList(){
        players.clear();
        players.addAll( game.getPlayers() );
    }

    @Override
    public int getGroupCount() {
        return players.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return SUB_ELEMENTS_AMOUNT;
    }

    @Override
    public Object getGroup(int groupPosition) {
        HexagonFightPlayer player = players.get(groupPosition);        
        return getPlayerTitle(player);
    }

    /**
     * Builds HTML for Html.fromHtml. Tags close in the reverse order they were opened, so bold
     * wraps the grey font when both apply. An active dead player "Red" with 3 connected areas
     * gives <b><font color="#D3D3D3">Red (3)</font></b>.
     */
    private String getPlayerTitle(HexagonFightPlayer player){
        StringBuilder sb = new StringBuilder();
        boolean active = game.isActivePlayer(player);

        if(active)
            sb.append("<b>");
        if(player.isDead())
            sb.append("<font color=\"#D3D3D3\">");
        sb.append(player.getName());
        sb.append(" (").append(player.getMaxConnectedAreas()).append(")");
        if(player.isDead())
            sb.append("</font>");
        if(active)
            sb.append("</b>");
        
        return sb.toString();
    }
    
    @Override
    public Object getChild(int parent, int child) {
        Object value = null;
        HexagonFightPlayer player = players.get(parent);
        switch(child){
        case 0:
            // Row 0 shows the player type, and any type other than COMPUTER reads as human.
            value = getString( player.getType() == HexagonFightPlayer.PlayerType.COMPUTER ? 
                      R.string.common_computer : R.string.common_human);
            break;
        case 1:
            value = "(" + player.getMaxConnectedAreas() + ") " + 
                    getString(R.string.gameview_player_fields_connected);
            break;
        case 2:
            value = "(" + player.getAreasSize() + ") " + 
                    getString(R.string.gameview_player_fields_sum);
            break;
        case 3:
            value = "(" + player.getAreaDices() + ") " + 
                    getString(R.string.gameview_player_fields_attack);
            break;
        }
        return value;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are the players' idx, so a group id stays with its player once dead players are
        // removed.
        return players.get(groupPosition).getIdx();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        if(view == null){
            view = inflater.inflate(R.layout.player_list_parent_item, viewGroup, false);
        }
        HexagonFightPlayer player = players.get(groupPosition);
        
        TextView textView = (TextView) view.findViewById(R.id.list_item_text_view);
        // getGroup returns the raw markup; only here is it rendered as styled text.
        textView.setText(Html.fromHtml(getPlayerTitle(player)));
        
        FrameLayout fl = (FrameLayout) view.findViewById(R.id.list_item_player_color);
        // The color is looked up per player in the game config rather than by position, so it
        // stays correct after dead players drop out.
        fl.setBackgroundColor( game.getConfig().getPlayerColor(player) );
        return view;
    }

    @Override
    public View getChildView(int parentPos, int childPos, boolean isLastChild, View view, ViewGroup viewGroup) {

        if(view == null){
            view = inflater.inflate(R.layout.player_list_child_item, viewGroup, false);
        }
        
        TextView textView = (TextView) view.findViewById(R.id.list_item_text_child);
        // String.valueOf turns the child value into the displayed text.
        textView.setText(String.valueOf(getChild(parentPos, childPos)));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        // Pruning before the base call drops every player who died since the last refresh, so the
        // group count and positions are already current when the list redraws.
        removeDeadPlayers();
        super.notifyDataSetChanged();
    }
    
    private String getString(int id){
        return context.getResources().getString(id);
    }
    
}
