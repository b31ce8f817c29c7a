/*
 * Records one attack along a move: each rolled die is passed to addDiceValue for the attacking or
 * defending side, building a list and a running sum per side. Both players are captured at
 * construction, so they stay the original owners even after wasDefeatedBy moves the area. hasWon
 * compares the sums strictly, so a tie counts as a loss for the attacker.
 */
package de.bravotix.hexagonfight.game;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * the result of an attack: dice values and sums of both sides
 *
 */
public class HexagonFightAttackResult implements Serializable {

    private static final long serialVersionUID = -4609222791651305106L;

    /**
     * Can be replaced through setJoin, but the two captured players do not change with it.
     */
    private HexagonFightMove join;
    private final List<Integer> dicesFrom = new ArrayList<Integer>();
    private final List<Integer> dicesTo = new ArrayList<Integer>();
    private int sumFrom = 0;
    private int sumTo = 0;
    private final HexagonFightPlayer attackPlayer;
    private final HexagonFightPlayer defensePlayer;

    /**
     * The move must have both areas set, since their players are read here.
     */
    public HexagonFightAttackResult(final HexagonFightMove join) {
        this.join = join;
        this.attackPlayer = join.getFrom().getPlayer();
        this.defensePlayer = join.getTo().getPlayer();
    }

    /**
     * true adds the value to the attacker's side. Rolls of 3 and 5 give dicesFrom [3, 5] and
     * sumFrom 8.
     */
    public void addDiceValue(final int value, final boolean from) {
        if (from) {
            sumFrom += value;
            dicesFrom.add(value);
        } else {
            sumTo += value;
            dicesTo.add(value);
        }
    }

    /**
     * Equal sums, such as 8 against 8, return false.
     */
    public boolean hasWon() {
        return sumFrom > sumTo;
    }

    public HexagonFightMove getJoin() {
        return join;
    }

    public void setJoin(final HexagonFightMove join) {
        this.join = join;
    }

    public List<Integer> getDicesFrom() {
        return dicesFrom;
    }

    public List<Integer> getDicesTo() {
        return dicesTo;
    }

    public int getSumFrom() {
        return sumFrom;
    }

    public int getSumTo() {
        return sumTo;
    }

    public HexagonFightPlayer getAttackPlayer() {
        return attackPlayer;
    }

    public HexagonFightPlayer getDefensePlayer() {
        return defensePlayer;
    }

}
