/*
 * Represents a player with owned areas, a ranking and a pool of unassigned dice. connectToArea and
 * disconnectArea keep both sides of the player-area link in step, and the counting methods walk
 * the owned areas and their neighbor lists. The areas list stays null until the first area is
 * connected, and each reader checks for that.
 */
package de.bravotix.hexagonfight.game;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HexagonFightPlayer implements Serializable {

	private static final long serialVersionUID = -2786534470884181786L;
	
	private final static Logger LOGGER = LoggerFactory.getLogger(HexagonFightPlayer.class);

	public enum PlayerType 
	{
		HUMAN, COMPUTER;
		
		/**
		 * Maps an ordinal to its constant, returning null when out of range; a null id throws.
		 */
		public static PlayerType byId(Number id)
		{
			return (id.intValue()>=0 && id.intValue()<values().length)?values()[id.intValue()]:null;
		}
	}

	private int idx;
	private String name;
	private PlayerType type;
	private Integer ranking;
	private List<HexagonFightArea> areas;
	/**
	 * Dice granted to the player but not yet placed on an area; only increaseDices raises it, and
	 * only by positive amounts.
	 */
	private int notAssignedDices = 0;
	
	private boolean invisible = false;
	
	public HexagonFightPlayer() {
		super();
	}

	public HexagonFightPlayer(int idx, String name, PlayerType type) {
		super();
		this.idx = idx;
		this.name = name;
		this.type = type;
	}
	
	public boolean isHuman() {
		return type != null && type == PlayerType.HUMAN;
	}
	
	/**
	 * Adding an area already owned does nothing, so repeated calls never duplicate it.
	 */
	public void connectToArea(HexagonFightArea area) {
		if (area != null) {
			if (areas == null)
				areas = new ArrayList<HexagonFightArea>();
			else if (areas.contains(area))
				return;
			areas.add(area);
			area.setPlayer(this);
		}
	}

	public void disconnectArea(HexagonFightArea area) {
		if (area != null && areas != null) {
			areas.remove(area);
			// The area's owner is cleared only if it still points at this player, so a reassigned
			// area keeps its new owner.
			if (this.equals(area.getPlayer())) {
				area.setPlayer(null);
			}
		}
	}

	public void clearAreas() {
		if (areas != null && !areas.isEmpty()) {
			for (HexagonFightArea a : areas) {
				a.setPlayer(null);
				// Released areas also lose all their dice.
				a.setDices(0);
			}
			areas.clear();
		}
	}

	public void increaseDices(Integer increase) {
		if (increase != null && increase >= 1) {
			notAssignedDices = notAssignedDices + increase;
		}
	}

	/**
	 * Areas with null or fewer than one die are logged and left out of the sum.
	 */
	public Integer getAreaDices() {
		Integer diceCount = 0;
		if (areas != null && !areas.isEmpty()) {
			for (HexagonFightArea a : areas) {
				Integer areaDices = a.getDices();
				if (areaDices == null || areaDices < 1) {
					LOGGER.warn("getAreaDices: impossible dice amount in area "
							+ a.getCenterColumn() + "-" + a.getCenterRow()
							+ " of player " + this.name);
				} else
					diceCount += areaDices;

			}
		}
		return diceCount;
	}

	public int calculateDicesToSet() {
		// size of the largest group of connected areas
		return getMaxConnectedAreas();
	}

	public int getAreasSize() {
		return (areas == null) ? 0 : areas.size();
	}

	/**
	 * Finds the largest group of owned areas linked through shared borders, by breadth-first
	 * growth from the first unvisited area; owning A, B and C where only A and B touch yields
	 * groups of two and one, so 2.
	 */
	public int getMaxConnectedAreas() {
		int amount = 0;
		if (areas != null && !areas.isEmpty()) {
			amount = 1;
			List<HexagonFightArea> restAreas = new ArrayList<HexagonFightArea>(areas);
			while(!restAreas.isEmpty()) {
				List<HexagonFightArea> connectedAreas = new ArrayList<HexagonFightArea>();
				connectedAreas.add(restAreas.get(0));
				for(int i=0; i<connectedAreas.size(); i++) {
					HexagonFightArea area = connectedAreas.get(i);
					if(area.getNeighbors() != null && !area.getNeighbors().isEmpty()) {
						for(HexagonFightArea nextNeighbor : area.getNeighbors()) {
							if(this.equals(nextNeighbor.getPlayer()) && 
									!connectedAreas.contains(nextNeighbor)) 
								connectedAreas.add(nextNeighbor);
						}
					}
				}
				if(amount < connectedAreas.size()) amount = connectedAreas.size();
				restAreas.removeAll(connectedAreas);
			}
		}
		return amount;
	}

	public int getIdx() {
		return idx;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public PlayerType getType() {
		return type;
	}

	public void setType(PlayerType type) {
		this.type = type;
	}

	public List<HexagonFightArea> getAreas() {
		return areas;
	}

	public Integer getRanking() {
		return ranking;
	}

	public void setRanking(Integer ranking) {
		this.ranking = ranking;
	}

	public int getNotAssignedDices() {
		return notAssignedDices;
	}

	public boolean isDead() {
		return areas == null || areas.isEmpty();
	}
	
	public boolean isNotDead() {
		return !isDead();
	}

	public boolean isInvisible() {
		return invisible;
	}

	public void setInvisible(boolean invisible) {
		this.invisible = invisible;
	}

	@Override
	public String toString() {
		return "HexagonFightPlayer [idx=" + idx + ", name=" + name 
				+ ", type=" + type + "]";
	}

	/**
	 * True when any owned area borders another area with the same owner.
	 */
	public boolean hasNeighborAreas() {
		if(areas == null || areas.isEmpty()) return false;
		for(HexagonFightArea area : areas) {
			for(HexagonFightArea neighbor : area.getNeighbors()) {
				if(area.getPlayer().equals(neighbor.getPlayer())) return true;
			}
		}
		return false;
	}

}
