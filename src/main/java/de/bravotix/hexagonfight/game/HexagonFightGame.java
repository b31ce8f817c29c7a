/*
 * Runs one match of a dice-based territory game over the players, areas and cells held in a shared
 * config. start resets the turn order and creates the statistics, onNextPlayer advances the turn,
 * and attackArea settles a fight by rolling one die per die in each area. findAreaToAttack chooses
 * a computer move, and allocateStrength hands out reinforcement dice. Human clicks go through
 * onHumanSelect, which records a source area and then a target area until resetHumanSelect clears
 * them. start must run before a human attack, because attackArea writes to the statistics object
 * that start creates.
 */
package de.bravotix.hexagonfight.game;

import de.bravotix.hexagonfight.game.HexagonFightGameConfig.DifficultyLevel;
import de.bravotix.hexagonfight.game.HexagonFightGameConfig.GameRoundMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class HexagonFightGame {

	public static final int DICE_VALUE_MAX = 6;

	public enum GameState {
		START;
	}

	public enum SelectReturn {
		SELECT, DONT_SELECT, UNSELECT;
	}

	/**
	 * Direction in which onNextPlayer walks the player list; it flips to false only in STAIRS mode
	 * and back to true at the bottom.
	 */
	private boolean directionUp = true;

	private final Random randomSrc = new Random(System.nanoTime());

	/**
	 * Index into the config's player list; -1 means no turn has started, so getActivePlayer
	 * returns null and onHumanSelect accepts nothing.
	 */
	private int activePlayerIdx = -1;
	/**
	 * When true, onHumanSelect picks two adjacent areas of the active player instead of an own
	 * area and an enemy target.
	 */
	private boolean moveStrengthFlag = false;
	/**
	 * Human selection state, read through getHumanAreaFrom and getHumanAreaTo; the source is set
	 * first and the target only while a source exists.
	 */
	private HexagonFightArea humanAreaFrom;
	private HexagonFightArea humanAreaTo;

	private HexagonFightGameStatistic statistic;

	private final HexagonFightGameConfig config;

	public HexagonFightGame(HexagonFightGameConfig gameConfig) {
		super();
		this.config = gameConfig;
	}

	public void addPlayer(HexagonFightPlayer player) {
		if (this.config != null) {
			this.config.addPlayer(player);
		}
	}

	public void createNewMap() {
		final HexagonFightMapCreator mapCreator = new HexagonFightMapCreator(this.config);
		mapCreator.createNewMap();
		mapCreator.initPlayers();
	}

	public void recreateMap() {
		final HexagonFightMapCreator mapCreator = new HexagonFightMapCreator(this.config);
		mapCreator.recreateMap();
		mapCreator.initPlayers();
	}

	/**
	 * Puts the turn before the first player, so the next onNextPlayer yields index 0; playersTotal
	 * comes from getPlayerSize, which counts living players minus one if any of them is human.
	 */
	public void start() {
		this.activePlayerIdx = -1;
		this.directionUp = true;

		statistic = new HexagonFightGameStatistic();
		statistic.setStart(System.currentTimeMillis());
		statistic.setDifficultyLevel(this.config.getDifficultyLevel());
		statistic.setTutorial(this.config.isTutorialMode());
		statistic.setPlayersTotal(this.config.getPlayerSize());
	}

	/**
	 * Steps the index and wraps it by round mode; with 3 players CIRCLE gives 0,1,2,0,1 and STAIRS
	 * gives 0,1,2,2,1,0,0,1, so the end players move twice in a row. With no players it returns
	 * null and leaves the index unchanged.
	 */
	public HexagonFightPlayer onNextPlayer() {
		HexagonFightPlayer player = null;
		if (this.config != null && this.config.getPlayers() != null && !this.config.getPlayers().isEmpty()) {
			if (directionUp) {
				this.activePlayerIdx++;
			} else {
				this.activePlayerIdx--;
			}

			if (this.activePlayerIdx >= this.config.getPlayers().size()) {
				if (this.config.getRoundMode() == GameRoundMode.STAIRS) {
					this.activePlayerIdx = this.config.getPlayers().size() - 1;
					directionUp = false;
				} else {
					this.activePlayerIdx = 0;
				}
			}

			if (this.activePlayerIdx < 0) {
				this.activePlayerIdx = 0;
				directionUp = true;
			}

			player = this.config.getPlayers().get(activePlayerIdx);
		}
		return player;
	}

	/**
	 * Rolls one die per die of the attacking area and one per die of the defending area, and lets
	 * the result decide the winner. A win hands the target to the attacker through wasDefeatedBy;
	 * a loss leaves the attacker with a single die.
	 */
	public HexagonFightAttackResult attackArea(HexagonFightMove move) {
		final HexagonFightAttackResult result = new HexagonFightAttackResult(move);
		for (int i = 0; i < move.getFrom().getDices(); i++) {
			// nextInt(6) yields 0..5, so each die shows 1..6.
			int value = this.randomSrc.nextInt(DICE_VALUE_MAX) + 1;
			result.addDiceValue(value, true);
		}
		for (int i = 0; i < move.getTo().getDices(); i++) {
			int value = this.randomSrc.nextInt(DICE_VALUE_MAX) + 1;
			result.addDiceValue(value, false);
		}

		// The defender is read before the outcome is applied, so the dead check below refers to
		// the original owner even if the area changes hands.
		final HexagonFightPlayer defensePlayer = move.getTo().getPlayer();

		if (result.hasWon()) {
			move.getTo().wasDefeatedBy(move.getFrom());
		} else {
			move.getFrom().setDices(1);
		}

		// Only attacks by human players are counted, which requires that start has already created
		// the statistics.
		if (move.getFrom().getPlayer().isHuman()) {
			this.statistic.increaseAttack();
			if (result.hasWon()) {
				this.statistic.increaseConquered();
				if (defensePlayer.isDead()) {
					this.statistic.increaseDeadPlayers();
				}
			}
		}

		return result;
	}

	/**
	 * Ranks the players, looks for one dominant player, and collects moves from own areas holding
	 * more than one die into neighbouring foreign areas that hold no more dice. Moves are weighted
	 * and filtered by difficulty, then one entry is drawn uniformly, so repeated entries raise a
	 * move's chance. Returns null when nothing qualifies.
	 */
	public HexagonFightMove findAreaToAttack(HexagonFightPlayer activePlayer) {
		// A ranking counts the players ahead: those holding more dice, and earlier ones holding as
		// many. The player with the most dice has ranking 0.
		for (int i = 0; i < this.config.getPlayers().size(); i++) {
			this.config.getPlayers().get(i).setRanking(0);
		}

		// Total dice over all players, dead ones included; it is the basis of the dominance test
		// below.
		Integer areaDiceSum = 0;
		for (HexagonFightPlayer player : this.config.getPlayers()) {
			areaDiceSum += player.getAreaDices();
		}
		HexagonFightPlayer currentPlayer;
		HexagonFightPlayer otherPlayer;
		for (int i = 0; i < this.config.getPlayers().size() - 1; i++) {
			currentPlayer = this.config.getPlayers().get(i);
			for (int j = i + 1; j < this.config.getPlayers().size(); j++) {
				otherPlayer = this.config.getPlayers().get(j);

				if (currentPlayer.getAreaDices() < otherPlayer.getAreaDices()) {
					currentPlayer.setRanking(currentPlayer.getRanking() + 1);
				} else {
					otherPlayer.setRanking(otherPlayer.getRanking() + 1);
				}
			}
		}

		// A player with more than two fifths of all dice counts as dominant; with 50 dice in play
		// 50*2/5 = 20, so 21 or more is needed. If two players qualify, the later one in the list
		// is kept.
		HexagonFightPlayer bigPlayer = null;
		for (int i = 0; i < this.config.getPlayers().size(); i++) {
			currentPlayer = this.config.getPlayers().get(i);
			if (currentPlayer.getAreaDices() > areaDiceSum * 2 / 5) {
				bigPlayer = currentPlayer;
			}
		}

		List<HexagonFightMove> areasToAttack = new ArrayList<HexagonFightMove>();

		int counterHuman = 0;
		int counterComputer = 0;
		List<HexagonFightMove> humanAreas = new ArrayList<HexagonFightMove>();
		List<HexagonFightMove> computerAreas = new ArrayList<HexagonFightMove>();
		for (HexagonFightArea area : activePlayer.getAreas()) {
			if (area.getDices() > 1) {
				for (HexagonFightArea neighbourArea : area.getNeighbors()) {
					// When a dominant player exists, others may only attack that player. The
					// dominant player attacks anyone, and on BORING a human dominant player does
					// not restrict anyone. Invisible owners and targets with more dice are never
					// chosen.
					if (!activePlayer.equals(neighbourArea.getPlayer())
							&& !neighbourArea.getPlayer().isInvisible()
							&& (bigPlayer == null || bigPlayer.equals(activePlayer) || bigPlayer.equals(neighbourArea.getPlayer()) || (this.config
									.getDifficultyLevel() == DifficultyLevel.BORING && bigPlayer.isHuman()))
							&& neighbourArea.getDices() <= area.getDices()) {

						// On a tie in dice, if neither side has ranking 0, the move is dropped
						// when Math.random()*10 <= 1, so about one time in ten.
						if (neighbourArea.getDices() == area.getDices()) {
							otherPlayer = neighbourArea.getPlayer();

							// falls ich oder das gegnerische Spielerfeld einen
							// niedrigen Rang haben
							if (activePlayer.getRanking() != 0 && otherPlayer.getRanking() != 0) {
								// loose probability
								if (Math.random() * 10 <= 1) {
									continue;
								}
							}
						}

						HexagonFightMove move = new HexagonFightMove(area, neighbourArea);
						areasToAttack.add(move);
						if (neighbourArea.getPlayer().isHuman()) {
							counterHuman++;
							humanAreas.add(move);
						} else {
							counterComputer++;
							computerAreas.add(move);
						}

						// EASY adds moves against computers twice more and HARD adds moves against
						// humans twice more. On HARD, one human target and one computer target
						// give four entries, and the human is picked 3 times in 4.
						if (this.config.getDifficultyLevel() == DifficultyLevel.EASY && !neighbourArea.getPlayer().isHuman()) {
							areasToAttack.add(move);
							areasToAttack.add(move);
							counterComputer += 2;
						} else if (this.config.getDifficultyLevel() == DifficultyLevel.HARD && neighbourArea.getPlayer().isHuman()) {
							areasToAttack.add(move);
							areasToAttack.add(move);
							counterHuman += 2;
						}
					}
				}
			}
		}

		// removeAll drops every copy, so BORING never attacks humans while a computer target
		// exists, and THEY_DONT_LIKE_ME never attacks computers while a human target exists.
		if (this.config.getDifficultyLevel() == DifficultyLevel.BORING && counterComputer > 0) {
			areasToAttack.removeAll(humanAreas);
		} else if (this.config.getDifficultyLevel() == DifficultyLevel.THEY_DONT_LIKE_ME && counterHuman > 0) {
			areasToAttack.removeAll(computerAreas);
		}

		return areasToAttack.isEmpty() ? null : areasToAttack.get(this.randomSrc.nextInt(areasToAttack.size()));
	}

	public HexagonFightCell getCellByCoords(final int row, final int column) {
		return HexagonFightUtils.getCellByCoords(row, column, this.config);
	}

	/**
	 * Gives calculateDicesToSet single dice to random own areas below STRENGTH_PER_AREA_MAX,
	 * dropping an area as soon as it is full. Once all areas are full, the remaining dice are not
	 * placed.
	 */
	public void allocateStrength(HexagonFightPlayer player) {
		final int dicesToSet = player.calculateDicesToSet();
		List<HexagonFightArea> playerAreas = new ArrayList<HexagonFightArea>();
		for (HexagonFightArea area : player.getAreas()) {
			if (area.getDices() < HexagonFightMapCreator.STRENGTH_PER_AREA_MAX) {
				playerAreas.add(area);
			}
		}

		for (int i = 0; i < dicesToSet && !playerAreas.isEmpty(); i++) {
			HexagonFightArea randomArea = playerAreas.get(this.randomSrc.nextInt(playerAreas.size()));
			randomArea.increaseDices();
			if (randomArea.getDices() == HexagonFightMapCreator.STRENGTH_PER_AREA_MAX) {
				playerAreas.remove(randomArea);
			}
		}
	}

	/**
	 * Returns SELECT when the area becomes source or target, UNSELECT when the current source is
	 * clicked again, and DONT_SELECT otherwise. Ownership is checked by comparing the owner's
	 * getIdx with activePlayerIdx, so each player's idx must equal its list position, as
	 * randomizePlayersOrder keeps it.
	 */
	public SelectReturn onHumanSelect(HexagonFightArea area) {
		SelectReturn selectReturn = SelectReturn.DONT_SELECT;

		if (area != null && this.activePlayerIdx >= 0) {
			final List<HexagonFightPlayer> players = this.getPlayers();
			if (players != null && !players.isEmpty()) {
				final HexagonFightPlayer currentPlayer = players.get(this.activePlayerIdx);
				if (!currentPlayer.isHuman()) {
					selectReturn = SelectReturn.DONT_SELECT;
				} else {
					selectReturn = SelectReturn.SELECT;

					// In this mode the source and target must both belong to the active player and
					// be neighbours; their dice counts are not checked.
					if (this.moveStrengthFlag) {
						if (this.humanAreaFrom == null) {
							if (area.getPlayer().getIdx() != this.activePlayerIdx) {
								selectReturn = SelectReturn.DONT_SELECT;
							} else {
								// set from
								this.humanAreaFrom = area;
							}
						} else {
							if (this.humanAreaFrom == area) {
								// unset from
								this.humanAreaFrom = null;
								selectReturn = SelectReturn.UNSELECT;
							} else if (area.getPlayer().getIdx() != this.activePlayerIdx) {
								selectReturn = SelectReturn.DONT_SELECT;
							} else if (!area.getNeighbors().contains(humanAreaFrom)) {
								selectReturn = SelectReturn.DONT_SELECT;
							} else {
								// set to
								this.humanAreaTo = area;
							}
						}
					} else {
						// standard select
						if (this.humanAreaFrom == null) {
							if (area.getPlayer().getIdx() != this.activePlayerIdx) {
								selectReturn = SelectReturn.DONT_SELECT;
							} else if (area.getDices() == 1) {
								selectReturn = SelectReturn.DONT_SELECT;
							} else if (!area.hasEnemyNeighbors()) {
								selectReturn = SelectReturn.DONT_SELECT;
							} else {
								// set from
								this.humanAreaFrom = area;
							}
						} else {
							if (this.humanAreaFrom == area) {
								// unset from
								this.humanAreaFrom = null;
								selectReturn = SelectReturn.UNSELECT;
							} else if (area.getPlayer().getIdx() == this.activePlayerIdx) {
								selectReturn = SelectReturn.DONT_SELECT;
							} else if (!area.getNeighbors().contains(humanAreaFrom)) {
								selectReturn = SelectReturn.DONT_SELECT;
							} else if (area.getPlayer().isInvisible()) {
								selectReturn = SelectReturn.DONT_SELECT;
							} else {
								// set to
								this.humanAreaTo = area;
							}
						}
					}
				}
			}
		}

		return selectReturn;
	}

	public void resetHumanSelect() {
		this.humanAreaFrom = null;
		this.humanAreaTo = null;
	}

	/**
	 * True as soon as any player is not dead; false for a missing or empty list.
	 */
	public boolean arePlayersAlive() {
		boolean alive = false;

		if (this.config != null && this.config.getPlayers() != null && !this.config.getPlayers().isEmpty()) {
			for (HexagonFightPlayer player : this.config.getPlayers()) {
				alive = !player.isDead();
				if (alive) {
					break;
				}
			}
		}

		return alive;
	}

	/**
	 * Like arePlayersAlive, but the active player is skipped; before the first turn there is no
	 * active player, so the result is false.
	 */
	public boolean areEnemiesAlive() {
		boolean alive = false;

		if (this.config != null && this.config.getPlayers() != null && !this.config.getPlayers().isEmpty()) {
			HexagonFightPlayer activePlayer = this.getActivePlayer();
			if (activePlayer != null) {
				for (HexagonFightPlayer player : this.config.getPlayers()) {
					if (activePlayer.equals(player)) {
						continue;
					}
					alive = !player.isDead();

					if (alive) {
						break;
					}
				}
			}
		}

		return alive;
	}

	public boolean areHumansAlive() {
		boolean alive = false;

		if (this.config != null && this.config.getPlayers() != null && !this.config.getPlayers().isEmpty()) {
			for (HexagonFightPlayer player : this.config.getPlayers()) {
				alive = player.isHuman() && !player.isDead();

				if (alive) {
					break;
				}
			}
		}

		return alive;
	}

	/**
	 * Dead human players count here, unlike areHumansAlive.
	 */
	public boolean hasHumanPlayers() {
		boolean found = false;

		if (this.config != null && this.config.getPlayers() != null && !this.config.getPlayers().isEmpty()) {
			for (HexagonFightPlayer player : this.config.getPlayers()) {
				found = player.isHuman();

				if (found) {
					break;
				}
			}
		}

		return found;
	}

	/**
	 * Null when no turn has started (index -1) or when the list has become shorter than the stored
	 * index.
	 */
	public HexagonFightPlayer getActivePlayer() {
		HexagonFightPlayer player = null;
		if (this.config != null && this.config.getPlayers() != null && !this.config.getPlayers().isEmpty()
				&& this.activePlayerIdx >= 0 && this.activePlayerIdx < this.config.getPlayers().size()) {
			player = this.config.getPlayers().get(this.activePlayerIdx);
		}

		return player;
	}

	public boolean isActivePlayerHuman() {
		final HexagonFightPlayer player = this.getActivePlayer();
		return player == null ? false : player.isHuman();
	}

	public boolean isActivePlayer(HexagonFightPlayer player) {
		final HexagonFightPlayer activePlayer = this.getActivePlayer();
		return activePlayer == null ? false : activePlayer.equals(player);
	}

	/**
	 * This and the following delegates return null or false when the game was built without a
	 * config.
	 */
	public List<HexagonFightPlayer> getPlayers() {
		return this.config == null ? null : this.config.getPlayers();
	}

	public void setPlayers(List<HexagonFightPlayer> players) {
		if (this.config != null) {
			this.config.setPlayers(players);
		}
	}

	public List<HexagonFightArea> getAreas() {
		return this.config == null ? null : this.config.getAreas();
	}

	public List<HexagonFightCell> getCells() {
		return this.config == null ? null : this.config.getCells();
	}

	public HexagonFightArea getHumanAreaFrom() {
		return humanAreaFrom;
	}

	public HexagonFightArea getHumanAreaTo() {
		return humanAreaTo;
	}

	public HexagonFightGameConfig getConfig() {
		return this.config;
	}

	public boolean isTutorialMode() {
		return this.config == null ? false : this.config.isTutorialMode();
	}

	public HexagonFightGameStatistic getStatistic() {
		return statistic;
	}

	public boolean isMoveStrengthFlag() {
		return moveStrengthFlag;
	}

	/**
	 * Changing the mode keeps any current source and target selection.
	 */
	public void setMoveStrengthFlag(boolean moveStrengthFlag) {
		this.moveStrengthFlag = moveStrengthFlag;
	}
}
