/*
 * Generates the hexagon board: it builds a row-major grid of cells in the config. It then either
 * assigns cells to areas from a predefined coordinate list, or grows random areas until the area
 * limit is reached or no free border cell remains. Afterwards it bounds each area and links
 * neighbouring areas. The cells and areas lists are the same objects registered in the config, so
 * later changes show there too. initPlayers relies on the areas list filled by createNewMap or
 * recreateMap; it deals areas to players in turn, then hands out extra dice in turn.
 */
package de.bravotix.hexagonfight.game;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HexagonFightMapCreator {

	private final static Logger LOGGER = LoggerFactory.getLogger(HexagonFightMapCreator.class);
	
	/**
	 * Number of cells an area grows to from its start cell before its remaining frontier cells are
	 * added to it as a border.
	 */
	private final static int AREA_CELLS_MIN = 8;
	/**
	 * Areas with fewer cells than this are dissolved by deleteLittleAreas, which makes
	 * createNewMap grow the map again.
	 */
	private final static int AREAS_CELL_DELETE_LIMIT = 6;
	private final static int DICES_PER_AREA = 3;
	
	/**
	 * Upper bound on an area's dice; allocateDices stops adding to an area once it is reached.
	 */
	public static final int STRENGTH_PER_AREA_MAX = 8;
	
	private final HexagonFightGameConfig config;
	/**
	 * Both lists are also stored in the config through setCells and setAreas, so getCellByCoords
	 * and other readers work on the same instances.
	 */
	private List<HexagonFightCell> cells;
	private List<HexagonFightArea> areas;
	
	/**
	 * Seeded from the nanosecond clock, so each generated map differs between runs and cannot be
	 * replayed.
	 */
	private final Random randomSrc = new Random(System.nanoTime());
	
	public HexagonFightMapCreator(HexagonFightGameConfig config) {
		super();
		this.config = config;
	}

	/**
	 * A predefined map takes precedence over the grid size; with neither present nothing is built
	 * and the previous areas stay as they were.
	 */
	public void createNewMap() {
		if(config != null) {
			if(config.getMap() != null) {
				// there is a predefined map to read
				readMap();
			}
			else if(config.getMapCellsWidth() != 0 && config.getMapCellsHeight() != 0) {
				// build boundary array
				areas = new ArrayList<HexagonFightArea>();
				config.setAreas(areas);
				fillCellList();
				int deletedAreas;
				// Each pass grows areas from the borders of those that survive; deleting small
				// areas frees cells, so the loop repeats until a pass deletes none, e.g. if the
				// second pass removes one five-cell area, a third pass regrows into its cells.
				do {
					boundCellsToAreas();
					deletedAreas = deleteLittleAreas();
					mapSingleCells();
				}
				while(deletedAreas > 0);
				// Bounds and neighbor links are computed once, after the final layout is fixed.
				setAreaPosition();
				setAreaNeighbors();
			}
		}
	}
	
	/**
	 * Keeps the configured areas but copies the list into a fresh ArrayList written back to the
	 * config, so later removals do not touch the caller's list; with no stored areas it builds a
	 * new map.
	 */
	public void recreateMap() {
		if(config != null) {
			if(config.getAreas() != null && !config.getAreas().isEmpty()) {
				areas = new ArrayList<HexagonFightArea>(config.getAreas());
				config.setAreas(areas);
			}
			else {
				// generate a new map
				createNewMap();
			}
		}
	}

	/**
	 * Read predefined map and create game areas regarding to it.
	 */
	private void readMap() {
		areas = new ArrayList<HexagonFightArea>();
		config.setAreas(areas);
		// The grid size is derived from the coordinates first, because fillCellList and
		// getCellByCoords depend on the configured width and height.
		setMapSize();
		fillCellList();
		// Each array lists one area as flat column,row pairs, so its length must be even;
		// coordinates outside the grid are logged and skipped.
		for(int[] mapCells : config.getMap()) {
			// map cells
			HexagonFightArea area = new HexagonFightArea();
			areas.add(area);
			for(int i = 0; i < mapCells.length; i += 2) {
				int column = mapCells[i];
				int row = mapCells[i + 1];
				HexagonFightCell cell = getCellByCoords(row, column);
				if(cell != null) 
					cell.connectToArea(area);
				else
					LOGGER.error("readMap: wrong cell row <" + row + "> column <" + column +">");
			}
			// checkArea needs a cell whose six neighbors all belong to this area; an area without
			// one is disconnected and dropped.
			if(!checkArea(area)) {
				// remove areas without a valid centre
				areas.remove(area);
			}
		}
		setAreaPosition();
		setAreaNeighbors();
	}
	
	/**
	 * Width and height are the largest column and row plus one, since coordinates start at zero;
	 * pairs reaching column 9 and row 6 give a grid 10 wide and 7 high.
	 */
	private void setMapSize() {
		int maxColumn = 0;
		int maxRow = 0;
		for(int[] mapCells : config.getMap()) {
			// map cells
			for(int i = 0; i < mapCells.length; i += 2) {
				int column = mapCells[i];
				int row = mapCells[i + 1];
				if(row > maxRow) maxRow = row;
				if(column > maxColumn) maxColumn = column;
			}
		}
		config.setMapCellsWidth(maxColumn + 1);
		config.setMapCellsHeight(maxRow + 1);
		LOGGER.debug("setMapSize: map width <" + config.getMapCellsWidth() + "> height <" + config.getMapCellsHeight() + ">");
	}

	/**
	 * Existing ownerships are cleared first, which also resets each area's dice to zero, so
	 * calling this again deals a fresh distribution.
	 */
	public void initPlayers() {
		if(config != null) {
			if(config.getPlayers() != null && !config.getPlayers().isEmpty()) {
				for(HexagonFightPlayer player : config.getPlayers()) {
					player.clearAreas();
				}
			}
			boundAreasToPlayers();
			allocateDices();
		}
	}

	/**
	 * Cells are numbered in row-major order, so a cell's index equals row times width plus column,
	 * the same formula getCellByCoords uses.
	 */
	private void fillCellList() {
		cells = new ArrayList<HexagonFightCell>();
		// The list is registered before the neighbor pass because getCellByCoords reads the cells
		// through the config.
		config.setCells(cells);
		int row = -1;
		int column = -1;
		for(int i = 0; i < config.getMapCellsMax(); i++) {
			if((i % config.getMapCellsWidth()) == 0) {
				row++;
				column = 0;
			}
			else column++;
			cells.add(new HexagonFightCell(i, row, column));
		}
		
		// Neighbors are linked only after all cells exist, so lookups can reach later cells; a
		// cell already holding six neighbors is skipped.
		for(HexagonFightCell cell : cells) {
			if(cell.getNeighborsSize() == HexagonFightUtils.CELL_DIRECTIONS) continue;
			List<Point> foundNeighbors = HexagonFightUtils.getNeighborCells(cell.getRow(), cell.getColumn(), config.getMapCellsWidth(), config.getMapCellsHeight());
			for(Point neighborCoords : foundNeighbors) {
				// Point stores the column as x and the row as y.
				HexagonFightCell neighbor = getCellByCoords(neighborCoords.y, neighborCoords.x);
				cell.addNeighbor(neighbor);
			}

		}
	}
	
	private HexagonFightCell getCellByCoords(int row, int column) {
		return HexagonFightUtils.getCellByCoords(row, column, config);
	}

	/**
	 * Map the map area cell elements to player areas. 
	 */
	private void boundCellsToAreas() {
		int cellCount = config.getMapCellsMax();
		// create cell set
		int cellWeights[] = new int[cellCount];
		for(int i = 0; i < cellCount; i++) {
			cellWeights[i] = i;
		}
		// mix weights / randomize cell selection
		for(int i = 0; i < cellCount; i++) {
			Integer randomIdx = randomSrc.nextInt(cellCount);
			Integer temp = cellWeights[i];
			cellWeights[i] = cellWeights[randomIdx];
			cellWeights[randomIdx] = temp;
		}
		// collect cells to start new areas from
		List<HexagonFightCell> startCells = findStartCells();
		int maxAreas = config.getAreasMax();
		// Each round picks the best free start cell, drops it together with null or already
		// claimed candidates, and grows a new area from it; the free cells around that area join
		// the candidates, until the area maximum is reached or no free candidate is left.
		do {
			Integer minWeight = null;
			HexagonFightCell minCell = null;
			List<HexagonFightCell> toRemoveList = new ArrayList<HexagonFightCell>();
			for(int j = 0; j < startCells.size(); j++) {
				HexagonFightCell startCell = startCells.get(j);
				if(startCell != null && !startCell.hasArea()) {
					Integer nextWeight = cellWeights[startCell.getIdx()];
					if(minWeight == null || nextWeight <= minWeight) {
						minWeight = nextWeight;
						minCell = startCell;
					}
				}
				else toRemoveList.add(startCell);
			}
			if(minCell == null) return;
			toRemoveList.add(minCell);
			startCells.removeAll(toRemoveList);
			List<HexagonFightCell> newStartCells = createNewArea(minCell, cellWeights);
			startCells.addAll(newStartCells);
		}
		while(areas.size() < maxAreas);
	}

	/**
	 * The very first area starts at a random cell; after that every free cell adjacent to an
	 * existing area is a candidate, listed once.
	 */
	private List<HexagonFightCell> findStartCells() {
		List<HexagonFightCell> startCells = new ArrayList<HexagonFightCell>();
		if(areas.isEmpty()) {
			int firstIdx = randomSrc.nextInt(cells.size());
			startCells.add(cells.get(firstIdx));
		}
		else {
			// find open cells around existing areas
			for(HexagonFightArea area : areas) {
				for(HexagonFightCell cell : area.getCells()) {
					if(cell.getNeighborsSize() == 0) continue;
					for(HexagonFightCell neighbor : cell.getNeighbors()) {
						if(!neighbor.hasArea()) {
							if(!startCells.contains(neighbor)) startCells.add(neighbor);
						}
					}
				}
			}
		}
		
		return startCells;
	}

	/**
	 * Create a new boundary area beginning by a start cell.
	 */
	private List<HexagonFightCell> createNewArea(HexagonFightCell startCell, int[] cellWeights) {
		HexagonFightArea area = new HexagonFightArea();
		areas.add(area);
		
		List<HexagonFightCell> nextCells = new ArrayList<HexagonFightCell>();
		Integer areaSize = 0;
		Integer minWeight;
		HexagonFightCell minCell;
		HexagonFightCell nextCell = startCell;
		// Grows the area one cell at a time, always taking the frontier cell with the lowest
		// weight, until it has AREA_CELLS_MIN cells or the frontier is empty.
		do {
			nextCell.connectToArea(area);
			areaSize++;
			nextCells.remove(nextCell);
			// collect next cells
			for(HexagonFightCell neighbor : nextCell.getNeighbors()) {
				if(!neighbor.hasArea() && !nextCells.contains(neighbor))
					nextCells.add(neighbor);
			}
			minWeight = null;
			minCell = null;
			
			for(int i = 0; i < nextCells.size(); i++) {
				HexagonFightCell cell = nextCells.get(i);
				Integer weight = cellWeights[cell.getIdx()];
				if(minWeight == null || weight <= minWeight) {
					minWeight = weight;
					minCell = cell;
				}
			}
			if(minCell != null) nextCell = minCell;
		}
		while(minCell != null && areaSize < AREA_CELLS_MIN);
		
		// add the remaining border cells to the area and collect their free neighbors
		List<HexagonFightCell> newStartCells = new ArrayList<HexagonFightCell>();
		// The whole remaining frontier is claimed too, so an area holds its core cells plus that
		// ring; the free cells beyond the ring become start candidates.
		for(HexagonFightCell cell : nextCells) {
			cell.connectToArea(area);
			for(HexagonFightCell neighbor : cell.getNeighbors()) {
				if(!neighbor.hasArea() && !newStartCells.contains(neighbor))
					newStartCells.add(neighbor);
			}
		}
		
		// A failed area is dissolved and yields no new candidates, so growth continues only from
		// other areas.
		if(!checkArea(area)) {
			// remove areas without a valid centre
			areas.remove(area);
			newStartCells = new ArrayList<HexagonFightCell>();
		}
		return newStartCells;
	}

	/**
	 * Scores cells by how deep inside the area they sit and picks the highest as centre: first
	 * each cell counts its neighbors in the same area, then each of three rounds keeps only cells
	 * scoring at least six (in round one, all six neighbors inside) and adds the previous scores
	 * of those neighbors still kept, e.g. an interior cell whose neighbors scored 6, 6, 4, 4, 3
	 * and 3 reaches 6 plus 26, or 32, after round one.
	 */
	private boolean checkArea(HexagonFightArea area) {
		Map<HexagonFightCell, Integer> cellSet = new HashMap<HexagonFightCell, Integer>();
		for(HexagonFightCell cell : area.getCells()) {
			Integer neighbors = 0;
			for(HexagonFightCell neighbor : cell.getNeighbors()) {
				if(area.equals(neighbor.getArea())) neighbors++;
			}
			cellSet.put(cell, neighbors);
		}
		for(int i = 0; i < 3; i++) {
			Map<HexagonFightCell, Integer> checkedSet = new HashMap<HexagonFightCell, Integer>();
			for(HexagonFightCell cell : cellSet.keySet()) {
				Integer neighbors = cellSet.get(cell);
				if(neighbors >= HexagonFightUtils.CELL_DIRECTIONS) {
					for(HexagonFightCell neighbor : cell.getNeighbors()) {
						if(area.equals(neighbor.getArea())) {
							Integer neighborNeighbor = cellSet.get(neighbor);
							if(neighborNeighbor != null)
								neighbors += neighborNeighbor;
						}
					}
					checkedSet.put(cell, neighbors);
				}
			}
			cellSet = checkedSet;
		}
		// With no interior cell left the area gets no centre and its cells are released; among
		// equal top scores the first one reached in HashMap order wins.
		if(!cellSet.isEmpty()) {
			Integer checkedNeighbors = 0;
			HexagonFightCell center = null;
			for(HexagonFightCell cell : cellSet.keySet()) {
				Integer neighbors = cellSet.get(cell);
				if(neighbors > checkedNeighbors || center == null) {
					checkedNeighbors = neighbors;
					center = cell;
				}
			}
			area.setCenter(center);
			return true;
		}
		area.disconnectCells();
		return false;
	}

	/**
	 * Returns how many areas were removed; removal happens after the loop so the list is not
	 * changed while being iterated.
	 */
	private int deleteLittleAreas() {
		List<HexagonFightArea> deleteAreaList = new ArrayList<HexagonFightArea>();
		for(HexagonFightArea area : areas) {
			if(area.getCellCount() < AREAS_CELL_DELETE_LIMIT) {
				// delete tiny areas
				area.disconnectCells();
				deleteAreaList.add(area);
			}
		}
		areas.removeAll(deleteAreaList);
		return deleteAreaList.size();
	}

	/**
	 * A free cell whose neighbors are all claimed could never start or join an area, so it is
	 * given to the area of its last neighbor in direction order.
	 */
	private void mapSingleCells() {
		for(HexagonFightCell cell : cells) {
			if(cell.hasArea()) continue;
			HexagonFightArea singleArea = null;
			boolean singleCell = true;
			for(HexagonFightCell neighbor : cell.getNeighbors()) {
				if(!neighbor.hasArea()) {
					singleCell = false;
					break;
				}
				else singleArea = neighbor.getArea();
			}
			if(singleCell) cell.connectToArea(singleArea);
		}
	}
	
	/**
	 * Stores each area's bounding box as leftmost column, top row, rightmost column and bottom
	 * row.
	 */
	private void setAreaPosition() {
		for(HexagonFightArea area : areas) {
			Integer columnLeft = null;
			Integer columnRight = null;
			Integer rowTop = null;
			Integer rowBottom = null;
			for(HexagonFightCell cell : area.getCells()) {
				if(columnLeft == null || columnLeft > cell.getColumn()) columnLeft = cell.getColumn();
				if(columnRight == null || columnRight < cell.getColumn()) columnRight = cell.getColumn();
				if(rowTop == null || rowTop > cell.getRow()) rowTop = cell.getRow();
				if(rowBottom == null || rowBottom < cell.getRow()) rowBottom = cell.getRow();
			}
			area.setPosition(columnLeft, rowTop, columnRight, rowBottom);
		}
	}
	
	/**
	 * Adds the area of every cross-border neighbor cell, so the same neighbouring area is passed
	 * once per touching cell pair.
	 */
	private void setAreaNeighbors() {
		for(HexagonFightArea area : areas) {
			for(HexagonFightCell cell : area.getCells()) {
				for(HexagonFightCell neighbor : cell.getNeighbors()) {
					if(!cell.getArea().equals(neighbor.getArea()))
						area.addNeighbor(neighbor.getArea());
				}
			}
		}
	}

	/**
	 * Deals areas in player order, each a random remaining area, calling increaseDices on it once;
	 * five areas and two players give three to the first and two to the second, and at least one
	 * area is needed because Random.nextInt(0) throws.
	 */
	private void boundAreasToPlayers() {
		// for each player
		if(config.getPlayers() == null || config.getPlayers().isEmpty()) return;
		Integer nextPlayer = 0;
		List<HexagonFightArea> unboundAreas = new ArrayList<HexagonFightArea>(areas);
		do {
			// next area
			Integer nextIdx = randomSrc.nextInt(unboundAreas.size());
			HexagonFightArea area = unboundAreas.get(nextIdx);
			config.getPlayers().get(nextPlayer).connectToArea(area);
			area.increaseDices();
			unboundAreas.remove(area);
			// next player
			nextPlayer++;
			if(nextPlayer >= config.getPlayers().size()) nextPlayer = 0;
		}
		while(unboundAreas.size() > 0);
	}

	/**
	 * Allocate available dices to player areas.
	 */
	private void allocateDices() {
		// for each player
		if(config.getPlayers() == null || config.getPlayers().isEmpty()) return;
		// Hands out twice the area count in single dice, turn by turn; a player whose areas all
		// hold STRENGTH_PER_AREA_MAX loses that turn's die, and ten areas with three players give
		// seven turns to the first two players and six to the third.
		Integer nextPlayer = 0;
		int dicesToSet = areas.size() * 2;
		for(int i = 0; i < dicesToSet; i++) {
			HexagonFightPlayer player = config.getPlayers().get(nextPlayer);
			// find all areas of player with free dice position
			List<HexagonFightArea> nextAreaSet = new ArrayList<HexagonFightArea>();
			if(player.getAreas() != null && !player.getAreas().isEmpty()) {
				for(HexagonFightArea area : player.getAreas()) {
					if(area.getDices() < HexagonFightMapCreator.STRENGTH_PER_AREA_MAX) 
						nextAreaSet.add(area);
				}
				if(!nextAreaSet.isEmpty()) {
					// set single dice
					HexagonFightArea nextArea = nextAreaSet.get(randomSrc.nextInt(nextAreaSet.size()));
					nextArea.increaseDices();
				}
			}
			// next player
			nextPlayer++;
			if(nextPlayer >= config.getPlayers().size()) nextPlayer = 0;
		}
	}
}
