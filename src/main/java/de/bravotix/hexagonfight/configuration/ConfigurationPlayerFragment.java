/*
 * Builds the player tab: it shows the configured players in a grid through
 * ConfigurationPlayerListAdapter and edits them in a popup window. The player list and the
 * superuser flag are taken from the shared config when the view is created, and getPlayers and
 * isSuperUser hand them back to the activity when it saves. The add button and the adapter's
 * listener callback both open the same popup through addPlayer. The popup's save button runs
 * savePlayer, which either appends a new player or updates the player stored as the popup view's
 * tag, and then refreshes the grid.
 */
package de.bravotix.hexagonfight.configuration;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import de.bravotix.hexagonfight.R;
import de.bravotix.hexagonfight.configuration.ConfigurationPlayerListAdapter.PlayerListListener;
import de.bravotix.hexagonfight.game.HexagonFightGameConfig;
import de.bravotix.hexagonfight.game.HexagonFightPlayer;
import de.bravotix.hexagonfight.game.HexagonFightPlayer.PlayerType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationPlayerFragment extends Fragment implements View.OnClickListener, PlayerListListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationPlayerFragment.class);

  private static final List<String> defaultPlayerNames = Arrays.asList("Alice", "Bob", "Charlie", "Dave", "Eve", "Frank", "Greg", "Hillary");

  private View mainView;
  private GridView playerList;
  private ConfigurationPlayerListAdapter playerListAdapter;
  /**
   * List shown by the adapter and returned to the activity; new players are appended to it.
   */
  private List<HexagonFightPlayer> players;
  /**
   * Popup window and its widgets, replaced each time addPlayer opens a popup.
   */
  private PopupWindow pw;
  private View pwView;
  private TextView pwViewName;
  private Spinner pwViewType;
  /**
   * Toggled when a player with the superuser name is added.
   */
  private boolean superUser = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mainView = inflater.inflate(R.layout.configuration_player, container, false);

    loadConfig();
    initialisePlayerList();
    initialiseButtons();

    return mainView;
  }
  
  private void loadConfig() {
    HexagonFightGameConfig config = ConfigurationActivity.getMainConfig(getActivity());
    players = config.getPlayers();
    superUser = config.isSuperUser();
  }

  /*
   * initialises view containing the players
   */
  private void initialisePlayerList() {
    playerList = (GridView) mainView.findViewById(R.id.config_player_list);

    playerListAdapter = new ConfigurationPlayerListAdapter(getActivity(), players);
    // The fragment listens to the adapter, so tapping an entry can open the edit popup through
    // addPlayer.
    playerListAdapter.addListener(this);
    playerList.setAdapter(playerListAdapter);
  }

  /*
   * adds onClick listener to all buttons
   */
  private void initialiseButtons() {
    mainView.findViewById(R.id.config_save_bottom).setOnClickListener(this);
    mainView.findViewById(R.id.config_player_add).setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.config_save_bottom:
        ((ConfigurationActivity) getActivity()).saveConfig();
        break;
      case R.id.config_player_add:
        addPlayer(null);
        break;
      // No break: after saving, control falls into the abort case, so the popup is dismissed in
      // both cases.
      case R.id.config_player_save:
        savePlayer(v);
      case R.id.config_player_abort:
        pw.dismiss();
        break;
      default:
        LOGGER.warn("onClick: unexpected click");
    }
  }

  /*
   * @see de.bravotix.hexagonfight.configuration.ConfigurationPlayerListAdapter.PlayerListListener#addPlayer(de.bravotix.hexagonfight.game.HexagonFightPlayer)
   */
  @Override
  public void addPlayer(final HexagonFightPlayer player) {
    // A null player opens an empty popup for a new entry; a non-null player fills the popup for
    // editing.
    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    pwView = inflater.inflate(R.layout.configuration_player_window, (ViewGroup) mainView.findViewById(R.id.config_player_popup));

    DisplayMetrics metrics = getResources().getDisplayMetrics();
    float screenFactor = metrics.density;
    // Popup size is 300 x 350 scaled by density, e.g. 600 x 700 px at density 2.0; the true flag
    // makes it focusable so it takes input.
    int width = (int) (300 * screenFactor);
    int height = (int) (350 * screenFactor);

    pw = new PopupWindow(pwView, width, height, true);
    pw.showAtLocation(pwView, Gravity.CENTER, 0, 0);

    // The popup buttons route back to this fragment's onClick.
    pwView.findViewById(R.id.config_player_save).setOnClickListener(this);
    pwView.findViewById(R.id.config_player_abort).setOnClickListener(this);

    pwViewName = (TextView) pwView.findViewById(R.id.config_player_name);
    pwViewType = (Spinner) pwView.findViewById(R.id.config_player_type);

    // The hint also serves as the name when the user leaves the field blank.
    pwViewName.setHint(getDefaultName());

    if (player == null) {
      // New players start with the second type entry selected.
      pwViewType.setSelection(1);
    } else {
      pwViewName.setText(player.getName());
      pwViewType.setSelection(player.getType().ordinal());

      // The tag marks the popup as editing this player; a freshly inflated popup has no tag, so
      // savePlayer treats it as new.
      pwView.setTag(player);
    }
  }

  /*
   * returns a default player name not already used in the list
   */
  private String getDefaultName() {
    String defName = null;

    // Round 0 tries the plain names and later rounds append the round number, e.g. Alice1 and Bob1
    // in round 1, up to Hillary9.
    int round = 0;
    do {
      for (String name : defaultPlayerNames) {
        defName = name;
        if (round != 0) {
          defName += round;
        }

        boolean found = true;
        for (HexagonFightPlayer player : players) {
          if (player.getName().equals(defName)) {
            found = false;
            break;
          }
        }

        // Returns the first candidate that no existing player has.
        if (found) {
          // player name found and not already used
          return defName;
        }
      }

      // When all 80 candidates are in use the loop ends, and the last one tried, Hillary9, is
      // returned although it is taken.
      round++;
    } while (round < 10);

    // no player name found, someone is playing too long with players
    return defName;
  }

  /*
   * adds a new player the list or changes an existing player
   */
  private void savePlayer(final View v) {
    HexagonFightPlayer player = (HexagonFightPlayer) pwView.getTag();
    // Blank input falls back to the hint, the default name offered by getDefaultName.
    String name = String.valueOf(StringUtils.isBlank(pwViewName.getText()) ? pwViewName.getHint() : pwViewName.getText());
    PlayerType type = HexagonFightPlayer.PlayerType.byId(pwViewType.getSelectedItemId());

    if (player == null) {
      // New players get index 0; loadConfig assigns indexes by position only when the saved config
      // is read back.
      player = new HexagonFightPlayer(0, name, type);
      if (players == null) {
        players = new ArrayList<HexagonFightPlayer>();
      }

      players.add(player);
      // Adding a player with the superuser name, compared ignoring case, flips the flag, so adding
      // it a second time turns it off again.
      if (ConfigurationActivity.SUPER_USER_NAME.equalsIgnoreCase(name)) {
        superUser  = !superUser;
      }
    } else {
      player.setName(name);
      player.setType(type);
    }

    // Refreshes the grid for both a new player and an edited one.
    playerListAdapter.notifyDataSetChanged();
  }

  /*
   * returns configured player
   */
  public List<HexagonFightPlayer> getPlayers() {
    return players;
  }
  
  /*
   * returns flag whether super user is enabled
   */
  public boolean isSuperUser() {
    return superUser;
  }

}
