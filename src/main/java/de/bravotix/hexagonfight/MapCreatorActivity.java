/*
 * Hosts a map editor: a MapCreatorView is drawn with seek bars for map width, height and zoom,
 * buttons to reset the size, connect cells, fix the view translation and save, and a list of the
 * map's areas. Seek bar moves are routed through onProgressChanged into the view, and changes that
 * can alter areas are followed by a refresh of the list adapter, which reads the same areas
 * collection the view exposes. The view reports zoom changes back, which resyncs the zoom bar.
 * Saving prints the areas as Java array source text to standard output.
 */
package de.bravotix.hexagonfight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import de.bravotix.hexagonfight.configuration.AppConfig;
import de.bravotix.hexagonfight.configuration.ConfigurationUtil;
import de.bravotix.hexagonfight.game.campaign.GermanyCampaign;
import de.bravotix.hexagonfight.view.DrawingJob;
import de.bravotix.hexagonfight.view.GameMap;
import de.bravotix.hexagonfight.view.MapCreatorView;
import de.bravotix.util.InputWait;
import de.bravotix.view.VerticalSeekBar;

import java.util.Collection;
import java.util.List;

public class MapCreatorActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        MapCreatorView.Callback {

    /**
     * Central editor view; the list adapter and the save routine both read their areas from it.
     */
    private MapCreatorView mapDrawingArea;

    private LinearLayout gameControlSeekBar;
    private SeekBar gamemapWidthSeekBar;
    private SeekBar gamemapHeightSeekBar;
    private VerticalSeekBar gameControlZoomSeek;

    private Button connectCellsButton;
    private Button saveMapButton;
    private Button gameControlZoomButton;

