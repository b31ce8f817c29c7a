/*
 * Holds an optional pair of Float coordinates and prints, hashes and compares them by their
 * truncated int values, so points that fall in the same whole unit count as the same point. A null
 * coordinate prints as empty and contributes 0 to the hash.
 */
package de.bravotix.hexagonfight.view;

class GameMapPoint {
	private Float pointX;
	private Float pointY;

	public GameMapPoint() {
		super();
	}
	public GameMapPoint(Float x, Float y) {
		super();
		this.pointX = x;
		this.pointY = y;
	}

	public Float getPointX() {
		return this.pointX;
	}
	public void setPointX(Float pointX) {
		this.pointX = pointX;
	}
	public Float getPointY() {
		return this.pointY;
	}
	public void setPointY(Float pointY) {
		this.pointY = pointY;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		return result.append("[")
			.append("X=")
			.append((this.pointX == null) ? "" : this.pointX.intValue())
			.append(", Y=")
			.append((this.pointY == null) ? "" : this.pointY.intValue()).append("]")
			.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// intValue truncates toward zero, so 3.2f and 3.9f hash alike, as equals requires; a null
		// coordinate adds 0, the same as any value between -1 and 1.
		result = prime * result + ((this.pointX == null) ? 0 : this.pointX.intValue());
		result = prime * result + ((this.pointY == null) ? 0 : this.pointY.intValue());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = true;
		if (this == obj) {
			result = true;
		} else if (obj == null) {
			result = false;
		} else if (this.getClass() != obj.getClass()) {
			result = false;
		} else {
			final GameMapPoint other = (GameMapPoint) obj;
			// Each coordinate must be null on both sides or non-null on both with the same
			// truncated value; 2.1f and 2.8f match, null and 0.0f don't.
			if ((this.pointX == null) != (other.pointX == null)) {
				result = false;
			} else if ((this.pointX != null) && (this.pointX.intValue() != other.pointX.intValue())) {
				result = false;
			} else if ((this.pointY == null) && (other.pointY == null)) {
				result = true;
			} else if ((this.pointY == null) || (other.pointY == null)) {
				result = false;
			} else if (this.pointY.intValue() != other.pointY.intValue()) {
				result = false;
			}
		}
		return result;
	}
}
