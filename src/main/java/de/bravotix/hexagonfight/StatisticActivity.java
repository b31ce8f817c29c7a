/*
 * Keeps lifetime game statistics and achievement flags in one private SharedPreferences file, and
 * shows them on screen. After a game, saveStatistic adds that game's figures to the stored
 * counters and commits them. It then checks the new totals against achievement tiers and stores
 * each unlocked achievement as a true flag under its enum name in the same file. When the screen
 * opens, onCreate first lists every achievement with its on or off state, then builds the
 * expandable list from four rows of values read back from the same keys. The key constants are the
 * only link between the writing side and the reading side, so both must keep using them.
 */
package de.bravotix.hexagonfight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.bravotix.hexagonfight.game.HexagonFightGameConfig;
import de.bravotix.hexagonfight.game.HexagonFightGameStatistic;

import java.util.concurrent.TimeUnit;

public class StatisticActivity extends Activity {
	
	private static final String PREFS_NAME = "gameStatistics";
	private static final String GAME_PLAYED = "gamePlayed";
	private static final String GAME_WON = "gameWon";
	private static final String GAME_LOST = "gameLost";
	private static final String PLAYER_TOTAL = "playerTotal";
	private static final String PLAYER_DEFEATED = "playerDefeated";
	private static final String TIME_TOTAL = "timeTotal";
	private static final String TIME_MIN = "timeMin";
	private static final String TIME_MAX = "timeMax";
	private static final String TIME_AVG = "timeAvg";
	private static final String AREA_ATTACKED = "areaAttacked";
	private static final String AREA_CONQUERED = "areaConquered";
	
