package de.bravotix.hexagonfight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import de.bravotix.hexagonfight.configuration.AppConfig;
import de.bravotix.hexagonfight.configuration.ConfigurationActivity;
import de.bravotix.hexagonfight.game.HexagonFightArea;
import de.bravotix.hexagonfight.game.HexagonFightGameConfig;
import de.bravotix.hexagonfight.game.HexagonFightPlayer;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Acts as the screen that Robolectric lacks: draws the window, which drives GameMap and
 * MapCreatorView, moves the clock and taps views.
 */
public final class Screen {

    private static final long STEP = 10;

    private Screen() {
    }

    /** Draws the activity's window and runs its posted work, in steps, until the condition holds. */
    public static boolean runUntil(Activity activity, long millis, BooleanSupplier done) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        for (long t = 0; t < millis; t += STEP) {
            if (done.getAsBoolean()) {
                return true;
            }
            decor.draw(new Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
        }
        return done.getAsBoolean();
    }

    public static void run(Activity activity, long millis) {
        runUntil(activity, millis, () -> false);
    }

    /** A finger down and up at x, y of the view. */
    public static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A tap on the middle of a map cell, for a GameMap drawn at zoom 1 and not panned. */
    public static void tapCell(View map, HexagonFightGameConfig config, int row, int column) {
        float density = map.getResources().getDisplayMetrics().density;
        int radius = config.getCellRadius();
        float padding = Math.round(40f * radius / 15);
        float deltaX = (float) (radius * Math.sqrt(3) / 2);
        tap(map, (padding + (2 * column + (row % 2 == 0 ? 1 : 0)) * deltaX) * density, (padding + 1.5f * radius * row + 0.75f * radius) * density);
    }

    /** A tap on the middle cell of an area of the game on the activity's map. */
    public static void tapArea(Activity activity, HexagonFightArea area) {
        tapCell(activity.findViewById(R.id.mapDrawArea), AppConfig.getInstance().getGame().getConfig(), area.getCenterRow(),
                area.getCenterColumn());
        run(activity, 100);
    }

    /** Hands the area to the player, with the given dice. */
    public static void own(HexagonFightArea area, HexagonFightPlayer player, int dices) {
        if (area.getPlayer() != player) {
            area.getPlayer().disconnectArea(area);
            player.connectToArea(area);
        }
        area.setDices(dices);
    }

    /** Forgets what a run of the app keeps in static fields, as a new process would. */
    public static void resetApp() throws Exception {
        Field mainConfig = ConfigurationActivity.class.getDeclaredField("mainConfig");
        mainConfig.setAccessible(true);
        mainConfig.set(null, null);
        AppConfig.getInstance().setGame(null);
        AppConfig.getInstance().setCampaign(null);
        GameActivity.adClicked = false;
    }

    /** Saves what the activity's window shows as a PNG (real pixels under native graphics). */
    public static void save(Activity activity, String file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
