/*
 * Holds the setup and the shared state of one match: map size, players, areas, cells, the raw map
 * grid, round mode, difficulty, display flags and a colour per player. The game and the map
 * creator read and change the same lists through this object. The two enums turn numeric ids into
 * constants by ordinal position. clone creates new lists but shares their elements and the map
 * array.
 */
package de.bravotix.hexagonfight.game;

import android.graphics.Color;

import de.bravotix.hexagonfight.configuration.ConfigurationUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class HexagonFightGameConfig implements Serializable {

	private static final long serialVersionUID = 7524434257388570798L;

	public static enum GameRoundMode {
		CIRCLE, STAIRS;

		/**
		 * Maps an id to the constant at that ordinal, so 0 gives CIRCLE and 1 gives STAIRS, while
		 * negative or larger ids give null; intValue truncates, so 1.9 also gives STAIRS.
		 */
		public static GameRoundMode byId(final Number id) {
			return id.intValue() < 0 || id.intValue() >= GameRoundMode.values().length ? null : GameRoundMode.values()[id.intValue()];
		}
	}

	public static enum DifficultyLevel {
		BORING, EASY, NORMAL, HARD, THEY_DONT_LIKE_ME;

		/**
		 * Same mapping by ordinal: 0 gives BORING, 4 gives THEY_DONT_LIKE_ME, and anything outside
		 * 0..4 gives null.
		 */
		public static DifficultyLevel byId(final Number id) {
			return id.intValue() < 0 || id.intValue() >= DifficultyLevel.values().length ? null : DifficultyLevel.values()[id.intValue()];
		}
	}

	/**
	 * Source used for shuffling the player order.
	 */
	private final Random randomSrc = new Random(System.nanoTime());

	private int mapCellsWidth = ConfigurationUtil.MAP_CELLS_WIDTH_DEFAULT;
	private int mapCellsHeight = ConfigurationUtil.MAP_CELLS_HEIGHT_DEFAULT;

	private List<HexagonFightPlayer> players;
	private List<HexagonFightArea> areas;
	private List<HexagonFightCell> cells;

	private GameRoundMode roundMode = GameRoundMode.CIRCLE;
	private Long computerSelectDelay = ConfigurationUtil.COMPUTER_SELECT_DELAY_DEFAULT;

	private float zoomFactor = 1.0F;
	private int cellRadius = 8;
	private int[][] map;

	private DifficultyLevel difficultyLevel = DifficultyLevel.NORMAL;

	private boolean tutorialMode = false;
	private boolean showDicesSeekBar = false;
	private boolean superUser = false;

	/**
	 * Keyed by player object, so lookups depend on HexagonFightPlayer equality and hashing; clone
	 * copies the entries into the new config's own map.
	 */
	private final Map<HexagonFightPlayer, Integer> playerColors;

	public HexagonFightGameConfig() {
		this.playerColors = new HashMap<HexagonFightPlayer, Integer>();
	}

	public int getMapCellsWidth() {
		return mapCellsWidth;
	}

	public void setMapCellsWidth(int mapCellsWidth) {
		this.mapCellsWidth = mapCellsWidth;
	}

	public int getMapCellsHeight() {
		return mapCellsHeight;
	}

	public void setMapCellsHeight(int mapCellsHeight) {
		this.mapCellsHeight = mapCellsHeight;
	}

	public int getMapCellsMax() {
		return this.mapCellsWidth * this.mapCellsHeight;
	}

	/**
	 * Allows one area per 30 cells using integer division: 300 cells give 10 and 59 give 1, and
	 * maps under 30 cells, which would give 0, are raised to 1.
	 */
	public int getAreasMax() {
		int max = Math.round(this.getMapCellsMax() / 30);
		if (max <= 0) {
			max = 1;
		}
		return max;
	}

	public boolean isTutorialMode() {
		return tutorialMode;
	}

	public void setTutorialMode(boolean tutorialMode) {
		this.tutorialMode = tutorialMode;
	}

	public boolean isShowDicesSeekBar() {
		return showDicesSeekBar;
	}

	public void setShowDicesSeekBar(boolean showDicesSeekBar) {
		this.showDicesSeekBar = showDicesSeekBar;
	}

	public boolean isSuperUser() {
		return superUser;
	}

	public void setSuperUser(boolean superUser) {
		this.superUser = superUser;
	}

	public GameRoundMode getRoundMode() {
		return roundMode;
	}

	public void setRoundMode(GameRoundMode roundMode) {
		this.roundMode = roundMode;
	}

	public Long getComputerSelectDelay() {
		return computerSelectDelay;
	}

	public void setComputerSelectDelay(Long computerSelectDelay) {
		this.computerSelectDelay = computerSelectDelay;
	}

	public float getZoomFactor() {
		return zoomFactor;
	}

	public void setZoomFactor(float zoomFactor) {
		this.zoomFactor = zoomFactor;
	}

	public int getCellRadius() {
		return cellRadius;
	}

	public void setCellRadius(int cellRadius) {
		this.cellRadius = cellRadius;
	}

	public DifficultyLevel getDifficultyLevel() {
		return difficultyLevel;
	}

	public void setDifficultyLevel(DifficultyLevel difficultyLevel) {
		this.difficultyLevel = difficultyLevel;
	}

	public List<HexagonFightPlayer> getPlayers() {
		return this.players;
	}

	public void setPlayers(List<HexagonFightPlayer> players) {
		this.players = players;
	}

	public void addPlayer(HexagonFightPlayer player) {
		if (player != null) {
			if (this.players == null) {
				this.players = new ArrayList<HexagonFightPlayer>();
			}
			this.players.add(player);
		}
	}

	public List<HexagonFightArea> getAreas() {
		return this.areas;
	}

	public void setAreas(List<HexagonFightArea> areas) {
		this.areas = areas;
	}

	public List<HexagonFightCell> getCells() {
		return this.cells;
	}

	public void setCells(List<HexagonFightCell> cells) {
		this.cells = cells;
	}

	public List<Integer> getDefaultColors() {
		return HexagonFightUtils.DEFAULT_COLORS;
	}

	public void setPlayerColor(HexagonFightPlayer player, Integer color) {
		if (player != null) {
			this.playerColors.put(player, color);
		}
	}

	/**
	 * Falls back to black for players that have no colour entry, including null.
	 */
	public Integer getPlayerColor(HexagonFightPlayer player) {
		final Integer color = this.playerColors.get(player);
		return color == null ? Color.BLACK : color;
	}

	/**
	 * Assigns the default colours in list order and wraps with modulo, so with 5 colours and 7
	 * players, players 5 and 6 reuse colours 0 and 1.
	 */
	public void setPlayersColor() {
		if (this.players != null && !this.players.isEmpty()) {
			int i = 0;
			for (HexagonFightPlayer player : this.players) {
				this.setPlayerColor(player, HexagonFightUtils.DEFAULT_COLORS.get(i));
				i = (i + 1) % HexagonFightUtils.DEFAULT_COLORS.size();
			}
		}
	}

	/**
	 * Shuffles the list in place and then renumbers each player's idx to its new position, which
	 * onHumanSelect relies on when comparing owners with the active index.
	 */
	public void randomizePlayersOrder() {
		if (this.players != null && !this.players.isEmpty()) {
			Collections.shuffle(this.players, this.randomSrc);

			int counter = 0;
			for (HexagonFightPlayer player : this.players) {
				player.setIdx(counter);
				counter++;
			}
		}
	}

	/**
	 * The lists are new, but they hold the same player, area and cell objects, and the map array
	 * is the same reference, so changes to those objects show in both configs.
	 */
	@Override
	public HexagonFightGameConfig clone() {
		HexagonFightGameConfig config = new HexagonFightGameConfig();

		config.setAreas(this.copyList(this.areas));
		config.setCells(this.copyList(this.cells));
		config.setPlayers(this.copyList(this.players));
		config.setMapCellsHeight(this.mapCellsHeight);
		config.setMapCellsWidth(this.mapCellsWidth);
		config.setRoundMode(this.roundMode);
		config.setComputerSelectDelay(this.computerSelectDelay);
		config.setZoomFactor(this.zoomFactor);
		config.setCellRadius(this.cellRadius);
		config.setDifficultyLevel(this.difficultyLevel);
		config.setShowDicesSeekBar(this.showDicesSeekBar);
		config.setSuperUser(this.superUser);
		config.setTutorialMode(this.tutorialMode);
		config.setMap(this.map);
		config.playerColors.putAll(this.playerColors);

		return config;
	}

	/**
	 * Shallow copy; null stays null.
	 */
	private <T> List<T> copyList(List<T> list) {
		return list == null ? null : new ArrayList<T>(list);
	}

	public int[][] getMap() {
		return map;
	}

	public void setMap(int[][] map) {
		this.map = map;
	}

	public void clearMap() {
		this.map = null;
	}

	/**
	 * Counts living players and subtracts one if any living player is human; with 4 alive
	 * including 1 human it returns 3, and with 3 alive including 2 humans it returns 2.
	 */
	public int getPlayerSize() {
		int counter = 0;
		if (this.players != null && !this.players.isEmpty()) {
			int humans = 0;
			for (final HexagonFightPlayer p : this.players) {
				if (p.isNotDead()) {
					counter++;

					if (p.isHuman()) {
						humans++;
					}
				}
			}

			// one human player is not counted
			if (humans > 0) {
				counter--;
			}
		}
		return counter;
	}

}
