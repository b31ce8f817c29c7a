package de.bravotix.hexagonfight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Acts as the screen that Robolectric lacks: draws the window, which drives GameMap and
 * MapCreatorView, moves the clock and taps views.
 */
final class Screen {

    private static final long STEP = 10;

    private Screen() {
    }

    /** Draws the activity's window and runs its posted work, in steps, until the condition holds. */
    static boolean runUntil(Activity activity, long millis, BooleanSupplier done) {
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

    static void run(Activity activity, long millis) {
        runUntil(activity, millis, () -> false);
    }

    /** A finger down and up at x, y of the view. */
    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Saves what the activity's window shows as a PNG (real pixels under native graphics). */
    static void save(Activity activity, String file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
