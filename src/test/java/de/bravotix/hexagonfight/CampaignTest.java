/*
 * Checks campaigns end to end through Robolectric. setUp writes a two-player configuration into
 * the gameConfiguration preferences before each test: a human H, a computer C and game speed 0.
 * The first test goes from the main menu to the campaign overview, then wins the first World map
 * by placing areas and dice directly. It then checks that the win survives an app reset and that
 * the end dialog loads the next map. The other tests build every map of the three campaigns and
 * check that all areas are connected, then check how map numbers are clamped and how won maps are
 * counted.
 */
package de.bravotix.hexagonfight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import de.bravotix.hexagonfight.configuration.AppConfig;
import de.bravotix.hexagonfight.configuration.ConfigurationActivity;
import de.bravotix.hexagonfight.game.HexagonFightArea;
import de.bravotix.hexagonfight.game.HexagonFightGame;
import de.bravotix.hexagonfight.game.HexagonFightGameConfig;
import de.bravotix.hexagonfight.game.HexagonFightMapCreator;
import de.bravotix.hexagonfight.game.HexagonFightPlayer;
import de.bravotix.hexagonfight.game.campaign.Campaign;
import de.bravotix.hexagonfight.game.campaign.ContinentCampaign;
import de.bravotix.hexagonfight.game.campaign.GermanyCampaign;
import de.bravotix.hexagonfight.game.campaign.MegaCityCampaign;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Campaigns: overview, playing and winning a map, the next map, the map data and the rules. */
@RunWith(RobolectricTestRunner.class)
public class CampaignTest {

    /**
     * The Robolectric application: the preferences and the campaigns below read from it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Screen.resetApp();
        // commit writes synchronously, so these values are stored before any activity built in a
        // test reads them.
        context.getSharedPreferences("gameConfiguration", Context.MODE_PRIVATE).edit()
                .putInt("playersAmount", 2)
                .putString("player_0_name", "H").putString("player_0_type", "HUMAN")
                .putString("player_1_name", "C").putString("player_1_type", "COMPUTER")
                .putLong("gamespeed", 0).commit();
    }

    /**
     * Expands group 0, the World campaign, so that its map rows exist as list children before the
     * tests look them up.
     */
    private static CampaignOverviewActivity overview(Intent intent) {
        CampaignOverviewActivity activity = Robolectric.buildActivity(CampaignOverviewActivity.class, intent).setup().get();
        ExpandableListView list = activity.findViewById(R.id.campaign_list_view);
        list.expandGroup(0);
        Screen.run(activity, 20);
        return activity;
    }

