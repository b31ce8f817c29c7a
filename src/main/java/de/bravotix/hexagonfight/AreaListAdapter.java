/*
 * Lists the areas of a map being edited, one row per key of a SparseArray of point lists, in key
 * order. Each row shows the area number with its point count next to a color swatch. Tapping the
 * text hands that key back to the owning MapCreatorActivity through selectArea.
 */
package de.bravotix.hexagonfight;

import android.graphics.Point;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.bravotix.hexagonfight.game.HexagonFightUtils;

import java.util.List;

public class AreaListAdapter extends BaseAdapter implements View.OnClickListener{
    
    private final SparseArray< List<Point> > areas;
    private final LayoutInflater inflater;
    private final MapCreatorActivity context;
    
    public AreaListAdapter(MapCreatorActivity context, SparseArray< List<Point> > areas){
        this.context  = context;
        this.areas    = areas;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return areas.size();
    }

    @Override
    public Object getItem(int position) {
        List<Point> points = areas.valueAt(position);
        // Returns the number of points in the area, boxed, or 0 when the list is null.
        return points == null ? 0 : points.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the area key rather than the position, so an id stays with its area even when
        // keys have gaps.
        return areas.keyAt(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if(view == null){
            view = inflater.inflate(R.layout.area_list_item, parent, false);
        }
        
        List<Point>   points = areas.valueAt(position);
        int           key    = areas.keyAt(position);
        // Colors repeat by key: with five default colors, key 7 takes index 7 % 5 = 2.
        Integer       color  = HexagonFightUtils.DEFAULT_COLORS.get(key % HexagonFightUtils.DEFAULT_COLORS.size());
        
        String        title  = context.getString(R.string.common_area) + " " + key + " (" + points.size() + ")";
        TextView      tv     = (TextView) view.findViewById(R.id.text);
        tv.setText(title);
        tv.setClickable(true);
        // The key travels in the tag so onClick can pass it to selectArea without a position
        // lookup. A recycled row gets its tag and listener overwritten here each time.
        tv.setTag(key);
        tv.setOnClickListener(this);
        
        FrameLayout   fl     = (FrameLayout) view.findViewById(R.id.color);
        fl.setBackgroundColor(color);
        
        return view;
    }

    @Override
    public void onClick(View v) {
        context.selectArea((Integer)v.getTag());
    }

}