	private StatisticListAdapter statisticListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.statistic);
		
		fillAchievements();
		initStatisticList();
	}
	
	/**
	 * Adds one finished game to the stored totals and may unlock achievements. Each call counts
	 * one more game played, so it must run exactly once per game. Unset keys read as 0, so the
	 * first call starts every counter from that game's own values.
	 */
	public static void saveStatistic(HexagonFightGameStatistic stat, Activity activity) {
		SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// The played count already includes this game, so the average below divides by the new
		// count. For example, with 3 stored games and a stored total of 1200000, a 600000 ms game
		// gives 1800000 / 4 = 450000.
		int mapsTotal = settings.getInt(GAME_PLAYED, 0) +1;
		int mapsWon = settings.getInt(GAME_WON, 0);
		int mapsLost = settings.getInt(GAME_LOST, 0);
		editor.putInt(GAME_PLAYED, mapsTotal);
		if (stat.isWon()) {
			mapsWon++;
			editor.putInt(GAME_WON, mapsWon);
		} else {
			mapsLost++;
			editor.putInt(GAME_LOST, mapsLost);
		}
		
		long totalPlayers = settings.getLong(PLAYER_TOTAL, 0) + stat.getPlayersTotal();
		long defeatedPlayers = settings.getLong(PLAYER_DEFEATED, 0) + stat.getPlayersKill();
		editor.putLong(PLAYER_TOTAL, totalPlayers);
		editor.putLong(PLAYER_DEFEATED, defeatedPlayers);
		
		Long duration = stat.getDuration();
		Long total = settings.getLong(TIME_TOTAL, 0) + duration;
		Long min = settings.getLong(TIME_MIN, 0);
		Long max = settings.getLong(TIME_MAX, 0);
		// A stored minimum of 0 means no game has been recorded yet, so the first game sets it.
		// After that, only a shorter game replaces it.
		if (duration < min || min == 0) {
			editor.putLong(TIME_MIN, duration);
		}
		if (duration > max) {
			editor.putLong(TIME_MAX, duration);
		}
		editor.putLong(TIME_TOTAL, total);
		editor.putLong(TIME_AVG, Math.round(total / (double) mapsTotal));
		
		long attacked = settings.getLong(AREA_ATTACKED, 0) + stat.getAreasAttacked();
		long conquered = settings.getLong(AREA_CONQUERED, 0) + stat.getAreasConquered();
		editor.putLong(AREA_ATTACKED, attacked);
		editor.putLong(AREA_CONQUERED, conquered);
		
		// commit writes synchronously before achievements are checked. The check is given the
		// updated totals as arguments and does not read them back.
		editor.commit();
		checkForAchievements(stat, activity, total, conquered, mapsWon,
				defeatedPlayers);
	}


	/**
	 * Each chain of checks runs from the highest tier down with else-if, so one call writes at
	 * most one achievement per chain: the highest threshold reached. Flags are only ever set to
	 * true, so lower tiers stay set only if an earlier call wrote them.
	 */
	private static void checkForAchievements(HexagonFightGameStatistic stat, Activity activity,
			Long total, long conquered, int mapsWon, long defeatedPlayers) {
		// Only a won game can unlock a single-game achievement. A tutorial win unlocks the
		// tutorial achievement and does not count toward any difficulty level.
		if (stat.isWon()) {
			if (stat.isTutorial()) {
				enableAchievement(activity, Achievement.TUTORIAL_WON);
			} else if (stat.getDifficultyLevel() == HexagonFightGameConfig.DifficultyLevel.EASY) {
				enableAchievement(activity, Achievement.DIFFICULTY_EASY);
			} else if (stat.getDifficultyLevel() == HexagonFightGameConfig.DifficultyLevel.NORMAL) {
				enableAchievement(activity, Achievement.DIFFICULTY_NORMAL);
			} else if (stat.getDifficultyLevel() == HexagonFightGameConfig.DifficultyLevel.HARD) {
				enableAchievement(activity, Achievement.DIFFICULTY_HARD);
			}
		}
			
		if (mapsWon >= 500) {
			enableAchievement(activity, Achievement.GAMES_WON_500);
		} else if (mapsWon >= 100) {
			enableAchievement(activity, Achievement.GAMES_WON_100);
		} else if (mapsWon >= 10) {
			enableAchievement(activity, Achievement.GAMES_WON_10);
		} else if (mapsWon >= 5) {
			enableAchievement(activity, Achievement.GAMES_WON_5);
		}
		
		if (defeatedPlayers >= 1000) {
			enableAchievement(activity, Achievement.PLAYERS_1000);
		} else if (defeatedPlayers >= 100) {
			enableAchievement(activity, Achievement.PLAYERS_100);
		} else if (defeatedPlayers >= 10) {
			enableAchievement(activity, Achievement.PLAYERS_10);
		}
		
		// Thresholds are in milliseconds, the unit getFormattedCalendar assumes: 1000*60*15 is
		// 900000 for 15 minutes, 1000*60*1440 is 86400000 for a day, and 1000*60*10080 is
		// 604800000 for a week. All three products fit within int range.
		if (total >= 1000*60*10080) {
			enableAchievement(activity, Achievement.TIME_1WEEK);
		} else if (total >= 1000*60*1440) {
			enableAchievement(activity, Achievement.TIME_24HOUR);
		} else if (total >= 1000*60*60) {
			enableAchievement(activity, Achievement.TIME_1HOUR);
		} else if (total >= 1000*60*15) {
			enableAchievement(activity, Achievement.TIME_15MIN);
		}
		
		if (conquered >= 1000000) {
			enableAchievement(activity, Achievement.AREAS_CONQUERED_1000000);
		} else if (conquered >= 10000) {
			enableAchievement(activity, Achievement.AREAS_CONQUERED_10000);
		} else if (conquered >= 100) {
			enableAchievement(activity, Achievement.AREAS_CONQUERED_100);
		}
	}


	/**
	 * Stores the flag under the enum constant's name, so renaming a constant leaves its earlier
	 * unlock unread by fillAchievements.
	 */
	private static void enableAchievement(Activity activity, Achievement ach) {
		SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(ach.name(), true);
		editor.commit();
	}
	
	/**
	 * Adds one row per Achievement, in declaration order, to the achievements container. An
	 * unlocked row gets the on image and a bold caption, while a locked row keeps the layout's
	 * default image and plain text.
	 */
	private void fillAchievements() {
		LinearLayout view = (LinearLayout) findViewById(R.id.achievements);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		

		for (Achievement ach : Achievement.values()) {
			LinearLayout achievement = (LinearLayout) inflater.inflate(R.layout.statistic_achievement, null);
			TextView text = (TextView) achievement.findViewById(R.id.text);
			String achievementCaption = ach.getString(this);
			text.setText(achievementCaption);
			
			ImageView image = (ImageView) achievement.findViewById(R.id.image);
			if (settings.getBoolean(ach.name(), false)) {
				image.setImageResource(R.drawable.achievement_on);
				// The caption is wrapped in a b tag and parsed as HTML so that it shows in bold.
				text.setText(Html.fromHtml("<b>"+achievementCaption+"</b>"));
			}
			
			view.addView(achievement);
		}
	}
	
	private void initStatisticList() {
		statisticListAdapter = new StatisticListAdapter(this, createValueArray());
		ExpandableListView listView = (ExpandableListView) findViewById(R.id.listView);
		listView.setAdapter(statisticListAdapter);
		listView.setFooterDividersEnabled(false);
	}

	/**
	 * Row order must match the groups of StatisticListAdapter: time, games, players, areas. The
	 * initial 4 by 4 inner arrays are replaced by the arrays the read methods return, which have
	 * lengths 4, 3, 3 and 3.
	 */
	private String[][] createValueArray() {
		String[][] array = new String[4][4];
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		array[0] = readTime(settings);
		array[1] = readGame(settings);
		array[2] = readPlayer(settings);
		array[3] = readArea(settings);
		
		return array;
	}

	
	/**
	 * Four durations in the order total, min, max, average, matching the adapter's time captions.
	 */
	private String[] readTime(SharedPreferences settings) {
		Long total = settings.getLong(TIME_TOTAL, 0);
		Long min = settings.getLong(TIME_MIN, 0);
		Long max = settings.getLong(TIME_MAX, 0);
		Long avg = settings.getLong(TIME_AVG, 0);
		String[] res = new String[] {getFormattedCalendar(total), getFormattedCalendar(min), 
				getFormattedCalendar(max), getFormattedCalendar(avg)};
		return res;
	}
	
	
	private String[] readGame(SharedPreferences settings) {
		int total = settings.getInt(GAME_PLAYED, 0);
		int won = settings.getInt(GAME_WON, 0);
		int lost = settings.getInt(GAME_LOST, 0);
		String res[] = new String[] {String.valueOf(total), String.valueOf(won), String.valueOf(lost)};
		// Percentages are appended only when games exist, to avoid dividing by zero. With 4 played
		// and 3 won, the won entry becomes 3, five spaces, then 75%.
		if (total != 0) {
			res[1] += "     " + Math.round(won / (double) total * 100) + "%";
			res[2] += "     " + Math.round(lost / (double) total * 100) + "%";
		}
		return res;
	}
	
	
	private String[] readPlayer(SharedPreferences settings) {
		long totalPlayers = settings.getLong(PLAYER_TOTAL, 0);
		long defeatedPlayers = settings.getLong(PLAYER_DEFEATED, 0);
		// The third slot stays null. The adapter shows only two player rows, so it never reads
		// that slot.
		String[] res = new String[3];
		res[0] = String.valueOf(totalPlayers);
		res[1] = String.valueOf(defeatedPlayers);
		if (totalPlayers != 0) {
			res[1] += "     " + Math.round(defeatedPlayers / (double) totalPlayers * 100) + "%";
		}
		return res;
	}
	
	private String[] readArea(SharedPreferences settings) {
		long attacked = settings.getLong(AREA_ATTACKED, 0);
		long conquered = settings.getLong(AREA_CONQUERED, 0);
		String[] res = new String[3];
		res[0] = String.valueOf(attacked);
		res[1] = String.valueOf(conquered);
		if (attacked != 0) {
			res[1] += "     " + Math.round(conquered / (double) attacked * 100) + "%";
		}
		return res;
	}
	
	
	
	/**
	 * Splits a millisecond duration into days, hours, minutes and seconds by converting down and
	 * subtracting each part, then drops any leftover milliseconds. For example, 3723000 becomes
	 * 01:02:03, and 90061000 becomes 1 day plus 01:01:01, with the localized day suffix written
	 * before the time.
	 */
	@SuppressLint("DefaultLocale")
	private String getFormattedCalendar(Long duration) {
		long tempDuration = duration;
		long days = TimeUnit.MILLISECONDS.toDays(tempDuration);
		tempDuration -= TimeUnit.DAYS.toMillis(days);
		long hours = TimeUnit.MILLISECONDS.toHours(tempDuration);
		tempDuration -= TimeUnit.HOURS.toMillis(hours);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(tempDuration);
		tempDuration -= TimeUnit.MINUTES.toMillis(minutes);
		long seconds = TimeUnit.MILLISECONDS.toSeconds(tempDuration);
		
		String res;
		if (days == 0) {
			res = String.format("%02d:%02d:%02d",hours,minutes, seconds);
		} else {
			String sDay = getString(R.string.common_short_day);
			res = String.format("%d"+sDay+" %02d:%02d:%02d", days, hours, minutes, seconds);
		}
		return res;
	}
	
	/**
	 * Achievements in the order they are listed on screen. Each constant carries the string
	 * resource of its caption, and its name is the preferences key of its unlocked flag.
	 */
	public enum Achievement {
		TUTORIAL_WON(R.string.stats_ach_tutorial),
		DIFFICULTY_EASY(R.string.stats_ach_difficulty_easy),
		DIFFICULTY_NORMAL(R.string.stats_ach_difficulty_normal),
		DIFFICULTY_HARD(R.string.stats_ach_difficulty_hard),
		GAMES_WON_5(R.string.stats_ach_games_5),
		GAMES_WON_10(R.string.stats_ach_games_10),
		GAMES_WON_100(R.string.stats_ach_games_100),
		GAMES_WON_500(R.string.stats_ach_games_500),
		TIME_15MIN(R.string.stats_ach_time_15min),
		TIME_1HOUR(R.string.stats_ach_time_1h),
		TIME_24HOUR(R.string.stats_ach_time_24h),
		TIME_1WEEK(R.string.stats_ach_time_1week),
		PLAYERS_10(R.string.stats_ach_players_10),
		PLAYERS_100(R.string.stats_ach_players_100),
		PLAYERS_1000(R.string.stats_ach_players_1000),
		AREAS_CONQUERED_100(R.string.stats_ach_areas_100),
		AREAS_CONQUERED_10000(R.string.stats_ach_areas_10000),
		AREAS_CONQUERED_1000000(R.string.stats_ach_areas_1000000);

		private final int stringId;
		
		private Achievement(int stringId) {
			this.stringId = stringId;
		}
		
		public int getStringId() {
			return stringId;
		}

		public String getString(Context context) {
			return context.getString(getStringId());
		}
		
	}
}
