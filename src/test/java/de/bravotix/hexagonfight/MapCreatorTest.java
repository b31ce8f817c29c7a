/*
 * Tests the map creator. setUp turns on the super-user flag and opens the creator from the main
 * menu button, keeping the activity and its map view. The helpers turn a row and column into a
 * touch point, tap, set the size sliders, read the area list row by row, and capture and parse
 * what save prints to System.out. Both tests start from the default map of 47 by 25 cells with 36
 * areas; the first one also checks drawing, loading the saved map, zoom and the back dialog.
 */
package de.bravotix.hexagonfight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import de.bravotix.hexagonfight.configuration.ConfigurationUtil;
import de.bravotix.hexagonfight.game.HexagonFightGameConfig;
import de.bravotix.hexagonfight.game.HexagonFightMapCreator;
import de.bravotix.hexagonfight.game.HexagonFightUtils;
import de.bravotix.hexagonfight.view.MapCreatorView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Map creator: resizing, selecting, connecting, the area list, saving, zoom, fix and leaving. */
@RunWith(RobolectricTestRunner.class)
public class MapCreatorTest {

    /**
     * Set in setUp for each test; map is the drawing view inside activity.
     */
    private MapCreatorActivity activity;
    private MapCreatorView map;

    @Before
    public void setUp() throws Exception {
        Screen.resetApp();
        RuntimeEnvironment.getApplication().getSharedPreferences("gameConfiguration", Context.MODE_PRIVATE).edit()
                .putBoolean("superuser", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View button = main.findViewById(R.id.main_menu_mapcreator);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MapCreatorActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(MapCreatorActivity.class, intent).setup().get();
        map = activity.findViewById(R.id.mapDrawArea);
        Screen.run(activity, 20);
    }

    /** The pixel in the middle of a cell, as MapUtils.getCellByTouch reads it back. */
    private float[] cell(int row, int col) {
        // Worked in unscaled units and then multiplied by the density: padding = round(40 × 8 /
        // 15) = round(21.33) = 21, and deltaX = 8 × √3 / 2 ≈ 6.93. Even rows are shifted right by
        // one deltaX. For row 0, column 0 this gives x = 21 + 6.93 and y = 21 + 0 + 6.
        float density = map.getResources().getDisplayMetrics().density;
        float radius = 8;
        float padding = Math.round(40 * radius / 15);
        float deltaX = (float) (radius * Math.sqrt(3) / 2);
        return new float[] {(padding + (2 * col + (row % 2 == 0 ? 1 : 0)) * deltaX) * density, (padding + 1.5f * radius * row + 0.75f * radius) * density};
    }

    private void tap(int row, int col) {
        float[] p = cell(row, col);
        Screen.tap(map, p[0], p[1]);
        // Each tap is followed by 60 ms of screen time before the next one.
        Screen.run(activity, 60);
    }

    private void size(int id, int cells) {
        ((SeekBar) activity.findViewById(id)).setProgress(ConfigurationUtil.getMapSizePercentage(cells));
        Screen.run(activity, 20);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Screen.run(activity, 20);
    }

    /** The text of the area list's row at the position, scrolled into view. */
    private TextView row(int position) {
        ListView list = activity.findViewById(R.id.map_areas_list);
        // The list creates views only for visible rows, so the row is scrolled into view first and
        // looked up by its offset from the first visible position.
        list.setSelection(position);
        Screen.run(activity, 20);
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.text);
    }

    private int areaCount() {
        return ((ListView) activity.findViewById(R.id.map_areas_list)).getAdapter().getCount();
    }

