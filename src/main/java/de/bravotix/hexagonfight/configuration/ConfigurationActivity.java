/*
 * Shows the game configuration screen as two tabs, a general tab and a player tab, and moves
 * settings between those tabs, a shared static HexagonFightGameConfig and a private
 * SharedPreferences file. On creation it builds the tabs and loads the stored settings into the
 * static config, which the tab fragments read through getMainConfig to fill their widgets.
 * saveConfig pulls the current widget values from whichever fragments exist into that config,
 * writes every field back to preferences and leaves the screen. Static helpers also build the
 * tutorial setup and add three default players when none are stored.
 */
package de.bravotix.hexagonfight.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.bravotix.hexagonfight.R;
import de.bravotix.hexagonfight.game.HexagonFightGameConfig;
import de.bravotix.hexagonfight.game.HexagonFightGameConfig.DifficultyLevel;
import de.bravotix.hexagonfight.game.HexagonFightGameConfig.GameRoundMode;
import de.bravotix.hexagonfight.game.HexagonFightPlayer;
import de.bravotix.hexagonfight.game.HexagonFightPlayer.PlayerType;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationActivity extends FragmentActivity {

  private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationActivity.class);

  private static final String GENERAL_TAB_ID = "tab1";
  private static final String PLAYER_TAB_ID = "tab2";

  /**
   * Name of the private preferences file that every load and save goes through, so renaming it
   * loses stored settings.
   */
  private static final String PREFS_NAME = "gameConfiguration";

  private static final String PLAYERS_AMOUNT_KEY = "playersAmount";
  /**
   * Per-player keys are built as prefix + index + "_" + field, e.g. player 2's type is stored
   * under "player_2_type".
   */
  private static final String PLAYER_PREFIX = "player_";
  private static final String PLAYER_NAME = "name";
  private static final String PLAYER_TYPE = "type";

  private static final String DIFFICULTY_LEVEL = "difficulty";
  private static final String ROUND_MODE = "roundMode";

  private static final String SUPER_USER = "superuser";
  private static final String DICE_RESULT_AS_SEEKBAR = "diceresultAsSeekbar";

  private static final String GAMESPEED = "gamespeed";
  private static final String ZOOM = "zoom";
  /**
   * The key string must stay as it is, since saved resolution values are read back under exactly
   * this key.
   */
  private static final String RESOLUTION = "resultion";

  private static final String GAMEMAP_WIDTH = "gamemapWidth";
  private static final String GAMEMAP_HEIGHT = "gamemapHeight";

  /**
   * Only the first three names are used here, for the default players.
   */
  private static final List<String> DEFAULT_PLAYER_NAMES = Arrays.asList("Alice", "Bob", "Charlie", "Dave", "Eve", "Frank", "Greg", "Hillary");
  /**
   * Package-visible so the player fragment can compare newly added player names against it.
   */
  static final String SUPER_USER_NAME = "zwergnase";

  /**
   * Shared by the activity and both fragments; every loadConfig call replaces it, and
   * getMainConfig returns it as-is once it is non-null, so it outlives a single activity instance.
   */
  private static HexagonFightGameConfig mainConfig;

  private FragmentTabHost mTabHost;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.configuration);

    initialiseTabs();

    // Reloads from preferences each time the screen is created, replacing any static config held
    // from earlier with the stored values.
    loadConfig();
  }

  /*
   * initialises tab host
   */
  private void initialiseTabs() {
    // Density scales the width formula below into pixels.
    float screenFactor = getResources().getDisplayMetrics().density;

    mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
    mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

    String[] tabTitles = new String[]{getString(R.string.config_tab_general), getString(R.string.config_tab_player)};

    mTabHost.addTab(mTabHost.newTabSpec(GENERAL_TAB_ID).setIndicator(getIndicator(tabTitles[0])), ConfigurationGeneralFragment.class, null);
    mTabHost.addTab(mTabHost.newTabSpec(PLAYER_TAB_ID).setIndicator(getIndicator(tabTitles[1])), ConfigurationPlayerFragment.class, null);

    // Each tab gets a fixed width instead of an equal share: weight 0 stops stretching, and the
    // width is 20 units per title character scaled by density, e.g. a 7-letter title at density
    // 2.0 gives 7 * 20 * 2 = 280 px.
    for (int i = 0; i < tabTitles.length; i++) {
      LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) mTabHost.getTabWidget().getChildAt(i).getLayoutParams();
      layout.weight = 0;
      layout.width = (int) (tabTitles[i].length() * 20 * screenFactor);
    }
  }

  /*
   * returns a view for the tab indicator
   */
  private View getIndicator(final String caption) {
    // Inflated without a parent, so the tab widget supplies the layout params when it adds the
    // view; the caption goes into its tab_caption TextView.
    View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.configuration_tab_indicator, null);

    TextView text = (TextView) v.findViewById(R.id.tab_caption);
    text.setText(caption);

    return v;
  }

  /*
   * load game configuration stored in a preferences file
   */
  private void loadConfig() {
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    loadConfig(settings);
  }

  /**
   * returns a game configuration
   */
  public static HexagonFightGameConfig getMainConfig(final Activity activity) {
    HexagonFightGameConfig mainConfig;
    
    // Once any load has run, the cached config is returned and the activity argument is ignored.
    if (ConfigurationActivity.mainConfig != null) {
      mainConfig = ConfigurationActivity.mainConfig;
    }
    else {
      // With no cached config and no activity there is no way to reach the preferences, so null is
      // returned; getTutorialConfig checks for this.
      if (activity == null) {
        mainConfig =  null;
      }
      else {
        SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Loading also stores the result in the static field, so later calls hit the cache.
        mainConfig =  loadConfig(settings);
      }
    }
    return mainConfig;
  }
  
  /*
   * returns a predefined tutorial configuration
   */
  public static HexagonFightGameConfig getTutorialConfig() {
    final HexagonFightGameConfig config = new HexagonFightGameConfig();
    // Tutorial games use the BORING difficulty and a fixed 20 x 20 map, whatever map size is
    // saved.
    config.setTutorialMode(true);
    config.setDifficultyLevel(DifficultyLevel.BORING);
    config.setMapCellsWidth(20);
    config.setMapCellsHeight(20);
    // Passing true puts the computer first and the human second, the reverse of the normal
    // defaults.
    setDefaultPlayer(config, true);
    config.setPlayersColor();
    
    return config;
  }
  
  /*
   * returns a predefined tutorial configuration with settings from the given activities configuration 
   */
  public static HexagonFightGameConfig getTutorialConfig(final Activity activity) {
    final HexagonFightGameConfig config = getTutorialConfig();
    // Only speed, zoom and cell radius come from the user's settings; players, difficulty and map
    // size stay as the tutorial defines them.
    HexagonFightGameConfig mainConfig = getMainConfig(activity);
    if (mainConfig != null) {
      config.setComputerSelectDelay(mainConfig.getComputerSelectDelay());
      config.setZoomFactor(mainConfig.getZoomFactor());
      config.setCellRadius(mainConfig.getCellRadius());
    }
    
    return config;
  }

  /*
   * loads configuration from given SharedPreferences, if nothing is stored default config is returned
   */
  private static HexagonFightGameConfig loadConfig(final SharedPreferences settings) {
    // A fresh config replaces the static one before anything is read, so callers still holding the
    // previous instance keep the old object.
    mainConfig = new HexagonFightGameConfig();

    // A count of 0, the default when nothing is stored, skips the loop and leaves the player list
    // to setDefaultPlayer.
    int playersAmount = settings.getInt(PLAYERS_AMOUNT_KEY, 0);

    for (int i = 0; i < playersAmount; i++) {
      String playerKey = PLAYER_PREFIX + i + "_";
      HexagonFightPlayer player = new HexagonFightPlayer();
      // Indexes follow the stored order, 0 to playersAmount - 1.
      player.setIdx(i);
      player.setName(settings.getString(playerKey + PLAYER_NAME, ""));
      player.setType(PlayerType.valueOf(settings.getString(playerKey + PLAYER_TYPE, "")));

      mainConfig.addPlayer(player);
    }
    
    // Adds Alice as a human and Bob and Charlie as computers, but only when no players were
    // loaded.
    setDefaultPlayer(mainConfig);

    try {
      // An unknown stored name makes valueOf throw, and the catch falls back to NORMAL; round mode
      // below is guarded the same way with CIRCLE.
      DifficultyLevel difficulty = DifficultyLevel.valueOf(settings.getString(DIFFICULTY_LEVEL, DifficultyLevel.NORMAL.toString()));
      mainConfig.setDifficultyLevel(difficulty);
    } catch (Exception e) {
      LOGGER.debug("loadConfig: wrong difficulty level stored");
      mainConfig.setDifficultyLevel(DifficultyLevel.NORMAL);
    }

    try {
      GameRoundMode roundMode = GameRoundMode.valueOf(settings.getString(ROUND_MODE, "CIRCLE"));
      mainConfig.setRoundMode(roundMode);
    } catch (Exception e) {
      LOGGER.debug("loadConfig: wrong roundMode stored");
      mainConfig.setRoundMode(GameRoundMode.CIRCLE);
    }

    mainConfig.setSuperUser(settings.getBoolean(SUPER_USER, false));
    mainConfig.setShowDicesSeekBar(settings.getBoolean(DICE_RESULT_AS_SEEKBAR, false));
    // Missing keys fall back to the ConfigurationUtil defaults, a zoom of 1.0 and a cell radius of
    // 8, the same radius the general tab resets to.
    mainConfig.setComputerSelectDelay(settings.getLong(GAMESPEED, ConfigurationUtil.COMPUTER_SELECT_DELAY_DEFAULT));
    mainConfig.setZoomFactor(settings.getFloat(ZOOM, 1.0f));
    mainConfig.setCellRadius(settings.getInt(RESOLUTION, 8));
    mainConfig.setMapCellsWidth(settings.getInt(GAMEMAP_WIDTH, ConfigurationUtil.MAP_CELLS_WIDTH_DEFAULT));
    mainConfig.setMapCellsHeight(settings.getInt(GAMEMAP_HEIGHT, ConfigurationUtil.MAP_CELLS_HEIGHT_DEFAULT));

    return mainConfig;
  }

  /*
   * collects all configuration data from tabs and stores to preferences
   */
  public void saveConfig() {
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();

    // Current widget values are copied into the static config first, so the writes below persist
    // what is on screen; a tab that was never opened has no fragment and keeps the loaded values.
    loadDataFromGeneralTab();
    loadDataFromPlayerTab();

    // A null player list is saved as count 0, which the next load turns back into the default
    // players.
    int playersAmount = mainConfig.getPlayers() == null ? 0 : mainConfig.getPlayers().size();
    editor.putInt(PLAYERS_AMOUNT_KEY, playersAmount);

    // Keys for indexes above the new count stay in the file, but loading reads only up to the
    // stored count.
    if (playersAmount > 0) {
      int idx = 0;
      for (HexagonFightPlayer player : mainConfig.getPlayers()) {
        String playerKey = PLAYER_PREFIX + idx + "_";

        editor.putString(playerKey + PLAYER_NAME, player.getName());
        editor.putString(playerKey + PLAYER_TYPE, String.valueOf(player.getType()));
        idx++;
      }
    }

    editor.putBoolean(SUPER_USER, mainConfig.isSuperUser());
    // Enums are saved by name so loadConfig can restore them with valueOf.
    editor.putString(DIFFICULTY_LEVEL, String.valueOf(mainConfig.getDifficultyLevel()));
    editor.putString(ROUND_MODE, String.valueOf(mainConfig.getRoundMode()));
    editor.putBoolean(DICE_RESULT_AS_SEEKBAR, mainConfig.isShowDicesSeekBar());
    editor.putLong(GAMESPEED, mainConfig.getComputerSelectDelay());
    editor.putFloat(ZOOM, mainConfig.getZoomFactor());
    editor.putInt(RESOLUTION, mainConfig.getCellRadius());
    editor.putInt(GAMEMAP_WIDTH, mainConfig.getMapCellsWidth());
    editor.putInt(GAMEMAP_HEIGHT, mainConfig.getMapCellsHeight());

    // Commit the edits!
    editor.commit();

    Toast toast = Toast.makeText(this, getString(R.string.config_saved), Toast.LENGTH_SHORT);
    toast.show();

    // Leaves the screen after saving, the same as pressing back.
    onBackPressed();
  }

  /*
   * collects and stores config data from general configuration tab
   */
  private void loadDataFromGeneralTab() {
    // Fragments are found by the tab tags given in initialiseTabs.
    ConfigurationGeneralFragment fragment = (ConfigurationGeneralFragment) getSupportFragmentManager().findFragmentByTag(GENERAL_TAB_ID);
    if (fragment != null) {
      mainConfig.setDifficultyLevel(fragment.getDifficultyLevel());
      mainConfig.setRoundMode(fragment.getRoundMode());
      mainConfig.setShowDicesSeekBar(fragment.isDiceResultAsSeekBar());
      mainConfig.setCellRadius(fragment.getResolution());
      mainConfig.setComputerSelectDelay(fragment.getGameSpeedMillis());
      mainConfig.setZoomFactor(fragment.getZoomFactor());
      mainConfig.setMapCellsWidth(fragment.getMapWidth());
      mainConfig.setMapCellsHeight(fragment.getMapHeight());
    }
  }

  /*
   * collects and stores config data from player configuration tab
   */
  private void loadDataFromPlayerTab() {
    ConfigurationPlayerFragment fragment = (ConfigurationPlayerFragment) getSupportFragmentManager().findFragmentByTag(PLAYER_TAB_ID);
    if (fragment != null) {
      // Replaces the whole player list and takes the superuser flag the player tab may have
      // toggled.
      mainConfig.setPlayers(fragment.getPlayers());
      mainConfig.setSuperUser(fragment.isSuperUser());
    }
  }
  
  /*
   * Sets default player configuration to given game config
   */
  private static void setDefaultPlayer(final HexagonFightGameConfig config) {
    setDefaultPlayer(config, false);
  }
  
  /*
   * creates default player and adds him to game config, if game config does not contain any player
   */
  private static void setDefaultPlayer(final HexagonFightGameConfig config, final boolean tutorialOrder) {
    // A null list and an empty list both count as having no players.
    if (config.getPlayers() == null || config.getPlayers().isEmpty()) {
      HexagonFightPlayer player1 = new HexagonFightPlayer(0, DEFAULT_PLAYER_NAMES.get(0), tutorialOrder ? PlayerType.COMPUTER : PlayerType.HUMAN);
      HexagonFightPlayer player2 = new HexagonFightPlayer(1, DEFAULT_PLAYER_NAMES.get(1), tutorialOrder ? PlayerType.HUMAN : PlayerType.COMPUTER);
      HexagonFightPlayer player3 = new HexagonFightPlayer(2, DEFAULT_PLAYER_NAMES.get(2), PlayerType.COMPUTER);

      config.addPlayer(player1);
      config.addPlayer(player2);
      config.addPlayer(player3);
    }
  }

}
