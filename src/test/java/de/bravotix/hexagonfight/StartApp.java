package de.bravotix.hexagonfight;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way the launcher does, lets the start screen reach the main menu and saves
 * what the screen shows to target/main-menu.png (README: start command; not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.startscreen_viewpager);
        Screen.save(activity, "target/start-screen.png");
        Screen.runUntil(activity, 10000, () -> pager.getCurrentItem() == 1);
        Screen.run(activity, 1000);
        assertEquals(1, pager.getCurrentItem());
        Screen.save(activity, "target/main-menu.png");
    }
}