    /** The list row of the group or, with child >= 0, of its child. */
    private static View row(Activity activity, int group, int child) {
        ExpandableListView list = activity.findViewById(R.id.campaign_list_view);
        // A packed position encodes group and child in one long value; a negative child selects
        // the group row itself.
        long pos = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
                : ExpandableListView.getPackedPositionForChild(group, child);
        // The flat position counts every visible row, including the children of expanded groups.
        // For example, with group 0 expanded, its child 1 is flat position 2, after the group row
        // and child 0.
        int flat = list.getFlatListPosition(pos);
        list.setSelection(flat);
        Screen.run(activity, 10);
        // setSelection scrolls the row into view and the short run lays it out, so the offset from
        // the first visible position gives its index among the list's child views.
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    private static String caption(Activity activity, int group) {
        return ((TextView) row(activity, group, -1).findViewById(R.id.text)).getText().toString();
    }

    /**
     * Returns whether map row child of group 0 is enabled. It also asserts that the row's
     * clickability and its text's enabled state match the child item, so a locked map is locked in
     * all three views.
     */
    private static boolean open(Activity activity, int child) {
        View row = row(activity, 0, child);
        boolean enabled = row.findViewById(R.id.list_item_child).isEnabled();
        assertEquals(enabled, row.isClickable());
        assertEquals(enabled, row.findViewById(R.id.text).isEnabled());
        return enabled;
    }

    @Test
    public void winningAMapOpensTheNextAndTheEndDialogLoadsIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_menu_campaign).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CampaignOverviewActivity.class.getName(), intent.getComponent().getClassName());
        CampaignOverviewActivity overview = overview(intent);
        // Each caption shows won maps over the map count: World has 7 maps, Megacities 10 and
        // Germany 16, and none is won yet.
        assertEquals("World (0/7)", caption(overview, 0));
        assertEquals("Megacities (0/10)", caption(overview, 1));
        assertEquals("Germany (0/16)", caption(overview, 2));
        assertEquals("Antarctica", ((TextView) row(overview, 0, 0).findViewById(R.id.text)).getText().toString());
        // Before any win only the first map is open and the second is locked.
        assertTrue(open(overview, 0));
        assertFalse(open(overview, 1));

        // players is the main configuration's own list, and order is a copy used to check that
        // list after the game's players are shuffled.
        List<HexagonFightPlayer> players = ConfigurationActivity.getMainConfig(overview).getPlayers();
        List<HexagonFightPlayer> order = new ArrayList<>(players);
        row(overview, 0, 0).performClick();
        Intent game = shadowOf(overview).getNextStartedActivity();
        assertEquals(CampaignActivity.class.getName(), game.getComponent().getClassName());
        Campaign campaign = AppConfig.getInstance().getCampaign();
        // assertSame shows that getMap returns the same array object each time, so the game config
        // holds exactly the array of map 0.
        int[][] first = new ContinentCampaign(context).getMap(0);
        HexagonFightGameConfig config = AppConfig.getInstance().getGame().getConfig();
        assertSame(first, config.getMap());
        // the game shuffles a copy: the main configuration keeps its order; copies keep colours
        // and the tutorial mode
        while (config.getPlayers().equals(order)) {
            config.randomizePlayersOrder();
        }
        // The main configuration's list still has its first order, so the game shuffled a separate
        // list.
        assertEquals(order, players);
        HexagonFightGameConfig copy = config.clone();
        for (HexagonFightPlayer p : order) {
            assertEquals(config.getPlayerColor(p), copy.getPlayerColor(p));
        }
        assertTrue(ConfigurationActivity.getTutorialConfig().clone().isTutorialMode());

        // g is the game that AppConfig holds once this activity is set up, and map is the view
        // that the taps below are aimed at.
        CampaignActivity activity = Robolectric.buildActivity(CampaignActivity.class, game).setup().get();
        HexagonFightGame g = AppConfig.getInstance().getGame();
        View map = activity.findViewById(R.id.mapDrawArea);
        Screen.run(activity, 50);
        // a computer going first cannot attack with one die per area
        for (HexagonFightArea a : g.getAreas()) {
            if (!a.getPlayer().isHuman()) {
                a.setDices(1);
            }
        }
        activity.findViewById(R.id.game_start).performClick();
        // Waits up to 5000 for the human to be active with the next-player button enabled. Only
        // then does the test arrange the final attack.
        assertTrue(Screen.runUntil(activity, 5000, () -> g.isActivePlayerHuman() && activity.findViewById(R.id.mapPlayerNext).isEnabled()));

        // the computer keeps one area with one die, next to an own area with eight
        HexagonFightPlayer human = g.getActivePlayer();
        // With two players the index is 0 or 1, so 1 - idx is the other player.
        HexagonFightPlayer computer = g.getPlayers().get(1 - human.getIdx());
        // from is the first neighbour of target, so the attack is between adjacent areas.
        HexagonFightArea target = g.getAreas().get(0);
        HexagonFightArea from = target.getNeighbors().get(0);
        // Every area except target goes to the human, including from, so winning target leaves the
        // computer with no area.
        for (HexagonFightArea a : g.getAreas()) {
            if (a != target) {
                computer.disconnectArea(a);
                human.connectToArea(a);
            }
        }
        // target is moved to the computer explicitly, because at this point it may belong to
        // either player.
        human.disconnectArea(target);
        computer.connectToArea(target);
        from.setDices(8);
        target.setDices(1);
        // The first tap picks from as the attacking area and the second names target. The run
        // between them lets the first tap be handled.
        Screen.tapCell(map, g.getConfig(), from.getCenterRow(), from.getCenterColumn());
        Screen.run(activity, 100);
        Screen.tapCell(map, g.getConfig(), target.getCenterRow(), target.getCenterColumn());
        // Eight dice add up to at least 8 and one die to at most 6, so the attack wins.
        // currentWindow is set once the end dialog opens.
        assertTrue(Screen.runUntil(activity, 5000, () -> activity.currentWindow != null));

        assertTrue(computer.isDead());
        // The win is recorded on the campaign that AppConfig held when the map was chosen.
        assertEquals(1, campaign.getWonMapsCount());
        View end = activity.currentWindow.getContentView();
        // In a campaign the end dialog's menu button reads Overview and its new map button reads
        // Next map.
        assertEquals("Overview", ((Button) end.findViewById(R.id.gameEndMainMenu)).getText().toString());
        Button next = end.findViewById(R.id.gameEndNewMap);
        assertEquals("Next map", next.getText().toString());
        assertTrue(next.isEnabled());

        // kept across a restart
        Screen.resetApp();
        // An overview built after the reset shows one of seven maps won: the second map is now
        // open and the third stays locked.
        CampaignOverviewActivity again = overview(new Intent(context, CampaignOverviewActivity.class));
        assertEquals("World (1/7)", caption(again, 0));
        assertTrue(open(again, 1));
        assertFalse(open(again, 2));

        // next was taken from the dialog before the reset and is clicked on the running
        // CampaignActivity.
        next.performClick();
        Screen.run(activity, 100);
        int[][] second = new ContinentCampaign(context).getMap(1);
        assertEquals(1, campaign.getCurrentMapNumber());
        assertSame(second, g.getConfig().getMap());
        assertEquals(second.length, g.getAreas().size());
        // The second World map has 19 * 12 = 228 cells.
        assertEquals(19 * 12, g.getCells().size());
    }

    @Test
    public void everyCampaignMapBuildsWithAllAreasConnected() {
        // For each map, the number of rows of its int[][] must equal the number of areas the map
        // creator builds from it; the map name is the failure message.
        for (Campaign campaign : List.of(new ContinentCampaign(context), new MegaCityCampaign(context), new GermanyCampaign(context))) {
            for (int m = 0; m < campaign.getSize(); m++) {
                String name = campaign.getMapName(m, context);
                int[][] map = campaign.getMap(m);
                HexagonFightGameConfig config = new HexagonFightGameConfig();
                config.setMap(map);
                new HexagonFightMapCreator(config).createNewMap();
                List<HexagonFightArea> areas = config.getAreas();
                assertEquals(name, map.length, areas.size());
                for (HexagonFightArea a : areas) {
                    // Each area must have a center row after the map is created.
                    assertNotNull(name, a.getCenterRow());
                }
                // Walks from the first area along neighbour lists. reached.add is false for an
                // area seen before, so each area is expanded only once, and an area with null
                // neighbours is counted but not expanded. The map is one connected piece only if
                // every area is reached.
                Set<HexagonFightArea> reached = new HashSet<>();
                Deque<HexagonFightArea> todo = new ArrayDeque<>(List.of(areas.get(0)));
                while (!todo.isEmpty()) {
                    HexagonFightArea a = todo.pop();
                    if (reached.add(a) && a.getNeighbors() != null) {
                        todo.addAll(a.getNeighbors());
                    }
                }
                assertEquals(name, areas.size(), reached.size());
            }
        }
    }

    @Test
    public void mapNumberIsClampedAndWonMapsAreKept() {
        Campaign c = new ContinentCampaign(context);
        // Numbers out of range are clamped: -3 becomes 0 and 99 becomes 6, the last of the seven
        // World maps.
        c.setCurrentMapNumber(-3);
        assertEquals(0, c.getCurrentMapNumber());
        c.setCurrentMapNumber(99);
        assertEquals(6, c.getCurrentMapNumber());
        // At the last map increaseCurrentMapNumber returns false and the number stays at 6; from 5
        // it returns true and moves to 6.
        assertFalse(c.increaseCurrentMapNumber());
        assertEquals(6, c.getCurrentMapNumber());
        c.setCurrentMapNumber(5);
        assertTrue(c.increaseCurrentMapNumber());
        assertEquals(6, c.getCurrentMapNumber());
        // Indices outside 0..6 give an empty array rather than an exception.
        assertEquals(0, c.getMap(-1).length);
        assertEquals(0, c.getMap(7).length);
        // getCurrentMap returns the same array as getMap for the current number.
        assertSame(c.getMap(6), c.getCurrentMap());

        assertEquals(0, c.getWonMapsCount());
        // Winning map 2 twice counts only once, so maps 2 and 6 give a count of 2.
        c.setCurrentMapNumber(2);
        c.setMapAsWon();
        c.setMapAsWon();
        c.setCurrentMapNumber(6);
        c.setMapAsWon();
        assertEquals(2, c.getWonMapsCount());
        assertEquals("World (2/7)", c.getCaption(context));
        // A new ContinentCampaign sees the same count, so won maps are stored outside the object.
        // They are also kept per campaign, as Germany stays at 0.
        assertEquals(2, new ContinentCampaign(context).getWonMapsCount());
        assertEquals(0, new GermanyCampaign(context).getWonMapsCount());
    }
}
