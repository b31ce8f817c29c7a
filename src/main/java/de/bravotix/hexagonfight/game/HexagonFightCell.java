/*
 * One hexagonal grid position with an index, row and column, its set of neighbouring cells, and
 * the area it belongs to. connectToArea links both ways by adding the cell to the area, while
 * removeArea clears only this side; HexagonFightArea.disconnectCells pairs it with clearing its
 * own list. The owning player is not stored here but read through the area.
 */
package de.bravotix.hexagonfight.game;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * single hexagonal cell
 */
public class HexagonFightCell implements Serializable {
    private static final long serialVersionUID = -7923509592505825653L;

    private int idx;
    private int row;
    private int column;
    private HexagonFightArea area;
    /**
     * Null until the first addNeighbor. The class does not override equals or hashCode, so the set
     * drops only repeats of the same object.
     */
    private Set<HexagonFightCell> neighbors;

    /**
     * Leaves idx, row and column at 0 and the area and neighbours null.
     */
    public HexagonFightCell() {
    }

    public HexagonFightCell(final int idx, final int row, final int column) {
        this.idx = idx;
        this.row = row;
        this.column = column;
    }

    public boolean hasArea() {
        return area != null;
    }

    /**
     * A value below HexagonFightUtils.CELL_DIRECTIONS marks a map-edge cell for
     * HexagonFightArea.getBorderCells.
     */
    public int getNeighborsSize() {
        return neighbors == null ? 0 : neighbors.size();
    }

    public void addNeighbor(final HexagonFightCell neighbor) {
        if (neighbor != null) {
            if (neighbors == null) {
                neighbors = new HashSet<HexagonFightCell>();
            }
            neighbors.add(neighbor);
        }
    }

    public HexagonFightPlayer getPlayer() {
        return area == null ? null : area.getPlayer();
    }

    /**
     * A null area is ignored and keeps the current one. The cell is not removed from a previous
     * area's cell list.
     */
    public void connectToArea(final HexagonFightArea area) {
        if (area != null) {
            this.area = area;
            this.area.addCell(this);
        }
    }

    public void removeArea() {
        this.area = null;
    }

    /**
     * Passes both cells' row and column to HexagonFightUtils.getDirection, and returns null for a
     * null neighbour.
     */
    public Integer getDirection(final HexagonFightCell neighbor) {
        return neighbor == null ? null : HexagonFightUtils.getDirection(row, column, neighbor.getRow(), neighbor.getColumn());
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(final int idx) {
        this.idx = idx;
    }


    public int getRow() {
        return row;
    }

    public void setRow(final int row) {
        this.row = row;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(final int column) {
        this.column = column;
    }

    public HexagonFightArea getArea() {
        return area;
    }

    /**
     * Returns the set itself, which is null before the first addNeighbor.
     */
    public Set<HexagonFightCell> getNeighbors() {
        return neighbors;
    }

    public void setNeighbors(final Set<HexagonFightCell> neighbors) {
        this.neighbors = neighbors;
    }

    @Override
    public String toString() {
        return "HexagonFightCell [idx=" + idx + ", row=" + row + ", column=" + column + "]";
    }



}
