/*
 * Shows an editable hexagon grid, lets the user pan, pinch-zoom and tap cells to select or
 * deselect them, and groups a connected selection into a coloured area. Every cell is painted onto
 * one offscreen bitmap, which onDraw copies to the screen with the current translation and zoom.
 * Changes are not drawn directly: they queue DrawingJob entries, and onDraw takes the due jobs,
 * paints them into the bitmap and posts onFinishDraw to the listeners. The bitmap is built lazily
 * on the first draw or job, so setConfig must be called before then, because initLayers reads the
 * cell radius from the config. Areas live in a SparseArray keyed by int, and the key also picks
 * the area's fill colour.
 */
package de.bravotix.hexagonfight.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import de.bravotix.hexagonfight.R;
import de.bravotix.hexagonfight.configuration.ConfigurationUtil;
import de.bravotix.hexagonfight.game.HexagonFightGameConfig;
import de.bravotix.hexagonfight.game.HexagonFightUtils;
import de.bravotix.util.InputWait;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapCreatorView extends View implements View.OnTouchListener {
    /**
     * Listener contract: onFinishDraw receives null for the map plus the jobs processed in one
     * draw, and onZoomChanged receives the factor after a pinch step (setZoomFactor does not
     * report to it).
     */
    public static interface Callback {
        public void onFinishDraw(GameMap map, Collection<DrawingJob> drawingJobs);
        public void onZoomChanged(float zoomFactor);
    }
    /**
     * Handles pinch steps by multiplying the zoom by the detector's step factor and clamping the
     * result, e.g. 2.5 × 1.5 = 3.75 is cut to 3.0; centerOnZoom then moves the translation around
     * the pinch focus.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float oldzoomFactor = mScaleFactor;
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(MIN_ZOOM_FACTOR, Math.min(mScaleFactor, MAX_ZOOM_FACTOR));
            centerOnZoom(oldzoomFactor, detector.getFocusX(), detector.getFocusY());
            // Posted rather than called directly, so the listeners run on the UI thread after this
            // gesture event has been handled.
            post(new Runnable() {
                @Override
                public void run() {
                    callListenersOnZoom();
                }
            });
            MapCreatorView.this.invalidate();
            return true;
        }
    }
    private static final Logger LOGGER = LoggerFactory.getLogger(MapCreatorView.class);
    /**
     * Marks that no finger is tracked for dragging; set on ACTION_UP and ACTION_CANCEL.
     */
    private static final int INVALID_POINTER_ID = -1;
    /**
     * The zoom bounds apply only to pinch gestures; setZoomFactor stores its argument unclamped.
     */
    private static final float MIN_ZOOM_FACTOR = 0.25f;
    private static final float MAX_ZOOM_FACTOR = 3.0f;
    /**
     * Receives mapTouchReader on every ACTION_DOWN through resetTimer.
     */
    private final InputWait inputWait;
    /**
     * Pending jobs, filled by addDrawingJob and drained by getCurrentDrawingJobs; every access
     * synchronizes on the list itself.
     */
    private final List<DrawingJob> drawingJobs;
    private final List<Callback> callbackListeners;
    private final Paint bitmapZoomPaint;
    private final Paint linePaint;
    private final Paint areaLinePaint;
    private final Paint selectPaint;
    private final Paint areaPaint;
    private HexagonFightGameConfig config;
    /**
     * Offscreen layer that holds every painted cell and area; areaCanvas draws into it, and
     * redrawMap recycles it.
     */
    private Bitmap area;
    private Canvas areaCanvas;
    /**
     * False until initLayers has created the bitmap; redrawMap sets it back to false so the next
     * job or draw builds a new bitmap.
     */
    private boolean isInitialized;
    /**
     * Translation in screen pixels, applied before scaling in onDraw, so panning distance does not
     * depend on the zoom.
     */
    private float mPosX = 0;
    private float mPosY = 0;
    private float mLastTouchX;
    private float mLastTouchY;
    /**
     * While true, ACTION_MOVE returns false and the map stays in place.
     */
    private boolean fixTranslation = false;
    private int mActivePointerId = INVALID_POINTER_ID;
    private ScaleGestureDetector mScaleDetector;
    private float mScaleFactor = 1.0f;
    private int screenHeight;
    private int screenWidth;
    /**
     * Layout-unit geometry; initLayers replaces these defaults with values derived from the
     * configured cell radius, and every drawing method multiplies them by screenFactor.
     */
    private int radius = 8;
    /**
     * Half the width of a pointy-top hexagon: radius × √3 / 2, e.g. radius 8 gives about 6.93.
     */
    private float deltaX = (float) ((radius * Math.sqrt(3)) / 2);
    private int padding = 20;
    private float screenFactor;
    private float strokeWidth = 1.5f;
    private int mBitmapWidth;
    private int mBitmapHeight;
    private int mapWidth = ConfigurationUtil.MAP_CELLS_WIDTH_DEFAULT;
    private int mapHeight = ConfigurationUtil.MAP_CELLS_HEIGHT_DEFAULT;
    /**
     * Selected cells as Points with x = column and y = row; methods that take int[] coordinates
     * use the order {row, column}.
     */
    private final List<Point> selectedCells;
    private final SparseArray<List<Point>> areas;
    /**
     * One fill paint per default colour, picked by area key modulo the list size.
     */
    private final List<Paint> areaColors;

    /**
     * Each constructor creates the same collections and paints before cstorInit, because cstorInit
     * configures those paints and fills areaColors.
     */
    public MapCreatorView(Context context) {
        super(context);
        this.inputWait = new InputWait();
        this.drawingJobs = new ArrayList<DrawingJob>();
        this.callbackListeners = new ArrayList<MapCreatorView.Callback>();
        this.bitmapZoomPaint = new Paint();
        this.linePaint = new Paint();
        this.areaLinePaint = new Paint();
        this.selectPaint = new Paint();
        this.areaPaint = new Paint();
        this.selectedCells = new ArrayList<Point>();
        this.areas = new SparseArray<List<Point>>();
        this.areaColors = new ArrayList<Paint>();
        cstorInit(context);
    }

    public MapCreatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.inputWait = new InputWait();
        this.drawingJobs = new ArrayList<DrawingJob>();
        this.callbackListeners = new ArrayList<MapCreatorView.Callback>();
        this.bitmapZoomPaint = new Paint();
        this.linePaint = new Paint();
        this.areaLinePaint = new Paint();
        this.selectPaint = new Paint();
        this.areaPaint = new Paint();
        this.selectedCells = new ArrayList<Point>();
        this.areas = new SparseArray<List<Point>>();
        this.areaColors = new ArrayList<Paint>();
        cstorInit(context);
    }

    public MapCreatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.inputWait = new InputWait();
        this.drawingJobs = new ArrayList<DrawingJob>();
        this.callbackListeners = new ArrayList<MapCreatorView.Callback>();
        this.bitmapZoomPaint = new Paint();
        this.linePaint = new Paint();
        this.areaLinePaint = new Paint();
        this.selectPaint = new Paint();
        this.areaPaint = new Paint();
        this.selectedCells = new ArrayList<Point>();
        this.areas = new SparseArray<List<Point>>();
        this.areaColors = new ArrayList<Paint>();
        cstorInit(context);
    }

    /**
     * Reads the display density and screen size, registers this view as its own touch listener,
     * builds the scale detector and sets paint styles. Stroke widths are set later by initLayers,
     * and the bitmap is left for the first draw.
     */
    private void cstorInit(final Context context) {
        setFocusable(true);
        setFocusableInTouchMode(true);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        this.screenFactor = metrics.density;
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
        LOGGER.debug("cstorInit: metrics.density <" + screenFactor + ">");//$NON-NLS-1$
        // Register touch click
        setOnTouchListener(this);
        // initialize the scale gesture detector
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // Bitmap filtering smooths the offscreen layer when it is scaled up or down in onDraw.
        this.bitmapZoomPaint.setFilterBitmap(true);

        this.linePaint.setStyle(Paint.Style.STROKE);
        this.linePaint.setStrokeCap(Paint.Cap.ROUND);
        this.linePaint.setColor(Color.BLACK);
        this.linePaint.setAntiAlias(true);

        this.areaLinePaint.setStyle(Paint.Style.STROKE);
        this.areaLinePaint.setStrokeCap(Paint.Cap.ROUND);
        this.areaLinePaint.setColor(getResources().getColor(R.color.button_border));
        this.areaLinePaint.setAntiAlias(true);

        this.selectPaint.setStyle(Paint.Style.FILL);
        this.selectPaint.setStrokeCap(Paint.Cap.ROUND);
        this.selectPaint.setColor(Color.BLACK);
        this.selectPaint.setAntiAlias(true);

        this.areaPaint.setStyle(Paint.Style.FILL);
        this.areaPaint.setStrokeCap(Paint.Cap.ROUND);
        this.areaPaint.setColor(Color.parseColor("#8bbc21"));
        this.areaPaint.setAntiAlias(true);

        // Area paints get their stroke width here from the default strokeWidth, and setPaintWidth
        // does not change it later.
        for (final Integer color : HexagonFightUtils.DEFAULT_COLORS) {
            final Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeWidth(strokeWidth * screenFactor);
            p.setColor(color);
            p.setAntiAlias(true);
            this.areaColors.add(p);
        }
        this.isInitialized = false;
    }

    /**
     * Converts the layout-unit stroke width into pixels with the display density.
     */
    private void setPaintWidth() {
        linePaint.setStrokeWidth(strokeWidth * screenFactor);
        selectPaint.setStrokeWidth(strokeWidth * screenFactor);
        areaPaint.setStrokeWidth(strokeWidth * screenFactor);
    }

    public void setConfig(final HexagonFightGameConfig config) {
        this.config = config;
    }

    /**
     * Derives all geometry from the configured cell radius, scaled against a reference radius of
     * 15. For radius 15 and density 2: relation 1, padding 40, strokeWidth 3, deltaX ≈ 12.99,
     * width (int)(2 × (80 + 95 × 12.99)) = 2628 and height (int)(2 × (80 + 1057.5 + 7.5)) = 2290
     * pixels.
     */
    private void initLayers() {
        radius = config.getCellRadius();
        deltaX = (float) (radius * Math.sqrt(3) / 2);
        final float deltaY = radius / 2f;
        final float relation = 1f * radius / 15f;
        padding = Math.round(40 * relation);
        strokeWidth = 3 * relation;
        setPaintWidth();
        // The bitmap size depends only on radius, padding and density, not on mapWidth or
        // mapHeight.
        mBitmapWidth = (int) (screenFactor * (padding * 2 + 94 * deltaX + deltaX));
        mBitmapHeight = (int) (screenFactor * (padding * 2 + radius * 47 * 1.5f + deltaY));
        LOGGER.debug("initLayers: create bitmaps - width <" + mBitmapWidth + "> height <" + mBitmapHeight + ">");//$NON-NLS-1$ //$NON-NLS-1$
        this.area = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight, Bitmap.Config.ARGB_8888);
        this.areaCanvas = new Canvas(area);
        this.isInitialized = true;
    }

    public float getZoomFactor() {
        return mScaleFactor;
    }

    /**
     * Sets the zoom factor. If you change the zoom level from outside treat with this method.
     * 
     * @param zoomFactor New zoom factor.
     */
    public void setZoomFactor(final float zoomFactor) {
        final float oldzoomFactor = this.mScaleFactor;
        this.mScaleFactor = zoomFactor;
        centerOnZoom(oldzoomFactor, getWidth() / 2, getHeight() / 2);
        invalidate();
    }

    public int getMapWidth() {
        return mapWidth;
    }

    /**
     * Only an actual change drops selected cells and areas that fall outside the new width and
     * queues MAP_CREATE, which discards the bitmap so the whole grid is drawn again at the next
     * draw.
     */
    public void setMapWidth(final int mapWidth) {
        LOGGER.debug("setMapWidth: new width <" + mapWidth + ">");//$NON-NLS-1$ //$NON-NLS-2$
        final boolean changed = mapWidth != this.mapWidth;
        this.mapWidth = mapWidth;
        if (changed) {
            checkCellSelection();
            checkAreas();
            addDrawingJob(new DrawingJob(DrawingJob.Type.MAP_CREATE));
        }
    }

    public int getMapHeight() {
        return mapHeight;
    }

    /**
     * Same flow as setMapWidth, applied to the row count.
     */
    public void setMapHeight(final int mapHeight) {
        LOGGER.debug("setMapHeight:  new height <" + mapHeight + ">");//$NON-NLS-1$ //$NON-NLS-2$
        final boolean changed = mapHeight != this.mapHeight;
        this.mapHeight = mapHeight;
        if (changed) {
            checkCellSelection();
            checkAreas();
            addDrawingJob(new DrawingJob(DrawingJob.Type.MAP_CREATE));
        }
    }

    /**
     * Drops selected cells whose column or row no longer fits the map. Matches are gathered first
     * and removed afterwards, because removing from the list inside the for-each loop would throw
     * a ConcurrentModificationException.
     */
    private void checkCellSelection() {
        if (!this.selectedCells.isEmpty()) {
            final List<Point> remove = new ArrayList<Point>();
            for (final Point p : this.selectedCells) {
                if (p.x >= mapWidth || p.y >= mapHeight) {
                    remove.add(p);
                }
            }
            if (!remove.isEmpty()) {
                this.selectedCells.removeAll(remove);
            }
        }
    }

    /**
     * Drops every area that has at least one cell outside the map, removing the whole area rather
     * than the single cell. Ids are gathered first, because removing entries while looping by
     * index would shift later indices and skip entries.
     */
    private void checkAreas() {
        if (areas.size() != 0) {
            final List<Integer> remove = new ArrayList<Integer>();
            for (int i = 0; i < areas.size(); i++) {
                List<Point> points = areas.valueAt(i);
                final Integer id = areas.keyAt(i);
                for (final Point p : points) {
                    if (p.x >= mapWidth || p.y >= mapHeight) {
                        remove.add(id);
                        break;
                    }
                }
            }
            for (final Integer id : remove) {
                areas.remove(id);
            }
        }
    }

    /**
     * Toggles rather than sets the flag, so calling it twice allows panning again.
     */
    public void fixTranslation() {
        this.fixTranslation = !this.fixTranslation;
    }

    /**
     * Connects the current selected cells with each other to an area.
     */
    public void connectCells() {
        if (!selectedCells.isEmpty()) {
            final List<Point> smallIslands = new ArrayList<Point>(selectedCells);
            removeIslands();
            // After removeIslands the selection holds only the kept island, so this leaves exactly
            // the cells that were dropped from it.
            smallIslands.removeAll(selectedCells);
            final List<Integer> remove = new ArrayList<Integer>();
            for (int i = 0; i < areas.size(); i++) {
                List<Point> points = areas.valueAt(i);
                final Integer id = areas.keyAt(i);
                if (!Collections.disjoint(points, selectedCells)) {
                    remove.add(id);
                }
            }
            final List<Point> removedAreas = new ArrayList<Point>();
            if (!remove.isEmpty()) {
                for (final Integer id : remove) {
                    removedAreas.addAll(areas.get(id));
                    areas.remove(id);
                }
            }
            smallIslands.addAll(removedAreas);
            // SparseArray keys are sorted ascending, so this is the largest key plus one, e.g.
            // keys 0 and 2 give 3, and an empty array gives 0.
            final int newKey = areas.size() == 0 ? 0 : areas.keyAt(areas.size() - 1) + 1;
            areas.put(newKey, new ArrayList<Point>(selectedCells));
            this.selectedCells.clear();
            addDrawingJob(new DrawingJob(DrawingJob.Type.REDRAW_CELLS, smallIslands));
            addDrawingJob(new DrawingJob(DrawingJob.Type.REDRAW_AREAS));
        }
    }

    /**
     * Splits the selection into connected groups by flood fill over hex neighbours and leaves only
     * the biggest group selected. Each pass moves every selected neighbour of the current group
     * into the group. A pass that finds none closes the group, and the next remaining cell seeds a
     * new one. Example: A and B adjacent and C apart give islands {A, B} and {C}, so the selection
     * becomes {A, B}; on equal sizes the island found first wins, because the size test is strict.
     */
    private void removeIslands() {
        if (!selectedCells.isEmpty()) {
            Set<Point> extract = new HashSet<Point>();
            extract.add(selectedCells.get(0));
            this.selectedCells.remove(0);
            final List<Set<Point>> islands = new ArrayList<Set<Point>>();
            while (!this.selectedCells.isEmpty()) {
                boolean found = false;
                final List<Point> neighborsToAdd = new ArrayList<Point>();
                for (final Point point : extract) {
                    final List<Point> points =
                            HexagonFightUtils.getNeighborCells(point.y, point.x, this.mapWidth, this.mapHeight);
                    for (final Point neighbor : points) {
                        if (this.selectedCells.contains(neighbor)) {
                            neighborsToAdd.add(neighbor);
                            this.selectedCells.remove(neighbor);
                            found = true;
                        }
                    }
                }
                extract.addAll(neighborsToAdd);
                if (!found) {
                    islands.add(extract);
                    extract = new HashSet<Point>();
                    if (!this.selectedCells.isEmpty()) {
                        extract.add(this.selectedCells.get(0));
                        this.selectedCells.remove(0);
                    }
                }
            }
            // The last group is still open when the selection runs empty right after a pass found
            // neighbours, so it is added here.
            if (!extract.isEmpty()) {
                islands.add(extract);
            }
            if (islands.size() == 1) {
                this.selectedCells.addAll(islands.get(0));
                return;// if only one island exists keep all of its cells selected
            }
            Set<Point> biggestIsland = null;
            for (final Set<Point> island : islands) {
                if (biggestIsland == null || island.size() > biggestIsland.size()) {
                    biggestIsland = island;
                }
            }
            if (biggestIsland != null) {
                this.selectedCells.addAll(biggestIsland);
            }
        }
    }

    /**
     * Returns the live SparseArray, so changes made by the caller affect the next drawAreas.
     */
    public SparseArray<List<Point>> getAreas() {
        return areas;
    }

    /**
     * Sets the areas of the given key as selected cells.
     * 
     * @param id The key of the area.
     */
    public void selectArea(final int id) {
        final List<Point> points = areas.get(id);
        if (points != null && !points.isEmpty()) {
            List<Point> redrawCells = new ArrayList<Point>(points);
            redrawCells.addAll(selectedCells);
            this.selectedCells.clear();
            this.selectedCells.addAll(points);
            addDrawingJob(new DrawingJob(DrawingJob.Type.REDRAW_AREAS));
            addDrawingJob(new DrawingJob(DrawingJob.Type.REDRAW_CELLS, redrawCells));
        } else {
            LOGGER.debug("selectArea: empty area for key <" + id + ">");//$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Each inner array is a flat list of column, row pairs and becomes one area, keyed by its
     * index in the outer array. Example: {{0,0,3,1},{2,4}} gives area 0 = (0,0),(3,1) and area 1 =
     * (2,4), so mapWidth 4 and mapHeight 5. An inner array of odd length throws, because points[i
     * + 1] is read for every even i. Sizes are set directly, without the checks or the MAP_CREATE
     * job that the setters use.
     */
    public void loadMap(final int[][] map) {
        if (map != null) {
            int maxColumn = 0;
            int maxRow = 0;
            int counter = 0;
            for (final int[] points : map) {
                final List<Point> cells = new ArrayList<Point>();
                for (int i = 0; i < points.length; i = i + 2) {
                    final int col = points[i];
                    final int row = points[i + 1];
                    if (row > maxRow) {
                        maxRow = row;
                    }
                    if (col > maxColumn) {
                        maxColumn = col;
                    }
                    cells.add(new Point(col, row));
                }
                // put replaces an area that already has the same key; areas with other keys stay.
                areas.put(counter, cells);
                counter++;
            }
            this.mapWidth = maxColumn + 1;
            this.mapHeight = maxRow + 1;
        }
    }

    @Override
    public void onDraw(final Canvas canvas) {
        final List<DrawingJob> jobs = getCurrentDrawingJobs();
        processDrawingJobs(jobs);
        if (!this.isInitialized) {
            initLayers();
            drawAllCells();
        }
        /*
         * draw the content in the visible area
         */
        canvas.save();
        // Translate before scale, so the bitmap's top-left corner lands at (mPosX, mPosY) in
        // screen pixels and only its content is scaled.
        canvas.translate(mPosX, mPosY);
        canvas.scale(mScaleFactor, mScaleFactor);
        canvas.drawBitmap(this.area, 0, 0, bitmapZoomPaint);
        canvas.restore();
        this.finishDrawingJobs(jobs);
    }

    /**
     * Releases the bitmap and clears the flag without building a new one; processDrawingJobs or
     * onDraw rebuilds it on first use.
     */
    private void redrawMap() {
        if (area != null) {
            area.recycle();
            area = null;
        }
        System.gc();
        this.isInitialized = false;
    }

    /**
     * cellCoords is {row, column}, which is why the Point is built as (cellCoords[1],
     * cellCoords[0]). A selected cell is filled; an unselected one is first cleared to transparent
     * pixels so an old fill does not show, then outlined.
     */
    private void redrawCell(final int[] cellCoords) {
        final float radius = this.radius * screenFactor;
        final float deltaX = this.deltaX * screenFactor;
        final float padding = this.padding * screenFactor;
        final boolean fill = this.selectedCells.contains(new Point(cellCoords[1], cellCoords[0]));
        final Paint paint = fill ? this.selectPaint : this.linePaint;
        final Path path = MapUtils.getCellPath(padding, cellCoords[0], cellCoords[1], deltaX, radius);
        if (!fill) {
            clearPath(path);
        }
        this.areaCanvas.drawPath(path, paint);
        // A deselected cell of an area has lost the area's colour and border, so the areas are
        // drawn again and the selection over them, in the order selectArea uses.
        for (int i = 0; !fill && i < areas.size(); i++) {
            if (areas.valueAt(i).contains(new Point(cellCoords[1], cellCoords[0]))) {
                drawAreas();
                drawSelectedCells();
                break;
            }
        }
    }

    private void redrawCells(final List<Point> points) {
        if (points != null && !points.isEmpty()) {
            for (final Point point : points) {
                // Points carry x = column and y = row, so they are turned into the {row, column}
                // order that redrawCell expects.
                redrawCell(new int[] {point.y, point.x});
            }
        }
    }

    /**
     * Clips to the hexagon and clears it to transparent with PorterDuff CLEAR; restoreToCount(1)
     * returns the canvas to its base level and so removes the clip.
     */
    private void clearPath(final Path path) {
        this.areaCanvas.save();
        this.areaCanvas.clipPath(path);
        this.areaCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        this.areaCanvas.restoreToCount(1);
    }

    /**
     * Order matters: selected fills first, then every outline over them so selected cells keep a
     * border, then areas last. Areas clear and refill their own region, so a selected cell inside
     * an area shows the area colour here.
     */
    private void drawAllCells() {
        final float radius = this.radius * screenFactor;
        final float deltaX = this.deltaX * screenFactor;
        final float padding = this.padding * screenFactor;
        drawSelectedCells();
        // i walks rows and j walks columns, matching getCellPath's (row, column) argument order.
        for (int i = 0; i < mapHeight; i++) {
            for (int j = 0; j < mapWidth; j++) {
                final Path path = MapUtils.getCellPath(padding, i, j, deltaX, radius);
                this.areaCanvas.drawPath(path, this.linePaint);
            }
        }
        drawAreas();
    }

    private void drawSelectedCells() {
        if (!selectedCells.isEmpty()) {
            final float radius = this.radius * screenFactor;
            final float deltaX = this.deltaX * screenFactor;
            final float padding = this.padding * screenFactor;
            for (final Point p : this.selectedCells) {
                final Path path = MapUtils.getCellPath(padding, p.y, p.x, deltaX, radius);
                this.areaCanvas.drawPath(path, this.selectPaint);
            }
        }
    }

    /**
     * For each area with an outline, clears its region, fills it with the paint at key modulo
     * palette size (e.g. key 7 with five paints uses index 2), then strokes the border.
     */
    private void drawAreas() {
        if (areas.size() != 0) {
            for (int i = 0; i < areas.size(); i++) {
                final Path path = getAreaPath(areas.valueAt(i));
                final Integer id = areas.keyAt(i);
                if (path != null) {
                    clearPath(path);
                    this.areaCanvas.drawPath(path, this.areaColors.get(id % this.areaColors.size()));
                    this.areaCanvas.drawPath(path, this.areaLinePaint);
                }
            }
        }
    }

    /**
     * Builds an area's outer border. Edges shared with cells of the same area are left out. The
     * remaining edges are stored in a map from start corner to end corner and then followed from
     * one corner until the walk returns to it or finds no next edge. Only the loop that contains
     * the first key is traced. A null return means no edge remained.
     */
    private Path getAreaPath(final List<Point> cells) {
        final Path path = new Path();
        final float radius = this.radius * screenFactor;
        final float deltaX = this.deltaX * screenFactor;
        final float padding = this.padding * screenFactor;
        final float deltaY = radius / 2;
        final float hexWidth = deltaX * 2;
        final float rowHeight = radius * 1.5f;
        // Map lookups match corners computed by different cells, so they depend on GameMapPoint
        // equals and hashCode treating equal coordinates as equal.
        final Map<GameMapPoint, GameMapPoint> lines = new HashMap<GameMapPoint, GameMapPoint>();
        for (final Point cell : cells) {
            final List<Point> neighbors = new ArrayList<Point>();
            // all six directions of a hexagon, directions to neighbors of the same area are removed
            final List<Integer> directions =
                    new ArrayList<Integer>(Arrays.asList(0, 1, 2, 3, 4, 5));
            for (final Point neighborCell : HexagonFightUtils.getNeighborCells(cell.y, cell.x, mapWidth, mapHeight)) {
                if (cells.contains(neighborCell)) {
                    neighbors.add(neighborCell);
                    directions.remove(HexagonFightUtils.getDirection(cell.y, cell.x, neighborCell.y, neighborCell.x));
                }
            }
            // Cells with no remaining directions lie inside the area and add no edges.
            if (!directions.isEmpty()) {
                // start_x, start_y is the top corner. Even rows are shifted right by half a
                // hexagon, and rows are 1.5 radius apart, e.g. column 0, row 0 puts the top corner
                // at (padding + deltaX, padding).
                float start_x = padding + cell.x * hexWidth;
                final float start_y = padding + cell.y * rowHeight;
                if (cell.y % 2 == 0) {
                    start_x += deltaX;
                }
                final GameMapPoint corner0 = new GameMapPoint(start_x, start_y);

                // Corners 0 to 5 run from the top corner clockwise on screen: upper right, lower
                // right, bottom, lower left, upper left. Direction k is the edge from corner k to
                // corner k + 1, so all border edges point the same way round and chain end to
                // start.
                final float right_x = start_x + deltaX;
                final float tmp = start_y + deltaY;
                final GameMapPoint corner1 = new GameMapPoint(right_x, tmp);

                final GameMapPoint corner2 = new GameMapPoint(right_x, tmp + radius);

                final GameMapPoint corner3 = new GameMapPoint(start_x, start_y + 2
                        * radius);

                final float left_x = start_x - deltaX;
                final GameMapPoint corner4 = new GameMapPoint(left_x, tmp + radius);

                final GameMapPoint corner5 = new GameMapPoint(left_x, tmp);

                if (directions.contains(0)) {
                    lines.put(corner0, corner1);
                }
                if (directions.contains(1)) {
                    lines.put(corner1, corner2);
                }
                if (directions.contains(2)) {
                    lines.put(corner2, corner3);
                }
                if (directions.contains(3)) {
                    lines.put(corner3, corner4);
                }
                if (directions.contains(4)) {
                    lines.put(corner4, corner5);
                }
                if (directions.contains(5)) {
                    lines.put(corner5, corner0);
                }
            }
        }
        if (!lines.isEmpty()) {
            // Any corner can start the walk, because every edge of a closed border has a successor
            // in the map.
            final GameMapPoint startCorner = lines.keySet().iterator().next();

            path.moveTo(startCorner.getPointX(), startCorner.getPointY());

            GameMapPoint currentCorner = startCorner;
            while ((currentCorner = lines.get(currentCorner)) != null && !currentCorner.equals(startCorner)) {
                path.lineTo(currentCorner.getPointX(), currentCorner.getPointY());
            }
            path.close();
            return path;
        }
        return null;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent ev) {
        // Let the ScaleGestureDetector inspect all events.
        this.mScaleDetector.onTouchEvent(ev);
        final int action = ev.getAction();
        switch ((action) & MotionEvent.ACTION_MASK) {
            /*
             * A touch started.
             */
            case MotionEvent.ACTION_DOWN: {
                final float x = ev.getX();
                final float y = ev.getY();
                mLastTouchX = x;
                mLastTouchY = y;
                // Save the ID of this pointer (in case of a drag)
                mActivePointerId = ev.getPointerId(0);
                // onMapTouch reads mLastTouchX and mLastTouchY when the runnable runs, so it uses
                // the latest recorded position, not necessarily the one stored here.
                inputWait.resetTimer(mapTouchReader);
                break;
            }
            /*
             * A touch ended.
             */
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                mActivePointerId = INVALID_POINTER_ID;
                break;
            }
            /*
             * The pointer is moving.
             */
            case MotionEvent.ACTION_MOVE: {
                if (fixTranslation) {
                    return false;
                }
                // Find the index of the active pointer and fetch its position
                final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);
                // Calculate the distance moved
                final float dx = x - mLastTouchX;
                final float dy = y - mLastTouchY;
                mPosX += dx;
                mPosY += dy;
                // screen border breach checker
                final float extremeX = mBitmapWidth * mScaleFactor;
                final float extremeY = mBitmapHeight * mScaleFactor;
                // Keeps part of the map reachable: mPosX stays between minus the scaled bitmap
                // width and the screen width, e.g. a 2000-pixel bitmap at zoom 0.5 limits mPosX to
                // [-1000, screenWidth].
                mPosX = Math.min(screenWidth, Math.max(-extremeX, mPosX));
                mPosY = Math.min(screenHeight, Math.max(-extremeY, mPosY));
                mLastTouchX = x;
                mLastTouchY = y;
                invalidate();
                break;
            }
            /*
             * A secondary pointer went up.
             */
            case MotionEvent.ACTION_POINTER_UP: {
                // The index of the pointer that went up is packed into the action bits and
                // extracted with the index mask and shift.
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer
                    final int newPointerIndex = (pointerIndex == 0 ? 1 : 0);
                    mLastTouchX = ev.getX(newPointerIndex);
                    mLastTouchY = ev.getY(newPointerIndex);
                    mActivePointerId = ev.getPointerId(newPointerIndex);
                }
                break;
            }
        }
        return true;
    }

    /**
     * Toggles the touched cell in the selection and queues a redraw of just that cell. Touches
     * outside the map's rows and columns are ignored, e.g. row -1 from a tap in the padding.
     */
    private void onMapTouch() {
        final int[] cellCoords = this.getCellByTouch();
        if (cellCoords[0] >= 0 && cellCoords[0] < mapHeight && cellCoords[1] >= 0 && cellCoords[1] < mapWidth) {
            Point found = null;
            for (final Point p : this.selectedCells) {
                if (p.x == cellCoords[1] && p.y == cellCoords[0]) {
                    found = p;
                }
            }
            if (found == null) {
                this.selectedCells.add(new Point(cellCoords[1], cellCoords[0]));
            } else {
                this.selectedCells.remove(found);
            }
            addDrawingJob(new DrawingJob(DrawingJob.Type.REDRAW_CELL, cellCoords));
        }
    }

    /**
     * 
     * @return Array containing the clicked cell to a {0=row,1=col) structure.
     */
    private int[] getCellByTouch() {
        final float radius = this.radius * screenFactor;
        final float deltaX = this.deltaX * screenFactor;
        final float padding = this.padding * screenFactor;
        return MapUtils.getCellByTouch(radius, deltaX, padding, mLastTouchX, mLastTouchY, mPosX, mPosY, mScaleFactor);
    }

    /**
     * This method recalculates the translation to center on zoom.
     * 
     * @param oldScaleFactor The old zoom factor.
     * @param focusX The center x position of the new focus.
     * @param focusY The center y position of the new focus.
     */
    private void centerOnZoom(final float oldScaleFactor, final float focusX, final float focusY) {
        // MapUtils returns the new translation as {x, y}.
        final float[] values = MapUtils.centerOnZoom(mScaleFactor, oldScaleFactor, focusX, focusY, mPosX, mPosY);
        mPosX = values[0];
        mPosY = values[1];
    }

    /**
     * Null and listeners already in the list (by equals) are ignored, so each listener is notified
     * once per event.
     */
    public void addCallbackListener(final Callback cb) {
        if (cb != null && !this.callbackListeners.contains(cb)) {
            this.callbackListeners.add(cb);
        }
    }

    private void callListeners(final List<DrawingJob> jobs) {
        for (final Callback callback : callbackListeners) {
            // No map object exists in this view, so null is passed for it.
            callback.onFinishDraw(null, jobs);
        }
    }

    private void callListenersOnZoom() {
        for (final Callback cb : callbackListeners) {
            cb.onZoomChanged(mScaleFactor);
        }
    }

    /**
     * Add a new drawing job to the drawing manager. The drawing jobs are processed in the next ui run. This method calls
     * the {@link #invalidate()} method on the view.
     * 
     * @param job New job for the drawing mechanism.
     */
    public void addDrawingJob(final DrawingJob job) {
        if (job != null) {
            // Synchronized on the same list that getCurrentDrawingJobs drains, so adding and
            // draining cannot interleave.
            synchronized (this.drawingJobs) {
                this.drawingJobs.add(job);
            }
            invalidate();
        }
    }

    /**
     * Returns the drawing jobs which are due.
     * 
     * @return List which contains the current drawing jobs. Never returns null.
     */
    private List<DrawingJob> getCurrentDrawingJobs() {
        final List<DrawingJob> jobs = new ArrayList<DrawingJob>();
        final long now = System.currentTimeMillis();
        Long minDuration = null;
        synchronized (this.drawingJobs) {
            for (final DrawingJob job : drawingJobs) {
                final long duration = job.getFireTimeDuration(now);
                if (duration <= 0) {
                    jobs.add(job);
                } else if (minDuration == null || duration < minDuration) {
                    minDuration = duration;
                }
            }
            if (!jobs.isEmpty()) {
                this.drawingJobs.removeAll(jobs);
            }
        }
        if (minDuration != null) {
            this.postDelayed(invalidate, minDuration);
        }
        return jobs;
    }

    /**
     * Method to place all drawing logic to draw the jobs here.
     * 
     * @param jobs Drawing jobs to process.
     */
    private void processDrawingJobs(final List<DrawingJob> jobs) {
        if (jobs != null && !jobs.isEmpty()) {
            for (final DrawingJob job : jobs) {
                // A job that draws needs the bitmap, which no draw has made yet or a MAP_CREATE
                // job before it in this batch has dropped.
                if (!this.isInitialized && job.getType() != DrawingJob.Type.MAP_CREATE) {
                    initLayers();
                    drawAllCells();
                }
                // Parameters are a List<Point> for REDRAW_CELLS and an int[] {row, column} for
                // REDRAW_CELL, as the queuing methods in this view pass them.
                switch (job.getType()) {
                    case MAP_CREATE:
                        redrawMap();
                        break;
                    case REDRAW_AREAS:
                        drawAreas();
                        break;
                    case REDRAW_CELLS:
                        redrawCells((List<Point>) job.getParameters());
                        break;
                    case REDRAW_CELL:
                        redrawCell((int[]) job.getParameters());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Call the callback methods of every listener. The listeners are called later on the ui thread.
     * 
     * @param jobs Finished drawing jobs.
     */
    private void finishDrawingJobs(final List<DrawingJob> jobs) {
        if (jobs != null && !jobs.isEmpty()) {
            post(new Runnable() {
                @Override
                public void run() {
                    callListeners(jobs);
                }
            });
        }
    }

    /** Runnable to trigger the {@link #invalidate()} method. */
    private final Runnable invalidate = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    /**
     * Runs the cell toggle for a tap; it is handed to inputWait on every ACTION_DOWN.
     */
    private final Runnable mapTouchReader = new Runnable() {

        @Override
        public void run() {
            onMapTouch();
        }
    };

}
