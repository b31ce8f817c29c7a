/*
 * Builds the general settings tab: it fills two spinners, a checkbox and five seek bars from the
 * shared config returned by ConfigurationActivity.getMainConfig, and converts their values back on
 * request. Seek bars hold percentages: ConfigurationUtil maps config values to progress when the
 * fields are filled, and maps progress back to config values in the getters that the activity's
 * saveConfig calls. Reset buttons only move a seek bar, so the config does not change until the
 * user saves.
 */
package de.bravotix.hexagonfight.configuration;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import de.bravotix.hexagonfight.R;
import de.bravotix.hexagonfight.game.HexagonFightGameConfig;
import de.bravotix.hexagonfight.game.HexagonFightGameConfig.DifficultyLevel;
import de.bravotix.hexagonfight.game.HexagonFightGameConfig.GameRoundMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationGeneralFragment extends Fragment implements View.OnClickListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationGeneralFragment.class);

  /**
   * Root of the inflated layout; initialiseButtons and initialiseFields look up widgets in it, so
   * it must be set first.
   */
  private View mainView;
  private Spinner difficultyLevel;
  private Spinner roundMode;
  private CheckBox diceResultSeek;
  private SeekBar gameSpeedSeekBar;
  private SeekBar resolutionSeekBar;
  private SeekBar zoomSeekBar;
  private SeekBar gamemapWidthSeekBar;
  private SeekBar gamemapHeightSeekBar;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mainView = inflater.inflate(R.layout.configuration_general, container, false);

    initialiseButtons();
    initialiseFields();

    return mainView;
  }

  /*
   * add onClick listener to buttons
   */
  private void initialiseButtons() {
    mainView.findViewById(R.id.config_resolution_reset).setOnClickListener(this);
    mainView.findViewById(R.id.config_speed_reset).setOnClickListener(this);
    mainView.findViewById(R.id.config_zoom_reset).setOnClickListener(this);
    mainView.findViewById(R.id.config_save_bottom).setOnClickListener(this);
    mainView.findViewById(R.id.config_map_reset).setOnClickListener(this);
  }
  
  /*
   * initialises fields with current configuration 
   */
  private void initialiseFields() {
    // Reads the same static config the activity loads and saves, so the widgets show the last
    // loaded or saved values.
    HexagonFightGameConfig config = ConfigurationActivity.getMainConfig(getActivity());

    difficultyLevel = (Spinner) mainView.findViewById(R.id.config_difficulty_spinner);
    // The selection index is the enum ordinal, so spinner entries are expected in the same order
    // as the DifficultyLevel constants; round mode below works the same way.
    difficultyLevel.setSelection(config.getDifficultyLevel().ordinal());
    
    roundMode = (Spinner) mainView.findViewById(R.id.config_roundmode_spinner);
    roundMode.setSelection(config.getRoundMode().ordinal());
    
    diceResultSeek = (CheckBox) mainView.findViewById(R.id.config_result_seek);
    diceResultSeek.setChecked(config.isShowDicesSeekBar());
    
    resolutionSeekBar = (SeekBar) mainView.findViewById(R.id.config_resolution);
    // Cell radius is shown as a percentage position; resetResolution uses the same mapping with
    // the default radius 8.
    resolutionSeekBar.setProgress(ConfigurationUtil.getResolutionPercentage(config.getCellRadius()));
    
    gameSpeedSeekBar = (SeekBar) mainView.findViewById(R.id.config_speed);
    gameSpeedSeekBar.setProgress(ConfigurationUtil.getGameSpeedPercentage(config.getComputerSelectDelay()));
    
    zoomSeekBar = (SeekBar) mainView.findViewById(R.id.config_zoom);
    zoomSeekBar.setProgress(ConfigurationUtil.getZoomPercentage(config.getZoomFactor()));

    gamemapWidthSeekBar = (SeekBar) mainView.findViewById(R.id.config_map_width);
    gamemapWidthSeekBar.setProgress(ConfigurationUtil.getMapSizePercentage(config.getMapCellsWidth()));

    gamemapHeightSeekBar = (SeekBar) mainView.findViewById(R.id.config_map_height);
    gamemapHeightSeekBar.setProgress(ConfigurationUtil.getMapSizePercentage(config.getMapCellsHeight()));
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    // Both tabs have a save button, and both go through the activity, which collects values from
    // every tab that exists.
    case R.id.config_save_bottom:
      ((ConfigurationActivity) getActivity()).saveConfig();
      break;
    case R.id.config_resolution_reset:
      resetResolution();
      break;
    case R.id.config_speed_reset:
      resetGameSpeed();
      break;
    case R.id.config_zoom_reset:
      resetZoom();
      break;
    case R.id.config_map_reset:
      resetMapSize();
      break;
    default:
      // Any other view id only logs a warning.
      LOGGER.warn("onClick: unexpected click");
      break;
    }
  }

  /*
   * resets resolution to respect default number of cells
   */
  private void resetResolution() {
    // Radius 8 matches the default used when loading preferences.
    resolutionSeekBar.setProgress(ConfigurationUtil.getResolutionPercentage(8));
  }

  /*
   * resets map zoom to default
   */
  private void resetZoom() {
    // 50 is the middle of the seek bar; ConfigurationUtil.getZoomFactor decides which zoom that
    // stands for, as it does for game speed below.
    zoomSeekBar.setProgress(50);
  }

  /*
   * resets game speed to medium
   */
  private void resetGameSpeed() {
    gameSpeedSeekBar.setProgress(50);
  }

  /*
   * resets map size to default value
   */
  private void resetMapSize() {
    // Width and height reset to their separate defaults but share one percentage mapping.
    gamemapWidthSeekBar.setProgress(ConfigurationUtil.getMapSizePercentage(ConfigurationUtil.MAP_CELLS_WIDTH_DEFAULT));
    gamemapHeightSeekBar.setProgress(ConfigurationUtil.getMapSizePercentage(ConfigurationUtil.MAP_CELLS_HEIGHT_DEFAULT));
  }
  
  /*
   * returns selected difficulty level
   */
  public DifficultyLevel getDifficultyLevel() {
    // Maps the selected item id back to an enum through byId, the reverse of the ordinal used when
    // filling.
    return DifficultyLevel.byId(difficultyLevel.getSelectedItemId());
  }

  /*
   * returns selected round mode
   */
  public GameRoundMode getRoundMode() {
    return GameRoundMode.byId(roundMode.getSelectedItemId());
  }

  /*
   * returns flag if dice result shall be shown as seekbar
   */
  public boolean isDiceResultAsSeekBar() {
    return diceResultSeek.isChecked();
  }

  /*
   * returns selected resolution
   */
  public int getResolution() {
    // Converts progress back to a cell radius, the value saveConfig stores under the resolution
    // key.
    return ConfigurationUtil.getResolution(resolutionSeekBar.getProgress());
  }

  /*
   * returns selected game speed
   */
  public long getGameSpeedMillis() {
    // Converted to the delay in milliseconds that the config keeps as its computer select delay.
    return ConfigurationUtil.getGameSpeedMillis(gameSpeedSeekBar.getProgress());
  }

  /*
   * returns selected zoom factor
   */
  public float getZoomFactor() {
    return ConfigurationUtil.getZoomFactor(zoomSeekBar.getProgress());
  }

  /*
   * returns selected game map width
   */
  public int getMapWidth() {
    // Width and height use the same getMapSize conversion.
    return ConfigurationUtil.getMapSize(gamemapWidthSeekBar.getProgress());
  }

  /*
   * returns selected game map height
   */
  public int getMapHeight() {
    return ConfigurationUtil.getMapSize(gamemapHeightSeekBar.getProgress());
  }

}
