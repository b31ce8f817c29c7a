/*
 * Groups connected cells into one area owned by a player and tracks its neighbouring areas, dice,
 * bounding rows and columns, and center. The cell and neighbour lists are created on the first add
 * and skip duplicates, so the counts are 0 before any add. Border detection depends on each cell
 * pointing back to its area through getArea. Conquest moves the area from one player to another
 * through the player's disconnectArea and connectToArea.
 */
package de.bravotix.hexagonfight.game;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * area with a number of connected cells
 */
public class HexagonFightArea implements Serializable {
    private static final long serialVersionUID = 2972496475893909350L;

    /**
     * centerX holds a column and centerY a row, as set by setCenter.
     */
    private Integer centerX;
    private Integer centerY;
    private HexagonFightPlayer player;
    private List<HexagonFightCell> cells;
    private List<HexagonFightArea> neighbors;
    /**
     * Null until set or first increased.
     */
    private Integer dices;
    private Integer columnLeft;
    private Integer rowTop;
    private Integer columnRight;
    private Integer rowBottom;

    /**
     * Only stored here; nothing in this class computes them.
     */
    private Integer attack;
    private Integer defence;

    /**
     * Adds only this side of the link; HexagonFightCell.connectToArea sets the cell's area and
     * then calls this.
     */
    public void addCell(final HexagonFightCell cell) {
        if (cell != null) {
            if (cells == null) {
                cells = new ArrayList<HexagonFightCell>();
            } else if (cells.contains(cell)) {
                return;
            }
            cells.add(cell);
        }
    }

    /**
     * Clears each cell's back reference before emptying the list; the list itself stays non-null.
     */
    public void disconnectCells() {
        if (cells != null && !cells.isEmpty()) {
            for (final HexagonFightCell cell : cells) {
                cell.removeArea();
            }
            cells.clear();
        }
    }

    public void addNeighbor(final HexagonFightArea neighbor) {
        if (neighbor != null) {
            if (neighbors == null) {
                neighbors = new ArrayList<HexagonFightArea>();
            } else if (neighbors.contains(neighbor)) {
                return;
            }
            neighbors.add(neighbor);
        }
    }

    public int getCellCount() {
        return cells == null ? 0 : cells.size();
    }

    public int getNeighborCount() {
        return neighbors == null ? 0 : neighbors.size();
    }

    public void setPosition(final Integer columnLeft, final Integer rowTop, final Integer columnRight, final Integer rowBottom) {
        this.columnLeft = columnLeft;
        this.columnRight = columnRight;
        this.rowTop = rowTop;
        this.rowBottom = rowBottom;
    }

    public void setCenter(final HexagonFightCell center) {
        this.centerX = center.getColumn();
        this.centerY = center.getRow();
    }

    public void increaseDices() {
        increaseDices(1);
    }

    /**
     * Null or values below 1 are ignored. From null, increaseDices(3) gives 3, and a further
     * increaseDices(2) gives 5.
     */
    public void increaseDices(final Integer dices) {
        if (dices == null || dices < 1) {
            return;
        }

        if (this.dices == null) {
            this.dices = dices;
        } else {
            this.dices += dices;
        }
    }

    /**
     * Returns the first cell in insertion order whose row equals rowTop, or null when there are no
     * cells.
     */
    public HexagonFightCell getTopCell() {
        if (cells != null && !cells.isEmpty()) {
            for (final HexagonFightCell cell : cells) {

                if (cell.getRow() == rowTop) {
                    return cell;
                }
            }
        }
        return null;
    }

    /**
     * A cell counts as a border cell when it has fewer than CELL_DIRECTIONS neighbours (a map
     * edge) or when any neighbour belongs to a different area. The break adds each cell at most
     * once.
     */
    public List<HexagonFightCell> getBorderCells() {
        final List<HexagonFightCell> borderCells = new ArrayList<HexagonFightCell>();
        if (cells != null && !cells.isEmpty()) {
            for (final HexagonFightCell cell : cells) {

                if (cell.getNeighborsSize() < HexagonFightUtils.CELL_DIRECTIONS) {
                    borderCells.add(cell);
                } else {
                    for (final HexagonFightCell neighbor : cell.getNeighbors()) {
                        if (!cell.getArea().equals(neighbor.getArea())) {
                            borderCells.add(cell);
                            break;
                        }
                    }
                }
            }
        }

        return borderCells;
    }

    /**
     * True as soon as one neighbouring area has a different player, and false when there are no
     * neighbours.
     */
    public boolean hasEnemyNeighbors() {
        boolean enemy = false;

        if (neighbors != null && !neighbors.isEmpty()) {
            for (final HexagonFightArea neighbor : neighbors) {
                if (!player.equals(neighbor.getPlayer())) {
                    enemy = true;
                    break;
                }
            }
        }
        return enemy;
    }


    /**
     * The area moves to the attacker's player and gets the attacker's dice minus one, while the
     * attacker keeps 1; for example, 5 attacking dice leave 4 here and 1 there. The attacker's
     * dice must be read before setDices(1), or this area would get 0.
     */
    public void wasDefeatedBy(final HexagonFightArea neighbor) {
        player.disconnectArea(this);
        neighbor.getPlayer().connectToArea(this);
        this.dices = neighbor.getDices() - 1;
        neighbor.setDices(1);
    }

    /**
     * Returns the field itself, which is null before the first addCell.
     */
    public List<HexagonFightCell> getCells() {
        return cells;
    }

    public HexagonFightPlayer getPlayer() {
        return player;
    }

    public void setPlayer(final HexagonFightPlayer player) {
        this.player = player;
    }

    public List<HexagonFightArea> getNeighbors() {
        return neighbors;
    }

    public Integer getCenterColumn() {
        return centerX;
    }

    public Integer getCenterRow() {
        return centerY;
    }

    public Integer getDices() {
        return dices;
    }

    public void setDices(final Integer dices) {
        this.dices = dices;
    }

    public Integer getColumnLeft() {
        return columnLeft;
    }

    public Integer getRowTop() {
        return rowTop;
    }

    public Integer getColumnRight() {
        return columnRight;
    }

    public Integer getRowBottom() {
        return rowBottom;
    }

    public Integer getAttack() {
        return attack;
    }

    public void setAttack(final Integer attack) {
        this.attack = attack;
    }

    public Integer getDefence() {
        return defence;
    }

    public void setDefence(final Integer defence) {
        this.defence = defence;
    }

}
