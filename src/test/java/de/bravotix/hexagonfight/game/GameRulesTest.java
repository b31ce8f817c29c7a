/*
 * Tests the core game rules by building small boards by hand and then calling the game's methods
 * on them. player() adds a player to the shared game, area() gives an owner a new area with a set
 * number of dice, and border() links two areas. Each test then calls the game's turn, attack,
 * choice, reinforcement, selection or map methods and checks the outcome. The config and game
 * fields are shared by the helpers within a test, and JUnit builds a fresh instance for each test.
 * The tests run under Robolectric.
 */
package de.bravotix.hexagonfight.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.bravotix.hexagonfight.configuration.ConfigurationUtil;
import de.bravotix.hexagonfight.game.HexagonFightGame.SelectReturn;
import de.bravotix.hexagonfight.game.HexagonFightGameConfig.DifficultyLevel;
import de.bravotix.hexagonfight.game.HexagonFightGameConfig.GameRoundMode;
import de.bravotix.hexagonfight.game.HexagonFightPlayer.PlayerType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the game rests on: turn order, attacks, the computer's choice, reinforcement, the
 * human selection, random maps and the configuration conversions.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

    /**
     * The tests change this config after the game is built, for example the round mode and the
     * difficulty, and expect the game to follow, so the game must read this same object.
     */
    private final HexagonFightGameConfig config = new HexagonFightGameConfig();
    private final HexagonFightGame game = new HexagonFightGame(config);

    private HexagonFightPlayer player(String name, PlayerType type) {
        // The index passed is the number of players the config already holds, or 0 while its list
        // is still null, so players added one after another get 0, 1, 2.
        HexagonFightPlayer p = new HexagonFightPlayer(config.getPlayers() == null ? 0 : config.getPlayers().size(), name, type);
        // The order of these calls is the turn order that the turn tests check.
        game.addPlayer(p);
        return p;
    }

    private HexagonFightArea area(HexagonFightPlayer owner, int dices) {
        HexagonFightArea a = new HexagonFightArea();
        owner.connectToArea(a);
        a.setDices(dices);
        return a;
    }

    private static void border(HexagonFightArea a, HexagonFightArea b) {
        a.addNeighbor(b);
        b.addNeighbor(a);
    }

    /**
     * Each onNextPlayer call advances the turn, so the list shows the order in which players are
     * drawn.
     */
    private List<String> turns(int count) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            names.add(game.onNextPlayer().getName());
        }
        return names;
    }

    @Test
    public void turnOrderGoesRoundInCircleAndUpAndDownInStairs() {
        player("A", PlayerType.HUMAN);
        player("B", PlayerType.COMPUTER);
        player("C", PlayerType.COMPUTER);
        // start() resets the turn, so the STAIRS run below begins again with A.
        game.start();
        // In a circle the order wraps after the last player: A B C, then A again.
        assertEquals(List.of("A", "B", "C", "A", "B", "C", "A"), turns(7));

        config.setRoundMode(GameRoundMode.STAIRS);
        game.start();
        // In stairs the order reverses at each end, and the end player goes twice: C C at the top
        // and A A at the bottom.
        assertEquals(List.of("A", "B", "C", "C", "B", "A", "A", "B"), turns(8));
    }

    @Test
    public void attackWonMovesTheDiceAndLostOrTiedLeavesOneDie() {
        HexagonFightPlayer human = player("H", PlayerType.HUMAN);
        HexagonFightPlayer computer = player("C", PlayerType.COMPUTER);
        game.start();
        HexagonFightArea from = area(human, 8);
        HexagonFightArea to = area(computer, 1);

        // eight dice always beat one
        HexagonFightAttackResult won = game.attackArea(new HexagonFightMove(from, to));
        // Eight dice total at least 8 and one die at most 6, so the attack wins on every roll, and
        // all eight attacking dice are listed.
        assertTrue(won.hasWon());
        assertEquals(8, won.getDicesFrom().size());
        assertSame(human, to.getPlayer());
        // The winning area keeps one die and moves the rest: 8 - 1 = 7 go to the conquered area.
        assertEquals(7, (int) to.getDices());
        assertEquals(1, (int) from.getDices());
        // The computer's only area is taken, so it is dead, and both the conquest and the kill are
        // counted.
        assertTrue(computer.isDead());
        assertSame(computer, won.getDefensePlayer());
        assertEquals(1, game.getStatistic().getAreasConquered());
        assertEquals(1, game.getStatistic().getPlayersKill());

        // one die never beats eight
        HexagonFightArea weak = area(computer, 1);
        HexagonFightArea strong = area(human, 8);
        // One die totals at most 6 and eight dice at least 8, so this attack always loses.
        HexagonFightAttackResult lost = game.attackArea(new HexagonFightMove(weak, strong));
        assertFalse(lost.hasWon());
        assertSame(computer, weak.getPlayer());
        // A lost attack leaves the attacker with one die, here the one it already had.
        assertEquals(1, (int) weak.getDices());
        assertEquals(8, (int) strong.getDices());
        // computer attacks are not counted
        assertEquals(1, game.getStatistic().getAreasAttacked());

        // a tie goes to the defender
        HexagonFightAttackResult tie = new HexagonFightAttackResult(new HexagonFightMove(strong, weak));
        // Both sides get the same value, 4 against 4, and the result is expected to count as lost.
        tie.addDiceValue(4, true);
        tie.addDiceValue(4, false);
        assertFalse(tie.hasWon());
    }

    /** How often each target is drawn for the computer's area in 400 choices. */
    private int[] choices(HexagonFightPlayer active, HexagonFightArea first, HexagonFightArea second) {
        // Slot 0 counts moves to the first target, slot 1 moves to the second, and slot 2 counts
        // null, meaning no attack.
        int[] count = new int[3];
        // The 400 draws make the random choice measurable: 120 is 30 % of them and 250 is about 62
        // %.
        for (int i = 0; i < 400; i++) {
            HexagonFightMove move = game.findAreaToAttack(active);
            count[move == null ? 2 : move.getTo() == first ? 0 : 1]++;
        }
        return count;
    }

    @Test
    public void computerChoiceFollowsTheDifficulty() {
        HexagonFightPlayer human = player("H", PlayerType.HUMAN);
        HexagonFightPlayer computer = player("C", PlayerType.COMPUTER);
        HexagonFightPlayer other = player("D", PlayerType.COMPUTER);
        HexagonFightArea attacker = area(computer, 3);
        HexagonFightArea humanArea = area(human, 2);
        HexagonFightArea otherArea = area(other, 2);
        // The attacker, with 3 dice, borders two 2-dice areas, so it can take either one.
        border(attacker, humanArea);
        border(attacker, otherArea);
        // filler so that nobody holds more than 2/5 of all dice
        area(human, 3);
        area(other, 3);

        config.setDifficultyLevel(DifficultyLevel.BORING);
        // BORING never attacks the human, and the next setting never attacks the other computer.
        assertEquals(0, choices(computer, humanArea, otherArea)[0]);
        config.setDifficultyLevel(DifficultyLevel.THEY_DONT_LIKE_ME);
        assertEquals(0, choices(computer, humanArea, otherArea)[1]);
        config.setDifficultyLevel(DifficultyLevel.NORMAL);
        // NORMAL should hit both targets, each more than 120 of 400 times.
        int[] normal = choices(computer, humanArea, otherArea);
        assertTrue(normal[0] > 120 && normal[1] > 120);
        config.setDifficultyLevel(DifficultyLevel.HARD);
        // HARD favours the human target and EASY the other computer, each more than 250 of 400
        // times.
        assertTrue(choices(computer, humanArea, otherArea)[0] > 250);
        config.setDifficultyLevel(DifficultyLevel.EASY);
        assertTrue(choices(computer, humanArea, otherArea)[1] > 250);

        // no attack on stronger, own or invisible areas, and none from an area with one die
        humanArea.setDices(4);
        other.setInvisible(true);
        assertNull(game.findAreaToAttack(computer));
        humanArea.setDices(2);
        // With one die the attacker cannot attack at all, even though the 2-dice target is back.
        attacker.setDices(1);
        assertNull(game.findAreaToAttack(computer));
    }

    @Test
    public void aBigPlayerDrawsAllAttacks() {
        HexagonFightPlayer human = player("H", PlayerType.HUMAN);
        HexagonFightPlayer computer = player("C", PlayerType.COMPUTER);
        HexagonFightPlayer big = player("B", PlayerType.COMPUTER);
        HexagonFightArea attacker = area(computer, 3);
        HexagonFightArea humanArea = area(human, 2);
        HexagonFightArea bigArea = area(big, 2);
        border(attacker, humanArea);
        border(attacker, bigArea);
        // Player B now holds 2 + 8 + 8 = 18 of the 23 dice, well above two fifths, and each of the
        // 50 NORMAL draws must pick its area.
        area(big, 8);
        area(big, 8);
        config.setDifficultyLevel(DifficultyLevel.NORMAL);
        for (int i = 0; i < 50; i++) {
            assertSame(bigArea, game.findAreaToAttack(computer).getTo());
        }

        // now the human is big, and BORING spares him
        for (int i = 0; i < 4; i++) {
            // The human now has 2 + 32 = 34 of 55 dice, above the share of 22, while B's 18 is
            // below it.
            area(human, 8);
        }
        // Under NORMAL the target is the human once he is the big player.
        assertSame(humanArea, game.findAreaToAttack(computer).getTo());
        config.setDifficultyLevel(DifficultyLevel.BORING);
        for (int i = 0; i < 50; i++) {
            assertSame(bigArea, game.findAreaToAttack(computer).getTo());
        }
    }

    @Test
    public void reinforcementGivesTheLargestGroupAndStopsAtEight() {
        HexagonFightPlayer human = player("H", PlayerType.HUMAN);
        HexagonFightArea a = area(human, 7);
        HexagonFightArea b = area(human, 7);
        HexagonFightArea c = area(human, 1);
        border(a, b);
        border(b, c);
        HexagonFightArea alone = area(human, 1);
        // Areas a, b and c form one connected group of 3; the lone area is a separate group of 1.
        assertEquals(3, human.getMaxConnectedAreas());
        // A player without areas has a largest group of 0.
        assertEquals(0, new HexagonFightPlayer().getMaxConnectedAreas());

        game.allocateStrength(human);
        // The player starts with 7 + 7 + 1 + 1 = 16 dice and receives 3, the size of the largest
        // group.
        assertEquals(16 + 3, (int) human.getAreaDices());
        // Ten more rounds would give far more than the 32 dice four areas can hold, so each area
        // must end at 8.
        for (int i = 0; i < 10; i++) {
            game.allocateStrength(human);
        }
        for (HexagonFightArea area : List.of(a, b, c, alone)) {
            assertEquals(8, (int) area.getDices());
        }
    }

    @Test
    public void humanSelectionBranches() {
        HexagonFightPlayer human = player("H", PlayerType.HUMAN);
        HexagonFightPlayer computer = player("C", PlayerType.COMPUTER);
        HexagonFightArea own = area(human, 3);
        HexagonFightArea single = area(human, 1);
        HexagonFightArea inland = area(human, 4);
        HexagonFightArea enemy = area(computer, 2);
        HexagonFightArea farEnemy = area(computer, 2);
        border(own, enemy);
        border(own, single);
        border(single, enemy);
        border(own, inland);
        border(farEnemy, area(computer, 1));

        game.start();
        // no turn yet
        assertEquals(SelectReturn.DONT_SELECT, game.onHumanSelect(own));
        game.onNextPlayer();
        // As a source the human may pick only his own area that has more than one die and borders
        // an enemy; enemy, single and inland each fail one of these tests.
        assertEquals(SelectReturn.DONT_SELECT, game.onHumanSelect(enemy));
        assertEquals(SelectReturn.DONT_SELECT, game.onHumanSelect(single));
        assertEquals(SelectReturn.DONT_SELECT, game.onHumanSelect(inland));
        assertEquals(SelectReturn.SELECT, game.onHumanSelect(own));
        assertSame(own, game.getHumanAreaFrom());
        // Picking the selected source again clears it.
        assertEquals(SelectReturn.UNSELECT, game.onHumanSelect(own));
        assertNull(game.getHumanAreaFrom());
        assertEquals(SelectReturn.SELECT, game.onHumanSelect(own));
        // As a target only a bordering enemy area counts: inland is his own, farEnemy does not
        // border own, and the enemy is refused while its owner is invisible.
        assertEquals(SelectReturn.DONT_SELECT, game.onHumanSelect(inland));
        assertEquals(SelectReturn.DONT_SELECT, game.onHumanSelect(farEnemy));
        computer.setInvisible(true);
        assertEquals(SelectReturn.DONT_SELECT, game.onHumanSelect(enemy));
        computer.setInvisible(false);
        assertEquals(SelectReturn.SELECT, game.onHumanSelect(enemy));
        assertSame(enemy, game.getHumanAreaTo());

        // moving strength needs two neighbouring own areas
        game.resetHumanSelect();
        game.setMoveStrengthFlag(true);
        // When moving strength, the source must be the player's own area, and a one-die area is
        // accepted.
        assertEquals(SelectReturn.DONT_SELECT, game.onHumanSelect(enemy));
        assertEquals(SelectReturn.SELECT, game.onHumanSelect(single));
        // The target must be another own area bordering the source: inland does not border single,
        // and the enemy area is not his own.
        assertEquals(SelectReturn.DONT_SELECT, game.onHumanSelect(inland));
        assertEquals(SelectReturn.DONT_SELECT, game.onHumanSelect(enemy));
        assertEquals(SelectReturn.SELECT, game.onHumanSelect(own));
        assertSame(own, game.getHumanAreaTo());

        // computers select nothing
        game.resetHumanSelect();
        // The turn passes to the computer, and the human's selection is then refused.
        game.onNextPlayer();
        assertEquals(SelectReturn.DONT_SELECT, game.onHumanSelect(enemy));
    }

    @Test
    public void randomMapsGiveEveryAreaACentreAndNeighboursAndEveryPlayerDice() {
        HexagonFightPlayer human = player("H", PlayerType.HUMAN);
        player("C", PlayerType.COMPUTER);
        player("D", PlayerType.COMPUTER);
        for (int round = 0; round < 5; round++) {
            game.createNewMap();
            assertTrue(config.getAreas().size() > 1);
            // Every map has a grid of 47 by 25 cells, while the number of areas varies.
            assertEquals(47 * 25, config.getCells().size());
            for (HexagonFightArea area : config.getAreas()) {
                assertNotNull(area.getCenterColumn());
                assertTrue(area.getNeighborCount() > 0);
                assertTrue(area.getDices() >= 1 && area.getDices() <= 8);
                assertNotNull(area.getPlayer());
            }
            int areas = config.getAreas().size();
            // Areas are split evenly among three players, so with 31 areas the human holds 10 or
            // 11.
            assertTrue(human.getAreasSize() >= areas / 3 && human.getAreasSize() <= areas / 3 + 1);
        }
    }

    @Test
    public void configurationConversionsMapBothWays() {
        // The speed scale is not linear: 0 to 50 % covers 5000 to 1000 ms and 50 to 100 % covers
        // 1000 to 0 ms; 500 ms maps back to 75 %.
        assertEquals(5000, ConfigurationUtil.getGameSpeedMillis(0));
        assertEquals(1000, ConfigurationUtil.getGameSpeedMillis(50));
        assertEquals(500, ConfigurationUtil.getGameSpeedMillis(75));
        assertEquals(0, ConfigurationUtil.getGameSpeedMillis(100));
        assertEquals(75, ConfigurationUtil.getGameSpeedPercentage(500L));
        assertEquals(0, ConfigurationUtil.getGameSpeedPercentage(5000L));
        // Zoom runs from 0.25 at 0 % through 1.0 at 50 % to 2.0 at 75 %, and both directions are
        // checked.
        assertEquals(0.25f, ConfigurationUtil.getZoomFactor(0), 0.001f);
        assertEquals(2.0f, ConfigurationUtil.getZoomFactor(75), 0.001f);
        assertEquals(75, ConfigurationUtil.getZoomPercentage(2.0f));
        assertEquals(50, ConfigurationUtil.getZoomPercentage(1.0f));
        // Resolution and map size are checked both ways as pairs, 12 with 57 % and 25 with 41 %,
        // and 100 % gives the largest map size, 47.
        assertEquals(57, ConfigurationUtil.getResolutionPercentage(12));
        assertEquals(12, ConfigurationUtil.getResolution(57));
        assertEquals(41, ConfigurationUtil.getMapSizePercentage(25));
        assertEquals(25, ConfigurationUtil.getMapSize(41));
        assertEquals(47, ConfigurationUtil.getMapSize(100));
    }
}
