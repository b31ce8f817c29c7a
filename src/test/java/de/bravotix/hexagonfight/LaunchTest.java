/*
 * Checks the launcher and its main menu under Robolectric: the start screen's timed and tapped
 * move to the menu, the screen that each menu button starts, the imprint and privacy texts, the
 * website link, the map creator button shown only for a super user, and the new-version notice.
 * The version check reads its address from the system property hexagonfight.versionUrl. The tests
 * point it at a temporary file and restore the value captured when the test instance was created.
 * Each test starts from Screen.resetApp.
 */
package de.bravotix.hexagonfight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.TextPaint;
import android.view.View;
import android.widget.TextView;

import de.bravotix.util.URLSpanNoUnderline;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The launcher: start screen, main menu with its buttons, website link and new-version notice.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static final String VERSION_URL = "hexagonfight.versionUrl";
    private final String versionUrl = System.getProperty(VERSION_URL);

    @Before
    public void reset() throws Exception {
        Screen.resetApp();
    }

    @After
    public void restoreVersionUrl() {
        System.setProperty(VERSION_URL, versionUrl);
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startScreenMovesToTheMainMenuByItselfAndAtOnceOnATap() {
        // animations move on with the clock only, as on a screen
        ShadowChoreographer.setPaused(true);
        MainActivity activity = launch();
        ViewPager pager = activity.findViewById(R.id.startscreen_viewpager);
        // After 3000 ms the pager is still on the start page; within a further 5000 ms it must
        // reach the menu page.
        Screen.run(activity, 3000);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(Screen.runUntil(activity, 5000, () -> pager.getCurrentItem() == 1));

        // A second launch is tapped after only 100 ms and must switch pages at once, without the
        // clock running.
        MainActivity tapped = launch();
        Screen.run(tapped, 100);
        assertEquals(0, ((ViewPager) tapped.findViewById(R.id.startscreen_viewpager)).getCurrentItem());
        tapped.findViewById(R.id.start_screen_layout).performClick();
        assertEquals(1, ((ViewPager) tapped.findViewById(R.id.startscreen_viewpager)).getCurrentItem());
    }

    @Test
    public void mainMenuButtonsOpenTheirScreensAndTheWebsiteIsALink() throws Exception {
        MainActivity activity = launch();
        // A LinkedHashMap keeps the click order fixed. Each click's intent is taken right after
        // it, so every check sees only its own button's intent.
        Map<Integer, Class<?>> screens = new LinkedHashMap<Integer, Class<?>>();
        screens.put(R.id.main_menu_startgame, GameActivity.class);
        screens.put(R.id.main_menu_campaign, CampaignOverviewActivity.class);
        screens.put(R.id.main_menu_config, de.bravotix.hexagonfight.configuration.ConfigurationActivity.class);
        screens.put(R.id.main_menu_tutorial, TutorialActivity.class);
        screens.put(R.id.main_menu_inventory, InventoryActivity.class);
        screens.put(R.id.main_menu_stats, StatisticActivity.class);
        screens.put(R.id.main_menu_contact, ImprintActivity.class);
        screens.put(R.id.main_menu_privacy, PrivacyActivity.class);
        for (Map.Entry<Integer, Class<?>> screen : screens.entrySet()) {
            activity.findViewById(screen.getKey()).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screen.getValue().getName(), started.getComponent().getClassName());
        }
        // Without the super-user flag the map creator button is gone from the layout.
        assertEquals(View.GONE, activity.findViewById(R.id.main_menu_mapcreator).getVisibility());

        // The imprint and privacy texts can sit anywhere in their screen's view tree, so the text
        // of the whole tree is searched.
        assertTrue(screenText(Robolectric.buildActivity(ImprintActivity.class).setup().get().getWindow().getDecorView())
                .contains(activity.getString(R.string.imprint_text)));
        assertTrue(screenText(Robolectric.buildActivity(PrivacyActivity.class).setup().get().getWindow().getDecorView())
                .contains(activity.getString(R.string.privacy_text)));

        Spanned website = (Spanned) ((TextView) activity.findViewById(R.id.main_website)).getText();
        // The website text must carry exactly one link span, and its address must equal the
        // app_dev string.
        URLSpanNoUnderline[] links = website.getSpans(0, website.length(), URLSpanNoUnderline.class);
        assertEquals(1, links.length);
        assertEquals(activity.getString(R.string.app_dev), links[0].getURL());
        TextPaint paint = new TextPaint();
        // Underlining is switched on first, so the check shows that updateDrawState turns it off.
        paint.setUnderlineText(true);
        links[0].updateDrawState(paint);
        assertFalse(paint.isUnderlineText());

        // the map creator is there for a super user only
        activity.getSharedPreferences("gameConfiguration", 0).edit().putBoolean("superuser", true).commit();
        // The flag is written before resetApp and the new launch; the menu built after them must
        // show the button and open the map creator.
        Screen.resetApp();
        MainActivity superUser = launch();
        View mapCreator = superUser.findViewById(R.id.main_menu_mapcreator);
        assertEquals(View.VISIBLE, mapCreator.getVisibility());
        mapCreator.performClick();
        assertEquals(MapCreatorActivity.class.getName(), shadowOf(superUser).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns a TextView's own text. For a ViewGroup it joins its children's texts recursively,
     * each followed by a newline; any other view gives an empty string.
     */
    private static String screenText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                text.append(screenText(group.getChildAt(i))).append('\n');
            }
        }
        return text.toString();
    }

    /** Waits up to the given time for the version check's thread and returns whether the notice shows. */
    private boolean versionNoticeWith(String url, int millis) throws Exception {
        // The property is set before the launch so that the version check started by the launch
        // reads it.
        System.setProperty(VERSION_URL, url);
        MainActivity activity = launch();
        View notice = activity.findViewById(R.id.versionMessage);
        // Each pass sleeps 50 ms of real time and runs 10 ms of screen time, about 60 ms, so 5000
        // ms allows 83 passes. The loop stops early once the notice shows.
        for (int i = 0; i < millis / 60 && notice.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            Screen.run(activity, 10);
        }
        return notice.getVisibility() == View.VISIBLE;
    }

    @Test
    public void newVersionNoticeShowsOnlyForAHigherPublishedNumber() throws Exception {
        File published = File.createTempFile("version", ".vrs");
        published.deleteOnExit();
        Files.writeString(published.toPath(), "11\n");
        // A published 11 must bring up the notice within 5000 ms.
        assertTrue(versionNoticeWith(published.toURI().toString(), 5000));
        Files.writeString(published.toPath(), "10\n");
        // The cases where no notice shows use the whole wait, so they get 3000 ms: a published 10
        // and a file that does not exist.
        assertFalse(versionNoticeWith(published.toURI().toString(), 3000));
        assertFalse(versionNoticeWith(new File(published.getParentFile(), "missing.vrs").toURI().toString(), 3000));
    }
}
