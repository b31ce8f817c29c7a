/*
 * Changes settings and players on ConfigurationActivity and saves them. It then clears the static
 * state as a restart would and checks the values in the game and the tutorial that the main menu
 * creates next. A second test stores values that do not parse and a full set of default player
 * names, and checks the fallbacks. Player dialogs are reached through popup, which returns
 * Robolectric's latest popup window, and seek bars through the two progress helpers.
 */
package de.bravotix.hexagonfight.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import de.bravotix.hexagonfight.MainActivity;
import de.bravotix.hexagonfight.R;
import de.bravotix.hexagonfight.Screen;
import de.bravotix.hexagonfight.game.HexagonFightGameConfig;
import de.bravotix.hexagonfight.game.HexagonFightGameConfig.DifficultyLevel;
import de.bravotix.hexagonfight.game.HexagonFightGameConfig.GameRoundMode;
import de.bravotix.hexagonfight.game.HexagonFightPlayer;
import de.bravotix.hexagonfight.game.HexagonFightPlayer.PlayerType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings: the general and the player tab, saved and read back by the next game.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    @Before
    public void reset() throws Exception {
        Screen.resetApp();
    }

    private static MainActivity mainMenu() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static View popup() {
        // Only the newest popup is returned, so each dialog is looked up again after it opens.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static void progress(Activity activity, int id, int value) {
        ((SeekBar) activity.findViewById(id)).setProgress(value);
    }

    private static int progress(Activity activity, int id) {
        return ((SeekBar) activity.findViewById(id)).getProgress();
    }

    /**
     * Joins name and type as name:TYPE so that player lists compare as plain strings.
     */
    private static List<String> players(HexagonFightGameConfig config) {
        List<String> players = new ArrayList<String>();
        for (HexagonFightPlayer player : config.getPlayers()) {
            players.add(player.getName() + ":" + player.getType());
        }
        return players;
    }

    @Test
    public void changedSettingsAndPlayersAreSavedAndUsedByTheNextGame() throws Exception {
        MainActivity main = mainMenu();
        main.findViewById(R.id.main_menu_config).performClick();
        ConfigurationActivity activity = Robolectric.buildActivity(ConfigurationActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        ((Spinner) activity.findViewById(R.id.config_difficulty_spinner)).setSelection(DifficultyLevel.HARD.ordinal());
        ((Spinner) activity.findViewById(R.id.config_roundmode_spinner)).setSelection(GameRoundMode.STAIRS.ordinal());
        ((CheckBox) activity.findViewById(R.id.config_result_seek)).setChecked(true);
        // Each row holds a seek bar, its reset button and the value the reset must restore. Moving
        // the bar to 13 first proves that the reset actually changes it.
        int[][] resets = {{R.id.config_speed, R.id.config_speed_reset, 50}, {R.id.config_zoom, R.id.config_zoom_reset, 50},
                {R.id.config_resolution, R.id.config_resolution_reset, 0}, {R.id.config_map_width, R.id.config_map_reset, 100}};
        for (int[] reset : resets) {
            progress(activity, reset[0], 13);
            activity.findViewById(reset[1]).performClick();
            assertEquals(reset[2], progress(activity, reset[0]));
        }
        assertEquals(41, progress(activity, R.id.config_map_height));
        // These end values come back in the next game as delay 500, zoom 2.0, cell radius 15 and a
        // 10 by 20 map.
        progress(activity, R.id.config_speed, 75);
        progress(activity, R.id.config_zoom, 75);
        progress(activity, R.id.config_resolution, 100);
        progress(activity, R.id.config_map_width, 0);
        progress(activity, R.id.config_map_height, 27);

        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // The player grid gets its child views only after the tab change has been laid out and
        // drawn.
        Screen.run(activity, 100);
        GridView grid = activity.findViewById(R.id.config_player_list);
        assertEquals(3, grid.getCount());

        // a blank name takes the free default name shown as hint
        activity.findViewById(R.id.config_player_add).performClick();
        // With Alice, Bob and Charlie taken, Dave is the free default name. Saving with the name
        // left blank keeps it, and the player is a computer, as the read-back list shows.
        assertEquals("Dave", ((TextView) popup().findViewById(R.id.config_player_name)).getHint().toString());
        popup().findViewById(R.id.config_player_save).performClick();
        // tapping a player edits it
        Screen.run(activity, 100);
        // Child 1 is Bob, who becomes the human Robert; child 2 is then Charlie, who gets deleted.
        grid.getChildAt(1).findViewById(R.id.config_playerlist_name).performClick();
        ((TextView) popup().findViewById(R.id.config_player_name)).setText("Robert");
        ((Spinner) popup().findViewById(R.id.config_player_type)).setSelection(PlayerType.HUMAN.ordinal());
        popup().findViewById(R.id.config_player_save).performClick();
        grid.getChildAt(2).findViewById(R.id.config_playerlist_delete).performClick();
        // the super user name switches super user on, a second time off, a third time on
        for (int i = 0; i < 3; i++) {
            // Each save adds a player, so the read-back list holds three computer players named
            // zwergnase. An odd number of toggles leaves super user on.
            activity.findViewById(R.id.config_player_add).performClick();
            ((TextView) popup().findViewById(R.id.config_player_name)).setText(ConfigurationActivity.SUPER_USER_NAME);
            popup().findViewById(R.id.config_player_save).performClick();
        }
        activity.findViewById(R.id.config_save_bottom).performClick();
        assertEquals(activity.getString(R.string.config_saved), ShadowToast.getTextOfLatestToast());
        // A successful save shows the config_saved toast and finishes the activity.
        assertTrue(activity.isFinishing());

        // read back as after a restart, through the next game
        Screen.resetApp();
        MainActivity restarted = mainMenu();
        // The map creator entry is shown because super user ended up switched on.
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.main_menu_mapcreator).getVisibility());
        restarted.findViewById(R.id.main_menu_startgame).performClick();
        HexagonFightGameConfig game = AppConfig.getInstance().getGame().getConfig();
        assertEquals(DifficultyLevel.HARD, game.getDifficultyLevel());
        assertEquals(GameRoundMode.STAIRS, game.getRoundMode());
        assertTrue(game.isShowDicesSeekBar());
        assertEquals(500L, (long) game.getComputerSelectDelay());
        assertEquals(2.0f, game.getZoomFactor(), 0.001f);
        assertEquals(15, game.getCellRadius());
        assertEquals(10, game.getMapCellsWidth());
        assertEquals(20, game.getMapCellsHeight());
        List<String> players = players(game);
        // Sorted because only which players exist is checked, not their order.
        players.sort(null);
        assertEquals(List.of("Alice:HUMAN", "Dave:COMPUTER", "Robert:HUMAN", "zwergnase:COMPUTER", "zwergnase:COMPUTER",
                "zwergnase:COMPUTER"), players);

        // The tutorial takes delay and cell radius from the saved settings but keeps its own
        // BORING difficulty instead of HARD.
        restarted.findViewById(R.id.main_menu_tutorial).performClick();
        HexagonFightGameConfig tutorial = AppConfig.getInstance().getGame().getConfig();
        assertEquals(500L, (long) tutorial.getComputerSelectDelay());
        assertEquals(15, tutorial.getCellRadius());
        assertEquals(DifficultyLevel.BORING, tutorial.getDifficultyLevel());
    }

    @Test
    public void storedValuesThatDoNotParseGiveTheDefaultsAndDefaultNamesGoOnWithANumber() throws Exception {
        MainActivity main = mainMenu();
        SharedPreferences settings = main.getSharedPreferences("gameConfiguration", 0);
        // Unknown enum names are stored, and the configuration cached while building the menu is
        // cleared afterwards so that getMainConfig parses them.
        settings.edit().putString("difficulty", "IMPOSSIBLE").putString("roundMode", "ZIGZAG").commit();
        Screen.resetApp();
        HexagonFightGameConfig config = ConfigurationActivity.getMainConfig(main);
        // Unparsable names fall back to NORMAL and CIRCLE. The rest gives the three default
        // players and a 47 by 25 map.
        assertEquals(DifficultyLevel.NORMAL, config.getDifficultyLevel());
        assertEquals(GameRoundMode.CIRCLE, config.getRoundMode());
        assertEquals(List.of("Alice:HUMAN", "Bob:COMPUTER", "Charlie:COMPUTER"), players(config));
        assertEquals(47, config.getMapCellsWidth());
        assertEquals(25, config.getMapCellsHeight());

        // Eight stored human players use every default name.
        List<String> names = List.of("Alice", "Bob", "Charlie", "Dave", "Eve", "Frank", "Greg", "Hillary");
        SharedPreferences.Editor editor = settings.edit().putInt("playersAmount", names.size());
        for (int i = 0; i < names.size(); i++) {
            editor.putString("player_" + i + "_name", names.get(i)).putString("player_" + i + "_type", "HUMAN");
        }
        editor.commit();
        ConfigurationActivity activity = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        Screen.run(activity, 100);
        activity.findViewById(R.id.config_player_add).performClick();
        // With no default name free, the hint goes on with the first name plus 1. With three
        // players it would be Dave, so the activity has read the eight stored players.
        assertEquals("Alice1", ((TextView) popup().findViewById(R.id.config_player_name)).getHint().toString());
    }
}