    private ListView areaListView;
    private AreaListAdapter areaListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the init steps, since each one looks its views up by id.
        setContentView(R.layout.game_map_creator);
        initialiseButtons();
        initialiseFields();
        initGameControls();
        // The map view is set up before the area list, because the adapter is built from
        // mapDrawingArea.getAreas().
        initGameMap();
        initAreaList();
    }

    private void initialiseButtons() {
        findViewById(R.id.config_map_reset).setOnClickListener(this);
        connectCellsButton = (Button) findViewById(R.id.connect_cells);
        connectCellsButton.setOnClickListener(this);
        saveMapButton = (Button) findViewById(R.id.map_save);
        saveMapButton.setOnClickListener(this);
        findViewById(R.id.mapcreator_fix).setOnClickListener(this);
        gameControlZoomButton = (Button) findViewById(R.id.gameControlZoomBtn);
        gameControlZoomButton.setOnClickListener(this);
    }

    private void initialiseFields() {
        gamemapWidthSeekBar = (SeekBar) findViewById(R.id.config_map_width);
        gamemapWidthSeekBar.setProgress(ConfigurationUtil.getMapSizePercentage(ConfigurationUtil.MAP_CELLS_WIDTH_DEFAULT));
        // The listener is attached after the default progress is set, so the start-up value does
        // not resize the map through onProgressChanged.
        gamemapWidthSeekBar.setOnSeekBarChangeListener(this);
        gamemapHeightSeekBar = (SeekBar) findViewById(R.id.config_map_height);
        gamemapHeightSeekBar.setProgress(ConfigurationUtil.getMapSizePercentage(ConfigurationUtil.MAP_CELLS_HEIGHT_DEFAULT));
        gamemapHeightSeekBar.setOnSeekBarChangeListener(this);
    }

    private void initGameControls() {
        gameControlSeekBar = (LinearLayout) findViewById(R.id.gameControlSeekBar);
        gameControlZoomSeek = (VerticalSeekBar) findViewById(R.id.gameControlZoomSeek);
        gameControlZoomSeek.setOnSeekBarChangeListener(this);
    }

    private void initGameMap() {
        mapDrawingArea = (MapCreatorView) findViewById(R.id.mapDrawArea);
        mapDrawingArea.setConfig(AppConfig.getInstance().getGame().getConfig());
        // Registers this activity so the view's Callback methods, such as onZoomChanged, reach it.
        mapDrawingArea.addCallbackListener(this);
        // map is a field initializer and has run before onCreate, so the campaign map is available
        // here.
        if (map != null) {
            mapDrawingArea.loadMap(map);
        }
    }

    private void initAreaList() {
        areaListAdapter = new AreaListAdapter(this, mapDrawingArea.getAreas());
        areaListView = (ListView) findViewById(R.id.map_areas_list);
        areaListView.setAdapter(areaListAdapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.config_map_reset:
                resetMapSize();
                break;
            case R.id.gameControlZoomBtn:
                showGameControlZoomSeek();
                break;
            case R.id.connect_cells:
                connectCells();
                break;
            case R.id.map_save:
                saveMap();
                break;
            case R.id.mapcreator_fix:
                mapDrawingArea.fixTranslation();
                break;
        }
    }

    /**
     * Holds the pending closeZoomSeekBar task; it is handed over again each time the bar is shown
     * or dragged, and cleared on every toggle.
     */
    private final InputWait seekBarWait = new InputWait(2000);
    private void showGameControlZoomSeek() {
        seekBarWait.removeAll();
        if (gameControlZoomSeek.getVisibility() == View.VISIBLE) {
            gameControlZoomSeek.setVisibility(View.GONE);
        } else {
            seekBarWait.resetTimer(closeZoomSeekBar);
            gameControlZoomSeek.setVisibility(View.VISIBLE);
            // Shifts the zoom bar container left by half the button width; a button 80 px wide
            // gives a translation of -40.
            int moveX = - (gameControlZoomButton.getRight() - gameControlZoomButton.getLeft()) / 2;
            gameControlSeekBar.setTranslationX(moveX);
            // setProgress notifies onProgressChanged only when the value differs, and then pushes
            // the same zoom back to the view and hands the hide task over again.
            setControlZoom();
        }
    }

    private void setControlZoom() {
        gameControlZoomSeek.setProgress(ConfigurationUtil.getZoomPercentage(mapDrawingArea.getZoomFactor()));
    }

    private final Runnable closeZoomSeekBar = new Runnable() {
        @Override
        public void run() {
            gameControlZoomSeek.setVisibility(View.GONE);
        }
    };

    /**
     * The map is resized only through onProgressChanged; a bar already at its default sends no
     * change, so nothing is resized for it.
     */
    private void resetMapSize() {
        gamemapWidthSeekBar.setProgress(ConfigurationUtil.getMapSizePercentage(ConfigurationUtil.MAP_CELLS_WIDTH_DEFAULT));
        gamemapHeightSeekBar.setProgress(ConfigurationUtil.getMapSizePercentage(ConfigurationUtil.MAP_CELLS_HEIGHT_DEFAULT));
    }

    private void connectCells() {
        mapDrawingArea.connectCells();
        // Connecting cells can change the areas, so the list is redrawn afterwards.
        refreshAreaList();
    }

    private void refreshAreaList() {
        areaListAdapter.notifyDataSetChanged();
    }

    /**
     * Public so other components can select an area by id; it only forwards to the map view.
     */
    public void selectArea(int id) {
        mapDrawingArea.selectArea(id);
    }

    /**
     * Builds the areas as Java source, one brace group per area with the x and y of each point
     * flattened in order; an area with points (1,2) and (3,4) becomes {1,2,3,4}.
     */
    private void saveMap() {
        SparseArray<List<Point>> areas = mapDrawingArea.getAreas();
        StringBuilder sb = new StringBuilder();
        sb.append("int[][] map = new int[][] {");
        for (int i = 0; i < areas.size(); i++) {
            List<Point> points = areas.valueAt(i);
            sb.append("{");
            boolean firstLoop = true;
            for (Point point : points) {
                if (firstLoop) {
                    firstLoop = false;
                } else {
                    sb.append(",");
                }
                sb.append(point.x).append(",").append(point.y);
            }
            sb.append("}");
            if (i < areas.size() - 1) {
                sb.append(",");
            }
            // Every 20th area (i = 20, 40, ...) the text so far, including its trailing comma, is
            // printed and a new builder started, so the full literal is the printed pieces joined
            // in order.
            if (i > 0 && i % 20 == 0) {
                System.out.println(sb);
                sb = new StringBuilder();
            }
        }
        // The closing brace goes onto whatever is left; with no areas the output is "int[][] map =
        // new int[][] {};".
        sb.append("};");
        System.out.println(sb);
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation; the dialog is not cancelable, so the user must pick yes or
        // no.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.mapcreator_abort).setCancelable(false)
                .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Calls the Activity default, which leaves the editor, bypassing this
                        // override.
                        MapCreatorActivity.super.onBackPressed();
                    }
                })
                .setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
        // The bar is identified by reference; fromUser is not checked, so progress set from code
        // is applied the same way as a drag.
        if (gameControlZoomSeek.equals(seekBar)) {
            // Dragging the zoom bar hands the hide task over again, keeping the bar open while it
            // is in use.
            seekBarWait.resetTimer(closeZoomSeekBar);
            mapDrawingArea.setZoomFactor(ConfigurationUtil.getZoomFactor(value));
        } else if (gamemapWidthSeekBar.equals(seekBar)) {
            // Width and height percentages are converted to cell counts, and the list is refreshed
            // in case the areas changed.
            mapDrawingArea.setMapWidth(ConfigurationUtil.getMapSize(value));
            refreshAreaList();
        } else if (gamemapHeightSeekBar.equals(seekBar)) {
            mapDrawingArea.setMapHeight(ConfigurationUtil.getMapSize(value));
            refreshAreaList();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onFinishDraw(GameMap gameMap, Collection<DrawingJob> drawingJobs) {

    }

    @Override
    public void onZoomChanged(float value) {
        setControlZoom();
    }

    /**
     * Campaign map loaded into the editor by initGameMap when it is not null.
     */
    private final int[][] map = GermanyCampaign.getGMap();
}
