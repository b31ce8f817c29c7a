/*
 * Holds the source and target area of one move as a serializable pair; the no-argument constructor
 * with setters lets either end be filled in later.
 */
package de.bravotix.hexagonfight.game;

import java.io.Serializable;

public class HexagonFightMove implements Serializable {

	private static final long serialVersionUID = 8519967266899172980L;

	private HexagonFightArea from;
	private HexagonFightArea to;
	
	public HexagonFightMove() {
		super();
	}

	public HexagonFightMove(HexagonFightArea from, HexagonFightArea to) {
		super();
		this.from = from;
		this.to = to;
	}

	public HexagonFightArea getFrom() {
		return from;
	}

	public void setFrom(HexagonFightArea from) {
		this.from = from;
	}

	public HexagonFightArea getTo() {
		return to;
	}

	public void setTo(HexagonFightArea to) {
		this.to = to;
	}
}
