/*
 * Plays quick games through Robolectric, starting from the main menu. start writes the player and
 * map settings to preferences, opens GameActivity with the intent the main menu starts, and keeps
 * the game that AppConfig then holds. The tests force outcomes by setting dice and moving areas
 * between players directly, tap areas to attack, and use runUntil to wait for the human's turn or
 * the end dialog. They check the end dialog's texts, the credits earned and the statistics in
 * preferences. They also check the back confirmation, the dice bars, the zoom and speed bars, and
 * the player drawer.
 */
package de.bravotix.hexagonfight;

import static de.bravotix.hexagonfight.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import de.bravotix.hexagonfight.configuration.AppConfig;
import de.bravotix.hexagonfight.game.HexagonFightArea;
import de.bravotix.hexagonfight.game.HexagonFightGame;
import de.bravotix.hexagonfight.game.HexagonFightPlayer;
import de.bravotix.hexagonfight.view.GameMap;
import de.bravotix.view.SlidingDrawer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Quick game from the main menu to the end dialog, and what it rests on. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * Both fields are set by start and read by every helper below, so each test calls start first.
     */
    private GameActivity activity;
    private HexagonFightGame game;

    @Before
    public void setUp() throws Exception {
        Screen.resetApp();
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    /** Hanna (human) against Carl (and Cora) on a small map, started from the main menu. */
    private void start(boolean cora, long speed, boolean bars) {
        // With cora, playersAmount is 3 and the third player takes part; the player_2 keys are
        // written either way. speed goes to gamespeed, bars to diceresultAsSeekbar, and the map is
        // 20 by 12.
        prefs("gameConfiguration").edit().putInt("playersAmount", cora ? 3 : 2).putString("player_0_name", "Hanna")
                .putString("player_0_type", "HUMAN").putString("player_1_name", "Carl").putString("player_1_type", "COMPUTER")
                .putString("player_2_name", "Cora").putString("player_2_type", "COMPUTER").putLong("gamespeed", speed)
                .putBoolean("diceresultAsSeekbar", bars).putInt("gamemapWidth", 20).putInt("gamemapHeight", 12).commit();
        var main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(main_menu_startgame).performClick();
        var intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        // The game is read only after setup, so it is the one set while the activity was created.
        game = AppConfig.getInstance().getGame();
    }

    private <T extends View> T v(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    /**
     * Returns isShown for each id in argument order, so tests compare it with lists such as
     * [false, false, true].
     */
    private List<Boolean> shown(int... ids) {
        return IntStream.of(ids).mapToObj(id -> v(id).isShown()).toList();
    }

    /** "enabled text" of a button or text of the end dialog, which is clicked if asked. */
    private String end(int id, boolean click) {
        // The view is looked up in the end dialog's window, so this helper only works once
        // currentWindow is set.
        TextView view = activity.currentWindow.getContentView().findViewById(id);
        if (click) {
            view.performClick();
        }
        // For example, an enabled view reading Look on gives "true Look on".
        return view.isEnabled() + " " + view.getText();
    }

    /** GameMap delays its drawing by the wall clock, so this waits ms of both clocks at most. */
    private boolean runUntil(long ms, BooleanSupplier done) {
        // The loop calls Screen.runUntil again until done holds or ms of wall time have passed.
        // The final check returns done's own answer, because the loop can also end on time.
        var end = System.nanoTime() + ms * 1_000_000L;
        while (!Screen.runUntil(activity, ms, done) && System.nanoTime() < end) {
        }
        return done.getAsBoolean();
    }

    private HexagonFightPlayer player(boolean human) {
        // Returns the first living player of the wanted kind in list order, or null if there is
        // none; in a three-player game this is the first living computer.
        return game.getPlayers().stream().filter(p -> p.isHuman() == human && p.isNotDead()).findFirst().orElse(null);
    }

    private boolean humanTurn() {
        // The human's turn counts only once the next-player button is enabled, not just when the
        // human is the active player.
        return game.isActivePlayerHuman() && v(mapPlayerNext).isEnabled();
    }

    private boolean endDialog() {
        return activity.currentWindow != null && activity.currentWindow.isShowing();
    }

    /**
     * Computers with one die per area cannot attack before the human's turn. The game's first
     * step runs before the map is drawn again.
     */
    private void startAndWaitForHuman() {
        game.getPlayers().stream().filter(p -> !p.isHuman()).forEach(p -> dice(p, 1));
        v(game_start).performClick();
        // Idling the main looper runs the work posted by the start click before the waiting
        // begins.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(runUntil(5000, this::humanTurn));
    }

    /** {own area, neighbouring area of another player} */
    private static HexagonFightArea[] border(HexagonFightPlayer owner) {
        // Returns the first own area, in the order of the owner's areas and then their neighbours,
        // that borders an area of another player. Returns null if there is no such border.
        for (var a : owner.getAreas()) {
            for (var n : a.getNeighbors()) {
                if (n.getPlayer() != owner) {
                    return new HexagonFightArea[] {a, n};
                }
            }
        }
        return null;
    }

    private static void dice(HexagonFightPlayer p, int count) {
        p.getAreas().forEach(a -> a.setDices(count));
    }

    private static void giveAllBut(HexagonFightPlayer from, HexagonFightArea kept, HexagonFightPlayer to) {
        // Loops over a copy, so moving areas away from from during the loop does not disturb the
        // iteration.
        for (var a : new ArrayList<>(from.getAreas())) {
            if (a != kept) {
                from.disconnectArea(a);
                to.connectToArea(a);
            }
        }
    }

    /** A human attack by taps, eight dice against one, which always wins. */
    private void attack(HexagonFightArea[] pair) {
        var human = pair[0].getPlayer();
        // Eight dice add up to at least 8 and one die to at most 6.
        pair[0].setDices(8);
        pair[1].setDices(1);
        Screen.tapArea(activity, pair[0]);
        // The first tap must select pair[0] as the attacking area before the second tap names the
        // target.
        assertSame(pair[0], game.getHumanAreaFrom());
        Screen.tapArea(activity, pair[1]);
        // Done once the target belongs to the attacker and play is back with the human, or the
        // game has ended.
        assertTrue(runUntil(3000, () -> pair[1].getPlayer() == human && (endDialog() || humanTurn())));
    }

    private static List<Integer> stats(String... keys) {
        // A key that is missing reads as 0.
        return Stream.of(keys).map(key -> prefs("gameStatistics").getInt(key, 0)).toList();
    }

    @Test
    public void quickGameFromTheMainMenuToTheEndDialog() {
        start(false, 0, false);
        var human = player(true);
        var computer = player(false);
        assertEquals("Hanna Carl", human.getName() + " " + computer.getName());
        // The two players get different colours.
        assertNotEquals(game.getConfig().getPlayerColor(human), game.getConfig().getPlayerColor(computer));
        var firstMap = new ArrayList<>(game.getAreas());
        // Recreating the map disables the button until the new map is ready, and no area of the
        // old map is kept.
        v(map_recreate).performClick();
        assertFalse(v(map_recreate).isEnabled());
        assertTrue(runUntil(1000, () -> v(map_recreate).isEnabled()));
        assertFalse(game.getAreas().stream().anyMatch(firstMap::contains));

        startAndWaitForHuman();
        // After start, the start and recreate buttons are hidden and the next-player button is
        // shown.
        assertEquals(List.of(false, false, true), shown(game_start, map_recreate, mapPlayerNext));
        var pair = border(human);
        pair[0].setDices(8);
        Screen.tapArea(activity, pair[0]);
        // Tapping the same area twice deselects it, so no attacking area is left.
        Screen.tapArea(activity, pair[0]);
        assertNull(game.getHumanAreaFrom());
        attack(pair);
        // attacks counts every human attack for the credit formula checked at the end.
        var attacks = 1;
        assertEquals("Hanna Carl", text(map_result_player_attack) + " " + text(map_result_player_defense));
        var dice = text(map_result_attack);
        // Eight dice show as eight digits from 1 to 6 joined by plus signs. For example,
        // 3+5+1+6+2+4+6+1 has the sum 28, shown as "= 28".
        assertTrue(dice, dice.matches("[1-6](\\+[1-6]){7}"));
        assertEquals("= " + dice.chars().filter(Character::isDigit).map(c -> c - '0').sum(), text(map_result_player_attack_sum));
        assertTrue(text(map_result_defense).matches("[1-6]"));
        assertEquals("= " + text(map_result_defense), text(map_result_player_defense_sum));
        // After a won attack the attacker keeps one die and the other seven move to the captured
        // area, so 8 becomes 1 and 7.
        assertEquals(List.of(1, 7), List.of(pair[0].getDices(), pair[1].getDices()));

        var credits = InventoryActivity.getCredits(activity);
        while (!endDialog()) {
            if (computer.isNotDead()) {
                // next: new dice for the human, then the computer takes an area, seven dice against one
                dice(human, 1);
                // before is the human's dice total with one die per area. Ending the turn adds as
                // many dice as the largest connected group: 5 areas with a group of 3 give 8.
                var before = human.getAreaDices();
                v(mapPlayerNext).performClick();
                assertEquals(before + human.getMaxConnectedAreas(), (int) human.getAreaDices());
                var computerPair = border(computer);
                // Only computerPair[0] can attack successfully: it has seven dice against one,
                // while every other human area has eight.
                dice(computer, 1);
                dice(human, 8);
                computerPair[0].setDices(7);
                computerPair[1].setDices(1);
                assertTrue(runUntil(5000, this::humanTurn));
                assertSame(computer, computerPair[1].getPlayer());
                assertEquals("Carl", text(map_result_player_attack));
            }
            // Up to three human attacks per round, each one counted, stopping once the end dialog
            // shows.
            for (int i = 0; i < 3 && !endDialog(); i++, attacks++) {
                attack(border(human));
            }
        }
        assertTrue(computer.isDead());
        var areas = game.getAreas().size();
        // Credits are areas / 4 plus attacks / 15, rounded. For example, 40 areas and 20 attacks
        // give round(10 + 1.33) = 11.
        var earned = Math.round(areas / 4.0 + attacks / 15.0);
        assertEquals("true You made " + attacks + " attacks on a map of " + areas + " areas and earned " + earned + " credits.",
                end(gameEndTextCredits, false));
        assertEquals(credits + earned, InventoryActivity.getCredits(activity));
        // Look on is disabled after a human win, with no computer left to watch.
        assertEquals("false Look on", end(gameEndLookOn, false));
        // The statistics count one game played and one won.
        assertEquals(List.of(1, 1), stats("gamePlayed", "gameWon"));
        end(gameEndMainMenu, true);
        // The menu button of the end dialog finishes the game activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAsksBeforeLeaving() {
        start(false, 0, false);
        activity.onBackPressed();
        // The negative button keeps the game: the dialog closes and the activity keeps running.
        // The positive button below finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screen.run(activity, 50);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing() || activity.isFinishing());
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.run(activity, 50);
        assertTrue(activity.isFinishing());
    }

    /** The rows of the player list, all collapsed. */
    private List<String> listRows() {
        // Only rows that are laid out are child views. With every group collapsed, each row is one
        // player.
        Screen.run(activity, 30);
        ExpandableListView list = v(mapPlayersList);
        return IntStream.range(0, list.getChildCount())
                .mapToObj(i -> ((TextView) list.getChildAt(i).findViewById(list_item_text_view)).getText().toString()).toList();
    }

    @Test
    public void lostGameEndDialogLooksOnAndReplaysTheSameOrANewMap() {
        start(true, 0, false);
        var human = player(true);
        assertTrue(((SlidingDrawer) v(mapPlayerContainer)).isOpened());
        // Each row reads a player's name and largest connected group, for example "Hanna (4)".
        assertEquals(game.getPlayers().stream().map(p -> p.getName() + " (" + p.getMaxConnectedAreas() + ")").toList(), listRows());
        // a tap on a player shows type, connected areas, areas and dice
        ExpandableListView list = v(mapPlayersList);
        var row = game.getPlayers().indexOf(human);
        // Clicking a row at its own position expands that player's group. The child views below
        // are built directly from the adapter with no view to reuse, and the fourth is marked as
        // the last child.
        list.performItemClick(list.getChildAt(row), row, row);
        assertTrue(list.isGroupExpanded(row));
        var details = "";
        for (int i = 0; i < 4; i++) {
            details += ((TextView) list.getExpandableListAdapter().getChildView(row, i, i == 3, null, list)).getText() + ", ";
        }
        assertEquals("Human, (" + human.getMaxConnectedAreas() + ") connected areas, (" + human.getAreasSize() + ") areas, ("
                + human.getAreaDices() + ") dice, ", details);
        list.collapseGroup(row);

        startAndWaitForHuman();
        var credits = InventoryActivity.getCredits(activity);
        // The human ends the turn at once, which leaves the computers to play.
        v(mapPlayerNext).performClick();
        // the human keeps one area with one die next to eight dice; the other computer hides
        var last = border(human);
        var winner = last[1].getPlayer();
        var loser = game.getPlayers().stream().filter(p -> p != winner && p != human).findFirst().get();
        // Now the human has only last[0] with one die, and last[1] beside it has eight, so winner
        // can take the human's last area.
        giveAllBut(human, last[0], winner);
        game.getPlayers().forEach(p -> dice(p, 1));
        last[1].setDices(8);
        loser.setInvisible(true);
        assertTrue(runUntil(3000, this::endDialog));
        assertTrue(human.isDead());
        // The dead human's row leaves the list, so two rows remain.
        assertEquals(2, listRows().size());
        assertFalse(listRows().toString().contains("Hanna"));
        // A lost game earns no credits, and the balance stays the same.
        assertTrue(end(gameEndTextCredits, false).endsWith("earned 0 credits."));
        assertEquals(credits, InventoryActivity.getCredits(activity));
        // The loss is counted as one game lost and none won.
        assertEquals(List.of(1, 1, 0), stats("gamePlayed", "gameLost", "gameWon"));

        // look on: the computers play on until one is left; still one game lost
        loser.setInvisible(false);
        // loser keeps only one area that borders another player, and winner has eight dice per
        // area against one, so the computers finish the game alone.
        giveAllBut(loser, border(loser)[0], winner);
        dice(winner, 8);
        dice(loser, 1);
        // Look on is enabled while two computers are alive, and clicking it closes the dialog
        // until the game ends again.
        assertEquals("true Look on", end(gameEndLookOn, true));
        assertFalse(endDialog());
        assertTrue(runUntil(5000, this::endDialog));
        assertTrue(loser.isDead());
        assertEquals("false Look on", end(gameEndLookOn, false));
        // Watching the game to its end does not count a second game.
        assertEquals(List.of(1, 1), stats("gamePlayed", "gameLost"));

        var map = new ArrayList<>(game.getAreas());
        // Replay keeps the same areas and brings every player back. The start and recreate buttons
        // show again, and the name of the last attacker is cleared.
        end(gameEndReplayMap, true);
        assertFalse(endDialog());
        assertTrue(runUntil(1000, () -> game.getPlayers().stream().allMatch(HexagonFightPlayer::isNotDead)));
        assertEquals(map, game.getAreas());
        assertEquals(List.of(true, true, false), shown(game_start, map_recreate, mapPlayerNext));
        assertEquals("", text(map_result_player_attack));

        // started before the map is drawn again, both are drawn in one frame; the same map is won,
        // then a new map follows
        startAndWaitForHuman();
        // All three players are alive again in the list.
        assertEquals(3, listRows().size());
        var pair = border(human);
        // Every other player gives the human all areas except pair[1], so the attack on pair[1]
        // ends the game with a human win.
        game.getPlayers().stream().filter(p -> p != human).forEach(p -> giveAllBut(p, pair[1], human));
        attack(pair);
        // New map disables recreate until the map is built. None of the old areas remain and every
        // player is alive.
        end(gameEndNewMap, true);
        assertFalse(v(map_recreate).isEnabled());
        assertTrue(runUntil(1000, () -> v(map_recreate).isEnabled()));
        assertFalse(game.getAreas().stream().anyMatch(map::contains));
        assertTrue(game.getPlayers().stream().allMatch(HexagonFightPlayer::isNotDead));
        assertEquals(List.of(true, false), shown(game_start, mapPlayerNext));
        // The statistics now show two games played and one won, the win from this replay.
        assertEquals(List.of(2, 1), stats("gamePlayed", "gameWon"));
    }

    @Test
    public void diceResultShowsAsTwoAnimatedBarsThatHide() {
        // Speed 400 with bars on shows the dice result as two bars.
        start(false, 400, true);
        startAndWaitForHuman();
        var pair = border(player(true));
        pair[0].setDices(8);
        pair[1].setDices(1);
        Screen.tapArea(activity, pair[0]);
        Screen.tapArea(activity, pair[1]);
        assertTrue(v(gameDicesSeek).isShown());
        // both bars are scaled to eight dice of six
        var attack = Math.round(Integer.parseInt(text(map_result_player_attack_sum).substring(2)) / 48f * 100);
        // Both bars are percentages of 48, the most that eight dice of six can make; substring(2)
        // drops the "= " prefix. For example, a sum of 30 gives round(30 / 48 * 100) = round(62.5)
        // = 63.
        var defense = Math.round(Integer.parseInt(text(map_result_player_defense_sum).substring(2)) / 48f * 100);
        SeekBar attackBar = v(gameDiceAttackSeek);
        SeekBar defenseBar = v(gameDiceDefenseSeek);
        assertTrue(runUntil(2000, () -> attackBar.getProgress() == attack && defenseBar.getProgress() == defense));
        assertTrue(v(gameDicesSeek).isShown());
        // The bars stay while the result shows and hide once the human's turn is back.
        assertTrue(runUntil(3000, this::humanTurn));
        assertFalse(v(gameDicesSeek).isShown());
    }

    /** A finger put on the bar at the share of its height from the top, moved there and lifted. */
    private static void drag(View bar, float share) {
        // The down event lies 5 pixels lower, while the move and up events land on y, so the last
        // position the bar gets is y.
        var y = bar.getHeight() * share;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y + 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, y, 0));
    }

    @Test
    public void zoomAndSpeedBarsAndThePlayerListHandle() {
        start(false, 0, false);
        SeekBar zoom = v(gameControlZoomSeek);
        SeekBar speed = v(gameControlSpeedSeek);
        v(gameControlZoomBtn).performClick();
        Screen.run(activity, 30);
        assertTrue(zoom.isShown());
        // Progress 50 is zoom factor 1, and 75 gives factor 2, as the next drags show.
        assertEquals(50, zoom.getProgress());
        // a quarter from the top is 75 %, twice the size
        drag(zoom, 0.25f);
        assertEquals(75, zoom.getProgress());
        assertEquals(2.0f, ((GameMap) v(mapDrawArea)).getZoomFactor(), 0.01f);
        // the bar hides two seconds after its last use
        Screen.run(activity, 1500);
        // This drag comes 1500 after the first, so the two seconds count again from here; t is
        // taken just after it.
        drag(zoom, 0.5f);
        assertEquals(1.0f, ((GameMap) v(mapDrawArea)).getZoomFactor(), 0.01f);
        var t = SystemClock.uptimeMillis();
        assertTrue(runUntil(3000, () -> !zoom.isShown()));
        // At least 2000 of uptime passed before the bar was hidden.
        assertTrue(SystemClock.uptimeMillis() - t >= 2000);

        v(gameControlZoomBtn).performClick();
        // Opening the speed bar hides the zoom bar, which was opened again just before.
        v(gameControlSpeedBtn).performClick();
        Screen.run(activity, 30);
        assertTrue(speed.isShown() && !zoom.isShown());
        // The speed bar starts at 100.
        assertEquals(100, speed.getProgress());
        // the middle shows a computer's choice for a second
        drag(speed, 0.5f);
        var human = player(true);
        var computer = player(false);
        startAndWaitForHuman();
        // This is the time of the turn end, used to check that the computer's move took at least a
        // second.
        var next = System.nanoTime();
        v(mapPlayerNext).performClick();
        var pair = border(computer);
        dice(human, 8);
        dice(computer, 1);
        pair[0].setDices(7);
        pair[1].setDices(1);
        // Seven dice against one let the computer take pair[1].
        assertTrue(runUntil(3000, () -> pair[1].getPlayer() == computer));
        assertTrue(System.nanoTime() - next >= 1000_000_000L);

        SlidingDrawer drawer = v(mapPlayerContainer);
        View h = v(handle);
        // Taps the centre of the handle, given in the drawer's coordinates. The first tap closes
        // the open drawer and the second opens it again.
        Screen.tap(drawer, h.getLeft() + h.getWidth() / 2f, h.getTop() + h.getHeight() / 2f);
        assertTrue(runUntil(1000, () -> !drawer.isOpened()));
        Screen.tap(drawer, h.getLeft() + h.getWidth() / 2f, h.getTop() + h.getHeight() / 2f);
        assertTrue(runUntil(1000, drawer::isOpened));
    }
}
