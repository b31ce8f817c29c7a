package de.bravotix.hexagonfight.game;

import android.graphics.Color;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HexagonFightUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(HexagonFightUtils.class);
	
	public static final int CELL_DIRECTIONS = 6;
	
	/**
	 * Nineteen colours, parsed once when the class is initialized.
	 */
	public static final List<Integer> DEFAULT_COLORS = Arrays.asList(
			Color.parseColor("#2f7ed8"), Color.parseColor("#0d233a"), 
			Color.parseColor("#8bbc21"), Color.parseColor("#910000"), 
			Color.parseColor("#1aadce"), Color.parseColor("#492970"), 
			Color.parseColor("#f28f43"), Color.parseColor("#c42525"), 
			Color.parseColor("#a6c96a"), Color.parseColor("#4572A7"), 
			Color.parseColor("#AA4643"), Color.parseColor("#89A54E"), 
			Color.parseColor("#80699B"), Color.parseColor("#3D96AE"), 
			Color.parseColor("#DB843D"), Color.parseColor("#92A8CD"), 
			Color.parseColor("#A47D7C"), Color.parseColor("#B5CA92"), 
			Color.parseColor("#77a1e5"));
	
	/**
	 * Get cell element from the config's cell list by row and column index.
	 * @param row row index
	 * @param column column index
	 * @param config game config holding the cells
	 * @return the cell or null if the coordinates are outside the map
	 */
	public static HexagonFightCell getCellByCoords(int row, int column, HexagonFightGameConfig config) {
		HexagonFightCell cell = null;
		if	(
				config != null 	&& column >= 0 && column < config.getMapCellsWidth() && 
								row >= 0 && row < config.getMapCellsHeight()
			) {
			// Row-major index: width 10, row 2, column 3 gives 23.
			int cellIdx = row * config.getMapCellsWidth() + column;
			try {
				cell = config.getCells().get(cellIdx);
			} catch (Exception e) {
				LOGGER.error("getCellByCoords: ", e);
			}
		}
		return cell;
	}
	
	/**
	 * Find the neighbored cells regarding to pointy hex direction.
	 * @param row
	 * @param column
	 * @param mapWidth
	 * @param mapHeight
	 * @return each direction
	 */
	public static List<Point> getNeighborCells(int row, int column, int mapWidth, int mapHeight) {
		// Even rows sit half a cell right of odd rows. Directions run clockwise from 0 north-east
		// to 5 north-west. Off-map neighbours are dropped, so list position equals direction only
		// away from the border: row 0, column 0 yields only east, south-east and south-west.
		// Points hold x = column, y = row.
		boolean isEvenRow = (row % 2) == 0;
		List<Point> neighbors = new ArrayList<Point>();
		for(int i = 0; i < HexagonFightUtils.CELL_DIRECTIONS; i++) {
			Integer deltaColumn = 0;
			Integer deltaRow = 0;
			switch(i) {
				case 0: deltaColumn = (isEvenRow) ? 1 : 0; deltaRow = -1; // north east
					break;
				case 1: deltaColumn = 1; // east
					break;
				case 2: deltaColumn = (isEvenRow) ? 1 : 0; deltaRow = 1; // south east
					break;
				case 3: deltaColumn = (isEvenRow) ? 0 : -1; deltaRow = 1; // south west
					break;
				case 4: deltaColumn = -1; // west
					break;
				case 5: deltaColumn = (isEvenRow) ? 0 : -1; deltaRow = -1; // north west
					break;
				default: LOGGER.warn("getNeighborCells: wrong direction");
			}
			int neighborColumn	= column	+ deltaColumn;
			int neighborRow		= row 		+ deltaRow;
			if(	neighborColumn >= 0 && neighborColumn < mapWidth && 
				neighborRow >= 0 && neighborRow < mapHeight) {
				neighbors.add(new Point(neighborColumn, neighborRow));		
			}
      	}
		return neighbors;
	}
	
	/**
	 * Get the direction of dstCell regarding to srcCell.
	 * @param srcRow
	 * @param srcCol
	 * @param dstRow
	 * @param dstCol
	 * @return direction index in pointy hex view
	 */
	public static Integer getDirection(int srcRow, int srcCol, int dstRow, int dstCol) {
		// Returns the getNeighborCells direction index for the step from src to dst, exact only
		// for adjacent cells. Even row 2, column 3 to row 1, column 3 gives 5. Identical cells
		// give 4.
		int deltaRow = srcRow - dstRow;
		int deltaCol = srcCol - dstCol;
		boolean isEvenRow = (srcRow % 2) == 0;
		if(deltaRow > 0) {
			// northern
			if(deltaCol > 0) return 5;
			else if(deltaCol < 0) return 0;
			else return ((isEvenRow) ? 5 : 0);
		}
		else if(deltaRow < 0) {
			// southern
			if(deltaCol > 0) return 3;
			else if(deltaCol < 0) return 2;
			else return ((isEvenRow) ? 3 : 2);
		}
		// same row
		else if(deltaCol < 0) return 1;
		return 4;
	}
}
