/*
 * Saves finished games through StatisticActivity.saveStatistic into fresh app state, then checks
 * what the statistics screen shows and which keys the saving stores. Each game is built by save,
 * whose length is end minus a fixed start. stats and reached read the gameStatistics preferences
 * back. The first test opens the screen from the main menu and reads every list value through
 * value. The second presets stored counters so that one game lands just below a tier, on it or
 * past several tiers.
 */
package de.bravotix.hexagonfight;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.bravotix.hexagonfight.StatisticActivity.Achievement;
import de.bravotix.hexagonfight.game.HexagonFightGameConfig.DifficultyLevel;
import de.bravotix.hexagonfight.game.HexagonFightGameStatistic;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Statistics: totals and achievements on the screen, and the rules of saving a game. */
@RunWith(RobolectricTestRunner.class)
public class StatisticTest {

    private static final long MINUTE = 60_000;
    private static final long HOUR = 60 * MINUTE;

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Static state left by an earlier test would otherwise leak into the menu built next.
        Screen.resetApp();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Saves a finished game the way GameActivity fills its statistic. */
    private void save(long millis, boolean won, DifficultyLevel level, int players, int attacks, int conquered, int kills) {
        HexagonFightGameStatistic stat = new HexagonFightGameStatistic();
        stat.setStart(1_000_000L);
        stat.setDifficultyLevel(level);
        stat.setTutorial(false);
        stat.setPlayersTotal(players);
        // Conquests and kills are counted only on the first iterations, so they never exceed
        // attacks. For example, attacks 10, conquered 6 and kills 2 give 10, 6 and 2, while a
        // conquered value above attacks is capped at attacks.
        for (int i = 0; i < attacks; i++) {
            stat.increaseAttack();
            if (i < conquered) {
                stat.increaseConquered();
            }
            if (i < kills) {
                stat.increaseDeadPlayers();
            }
        }
        // The game lasts exactly millis, as end minus the fixed start.
        stat.setEnd(1_000_000L + millis);
        stat.setWon(won);
        StatisticActivity.saveStatistic(stat, main);
    }

    private SharedPreferences stats() {
        return main.getSharedPreferences("gameStatistics", Context.MODE_PRIVATE);
    }

    private Set<Achievement> reached() {
        Set<Achievement> set = EnumSet.noneOf(Achievement.class);
        // Each achievement is a boolean stored under its enum name, and a missing key counts as
        // not reached.
        for (Achievement a : Achievement.values()) {
            if (stats().getBoolean(a.name(), false)) {
                set.add(a);
            }
        }
        return set;
    }

    /** The value shown in the list for a child of a group, scrolled into view. */
    private static String value(Activity activity, int group, int child) {
        ExpandableListView list = activity.findViewById(R.id.listView);
        list.expandGroup(group);
        // Flat positions count group headers and expanded children together, so the child is first
        // mapped to its flat position.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.setSelection(flat);
        Screen.run(activity, 10);
        // Only visible rows exist as child views. The index is therefore taken relative to the
        // first visible position, after setSelection and a short draw have laid the row out.
        View row = list.getChildAt(flat - list.getFirstVisiblePosition());
        return ((TextView) row.findViewById(R.id.value)).getText().toString();
    }

