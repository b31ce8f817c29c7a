/*
 * Renders a hexagon-cell game map into one off-screen ARGB bitmap and paints that bitmap onto the
 * view with a pan offset and a zoom scale. Touch events go to a pinch detector for zoom and are
 * tracked as drags for panning. A touch down hands mapTouchReader to an InputWait, and when that
 * runs the touched area is passed to the game, which may queue drawing jobs. Jobs are queued under
 * a lock on their list and taken in onDraw once their fire time is reached; due jobs paint onto
 * the bitmap, and callbacks are posted to listeners afterwards. The bitmap and its area outline
 * cache are built lazily whenever isInitialized is false, so setGame should precede the first draw
 * for the bitmap size to follow the game config.
 */
package de.bravotix.hexagonfight.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Shader;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnTouchListener;

import de.bravotix.hexagonfight.R;
import de.bravotix.hexagonfight.game.HexagonFightArea;
import de.bravotix.hexagonfight.game.HexagonFightCell;
import de.bravotix.hexagonfight.game.HexagonFightGame;
import de.bravotix.hexagonfight.game.HexagonFightGame.SelectReturn;
import de.bravotix.hexagonfight.game.HexagonFightPlayer;
import de.bravotix.hexagonfight.view.DrawingJob.Type;
import de.bravotix.util.InputWait;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * custom view for the game map and handle user interactions
 * 
 */
