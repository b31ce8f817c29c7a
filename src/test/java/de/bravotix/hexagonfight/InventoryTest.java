/*
 * Drives the inventory screen and the in-game item buttons under Robolectric, reaching each screen
 * by clicking a real button and building the activity from the intent that click started. setUp
 * writes a two-player configuration (human "Hugo", computer "Carl", a 24 by 16 map) before any
 * activity is built. The first two tests buy items on the inventory screen and check that counts
 * and credits carry over between screen instances and that they stay at zero or above. The item
 * tests share the fields that toHumanTurn fills, and the move test also sets a and b before
 * moveDialog and press read them.
 */
package de.bravotix.hexagonfight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import de.bravotix.hexagonfight.InventoryActivity.InventoryType;
import de.bravotix.hexagonfight.configuration.AppConfig;
import de.bravotix.hexagonfight.game.HexagonFightArea;
import de.bravotix.hexagonfight.game.HexagonFightGame;
import de.bravotix.hexagonfight.game.HexagonFightPlayer;
import de.bravotix.hexagonfight.view.StrengthView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Items: the inventory screen and the three items in a game. */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest {

    /**
     * Set by toHumanTurn for the item tests; a and b are chosen by the move test and are read by
     * moveDialog and press.
     */
    private GameActivity activity;
    private HexagonFightGame game;
    private HexagonFightPlayer human;
    private HexagonFightPlayer computer;
    private HexagonFightArea a;
    private HexagonFightArea b;

    @Before
    public void setUp() throws Exception {
        Screen.resetApp();
        // The human's name must be "Hugo", because assertToast formats the expected messages with
        // that name.
        RuntimeEnvironment.getApplication().getSharedPreferences("gameConfiguration", 0).edit()
                .putInt("playersAmount", 2).putString("player_0_name", "Hugo").putString("player_0_type", "HUMAN")
                .putString("player_1_name", "Carl").putString("player_1_type", "COMPUTER")
                .putLong("gamespeed", 0L).putInt("gamemapWidth", 24).putInt("gamemapHeight", 16).commit();
    }

    /**
     * The click must come before getNextStartedActivity, or no intent is recorded yet. Building
     * the activity from that same intent passes on whatever extras the caller put in it. Idling
     * the main looper lets posted work finish before the caller asserts anything.
     */
    private static <T extends Activity> ActivityController<T> open(Activity from, int button, Class<T> type) {
        from.findViewById(button).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * The start screen sits in front of the menu; the tap moves its pager to the menu page, so the
     * menu buttons can be clicked at once.
     */
    private static MainActivity menu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.start_screen_layout).performClick();
        return main;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idling after the click lets posted UI updates reach the views before the next assertion
     * reads them.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean enabled(Activity activity, int id) {
        return activity.findViewById(id).isEnabled();
    }

    /**
     * Checks the shown item's description, units owned, credits available and cost per unit, each
     * in the screen's text format, such as "25 credits".
     */
    private static void assertItem(Activity activity, int description, int units, int credits, int cost) {
        assertEquals(activity.getString(description), text(activity, R.id.inventoryDescription));
        assertEquals(String.valueOf(units), text(activity, R.id.inventoryUnits));
        assertEquals(credits + " credits", text(activity, R.id.inventoryAvailable));
        assertEquals(cost + " credits", text(activity, R.id.inventoryRequired));
    }

    private static SeekBar bar(Activity activity) {
        return activity.findViewById(R.id.inventoryPurchase);
    }

    @Test
    public void inventoryShowsTheItemsBuysAndKeepsTheCounts() {
        MainActivity main = menu();
        InventoryActivity screen = open(main, R.id.main_menu_inventory, InventoryActivity.class).get();
        // A fresh app shows 3 units of each item and 25 credits; a move costs 5, an extra round 20
        // and invisibility 15.
        assertItem(screen, R.string.inventory_moved_descr, 3, 25, 5);
        click(screen, R.id.inventoryExtra);
        assertItem(screen, R.string.inventory_extraround_descr, 3, 25, 20);
        click(screen, R.id.inventoryInvisble);
        assertItem(screen, R.string.inventory_invisble_descr, 3, 25, 15);
        click(screen, R.id.inventoryMove);
        assertItem(screen, R.string.inventory_moved_descr, 3, 25, 5);

        // 25 credits pay for 5 moves, 60 % of them are 3
        bar(screen).setProgress(60);
        assertEquals("3 units", text(screen, R.id.inventoryUnitText));
        click(screen, R.id.inventoryPurchaseButton);
        // Buying 3 moves at 5 each gives 3 + 3 = 6 units and leaves 25 - 15 = 10 credits.
        assertItem(screen, R.string.inventory_moved_descr, 6, 10, 5);
        // 10 credits do not pay for an extra round
        click(screen, R.id.inventoryExtra);
        assertFalse(bar(screen).isEnabled() || enabled(screen, R.id.inventoryPurchaseButton));

        // a new screen from a game shows what was kept, and back in the game the button shows the new count
        ActivityController<GameActivity> gameScreen = open(main, R.id.main_menu_startgame, GameActivity.class);
        // The game screen's own inventory button opens the same screen, which must show the 6
        // units and 10 credits bought from the menu.
        InventoryActivity fromGame = open(gameScreen.get(), R.id.openInventory, InventoryActivity.class).get();
        assertItem(fromGame, R.string.inventory_moved_descr, 6, 10, 5);
        // 100 % of the 2 moves that 10 credits pay for gives 6 + 2 = 8 units and 0 credits.
        bar(fromGame).setProgress(100);
        click(fromGame, R.id.inventoryPurchaseButton);
        assertItem(fromGame, R.string.inventory_moved_descr, 8, 0, 5);
        // The label is read only after pause and resume, once the game screen is back in front
        // after the purchase.
        gameScreen.pause().resume();
        assertEquals("Move (8)", text(gameScreen.get(), R.id.inventoryMove));

        // after a rotation the screen still shows credits earned meanwhile
        ActivityController<InventoryActivity> turned = Robolectric.buildActivity(InventoryActivity.class).setup().recreate();
        // The credits are added while the recreated screen is running. After pause and resume it
        // must show 0 + 20 = 20, which pays for a move, so the buy button is enabled.
        InventoryActivity.increaseCredits(20, turned.get());
        turned.pause().resume();
        assertItem(turned.get(), R.string.inventory_moved_descr, 8, 20, 5);
        assertTrue(enabled(turned.get(), R.id.inventoryPurchaseButton));
    }

    @Test
    public void countsAndCreditsStayAtZeroOrAboveAndPurchasesRoundTheShare() {
        // From the starting 3 units, four decreases and an increase by -2 would reach -3; the
        // count must stop at 0. In the same way, the starting 25 credits less 40, then plus -5,
        // must end at 0.
        InventoryActivity screen = Robolectric.buildActivity(InventoryActivity.class).setup().get();
        for (int i = 0; i < 4; i++) {
            InventoryActivity.decreaseInventoryCount(InventoryType.INVISIBLE, screen);
        }
        InventoryActivity.increaseInventoryCount(InventoryType.INVISIBLE, -2, screen);
        assertEquals(0, InventoryActivity.getInventoryCount(InventoryType.INVISIBLE, screen));
        InventoryActivity.decreaseCredits(40, screen);
        InventoryActivity.increaseCredits(-5, screen);
        assertEquals(0, InventoryActivity.getCredits(screen));

        // 47 credits pay for 3 at 15: 16 % buys 0, 50 % buys 2, then 100 % of 1 buys 1
        InventoryActivity.increaseCredits(47, screen);
        click(screen, R.id.inventoryInvisble);
        // Each row holds the progress, then the units and credits expected afterwards. 16 % of 3
        // is 0.48 and buys none; 50 % of 3 is 1.5 and buys 2, so 47 - 30 = 17 credits are left; 17
        // pays for 1, and 100 % buys it, leaving 2 credits and 3 units.
        int[][] steps = {{16, 0, 47}, {50, 2, 17}, {100, 3, 2}};
        for (int[] step : steps) {
            bar(screen).setProgress(step[0]);
            click(screen, R.id.inventoryPurchaseButton);
            assertItem(screen, R.string.inventory_invisble_descr, step[1], step[2], 15);
        }
        // The 2 credits left are below the cost of 15, so the buy button is disabled.
        assertFalse(enabled(screen, R.id.inventoryPurchaseButton));
    }

    // items in a game

    /** Starts a game from the main menu and runs it to the human's first turn. */
    private void toHumanTurn() {
        activity = open(menu(), R.id.main_menu_startgame, GameActivity.class).get();
        game = AppConfig.getInstance().getGame();
        // Either player can come first in the list, so the human's index is looked up, and the
        // computer takes the other one.
        int first = game.getPlayers().get(0).isHuman() ? 0 : 1;
        human = game.getPlayers().get(first);
        computer = game.getPlayers().get(1 - first);
        // with one die the computer cannot attack before the human's turn
        for (HexagonFightArea area : computer.getAreas()) {
            area.setDices(1);
        }
        // The screen runs for 100 ms before the start click. runUntil then waits up to 5000 ms for
        // a human turn with the end-turn button enabled.
        Screen.run(activity, 100);
        click(activity, R.id.game_start);
        assertTrue(Screen.runUntil(activity, 5000, () -> game.isActivePlayerHuman() && enabled(activity, R.id.mapPlayerNext)));
    }

    private void assertToast(int message) {
        // The message is formatted with "Hugo", the human's name from setUp.
        assertEquals(activity.getString(message, "Hugo"), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The move item first shows its confirm toast and disables the end-turn button. Tapping a and
     * then b opens the split dialog. The wait requires a window other than previous, so a dialog
     * left over from the last call cannot pass; the first call passes null.
     */
    private PopupWindow moveDialog(PopupWindow previous) {
        click(activity, R.id.inventoryMove);
        assertToast(R.string.inventory_move_confirm);
        assertFalse(enabled(activity, R.id.mapPlayerNext));
        Screen.tapArea(activity, a);
        Screen.tapArea(activity, b);
        assertTrue(Screen.runUntil(activity, 1000, () -> activity.currentWindow != previous && activity.currentWindow.isShowing()));
        return activity.currentWindow;
    }

    private static void assertSplit(PopupWindow dialog, int progress, int left, int right) {
        ((SeekBar) dialog.getContentView().findViewById(R.id.moveStrengthSeekbar)).setProgress(progress);
        assertEquals(left, ((StrengthView) dialog.getContentView().findViewById(R.id.areaLeft)).getStrength());
        assertEquals(right, ((StrengthView) dialog.getContentView().findViewById(R.id.areaRight)).getStrength());
    }

    /** Closes the move dialog, after which a holds 8 dice and b 1. */
    private void press(PopupWindow dialog, int button) {
        dialog.getContentView().findViewById(button).performClick();
        Screen.run(activity, 100);
        assertFalse(dialog.isShowing());
        assertTrue(enabled(activity, R.id.mapPlayerNext));
        // Both callers set the slider to 0 before pressing, so either button leaves 8 dice on a
        // and 1 on b. The label reads 2 after the first move and is still 2 after the abort.
        assertEquals(8, (int) a.getDices());
        assertEquals(1, (int) b.getDices());
        assertEquals("Move (2)", text(activity, R.id.inventoryMove));
    }

    @Test
    public void moveStrengthSplitsTheDiceOfTwoNeighbouringOwnAreas() {
        toHumanTurn();
        HexagonFightArea apart = null;
        for (HexagonFightArea area : game.getAreas()) {
            // Keeps the first area with at least two neighbours, because a is replaced only while
            // it is still null.
            a = a == null && area.getNeighborCount() >= 2 ? area : a;
        }
        for (HexagonFightArea area : game.getAreas()) {
            // Keeps the last area that is neither a nor one of its neighbours. The same pass gives
            // every area to the computer with one die.
            apart = area != a && !a.getNeighbors().contains(area) ? area : apart;
            Screen.own(area, computer, 1);
        }
        // b is a's first neighbour and belongs to the computer until the human takes it below.
        b = a.getNeighbors().get(0);
        Screen.own(a, human, 3);
        Screen.own(apart, human, 1);

        // two own areas that do not touch: nothing to move
        click(activity, R.id.inventoryMove);
        assertToast(R.string.inventory_move_error);
        assertFalse(game.isMoveStrengthFlag());
        // The error leaves the item count at 3 and sets no move flag.
        assertEquals("Move (3)", text(activity, R.id.inventoryMove));

        Screen.own(b, human, 6);
        PopupWindow dialog = moveDialog(null);
        // a and b hold 3 + 6 = 9 dice. All three splits fit b = 1 + round(progress × 7 / 100): 71
        // gives 1 + 5 = 6 and leaves 3 for a, 0 gives 1 and 100 gives 8, so each side keeps at
        // least one die.
        assertSplit(dialog, 71, 3, 6);
        assertSplit(dialog, 0, 8, 1);
        press(dialog, R.id.moveStrengthButton);
        // abort keeps dice and item
        dialog = moveDialog(dialog);
        assertSplit(dialog, 0, 8, 1);
        assertSplit(dialog, 100, 1, 8);
        press(dialog, R.id.abortButton);

        // the turn goes on with an attack
        HexagonFightArea enemy = a.getNeighbors().get(1);
        Screen.tapArea(activity, a);
        Screen.tapArea(activity, enemy);
        assertTrue(Screen.runUntil(activity, 1000, () -> enemy.getPlayer() == human));
    }

    @Test
    public void extraRoundHandsOutTheNewDiceOnceMore() {
        // One extra round is stored before the game starts, so the game screen's button shows it
        // from the first turn.
        RuntimeEnvironment.getApplication().getSharedPreferences("gameInventory", 0).edit().putInt("extraRound", 1).commit();
        toHumanTurn();
        assertEquals("Extra round (1)", text(activity, R.id.inventoryExtra));
        assertTrue(enabled(activity, R.id.inventoryExtra));
        // two connected areas with a die each: one more round brings two dice
        a = game.getAreas().get(0);
        for (HexagonFightArea area : game.getAreas()) {
            Screen.own(area, computer, 1);
        }
        Screen.own(a, human, 1);
        Screen.own(a.getNeighbors().get(0), human, 1);

        click(activity, R.id.inventoryExtra);
        Screen.run(activity, 100);
        // The 2 dice already on the board plus 2 new ones give 4.
        assertEquals(4, (int) human.getAreaDices());
        assertToast(R.string.inventory_extraround_confirm);
        assertEquals("Extra round (0)", text(activity, R.id.inventoryExtra));
        assertFalse(enabled(activity, R.id.inventoryExtra));
    }

    @Test
    public void invisibleKeepsTheComputerAwayUntilTheNextTurn() {
        toHumanTurn();
        // every attack the computer could make would hit the human
        for (HexagonFightArea area : game.getAreas()) {
            // The human's areas get 1 die and the computer's get 8.
            area.setDices(area.getPlayer() == human ? 1 : 8);
        }
        // A copy of the human's areas, so a capture during the computer's turn would show up as a
        // difference.
        List<HexagonFightArea> held = new ArrayList<HexagonFightArea>(human.getAreas());

        click(activity, R.id.inventoryInvisble);
        assertTrue(human.isInvisible());
        assertToast(R.string.inventory_invisble_confirm);
        assertEquals("Invisible (2)", text(activity, R.id.inventoryInvisble));
        // a second use in the same turn costs nothing
        click(activity, R.id.inventoryInvisble);
        // The count stays at 2, the value after the first use.
        assertEquals(2, InventoryActivity.getInventoryCount(InventoryType.INVISIBLE, activity));

        click(activity, R.id.mapPlayerNext);
        // Ending the turn hands play to the computer; the wait ends at the human's next turn,
        // which must find every area kept and invisibility over.
        assertTrue(Screen.runUntil(activity, 5000, () -> game.isActivePlayerHuman() && enabled(activity, R.id.mapPlayerNext)));
        assertEquals(held, human.getAreas());
        assertFalse(human.isInvisible());
    }
}