    @Test
    public void theScreenShowsTheSavedGames() {
        // The durations 10 min, 1 h 5 min 3 s and 26 h add up to 27 h 15 min 3 s. Divided by 3
        // that is 32701 s, the 09:05:01 average.
        save(10 * MINUTE, true, DifficultyLevel.NORMAL, 2, 10, 6, 2);
        save(HOUR + 5 * MINUTE + 3000, false, DifficultyLevel.EASY, 3, 4, 1, 0);
        save(24 * HOUR + 2 * HOUR, true, DifficultyLevel.HARD, 1, 6, 6, 1);

        main.findViewById(R.id.main_menu_stats).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(StatisticActivity.class.getName(), intent.getComponent().getClassName());
        StatisticActivity activity = Robolectric.buildActivity(StatisticActivity.class, intent).setup().get();

        List<String> shown = new ArrayList<>();
        int[] children = {4, 3, 2, 2};
        for (int g = 0; g < children.length; g++) {
            for (int c = 0; c < children[g]; c++) {
                shown.add(value(activity, g, c));
            }
        }
        // 2 of 3 games won rounds to 67%. Players 2+3+1 = 6 with 2+0+1 = 3 defeated gives 50%.
        // Attacks 10+4+6 = 20 with 6+1+6 = 13 conquered gives 65%.
        assertEquals(List.of("1d 03:15:03", "00:10:00", "1d 02:00:00", "09:05:01",
                "3", "2     67%", "1     33%",
                "6", "3     50%",
                "20", "13     65%"), shown);

        LinearLayout achievements = activity.findViewById(R.id.achievements);
        assertEquals(18, achievements.getChildCount());
        // The time total crosses tiers one game at a time. 10 min reaches none. 1 h 15 min passes
        // both 15 min and 1 h, so only TIME_1HOUR is set. 27 h sets TIME_24HOUR. The lost EASY
        // game gives no difficulty achievement.
        Set<Achievement> on = EnumSet.of(Achievement.DIFFICULTY_NORMAL, Achievement.DIFFICULTY_HARD,
                Achievement.TIME_1HOUR, Achievement.TIME_24HOUR);
        for (Achievement a : Achievement.values()) {
            View row = achievements.getChildAt(a.ordinal());
            TextView text = row.findViewById(R.id.text);
            assertEquals(a.getString(activity), text.getText().toString());
            ImageView image = row.findViewById(R.id.image);
            int drawable = shadowOf(image.getDrawable()).getCreatedFromResId();
            // A reached row carries a bold StyleSpan on its text besides the achievement_on image.
            boolean bold = text.getText() instanceof Spanned
                    && ((Spanned) text.getText()).getSpans(0, text.length(), StyleSpan.class).length > 0
                    && ((Spanned) text.getText()).getSpans(0, text.length(), StyleSpan.class)[0].getStyle() == Typeface.BOLD;
            assertEquals(a.name(), on.contains(a), drawable == R.drawable.achievement_on);
            assertEquals(a.name(), on.contains(a), bold);
        }
    }

    @Test
    public void shortestTimeAndAchievementTiers() {
        save(5 * MINUTE, false, DifficultyLevel.HARD, 1, 0, 0, 0);
        // timeMin changes only for a shorter game, so 7 min keeps 5 and 2 min replaces it; -1
        // would mean the key is missing.
        assertEquals(5 * MINUTE, stats().getLong("timeMin", -1));
        save(7 * MINUTE, false, DifficultyLevel.NORMAL, 1, 0, 0, 0);
        assertEquals(5 * MINUTE, stats().getLong("timeMin", -1));
        save(2 * MINUTE, false, DifficultyLevel.NORMAL, 1, 0, 0, 0);
        assertEquals(2 * MINUTE, stats().getLong("timeMin", -1));
        // 14 minutes in total, lost games give no difficulty achievement
        assertEquals(Set.of(), reached());
        // The won BORING game adds no difficulty achievement. Its minute brings the total to
        // exactly 15 min, which unlocks TIME_15MIN.
        save(MINUTE, true, DifficultyLevel.BORING, 1, 0, 0, 0);
        assertEquals(Set.of(Achievement.TIME_15MIN), reached());

        // one game past several tiers unlocks only the highest
        stats().edit().clear().putInt("gameWon", 99).putLong("playerDefeated", 995)
                .putLong("areaConquered", 999_990).commit();
        // Clearing resets every total except the preset counters. So 99+1 wins, 995+5 defeated,
        // 999990+10 conquered and one week of time each reach the top tier in one game.
        save(7 * 24 * HOUR, true, DifficultyLevel.EASY, 5, 10, 10, 5);
        assertEquals(Set.of(Achievement.DIFFICULTY_EASY, Achievement.GAMES_WON_100, Achievement.PLAYERS_1000,
                Achievement.TIME_1WEEK, Achievement.AREAS_CONQUERED_1000000), reached());

        // each tier starts at its threshold
        stats().edit().clear().putInt("gameWon", 3).putLong("playerDefeated", 9).putLong("areaConquered", 99).commit();
        // Just under 15 min and 4 wins stay below every tier, and a THEY_DONT_LIKE_ME win adds no
        // difficulty achievement.
        save(15 * MINUTE - 1, true, DifficultyLevel.THEY_DONT_LIKE_ME, 1, 0, 0, 0);
        assertEquals(Set.of(), reached());
        // One more millisecond, win, kill and conquest put time at 15 min, wins at 5, defeated at
        // 10 and conquered at 100, each exactly at its threshold.
        save(1, true, DifficultyLevel.THEY_DONT_LIKE_ME, 1, 1, 1, 1);
        assertEquals(Set.of(Achievement.GAMES_WON_5, Achievement.PLAYERS_10, Achievement.TIME_15MIN,
                Achievement.AREAS_CONQUERED_100), reached());
    }
}