public class GameMap extends View implements OnTouchListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(GameMap.class);

    /**
     * Compile-time switch; when true, drawArea also strokes each cell's own hexagon instead of
     * only the outline of the whole area.
     */
    private static final boolean DRAW_ALL_CELLS = false;

    /**
     * callback for get additional information from game map
     * 
     */
    public interface Callback {

        /**
         * called within the UI thread after draw processed
         * 
         * @param map
         *            the component
         */
        void onFinishDraw(GameMap map, Collection<DrawingJob> jobs);

        /**
         * fires at zoom factor change
         * 
         * @param newZoomFactor
         *            the current zoom factor
         */
        void onZoomChanged(float newZoomFactor);
    }

    // drawing data
    private HexagonFightGame game;

    // instance
    private float screenFactor;
    /**
     * Display size in pixels, used only as the upper pan limits in ACTION_MOVE.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * False means the bitmap must be rebuilt by initLayers and filled by drawMap before anything
     * is drawn onto it or shown.
     */
    private boolean isInitialized;
    private Bitmap area;
    /**
     * After initLayers all four canvases are the same object, so fills, borders and strength
     * circles land on one bitmap in the order they are drawn.
     */
    private Canvas areaCanvas;
    private Canvas strengthCanvas;
    private Canvas borderCanvas;
    private Canvas colorCanvas;
    
    /**
     * Must be set through setSoundPool before a tap selects an area, because playClickSound uses
     * mSoundPool without a check.
     */
    private SoundPool mSoundPool;
    private float mStreamVolume;
    private int mSoundPoolClick;

    /**
     * While true, onMapTouch ignores taps; it is set after the second area of a selection and
     * cleared by openHumanPlayerSelectLock, which a REDRAW_AREAS_AFTER_HUMAN_ATTACK job calls.
     */
    private final AtomicBoolean humanPlayerSelectLock = new AtomicBoolean(false);
    /**
     * Listeners without duplicates; their callbacks are posted to the UI thread rather than called
     * during the draw.
     */
    private final List<Callback> callbackListeners = new ArrayList<Callback>();
    private final InputWait inputWait = new InputWait();
    /**
     * Pending jobs; every access is synchronized on this list, and a job is removed as soon as it
     * is handed to a draw pass.
     */
    private final List<DrawingJob> drawingJobs = new ArrayList<DrawingJob>();

    // paint
    private final Paint bitmapZoomPaint = new Paint();
    /**
     * Stroke widths of these paints are set in setPaintWidth and scale with the display density.
     */
    private final Paint linePaint = new Paint();
    private final Paint selectPaint = new Paint();
    private final Paint selectLinePaint = new Paint();
    private final Paint defencePaint = new Paint();
    private final Paint defenceLinePaint = new Paint();
    private final Paint attackPaint = new Paint();

    // gestures
    private ScaleGestureDetector mScaleDetector;
    /**
     * Marks that no finger currently drives the pan.
     */
    private static final int INVALID_POINTER_ID = -1;

    /**
     * Last touch position in view pixels; getAreaByTouch also reads it as the tap location when
     * onMapTouch runs.
     */
    private float mLastTouchX;
    private float mLastTouchY;
    /**
     * Pan offset in screen pixels, applied before the zoom in onDraw, so it is not scaled by
     * mScaleFactor.
     */
    private float mPosX = 0;
    private float mPosY = 0;
    /**
     * Bitmap size in pixels from initLayers; multiplied by the zoom it gives the lower pan limits.
     */
    private int mBitmapWidth;
    private int mBitmapHeight;

    private int mActivePointerId = INVALID_POINTER_ID;
    /**
     * Pinch zoom clamps this to 0.25..3, while setZoomFactor stores whatever it is given.
     */
    private float mScaleFactor = 1;

    // bitmap data
    private int radius = 8;
    /**
     * Half the horizontal width of a hexagon with this radius; radius 8 gives about 6.93, so a
     * full cell is about 13.86 units wide.
     */
    private float deltaX = (float) ((radius * Math.sqrt(3)) / 2);
    /**
     * Default padding and stroke width; initLayers recomputes both from the configured cell
     * radius.
     */
    private int padding = 20;
    private float strokeWidth = 1.5f;

    // cache
    private final Map<HexagonFightArea, Path> areaPaths = new HashMap<HexagonFightArea, Path>();
    /**
     * Fill paint per player, created on first use; redrawMap does not clear it, so each player
     * keeps the color read the first time.
     */
    private final Map<HexagonFightPlayer, Paint> playerColors = new HashMap<HexagonFightPlayer, Paint>();

    /**
     * All three constructors finish in cstorInit, so a view inflated from XML gets the same setup
     * as one created in code.
     */
    public GameMap(Context context) {
        super(context);
            cstorInit(context);
    }

    public GameMap(Context context, AttributeSet attrs) {
        super(context, attrs);
            cstorInit(context);
    }

    public GameMap(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
            cstorInit(context);
    }

    /**
     * Sets up metrics, touch handling and paints; the bitmap is not created here but on the first
     * draw, when the view size and game config are available.
     */
    private void cstorInit(Context context) {

        setFocusable(true);
        setFocusableInTouchMode(true);

        // init screen metrics
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Density factor that turns every geometric value (radius, padding, stroke) into pixels.
        screenFactor = metrics.density;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        LOGGER.debug("cstorInit: metrics.density <" + screenFactor + ">");

        // The view is its own touch listener, and onTouch returns true, so it receives every event
        // of a gesture.
        setOnTouchListener(this);

        // gesture detectors
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        // paint
        this.bitmapZoomPaint.setFilterBitmap(true);

        // lines
        this.linePaint.setStyle(Style.STROKE);
        this.linePaint.setStrokeCap(Cap.ROUND);
        this.linePaint.setColor(Color.BLACK);
        this.linePaint.setAntiAlias(true);

        // background
        this.selectPaint.setStyle(Style.FILL);
        this.selectPaint.setStrokeCap(Cap.ROUND);
        this.selectPaint.setColor(Color.BLACK);
        this.selectPaint.setAntiAlias(true);

        final Bitmap fillBMP = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.gamemap_select_background);
        // If the texture cannot be decoded, selectPaint stays a plain black fill.
        if (fillBMP != null) {
            // REPEAT tiles the texture in both directions, so any area shape is covered.
            final BitmapShader fillBMPshader = new BitmapShader(fillBMP, Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT);
            this.selectPaint.setShader(fillBMPshader);
        }

        this.selectLinePaint.setStyle(Style.STROKE);
        this.selectLinePaint.setStrokeCap(Cap.ROUND);
        this.selectLinePaint.setColor(Color.parseColor("#15c6ca"));
        this.selectLinePaint.setAntiAlias(true);

        // defence
        this.defencePaint.setStyle(Style.STROKE);
        this.defencePaint.setStrokeCap(Cap.ROUND);
        this.defencePaint.setColor(Color.GREEN);
        this.defencePaint.setAntiAlias(true);

        // defence-line
        this.defenceLinePaint.setStyle(Style.STROKE);
        this.defenceLinePaint.setStrokeCap(Cap.ROUND);
        this.defenceLinePaint.setColor(Color.BLACK);
        this.defenceLinePaint.setAntiAlias(true);

        // attack
        this.attackPaint.setStyle(Style.STROKE);
        this.attackPaint.setStrokeCap(Cap.ROUND);
        this.attackPaint.setColor(Color.RED);
        this.attackPaint.setAntiAlias(true);

        // Uses the default strokeWidth until initLayers recomputes it and calls this again.
        this.setPaintWidth();

        this.isInitialized = false;
    }

    private void setPaintWidth() {
        this.linePaint.setStrokeWidth(this.strokeWidth * this.screenFactor);
        this.selectPaint.setStrokeWidth(this.strokeWidth * this.screenFactor);
        this.selectLinePaint.setStrokeWidth(this.strokeWidth * this.screenFactor);
        this.defencePaint.setStrokeWidth(this.strokeWidth * 3 * this.screenFactor);
        this.defenceLinePaint.setStrokeWidth(this.strokeWidth * 2 / 3 * this.screenFactor);
        this.attackPaint.setStrokeWidth(this.strokeWidth * 3 * this.screenFactor);
    }

    /**
     * set game settings
     * 
     * @param game
     *            the game
     */
    public void setGame(HexagonFightGame game) {
        // Applies the configured zoom right away but does not reset isInitialized, so an already
        // built bitmap keeps its old size until a MAP_CREATE job releases it.
        this.game = game;
        this.setZoomFactor(game.getConfig().getZoomFactor());
    }
    
    /**
     * The volume is used for both stereo channels when the click is played.
     */
    public void setSoundPool(SoundPool soundPool, float volume, int clickSound) {
        mSoundPool = soundPool;
        mStreamVolume = volume;
        mSoundPoolClick = clickSound;
    }

    /**
     * returns the current zoom factor
     * 
     * @return zoom factor
     */
    public float getZoomFactor() {
        return this.mScaleFactor;
    }

    /**
     * set zoom factor and redraw cells
     * 
     * @param factor
     *            the factor
     */
    public void setZoomFactor(float factor) {
        // do scaling
        final float old = this.mScaleFactor;
        // Unlike a pinch, this neither clamps the factor nor notifies zoom listeners; before
        // layout getWidth and getHeight are 0, so the focus point is the origin.
        this.mScaleFactor = factor;
        this.centerOnZoom(old, this.getWidth() / 2, this.getHeight() / 2);
        super.invalidate();
    }

    /**
     * Paint getters let other code draw with the same styles and widths as the map.
     */
    public Paint getLinePaint() {
        return this.linePaint;
    }

    public Paint getDefencePaint() {
        return this.defencePaint;
    }

    public Paint getDefenceLinePaint() {
        return this.defenceLinePaint;
    }

    public Paint getAttackPaint() {
        return this.attackPaint;
    }

    /**
     * initialize the drawing layers
     */
    private void initLayers() {

        // Without a game the radius falls back to 8, the same value the field starts with.
        this.radius = this.game == null ? 8 : this.game.getConfig().getCellRadius();
        this.deltaX = (float) ((this.radius * Math.sqrt(3)) / 2);
        // Half a radius: the extra height the last row of hexagons reaches below its row pitch.
        final float deltaY = (float) this.radius / 2;
        // Sizes scale relative to a radius of 15: radius 15 gives padding 40 and stroke 3, radius
        // 10 gives padding round(26.67)=27 and stroke 2.
        final float relation = 1.0f * this.radius / 15;
        this.padding = Math.round(40 * relation);
        this.strokeWidth = 3 * relation;
        this.setPaintWidth();

        // Width is both paddings, one full cell width (2*deltaX) per column, plus deltaX for even
        // rows shifted right; radius 15, 20 columns, density 1 gives 80+519.6+12.99=612.6,
        // truncated to 612.
        this.mBitmapWidth = this.game == null ? this.getWidth() : (int) (this.screenFactor * ((this.padding * 2)
                + (this.game.getConfig().getMapCellsWidth() * 2 * this.deltaX) + this.deltaX));
        // Rows overlap so the pitch is 1.5 radius, plus deltaY for the last row; radius 15, 10
        // rows, density 1 gives 80+225+7.5=312.5, truncated to 312.
        this.mBitmapHeight = this.game == null ? this.getHeight() : (int) (this.screenFactor
                * ((this.padding * 2) + (this.game.getConfig().getMapCellsHeight() * this.radius * 1.5f) + deltaY));

        LOGGER.debug("initLayers: create bitmaps - width <" + this.mBitmapWidth + "> height <" + this.mBitmapHeight
                + ">");
        // A new transparent bitmap; at 4 bytes per pixel a 612x312 map takes about 764 KB.
        this.area = Bitmap.createBitmap(this.mBitmapWidth, this.mBitmapHeight, Config.ARGB_8888);
        this.areaCanvas = new Canvas(this.area);
        // Aliasing the layers to one canvas means one bitmap holds everything, and drawing order
        // decides what covers what.
        this.borderCanvas = this.areaCanvas;
        this.colorCanvas = this.areaCanvas;
        this.strengthCanvas = this.areaCanvas;

        this.isInitialized = true;
    }

    // ------------------------------ gestures

    @Override
    public boolean onTouch(View v, MotionEvent ev) {

        // process zoom gestures
        this.mScaleDetector.onTouchEvent(ev);

        // ACTION_MASK strips the pointer index bits so multi-touch events match the cases; the
        // pinch detector has already seen the same event.
        final int action = ev.getAction();

        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN: {

                final float x = ev.getX();
                final float y = ev.getY();

                // calc touch location
                this.mLastTouchX = x;
                this.mLastTouchY = y;
                // A down event carries only pointer 0, which becomes the pan pointer; the tap goes
                // to inputWait, and getAreaByTouch later reads mLastTouchX/Y and mPosX/Y as they
                // are when onMapTouch runs.
                this.mActivePointerId = ev.getPointerId(0);

                // select
                this.inputWait.resetTimer(this.mapTouchReader);

                break;
            }

            case MotionEvent.ACTION_MOVE: {

                // Find the index of the active pointer and fetch its position
                final int pointerIndex = ev.findPointerIndex(this.mActivePointerId);
                // Position of the pan pointer, which may no longer be at index 0 after
                // ACTION_POINTER_UP.
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);

                // Calculate the distance moved
                final float dx = x - this.mLastTouchX;
                final float dy = y - this.mLastTouchY;

                // Each move adds only the distance since the previous event, so the offset follows
                // the finger.
                this.mPosX += dx;
                this.mPosY += dy;

                // check move limits
                final float extremeX = this.mBitmapWidth * this.mScaleFactor;
                final float extremeY = this.mBitmapHeight * this.mScaleFactor;
                // The bitmap can be dragged until it just leaves the screen: bitmap width 600 at
                // zoom 2 on a 1080 px screen keeps mPosX within -1200..1080.
                this.mPosX = Math.min(this.screenWidth, Math.max(-extremeX, this.mPosX));
                this.mPosY = Math.min(this.screenHeight, Math.max(-extremeY, this.mPosY));

                // Stored so the next move measures from here rather than from the down position.
                this.mLastTouchX = x;
                this.mLastTouchY = y;

                // Only the offset changed, so the bitmap is reused and no drawing job is needed.
                super.invalidate();

                break;
            }

            case MotionEvent.ACTION_UP: {
                this.mActivePointerId = INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {

                // Extracts the index of the finger that lifted from the packed action value.
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == this.mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    this.mLastTouchX = ev.getX(newPointerIndex);
                    this.mLastTouchY = ev.getY(newPointerIndex);
                    this.mActivePointerId = ev.getPointerId(newPointerIndex);
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                this.mActivePointerId = INVALID_POINTER_ID;
                break;
            }
            default:
                break;
        }

        return true;
    }

    /**
     * Run through inputWait after a touch down; it only forwards to onMapTouch.
     */
    private final Runnable mapTouchReader = new Runnable() {

        @Override
        public void run() {
            onMapTouch();
        }
    };

    private void onMapTouch() {
        // Taps do nothing before players exist or while a selection is locked.
        if (this.game.getPlayers() == null || this.game.getPlayers().isEmpty() || this.humanPlayerSelectLock.get()) {
            return;
        }

        // The area is null when the tap hits no cell; it is passed to the game unchanged, and the
        // game decides the outcome.
        final HexagonFightArea area = this.getAreaByTouch();
        final SelectReturn select = this.game.onHumanSelect(area);

        if (select == SelectReturn.SELECT) {

            // determine operation
            final boolean isFirstArea = this.game.getHumanAreaTo() == null;
            
            // First area: click only. Second area: taps are locked until the select lock is opened
            // again.
            if (isFirstArea) {
                // play selection sound
                playClickSound();
            } else {
                // we don't need any selection locking anymore
                closeHumanPlayerSelectLock();
            }

            // determine action
            if (this.game.isMoveStrengthFlag()) {
                // process move strength request

                if (!isFirstArea) {
                    // play selection sound
                    playClickSound();
                }

                // For a strength move the second tap also clicks; both taps queue a job with the
                // area, which processDrawingJobs paints with the select texture.
                this.addDrawingJob(new DrawingJob(isFirstArea ? Type.MOVE_STRENGTH_FROM : Type.MOVE_STRENGTH_TO, area));
            } else {
                // process area selection request
                this.addDrawingJob(new DrawingJob(isFirstArea ? Type.SELECT_AREA_FROM : Type.SELECT_AREA_TO, area));
            }
        }

        // A list of one area repaints it in its owner's color, covering the select texture.
        if (select == SelectReturn.UNSELECT) {
            this.addDrawingJob(new DrawingJob(Type.REDRAW_AREAS, Arrays.asList(area)));
            // play selection sound
            this.playClickSound();
        }
    }

    /**
     * Same volume on both channels, priority 1, loop 0 (play once), normal rate 1.
     */
    private void playClickSound() {
        this.mSoundPool.play(mSoundPoolClick, mStreamVolume, mStreamVolume, 1, 0, 1f);
    }

    /**
     * reset the lock flag
     */
    public void openHumanPlayerSelectLock() {
        this.humanPlayerSelectLock.set(false);
    }

    /**
     * lock the human player selection
     */
    public void closeHumanPlayerSelectLock() {
        this.humanPlayerSelectLock.set(true);
    }

    // ------------------------------ drawing

    @Override
    public void onDraw(Canvas canvas) {

        // get current jobs
        final List<DrawingJob> jobs = this.getCurrentDrawingJobs();

        // process jobs
        this.processDrawingJobs(jobs);

        // init layers
        if (!this.isInitialized) {
            // processDrawingJobs rebuilds the layers itself, so this covers draws with no jobs or
            // a batch ending in MAP_CREATE.
            this.initLayers();
            this.drawMap();
        }

        // save/restore keeps the pan and zoom from leaking into later drawing on this canvas.
        canvas.save();

        // translate & scale
        final float translateX = this.mPosX;
        final float translateY = this.mPosY;

        // Translate then scale maps bitmap pixel b to mPosX + b*zoom: with zoom 2 and mPosX -100,
        // pixel 300 shows at 500.
        canvas.translate(translateX, translateY);
        canvas.scale(this.mScaleFactor, this.mScaleFactor);

        // draw background & map
        canvas.drawBitmap(this.area, 0, 0, this.bitmapZoomPaint);

        canvas.restore();

        // finish draw jobs
        this.finishDrawingJobs(jobs);
    }

    /**
     * MapUtils computes the new pan offset from the new and old zoom, the focus point and the
     * current offset and returns it as [x, y].
     */
    private void centerOnZoom(float oldScaleFactor, float centerX, float centerY) {
        final float[] result = MapUtils.centerOnZoom(this.mScaleFactor, oldScaleFactor, centerX, centerY, this.mPosX,
                this.mPosY);
        this.mPosX = result[0];
        this.mPosY = result[1];
    }

    /**
     * get the area at current pointer position
     * 
     * @return the area or <code>null</code> if there is no cell at this position
     */
    private HexagonFightArea getAreaByTouch() {
        // Geometry is converted to pixels the same way as when drawing, so the touch is matched
        // against the drawn cells together with pan and zoom.
        final float radius = this.radius * this.screenFactor;
        final float deltaX = this.deltaX * this.screenFactor;
        final float paddingX = this.padding * this.screenFactor;

        final int[] cellPosition = MapUtils.getCellByTouch(radius, deltaX, paddingX, this.mLastTouchX, this.mLastTouchY,
                this.mPosX, this.mPosY, this.mScaleFactor);

        final HexagonFightCell cell = this.game.getCellByCoords(cellPosition[0], cellPosition[1]);

        // No cell at the returned row and column gives a null area.
        return cell == null ? null : cell.getArea();
    }

    /**
     * draw the selected area
     * 
     * @param area
     *            the area
     */
    private void selectArea(HexagonFightArea area) {
        // Fill, then border, then strength, so the texture does not cover the outline or the
        // strength circle; an area with no path draws nothing.
        final Path path = this.getAreaPath(area);
        if (path != null) {
            this.colorCanvas.drawPath(path, this.selectPaint);
            this.borderCanvas.drawPath(path, this.selectLinePaint);
            this.drawAreaStrength(area);
        }
    }

    /**
     * draw the complete map
     */
    private void drawMap() {
        // Without a game or areas the new bitmap stays transparent.
        if (this.game == null || this.game.getAreas() == null || this.game.getAreas().isEmpty()) {
            return;
        }

        for (HexagonFightArea area : this.game.getAreas()) {
            this.drawArea(area);
            this.drawAreaStrength(area);
        }
    }

    /**
     * release the map layers so that the complete map is drawn again
     */
    private void redrawMap() {
        // Paths are cleared because initLayers may change radius and padding on rebuild.
        this.areaPaths.clear();

        if (this.area != null) {
            // The recycled bitmap is never drawn again: onDraw checks isInitialized before drawing
            // it and rebuilds first.
            this.area.recycle();
            this.area = null;
            this.borderCanvas = null;
            this.colorCanvas = null;
            this.strengthCanvas = null;
        }

        System.gc();

        // The next job other than MAP_CREATE, or the next onDraw, rebuilds the bitmap and redraws
        // the whole map.
        this.isInitialized = false;
    }

    /**
     * draw the area for specified player
     * 
     * @param area
     *            the area
     */
    private void drawArea(HexagonFightArea area) {
        if (area == null) {
            return;
        }

        // get/create player color paint
        final HexagonFightPlayer player = area.getPlayer();
        Paint paint = this.playerColors.get(player);
        if (paint == null) {
            // An anonymous Paint with an initializer block; its color comes from the game config
            // for this player.
            paint = new Paint() {
                {
                    setStyle(Style.FILL);
                    setStrokeCap(Cap.ROUND);
                    setStrokeWidth(3f);
                    setColor(GameMap.this.game.getConfig().getPlayerColor(player));
                    setAntiAlias(true);
                }
            };
            this.playerColors.put(player, paint);
        }

        final Path path = this.getAreaPath(area);
        if (path != null) {
            // Filling before stroking keeps the black border visible on top of the player color.
            this.colorCanvas.drawPath(path, paint);
            this.borderCanvas.drawPath(path, this.linePaint);
        }

        // draw cells
        if (DRAW_ALL_CELLS) {
            this.drawAllCells(area);
        }
    }

    private void drawAllCells(HexagonFightArea area) {

        // Same pixel geometry as getAreaPath, so cell hexagons line up with area outlines.
        final float radius = this.radius * this.screenFactor;
        final float deltaX = this.deltaX * this.screenFactor;
        final float paddingX = this.padding * this.screenFactor;

        // draw cells
        final List<HexagonFightCell> cells = area.getCells();
        for (HexagonFightCell cell : cells) {

            // create paths
            final Path path = MapUtils
                    .getCellPath(paddingX, cell.getRow(), cell.getColumn(), deltaX, radius);

            this.borderCanvas.drawPath(path, this.linePaint);
        }
    }

    /**
     * draw center, dices and text for area
     *
     * @param area
     *            the area
     */
    private void drawAreaStrength(HexagonFightArea area) {
        if (area == null) {
            return;
        }

        // get area offset
        final float radius = this.radius * this.screenFactor;
        final float deltaX = this.deltaX * this.screenFactor;
        final float paddingX = this.padding * this.screenFactor;

        // Column pitch is one full cell width and row pitch 1.5 radius, matching getAreaPath.
        final float deltaXOffset = 2 * deltaX;
        final float deltaYOffset = radius * 1.5f;

        // The strength circle is drawn in a square of three radii.
        final float width = 3 * radius;
        final float height = width;

        // The square is centred on the area's centre cell: radius 15, padding 40, density 1,
        // column 4, row 2 gives x=121.4+12.99=134.4 and y=77.5, a 45 px box around the cell centre
        // (156.9, 100).
        float x = (area.getCenterColumn() * deltaXOffset) + paddingX - (3 * radius / 2);
        final float y = (area.getCenterRow() * deltaYOffset) + paddingX - (radius / 2);
        if (area.getCenterRow() % 2 == 0) {
            x += deltaX;
        }
        
        // cx and cy are the right and bottom edges of the box, not its centre.
        final float cx = x + width;
        final float cy = y + height;
        
        // A missing dice count is drawn as 0.
        final float dices = area.getDices() == null ? 0 : area.getDices();
        MapUtils.drawStrengthCircle(dices, x, y, cx, cy, width, height, 
            this.strengthCanvas, this.attackPaint, this.defencePaint, this.linePaint, this.defenceLinePaint);
    }
    
    /**
     * redraw player areas
     *
     * @param areas
     *            the areas
     */
    private void redrawAreas(Collection<HexagonFightArea> areas) {

        // Null or empty input is a no-op; each area is refilled in its owner's color, which also
        // removes any selection texture.
        if (areas == null || areas.isEmpty()) {
            return;
        }

        // draw all necessary areas
        for (HexagonFightArea area : areas) {
            this.drawArea(area);
            this.drawAreaStrength(area);
        }
    }
    
    /**
     * Repaints every area the player owns, using the same steps as redrawAreas.
     */
    private void redrawPlayerAreas(HexagonFightPlayer player) {
        if (player == null || player.getAreas() == null || player.getAreas().isEmpty()) {
            return;
        }
        
        for (HexagonFightArea area : player.getAreas()) {
            this.drawArea(area);
            this.drawAreaStrength(area);
        }
    }

    /**
     * create path for area
     * 
     * @param area
     *            the area
     * @return the path or <code>null</code> if area not inited
     */
    private Path getAreaPath(HexagonFightArea area) {

        // check path
        if (area == null) {
            return null;
        }

        // The new path is cached before it is built, so later calls return the same object.
        Path result = this.areaPaths.get(area);
        if (result == null) {
            // create path
            result = new Path();
            this.areaPaths.put(area, result);
        } else {
            return result;
        }

        // Pixel geometry and offsets are the same as in drawAreaStrength and drawAllCells, so
        // outlines, circles and touches agree.
        final List<HexagonFightCell> cells = area.getCells();
        final float radius = this.radius * this.screenFactor;
        final float deltaX = this.deltaX * this.screenFactor;
        final float deltaY = radius / 2;
        final float paddingX = this.padding * this.screenFactor;

        final float deltaXOffset = 2 * deltaX;
        final float deltaYOffset = radius * 1.5f;

        // fill start-points and end-points
        final Map<GameMapPoint, GameMapPoint> lines = new HashMap<GameMapPoint, GameMapPoint>();
        for (HexagonFightCell cell : cells) {

            // analyse neighbors
            final List<HexagonFightCell> processedNeighbors = new ArrayList<HexagonFightCell>();
            // Directions 0..5 start out as border sides; each neighbor inside the same area
            // removes its direction.
            final List<Integer> noNeighbors = new ArrayList<Integer>(Arrays.asList(0, 1, 2, 3, 4, 5));
            for (HexagonFightCell neighbor : cell.getNeighbors()) {
                if (cells.contains(neighbor)) {
                    processedNeighbors.add(neighbor);
                    noNeighbors.remove(cell.getDirection(neighbor));
                }
            }

            // A cell surrounded by its own area adds no border edges.
            if (noNeighbors.isEmpty()) {
                continue;
            }

            // get start position
            float cellX = paddingX + (cell.getColumn() * deltaXOffset);
            final float cellY = paddingX + (cell.getRow() * deltaYOffset);
            if (cell.getRow() % 2 == 0) {
                cellX += deltaX;
            }

            // Six vertices run clockwise on screen from the top: with radius 15 the side vertices
            // sit 7.5 and 22.5 below the top, and the bottom one sits 30 below.
            final GameMapPoint p1 = new GameMapPoint(cellX, cellY);
            final GameMapPoint p2 = new GameMapPoint(cellX + deltaX, cellY + deltaY);
            final GameMapPoint p3 = new GameMapPoint(cellX + deltaX, cellY + deltaY + radius);
            final GameMapPoint p4 = new GameMapPoint(cellX, cellY + (2 * radius));
            final GameMapPoint p5 = new GameMapPoint(cellX - deltaX, cellY + deltaY + radius);
            final GameMapPoint p6 = new GameMapPoint(cellX - deltaX, cellY + deltaY);

            // analyse point 1
            if (noNeighbors.contains(0)) {
                lines.put(p1, p2);
            }

            // analyse point 2
            if (noNeighbors.contains(1)) {
                lines.put(p2, p3);
            }

            // analyse point 3
            if (noNeighbors.contains(2)) {
                lines.put(p3, p4);
            }

            // analyse point 4
            if (noNeighbors.contains(3)) {
                lines.put(p4, p5);
            }

            // analyse point 5
            if (noNeighbors.contains(4)) {
                lines.put(p5, p6);
            }

            // analyse point 6
            if (noNeighbors.contains(5)) {
                lines.put(p6, p1);
            }
        }

        // An area with no border edges gets no path, and callers skip drawing it.
        if (lines.isEmpty()) {
            return null;
        }

        // create path
        final GameMapPoint pstart = lines.keySet().iterator().next();
        result.moveTo(pstart.getPointX(), pstart.getPointY());

        GameMapPoint pnext = pstart;
        do {
            pnext = lines.get(pnext);
            if (pnext != null && !pnext.equals(pstart)) {
                result.lineTo(pnext.getPointX(), pnext.getPointY());
            } else {
                break;
            }
        } while (true);

        result.close();
        return result;
    }

    // ------------------------------ colored cells

    /**
     * add a new drawing job into the queue
     * 
     * @param job
     *            the job, ignored if <code>null</code>
     */
    public void addDrawingJob(DrawingJob job) {
        // A null job is ignored and causes no redraw.
        if (job == null) {
            return;
        }

        synchronized (this.drawingJobs) {
            this.drawingJobs.add(job);
        }

        // The redraw makes onDraw pick up the job once it is due.
        super.invalidate();
    }

    /**
     * return all job that should be drawn
     * 
     * @return the jobs
     */
    private List<DrawingJob> getCurrentDrawingJobs() {

        final List<DrawingJob> result = new ArrayList<DrawingJob>();

        final long now = System.currentTimeMillis();
        // Stays null when no queued job is waiting for a later time.
        Long minDuration = null;

        // check jobs
        synchronized (this.drawingJobs) {

            for (DrawingJob job : this.drawingJobs) {
                // Remaining delay in milliseconds; zero or less means the job is due now.
                final long duration = job.getFireTimeDuration(now);

                if (duration <= 0) {
                    // fire immediate
                    result.add(job);
                } else if (minDuration == null || duration < minDuration) {
                    // fire delayed
                    minDuration = duration;
                }
            }

            // remove finished jobs
            if (!result.isEmpty()) {
                // Removed while still holding the lock, so no job is handed to two draw passes.
                this.drawingJobs.removeAll(result);
            }
        }

        // schedule for next fire
        if (minDuration != null) {
            // Each draw that leaves delayed jobs posts another redraw, so delayed jobs run without
            // outside calls.
            this.postDelayed(this.invalidate, minDuration);
        }

        return result;
    }

    /**
     * Reused for every delayed redraw.
     */
    private final Runnable invalidate = new Runnable() {
        @Override
        public void run() {
            GameMap.this.invalidate();
        }
    };

    /**
     * process draw request
     * 
     * @param jobs
     *            the jobs for processing
     */
    private void processDrawingJobs(List<DrawingJob> jobs) {

        if (jobs == null || jobs.isEmpty()) {
            return;
        }

        // process redraw job
        for (DrawingJob job : jobs) {
            // A job that draws needs the layers, which no draw has built yet or a MAP_CREATE job
            // before it in this batch has released.
            if (!this.isInitialized && job.getType() != Type.MAP_CREATE) {
                this.initLayers();
                this.drawMap();
            }
            // Jobs run in queue order, so a MAP_CREATE followed by selections rebuilds the map
            // before the selections draw on it.
            switch (job.getType()) {
                case MAP_CREATE: {
                    // create the map layers
                    this.redrawMap();
                    // Only releases the bitmap; the next job in this batch, or the check in
                    // onDraw, builds and draws it again.
                    break;
                }
                case SELECT_AREA_FROM:
                case SELECT_AREA_TO:
                case MOVE_STRENGTH_FROM:
                // All four selection types draw the same way; their parameter must be a single
                // area.
                case MOVE_STRENGTH_TO: {
                    // start area selection
                    this.selectArea((HexagonFightArea) job.getParameters());
                    break;
                }
                case REDRAW_PLAYER_AREAS: {
                    // The parameter must be a player, or the cast fails.
                    final HexagonFightPlayer player = (HexagonFightPlayer) job.getParameters();
                    this.redrawPlayerAreas(player);
                    break;
                }
                case REDRAW_AREAS_AFTER_HUMAN_ATTACK: {
                    // No break: after the lock is reopened, execution falls through and the areas
                    // are redrawn as in REDRAW_AREAS.
                    this.openHumanPlayerSelectLock();
                }
                case REDRAW_AREAS: {
                    // redraw areas
                    @SuppressWarnings("unchecked")
                    final List<HexagonFightArea> areas = (List<HexagonFightArea>) job.getParameters();
                    this.redrawAreas(areas);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * finish draw request
     * 
     * @param jobs
     *            the draw request
     */
    private void finishDrawingJobs(final List<DrawingJob> jobs) {

        if (jobs == null || jobs.isEmpty()) {
            return;
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                GameMap.this.callListeners(jobs);
            }
        };
        
        // Posted so listeners run after onDraw returns, getting the same list of jobs that was
        // drawn.
        this.post(r);
    }

    /**
     * add a callback listeners
     * 
     * @param cb
     *            the callback
     */
    public void addCallbackListener(Callback cb) {
        // Null and already registered listeners (by equals) are ignored.
        if (cb != null && !this.callbackListeners.contains(cb)) {
            this.callbackListeners.add(cb);
        }
    }

    private void callListeners(List<DrawingJob> jobs) {
        for (Callback cb : this.callbackListeners) {
            cb.onFinishDraw(this, jobs);
        }
    }

    private void callListenersOnZoom() {
        for (Callback cb : this.callbackListeners) {
            cb.onZoomChanged(this.mScaleFactor);
        }
    }

    /**
     * handle zoom gestures
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // do scaling
            final float old = GameMap.this.mScaleFactor;
            // getScaleFactor is relative to the last handled event, so factors compound: zoom 2.9
            // with a 10 percent spread gives 3.19, which the next line clamps to 3.
            GameMap.this.mScaleFactor *= detector.getScaleFactor();

            // do not zoom out more than a reasonable amount
            GameMap.this.mScaleFactor = Math.max(0.25f, Math.min(GameMap.this.mScaleFactor, 3.0f));

            // center screen point
            GameMap.this.centerOnZoom(old, detector.getFocusX(), detector.getFocusY());

            // notify listeners
            GameMap.this.post(new Runnable() {
                @Override
                public void run() {
                    // Runs later on the UI thread and reads mScaleFactor then, so listeners get
                    // the latest zoom.
                    GameMap.this.callListenersOnZoom();
                }
            });

            GameMap.this.invalidate();

            // Returning true marks the event handled, so the next getScaleFactor is measured from
            // this event.
            return true;
        }
    }
}
