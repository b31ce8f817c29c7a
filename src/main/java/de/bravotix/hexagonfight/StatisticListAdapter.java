/*
 * Feeds the statistics screen's expandable list from two parallel tables: fixed string resources
 * for the captions, and a value table handed in by the activity. Each caption row holds the group
 * caption at index 0 and the child captions after it, so a group has one child fewer than its row
 * length. Child position p therefore takes caption p+1 but value p. The value table must keep the
 * same group order and hold at least as many entries per row as the group has children.
 */
package de.bravotix.hexagonfight;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

public class StatisticListAdapter extends BaseExpandableListAdapter {

	/**
	 * Rows are time, games, players and areas, giving 4, 3, 2 and 2 children.
	 */
	private static final int[][] STRING_ID_ARRAY = {
		{R.string.stats_time, R.string.common_total, R.string.common_min, R.string.common_max,
			R.string.common_avg},
		{R.string.stats_games, R.string.stats_games_started, R.string.stats_games_won, R.string.stats_games_losed},
		{R.string.stats_player, R.string.stats_player_enemy, R.string.stats_player_defeated},
		{R.string.stats_areas, R.string.stats_areas_attacked, R.string.stats_areas_conquered}
	};
	
	private final Context context;
	
	private final LayoutInflater inflater;
	
	private final String[][] valueArray;
	
	public StatisticListAdapter(Context context, String[][] valueArray) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.valueArray = valueArray;
	}

	@Override
	public int getGroupCount() {
		return STRING_ID_ARRAY.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return STRING_ID_ARRAY[groupPosition].length-1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return STRING_ID_ARRAY[groupPosition][0];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return STRING_ID_ARRAY[groupPosition][childPosition+1];
	}

	/**
	 * Group and child IDs are the string resource IDs themselves. Each ID appears once in the
	 * table, which is what lets hasStableIds return true.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return STRING_ID_ARRAY[groupPosition][0];
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return STRING_ID_ARRAY[groupPosition][childPosition+1];
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view,
			ViewGroup viewGroup) {
		// Reuses a recycled view when one is given, and otherwise inflates a new one without
		// attaching it, since the list attaches it.
		if (view == null) {
      view = inflater.inflate(R.layout.statistic_list_parent, viewGroup, false);
    }
		
		TextView textView = (TextView) view.findViewById(R.id.text);
		textView.setText(getParentCaption(groupPosition));
		
		return view;
	}

	@Override
	public View getChildView(int parentPos, int childPos,
			boolean isLastChild, View view, ViewGroup viewGroup) {
		if (view == null) {
      view = inflater.inflate(R.layout.statistic_list_child, viewGroup, false);
    }
		
		TextView captionView = (TextView) view.findViewById(R.id.text);
		String childCaption = getChildCaption(parentPos, childPos)+": ";
		captionView.setText(childCaption);
		
		TextView valueView = (TextView) view.findViewById(R.id.value);
		valueView.setText(getChildValue(parentPos, childPos));
		
		return view;
	}

	/**
	 * Unlike the captions, no offset is applied here, because value rows hold no group entry.
	 */
	private String getChildValue(int parentPos, int childPos) {
		return valueArray[parentPos][childPos];
	}

	/**
	 * Rows only display values, so none of them can be selected.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	private String getParentCaption(int groupPosition) {
		return context.getString(STRING_ID_ARRAY[groupPosition][0]);
	}
	
	private String getChildCaption(int parentPos, int childPos) {
		return context.getString(STRING_ID_ARRAY[parentPos][childPos+1]);
	}
}
