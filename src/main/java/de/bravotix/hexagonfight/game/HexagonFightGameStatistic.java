/*
 * Collects the figures of one match: start and end times, a win flag, counters for attacks,
 * conquests and eliminated players, and the difficulty and tutorial setting the match ran with.
 * HexagonFightGame.start creates it and fills in the settings, and attackArea raises the counters
 * only for attacks made by human players.
 */
package de.bravotix.hexagonfight.game;

public class HexagonFightGameStatistic {

	/**
	 * Epoch milliseconds, null until set; start is set from System.currentTimeMillis when the game
	 * starts.
	 */
	private Long end;
	private Long start;

	// did the game succeed?
	private boolean won = true;

	// counter
	private int areasAttacked = 0;
	private int areasConquered = 0;
	private boolean tutorial = false;
	private HexagonFightGameConfig.DifficultyLevel difficultyLevel = HexagonFightGameConfig.DifficultyLevel.NORMAL;

	/**
	 * Set at start from getPlayerSize, so it counts living players minus one human.
	 */
	private int playersTotal = 0;
	private int playersKill = 0;

	public void increaseAttack() {
		this.areasAttacked++;
	}

	public void increaseConquered() {
		this.areasConquered++;
	}

	public void increaseDeadPlayers() {
		this.playersKill++;
	}

	/**
	 * Returns 0 while either time is missing; start 1000 and end 61000 give 60000 ms.
	 */
	public long getDuration() {
		return start == null || end == null ? 0 : end - start;
	}

	public Long getStart() {
		return start;
	}

	public void setStart(Long start) {
		this.start = start;
	}

	public Long getEnd() {
		return end;
	}

	public void setEnd(Long end) {
		this.end = end;
	}

	public boolean isWon() {
		return won;
	}

	public void setWon(boolean won) {
		this.won = won;
	}

	public int getAreasAttacked() {
		return areasAttacked;
	}

	public void setAreasAttacked(int areasAttacked) {
		this.areasAttacked = areasAttacked;
	}

	public int getAreasConquered() {
		return areasConquered;
	}

	public void setAreasConquered(int areasConquered) {
		this.areasConquered = areasConquered;
	}

	public boolean isTutorial() {
		return tutorial;
	}

	public void setTutorial(boolean tutorial) {
		this.tutorial = tutorial;
	}

	public HexagonFightGameConfig.DifficultyLevel getDifficultyLevel() {
		return this.difficultyLevel;
	}

	public void setDifficultyLevel(HexagonFightGameConfig.DifficultyLevel difficultyLevel) {
		this.difficultyLevel = difficultyLevel;
	}

	public int getPlayersTotal() {
		return this.playersTotal;
	}

	public void setPlayersTotal(int playersTotal) {
		this.playersTotal = playersTotal;
	}

	public int getPlayersKill() {
		return this.playersKill;
	}

	public void setPlayersKill(int playersKill) {
		this.playersKill = playersKill;
	}

	@Override
	public String toString() {
		// Lists only the times, the win flag and the two area counters.
		return "HexagonFightGameStatistic [start=" + start + ", end=" + end + ", won=" + won + ", areasAttacked=" + areasAttacked + ", areasConquered="
				+ areasConquered + "]";
	}

}
