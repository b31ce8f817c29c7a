/*
 * Shows campaigns as an expandable list, with each campaign as a group and its maps as children.
 * Captions and map names come from the Campaign objects. A map row is enabled only when the
 * campaign's won-map count unlocks it. Tapping an unlocked row makes that map the campaign's
 * current one and asks the hosting CampaignOverviewActivity to start a game, so the context passed
 * in must be that activity.
 */
package de.bravotix.hexagonfight;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import de.bravotix.hexagonfight.game.campaign.Campaign;

import java.util.List;

public class CampaignListAdapter extends BaseExpandableListAdapter implements View.OnClickListener{

    private final List<Campaign>  campaignList;
    private final LayoutInflater  inflater;
    private final Context         context;

    public CampaignListAdapter(Context context, List<Campaign> campaignList) {
        this.context      = context;
        this.campaignList = campaignList;
        inflater          = LayoutInflater.from(context);
    }

    @Override
    public int getGroupCount() {
        return campaignList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // One child per map in the campaign.
        return campaignList.get(groupPosition).getSize();
    }

    @Override
    public Object getGroup(int groupPosition) {
        Campaign camp = campaignList.get(groupPosition);
        return camp.getCaption(context);
    }

    @Override
    public Object getChild(int parent, int child) {
        Campaign camp = campaignList.get(parent);
        return camp.getMapName(child, context);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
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
            view = inflater.inflate(R.layout.campaign_list_parent, viewGroup, false);
        }
        Campaign camp = campaignList.get(groupPosition);
        
        TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setText(camp.getCaption(context));
        return view;
    }

    @Override
    public View getChildView(int parentPos, int childPos, boolean isLastChild, View view, ViewGroup viewGroup) {

        if(view == null){
            view = inflater.inflate(R.layout.campaign_list_child, viewGroup, false);
        }

        Campaign camp  = campaignList.get(parentPos);
        // A map is unlocked when its index is at most the won-map count, so the first unwon map is
        // playable too: with 2 maps won, children 0, 1 and 2 are enabled and child 3 is not.
        boolean  unlocked = camp.getWonMapsCount() >= childPos;
        
        View mainListItem = view.findViewById(R.id.list_item_child);
        mainListItem.setEnabled(unlocked);
        
        TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setText(String.valueOf(getChild(parentPos, childPos)));
        textView.setEnabled(unlocked);
        
        if(unlocked){
            // The tag holds the group and child index so onClick can find both the campaign and
            // the map.
            view.setTag( new int[]{parentPos,childPos} );
            view.setClickable(true);
            view.setOnClickListener(this);
        }else{
            // recycled views must not keep the click target of an unlocked map
            view.setTag(null);
            view.setOnClickListener(null);
            view.setClickable(false);
        }

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onClick(View v) {
        // Only unlocked rows get this listener, so the tag here is the int pair set in
        // getChildView.
        int[] ids = (int[]) v.getTag();
        Campaign campaign = campaignList.get(ids[0]);
        // The current map is set before starting because startNewGame loads the campaign's current
        // map.
        campaign.setCurrentMapNumber(ids[1]);
        ((CampaignOverviewActivity)context).startNewGame(campaign);
    }

}
