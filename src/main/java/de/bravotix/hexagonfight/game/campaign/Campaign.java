package de.bravotix.hexagonfight.game.campaign;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * campaign with a list of maps and the won state of each map
 */
public abstract class Campaign {

	protected Map<String, Boolean> mapWon = new HashMap<String, Boolean>();
	protected int currentMapNumber = 0;
	protected Context context;
	protected SharedPreferences settings;

	/**
	 * Runs readUserData, which calls the abstract getSharedPreferencesName and getMapIds before a
	 * subclass constructor body has run, so those overrides must not rely on subclass instance
	 * fields.
	 */
	protected Campaign(Context context) {
		super();
		this.context = context;
		this.readUserData();
	}

	public int getCurrentMapNumber() {
		return currentMapNumber;
	}

	public void setCurrentMapNumber(int currentMapNumber) {
		// Clamps to 0..size-1; with an empty campaign the upper clamp gives -1, which the next
		// line raises to 0.
		if (currentMapNumber >= this.getSize()) {
			currentMapNumber = this.getSize() - 1;
		}
		this.currentMapNumber = (currentMapNumber < 0) ? 0 : currentMapNumber;
	}

	/**
	 * increase current map number and return true if it was allowed
	 */
	public boolean increaseCurrentMapNumber() {
		boolean increased = false;
		// Advances only while a next map exists, so it returns false on the last map and on an
		// empty campaign.
		if (this.currentMapNumber  < this.getSize() -1) {
			this.currentMapNumber += 1;
			increased = true;
		}
		return increased;
	}

	public int[][] getCurrentMap() {
		return this.getMap(this.currentMapNumber);
	}

	/**
	 * set the stored stats of all maps to the given state
	 */
	public void setStats(boolean won) {
		// Settings stay null when the campaign was built without a context, and then nothing is
		// written. mapWon follows the preferences.
		if (this.settings != null) {
			SharedPreferences.Editor editor = this.settings.edit();
			for (String key : this.getMapIds()) {
				editor.putBoolean(key, won);
				this.mapWon.put(key, won);
			}
			editor.commit();
		}
	}

	/**
	 * return the number of won maps
	 */
	public int getWonMapsCount() {
		int count = 0;
		if (this.mapWon != null && !this.mapWon.isEmpty())
			for (Boolean won : this.mapWon.values())
				if (won)
					count++;
		return count;
	}

	/**
	 * set current map as won
	 */
	public void setMapAsWon() {
		int mapNo = this.currentMapNumber;
		if (mapNo < this.getSize()) {
			// Map ids must be in the same order as getMapByIndex, since the current map's index
			// picks its id.
			String key = this.getMapIds().get(mapNo);

			this.mapWon.put(key, true);

			// As in setStats, nothing is written without settings.
			if (this.settings != null) {
				SharedPreferences.Editor editor = this.settings.edit();
				editor.putBoolean(key, true);
				editor.commit();
			}
		}
	}

	//GETTER
	public int[][] getMap(int mapNumber) {
		int[][] result;
		// Out-of-range numbers yield an empty 0x0 array rather than null.
		if ((mapNumber < 0) || (mapNumber >= this.getSize()))
			result = new int[0][0];
		else
			result = this.getMapByIndex(mapNumber);
		return result;
	}

	public abstract int getSize();

	public String getMapName(int index, Context context) {
		return ((context == null) || (index < 0) || (index >= this.getSize())) ? "" : this.getMapNameByIndex(index, context);
	}

	/**
	 * returns a List of map names
	 */
	public List<String> getMapNames(Context context) {
		return (context == null) ? new ArrayList<String>() : this.getMapNameList(context);
	}

	/**
	 * method for getting map name for given index
	 * @param index    The position of the map
	 * @param context  The actual context
	 * @return         Map name for given index
	 */
	protected abstract String getMapNameByIndex(int index, Context context);

	/**
	 * method for getting a list of map names with all indexes (0..size-1)
	 *
	 * @param context  The actual context
	 * @return         List of map names with all indexes (0..size-1)
	 */
	protected List<String> getMapNameList(Context context) {
		List<String> result = new ArrayList<String>();
		for(int i = 0; i <this.getSize(); i++)
			result.add(this.getMapName(i, context));
		return result;
	}

	/**
	 * method for getting the map for given index
	 *
	 * @param index  The index position of the map
	 * @return       The map for given index
	 */
	protected abstract int[][] getMapByIndex(int index);

	/**
	 * method for getting map ids
	 */
	protected abstract List<String> getMapIds();

	/**
	 * method for getting shared preferences name
	 */
	protected abstract String getSharedPreferencesName();

	/**
	 * @return String for the gui caption
	 */
	public String getCaption(Context context) {
		// With 3 of 10 maps won this gives the campaign caption followed by " (3/10)".
		return (context == null) ? "" : this.getCampaignCaption(context) + " (" + this.getWonMapsCount() + "/" + this.getSize() + ")";
	}

	/**
	 * @return String for the campaign caption
	 */
	protected abstract String getCampaignCaption(Context context) ;

	/**
	 * read user data about won maps
	 */
	private void readUserData() {
		if (this.context != null) {
			this.settings = this.context.getSharedPreferences(this.getSharedPreferencesName(), Context.MODE_PRIVATE);
			this.fillWonMap();
		}
	}

	/**
	 * fill wonmap
	 */
	private void fillWonMap() {
		if (this.settings != null) {
			List<String> ids = this.getMapIds();
			if ((ids != null) && !ids.isEmpty()) {
				for (String key : ids) {
					// Ids never stored count as not won.
					mapWon.put(key, settings.getBoolean(key, false));
				}
			}
		}
	}
}
