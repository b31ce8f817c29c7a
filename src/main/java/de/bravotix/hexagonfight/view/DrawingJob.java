package de.bravotix.hexagonfight.view;

/**
 * this class represents an job which draws content like bitmap or map
 * or forces the drawing of a special element
 * or the drawing of special elements
 */
public class DrawingJob {

	public enum Type {
		MAP_CREATE, // create map
		REDRAW_PLAYER_AREAS, // if an computer-player does something we have to redraw his or her areas
		REDRAW_AREAS, // if a recalculating of the areas is needed the player areas have to change the colour
		REDRAW_AREAS_AFTER_HUMAN_ATTACK, // if human player did an attack we have to recalculate areas
		SELECT_AREA_FROM, // the first selection is marked
		SELECT_AREA_TO, // the second selection is marked
		MOVE_STRENGTH_FROM, // the menu to move the strength from the first area is needed
		MOVE_STRENGTH_TO, // the menu to move the strength to the second area is needed
		REDRAW_CELL, // like REDRAW_AREAS but it is redrawn blinking with given parameters (special position)
		REDRAW_CELLS, // like REDRAW_AREAS but they were redrawn blinking with given parameters
		SOMETHING // we do something, but dont know what
	};

	private Type type;
	private long start;
	private long delay;
	private Object parameters;

	public DrawingJob() {
		this(Type.SOMETHING);
	}

	public DrawingJob(Type type) {
		// Start defaults to now and delay to 0, so the job fires at once.
		this(type, System.currentTimeMillis());
	}

	public DrawingJob(Type type, Object parameters) {
		this(type);
		this.parameters = parameters;
	}

	public DrawingJob(Type type, long start) {
		this(type, start, 0);
	}

	public DrawingJob(Type type, long start, long delay) {
		super();
		// A null type becomes SOMETHING here; setType stores whatever it is given.
		this.type = (type == null) ? Type.SOMETHING : type;
		this.start = start;
		this.delay = delay;
	}

	/**
	 * Fires from start + delay on: start 1000 with delay 500 fires at now 1500 and later.
	 */
	public boolean isFireTime(long now) {
		return (this.start + this.delay) <= now;
	}

	/**
	 * returns the duration of fire time
	 * @param now
	 * @return duration in mls (could be < 0 if now is greater than fire time)
	 */
	public long getFireTimeDuration(long now) {
		// Same sum as isFireTime: start 1000 with delay 500 gives 300 at now 1200 and -100 at now
		// 1600.
		return (this.start + this.delay) - now;
	}

	public Type getType() {
		return type;
	}
	public void setType(Type type) {
		this.type = type;
	}
	public long getStart() {
		return start;
	}
	public void setStart(long start) {
		this.start = start;
	}
	public long getDelay() {
		return delay;
	}
	public void setDelay(long delay) {
		this.delay = delay;
	}
	public Object getParameters() {
		return parameters;
	}
	public void setParameters(Object parameters) {
		this.parameters = parameters;
	}
}