    /** Clicks save and parses the printed int[][] literal. */
    private int[][] save() {
        // System.out is put back in the finally block even if the click throws, so later output is
        // not lost.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            click(R.id.map_save);
        } finally {
            System.setOut(out);
        }
        // With whitespace removed, the output must read "int[][]map=newint[][]{", then the areas,
        // then "};". A body of "{1,2},{3,4}" loses its outer braces and splits on "},{" into [1,2]
        // and [3,4]; an empty body gives no areas.
        String text = buffer.toString().replaceAll("\\s", "");
        String prefix = "int[][]map=newint[][]{";
        assertTrue(text, text.startsWith(prefix) && text.endsWith("};"));
        String body = text.substring(prefix.length(), text.length() - 2);
        List<int[]> areas = new ArrayList<>();
        for (String area : body.isEmpty() ? new String[0] : body.substring(1, body.length() - 1).split("\\},\\{")) {
            String[] values = area.split(",");
            int[] cells = new int[values.length];
            for (int i = 0; i < values.length; i++) {
                cells[i] = Integer.parseInt(values[i]);
            }
            areas.add(cells);
        }
        return areas.toArray(new int[0][]);
    }

    private static Set<String> cells(int[] area) {
        Set<String> set = new HashSet<>();
        // Each pair becomes its second value, a slash, then its first value, as in "11/7" for the
        // pair 7, 11, which is the row/column order the taps use.
        for (int i = 0; i < area.length; i += 2) {
            set.add(area[i + 1] + "/" + area[i]);
        }
        return set;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editAMapAndSaveIt() {
        // The default map: 47 by 25 cells and 36 areas, area 0 with 31 cells.
        assertEquals(47, map.getMapWidth());
        assertEquals(25, map.getMapHeight());
        assertEquals(36, areaCount());
        assertEquals("Area 0 (31)", row(0).getText().toString());

        // areas 30 to 35 reach below row 20
        size(R.id.config_map_height, 21);
        assertEquals(21, map.getMapHeight());
        // Six areas reach below row 20, so 36 - 6 = 30 remain.
        assertEquals(30, areaCount());
        // Selects cell 11/10 before the width shrinks.
        tap(11, 10);
        // these areas end before column 10; the selected cell 11/10 (next to 11/9) goes too
        size(R.id.config_map_width, 10);
        assertEquals(10, map.getMapWidth());
        assertEquals(List.of("Area 0 (31)", "Area 1 (31)", "Area 11 (32)", "Area 12 (35)", "Area 19 (24)", "Area 25 (36)"), rows());
        // The reset brings back the 47 by 25 size, but the areas dropped by shrinking stay gone.
        click(R.id.config_map_reset);
        assertEquals(47, map.getMapWidth());
        assertEquals(25, map.getMapHeight());
        assertEquals(6, areaCount());

        // with the map fixed, a drag is a tap and moves nothing
        click(R.id.mapcreator_fix);
        float[] p = cell(10, 6);
        long t = SystemClock.uptimeMillis();
        // Down, a move of 60 by 30 pixels and up, all within 10 ms.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_MOVE, p[0] + 60, p[1] + 30, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, p[0] + 60, p[1] + 30, 0));
        Screen.run(activity, 60);
        // in area 12: 11/7, its six neighbours (10/6 from the drag), 9/6, 11/9; 12/8 is tapped off
        int[][] group = {{11, 7}, {10, 7}, {11, 8}, {12, 6}, {12, 7}, {9, 6}, {11, 9}, {12, 8}, {12, 8}};
        // Tapping 12/8 twice selects it and takes it off again, so 7 cells stay selected from this
        // group; with 10/6 from the drag and 11/6 below there are 9.
        for (int[] c : group) {
            tap(c[0], c[1]);
        }
        // a tap left of the middle of 11/6, in an odd row, picks 11/6, not 11/5
        p = cell(11, 6);
        // Four units left of the centre is still less than deltaX (about 6.93) from it.
        Screen.tap(map, p[0] - 4 * map.getResources().getDisplayMetrics().density, p[1]);
        Screen.run(activity, 60);
        click(R.id.connect_cells);
        // area 12 is dissolved, the new area takes the key after the last one, 25
        assertEquals(6, areaCount());
        TextView added = row(5);
        assertEquals("Area 26 (9)", added.getText().toString());

        // Clicking the new area's row and then tapping 11/9 takes that cell off, so connecting
        // again leaves 9 - 1 = 8 cells.
        added.performClick();
        Screen.run(activity, 20);
        tap(11, 9);
        // the cell taken off the selection shows its area's colour again
        Bitmap shot = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        // The annotation's native graphics mode gives real pixels. The expected colour is the
        // colour list entry at 26 modulo its size.
        map.draw(new Canvas(shot));
        p = cell(11, 9);
        List<Integer> colors = HexagonFightUtils.DEFAULT_COLORS;
        assertEquals(colors.get(26 % colors.size()).intValue(), shot.getPixel((int) p[0], (int) p[1]));
        click(R.id.connect_cells);
        assertEquals("Area 26 (8)", row(5).getText().toString());

        int[][] saved = save();
        assertEquals(6, saved.length);
        // The new area is the last one saved and holds exactly the 8 cells that remain.
        assertEquals(Set.of("11/7", "10/7", "11/6", "11/8", "12/6", "12/7", "9/6", "10/6"), cells(saved[5]));
        HexagonFightGameConfig config = new HexagonFightGameConfig();
        // Feeding the saved array into a game configuration and building the map must give the
        // same 6 areas.
        config.setMap(saved);
        new HexagonFightMapCreator(config).createNewMap();
        assertEquals(6, config.getAreas().size());

        click(R.id.gameControlZoomBtn);
        SeekBar zoom = activity.findViewById(R.id.gameControlZoomSeek);
        assertEquals(View.VISIBLE, zoom.getVisibility());
        zoom.setProgress(75);
        // A progress of 75 on the zoom slider gives a zoom factor of 2.
        assertEquals(2.0f, map.getZoomFactor(), 0.001f);

        activity.onBackPressed();
        // Back asks first: the negative button closes the dialog and keeps the activity, and the
        // positive one finishes it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screen.run(activity, 20);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.run(activity, 20);
        assertTrue(activity.isFinishing());
    }

    /** The area list's rows, as their texts. */
    private List<String> rows() {
        List<String> texts = new ArrayList<>();
        // Reads every row through row(), scrolling each into view in turn.
        for (int i = 0; i < areaCount(); i++) {
            texts.add(row(i).getText().toString());
        }
        return texts;
    }

    @Test
    public void connectKeepsTheLargestGroupAndShrinkingDropsAreasOutside() {
        // the grid opens at the map's size, the size reset gives
        assertEquals(47, map.getMapWidth());
        assertEquals(25, map.getMapHeight());
        click(R.id.config_map_reset);
        assertEquals(47, map.getMapWidth());
        assertEquals(25, map.getMapHeight());

        // With nothing selected, connect leaves all 36 areas.
        click(R.id.connect_cells);
        assertEquals(36, areaCount());
        // three cells in a row in area 3, two in area 9 and one in area 0
        for (int[] c : new int[][] {{5, 19}, {5, 20}, {5, 21}, {8, 30}, {8, 31}, {1, 1}}) {
            tap(c[0], c[1]);
        }
        click(R.id.connect_cells);
        // area 3 is dissolved, areas 0 and 9 stay whole
        assertEquals(36, areaCount());
        assertEquals("Area 0 (31)", row(0).getText().toString());
        assertEquals("Area 9 (43)", row(8).getText().toString());
        assertEquals("Area 36 (3)", row(35).getText().toString());

        // areas 1 and 12 end in column 9 and stay, area 36 reaches beyond it
        size(R.id.config_map_width, 10);
        // Seven areas remain, area 30 among them, and area 36 is dropped.
        assertEquals(List.of("Area 0 (31)", "Area 1 (31)", "Area 11 (32)", "Area 12 (35)", "Area 19 (24)", "Area 25 (36)", "Area 30 (32)"), rows());
        size(R.id.config_map_width, 47);
        // Widening the map again does not bring back the dropped areas.
        assertEquals(7, areaCount());
        tap(5, 20);
        click(R.id.connect_cells);
        // Cell 5/20 lost its area when area 36 was dropped. On its own it becomes area 31, the key
        // after 30, the highest one left, and appears at position 7.
        assertEquals("Area 31 (1)", row(7).getText().toString());
    }
}
