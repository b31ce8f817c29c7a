/*
 * Plays the tutorial from the main menu to a won end in fresh app state, forcing dice and owners
 * so that each attack is 8 dice against 1. popup waits for each new tutorial window, tracked
 * through the activity's currentWindow and the field shown, and ok confirms it. assertWonAttack
 * and assertPlayerChange combine the two for the recurring texts. The first attack comes from the
 * computer Alice after the start click, later ones from Bob by taps on the map. The end window and
 * the stored TUTORIAL_WON flag close the run.
 */
package de.bravotix.hexagonfight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import de.bravotix.hexagonfight.configuration.AppConfig;
import de.bravotix.hexagonfight.game.HexagonFightArea;
import de.bravotix.hexagonfight.game.HexagonFightGame;
import de.bravotix.hexagonfight.game.HexagonFightGameConfig;
import de.bravotix.hexagonfight.game.HexagonFightGameConfig.DifficultyLevel;
import de.bravotix.hexagonfight.game.HexagonFightPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The guided game: intro, a popup for every attack, human turn and change of player, to a won end.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    private TutorialActivity activity;
    private HexagonFightGame game;
    /**
     * The tutorial window that popup returned last; the next popup must be a different window
     * object.
     */
    private PopupWindow shown;

    @Before
    public void setUp() throws Exception {
        Screen.resetApp();
        RuntimeEnvironment.getApplication().getSharedPreferences("gameConfiguration", 0).edit()
                .putLong("gamespeed", 0L).commit();
    }

    /** Waits for the next tutorial popup and returns its text. */
    private String popup() {
        PopupWindow previous = shown;
        // Draws frames and advances main-looper time for up to 3 s. It fails if the window is
        // still the previous one, is null or is not showing.
        assertTrue(Screen.runUntil(activity, 3000,
                () -> activity.currentWindow != previous && activity.currentWindow != null && activity.currentWindow.isShowing()));
        shown = activity.currentWindow;
        return ((TextView) shown.getContentView().findViewById(R.id.gameMapTutorialText)).getText().toString();
    }

    private void ok() {
        shown.getContentView().findViewById(R.id.gameMapTutorialWindowButton).performClick();
        // Lets the click's posted work and the next frames run before the following check.
        Screen.run(activity, 20);
    }

    private void assertPlayerChange(HexagonFightPlayer player) {
        // The expected text is built from the player's area count and getMaxConnectedAreas, both
        // passed as strings.
        assertEquals(activity.getString(R.string.tutorial_next_player, player.getName(),
                String.valueOf(player.getAreasSize()), String.valueOf(player.getMaxConnectedAreas())), popup());
        ok();
    }

    private void assertWonAttack(String attacker, String defender) {
        String text = popup();
        // Only the first line is compared, formatted with 8 and 1 dice and empty later arguments,
        // so those arguments do not affect the check.
        assertTrue(text, text.startsWith(activity.getString(R.string.tutorial_attack, attacker, defender, "8", "1", "", "").split("\n")[0]));
        assertTrue(text, text.endsWith("\n" + activity.getString(R.string.tutorial_attack_pos, attacker, "7")));
        ok();
    }

    /**
     * Counts the player's areas that lie outside taken, the area plus the neighbors that the setup
     * hands to Alice or Charlie.
     */
    private static int outside(HexagonFightPlayer player, List<HexagonFightArea> taken) {
        int count = 0;
        for (HexagonFightArea area : player.getAreas()) {
            count += taken.contains(area) ? 0 : 1;
        }
        return count;
    }

    @Test
    public void tutorialGuidesThroughAGameToAWonEnd() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.start_screen_layout).performClick();
        main.findViewById(R.id.main_menu_tutorial).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        game = AppConfig.getInstance().getGame();
        HexagonFightGameConfig config = game.getConfig();
        assertTrue(config.isTutorialMode());
        assertEquals(20, config.getMapCellsWidth());
        assertEquals(20, config.getMapCellsHeight());
        assertEquals(DifficultyLevel.BORING, config.getDifficultyLevel());
        HexagonFightPlayer alice = game.getPlayers().get(0);
        HexagonFightPlayer bob = game.getPlayers().get(1);
        HexagonFightPlayer charlie = game.getPlayers().get(2);
        assertEquals("Alice Bob Charlie", alice.getName() + " " + bob.getName() + " " + charlie.getName());
        assertTrue(bob.isHuman() && !alice.isHuman() && !charlie.isHuman());
        assertEquals(View.GONE, activity.findViewById(R.id.mapItemsContainer).getVisibility());
        assertFalse(activity.findViewById(R.id.adViewParent).isShown());

        View start = activity.findViewById(R.id.game_start);
        View newMap = activity.findViewById(R.id.map_recreate);
        View next = activity.findViewById(R.id.mapPlayerNext);
        // Both intro texts use the same window, so the second is read from shown directly; popup
        // would wait for a new window and time out.
        assertEquals(activity.getString(R.string.tutorial_main_1), popup());
        assertFalse(start.isEnabled() || newMap.isEnabled());
        ok();
        assertEquals(activity.getString(R.string.tutorial_main_2),
                ((TextView) shown.getContentView().findViewById(R.id.gameMapTutorialText)).getText().toString());
        assertTrue(shown.isShowing());
        assertFalse(start.isEnabled() || newMap.isEnabled());
        ok();
        assertFalse(shown.isShowing());
        // Start and new map are enabled only after the second confirmation, and start then carries
        // an animation.
        assertTrue(start.isEnabled() && newMap.isEnabled());
        assertNotNull(start.getAnimation());

        // Alice's only possible attack: x (8 dice) on Charlie's y (1 die); afterwards nobody can attack.
        // Bob keeps an area and Charlie two, so no one dies on the way.
        HexagonFightArea x = null;
        for (HexagonFightArea area : game.getAreas()) {
            List<HexagonFightArea> taken = new ArrayList<HexagonFightArea>(area.getNeighbors());
            taken.add(area);
            // x keeps the first matching area. If none matches, x stays null and the test fails at
            // the next line.
            if (x == null && area.getNeighborCount() >= 2 && outside(bob, taken) > 0 && outside(charlie, taken) > 1) {
                x = area;
            }
        }
        HexagonFightArea y = x.getNeighbors().get(0);
        for (HexagonFightArea area : game.getAreas()) {
            // Alice's areas get 1 die and all others 8. x's neighborhood is then rewritten so that
            // x is Alice's only area with more than one die and y is the only enemy next to it.
            area.setDices(area.getPlayer() == alice ? 1 : 8);
        }
        for (HexagonFightArea area : x.getNeighbors()) {
            Screen.own(area, alice, 1);
        }
        Screen.own(x, alice, 8);
        Screen.own(y, charlie, 1);

        // The start click begins Alice's computer turn, whose single attack must take y.
        start.performClick();
        assertWonAttack("Alice", "Charlie");
        assertSame(alice, y.getPlayer());
        assertPlayerChange(alice);

        // Bob: 8 dice against 1 by taps
        assertEquals(activity.getString(R.string.tutorial_attack_human), popup());
        ok();
        assertNotNull(next.getAnimation());
        HexagonFightArea from = null;
        for (HexagonFightArea area : bob.getAreas()) {
            // from is Bob's first area with an enemy neighbor, and to is the last enemy among its
            // neighbors. Their dice are then forced to 8 and 1 without changing owners.
            if (from == null && area.hasEnemyNeighbors()) {
                from = area;
            }
        }
        HexagonFightArea to = null;
        for (HexagonFightArea area : from.getNeighbors()) {
            if (area.getPlayer() != bob) {
                to = area;
            }
        }
        String defender = to.getPlayer().getName();
        Screen.own(from, bob, 8);
        Screen.own(to, to.getPlayer(), 1);
        // A tap on the attacker and then on the target triggers the attack. tapArea assumes the
        // map is at zoom 1 and not panned.
        Screen.tapArea(activity, from);
        Screen.tapArea(activity, to);
        assertWonAttack("Bob", defender);
        assertSame(bob, to.getPlayer());
        // Next only becomes enabled again once the attack has finished.
        assertTrue(Screen.runUntil(activity, 1000, next::isEnabled));

        // the computers cannot attack: each change of player shows a popup
        for (HexagonFightArea area : game.getAreas()) {
            if (area.getPlayer() != bob) {
                area.setDices(1);
            }
        }
        next.performClick();
        assertPlayerChange(bob);
        assertPlayerChange(charlie);
        assertPlayerChange(alice);
        assertEquals(activity.getString(R.string.tutorial_attack_human), popup());
        ok();

        // Bob takes the last enemy area by a real attack
        HexagonFightArea last = from.getNeighbors().get(0);
        // Every area but last becomes Bob's, with 8 dice only on from. Taking last therefore
        // leaves Charlie without areas and ends the game.
        for (HexagonFightArea area : game.getAreas()) {
            Screen.own(area, area == last ? charlie : bob, area == from ? 8 : 1);
        }
        Screen.tapArea(activity, from);
        Screen.tapArea(activity, last);
        assertWonAttack("Bob", "Charlie");
        // The end window follows the attack popup and is recognized by its credits text. The won
        // tutorial must also be stored in gameStatistics.
        assertTrue(Screen.runUntil(activity, 1000, () -> activity.currentWindow != shown && activity.currentWindow.isShowing()));
        assertNotNull(activity.currentWindow.getContentView().findViewById(R.id.gameEndTextCredits));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("gameStatistics", 0).getBoolean("TUTORIAL_WON", false));
    }
}
