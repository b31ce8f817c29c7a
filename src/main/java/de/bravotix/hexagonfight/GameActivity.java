/*
 * Runs one hexagon-map game on screen as a state machine: the playerLoop runnable reads
 * innerState, acts for the active player, then either runs itself again at once or queues a
 * DrawingJob on the GameMap. When the map reports that job finished in onFinishDraw, the loop
 * resumes, so each redraw paces the game. Computer turns pick a move through
 * game.findAreaToAttack, while human turns wait until the map has stored both a from and a to
 * area. The shared fields innerState, move and computerSelectDelay link the loop, the dice
 * animation and the redraws. Around this sit inventory items, sounds, zoom and speed seek bars, an
 * ad banner and an end-of-game popup that saves statistics and grants credits.
 */
package de.bravotix.hexagonfight;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.bravotix.hexagonfight.InventoryActivity.InventoryType;
import de.bravotix.hexagonfight.configuration.AppConfig;
import de.bravotix.hexagonfight.configuration.ConfigurationUtil;
import de.bravotix.hexagonfight.game.HexagonFightAttackResult;
import de.bravotix.hexagonfight.game.HexagonFightGame;
import de.bravotix.hexagonfight.game.HexagonFightGameStatistic;
import de.bravotix.hexagonfight.game.HexagonFightMapCreator;
import de.bravotix.hexagonfight.game.HexagonFightMove;
import de.bravotix.hexagonfight.game.HexagonFightPlayer;
import de.bravotix.hexagonfight.view.DrawingJob;
import de.bravotix.hexagonfight.view.GameMap;
import de.bravotix.hexagonfight.view.StrengthView;
import de.bravotix.util.InputWait;
import de.bravotix.view.SlidingDrawer;
import de.bravotix.view.VerticalSeekBar;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as its own click, seek bar and map callback listener; onClick and onProgressChanged tell
 * their sources apart by view id or by seek bar identity.
 */
public class GameActivity extends Activity implements OnClickListener, GameMap.Callback, OnSeekBarChangeListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(GameActivity.class);

    /**
     * 1000 * 120 = 120000 ms, the wait before a banner closed by the user is shown again in
     * onCloseAd.
     */
    private static final int AD_REPEAT_TIME = 1000 * 120;
    /**
     * Static, so it holds across activity instances; once the ad reports onAdClosed, new instances
     * keep the banner hidden and closing it destroys the AdView instead of scheduling it again.
     */
    protected static boolean adClicked = false;

    /**
     * Taken from the AppConfig singleton in initParameters, not built here.
     */
    protected HexagonFightGame game;
    /**
     * Milliseconds used to pace computer selection, the dice animation and redraws after attacks;
     * replaced by the game config on create and then by the speed seek bar.
     */
    private Long computerSelectDelay = ConfigurationUtil.COMPUTER_SELECT_DELAY_DEFAULT;

    protected GamePlayerListAdapter playerListAdapter;

    protected GameMap mapDrawingArea;
    private SlidingDrawer playerListSlider;
    private ExpandableListView playerListView;

    protected Button inventoryOpenButton;
    protected Button inventoryMoveButton;
    protected Button inventoryExtraButton;
    protected Button inventoryInvisibleButton;
    protected Button startGameButton;
    protected Button nextPlayerButton;
    protected Button recreateMapButton;

    private Button gameControlZoomButton;
    private Button gameControlSpeedButton;
    private LinearLayout gameControlSeekBar;
    private VerticalSeekBar gameControlZoomSeek;
    private VerticalSeekBar gameControlSpeedSeek;

    private RelativeLayout gameDiceSeekBar;
    private VerticalSeekBar gameDiceAttackSeek;
    private VerticalSeekBar gameDiceDefenseSeek;

    /**
     * Holds the most recently shown popup (end of game or move strength) so onClosing can dismiss
     * it.
     */
    protected PopupWindow currentWindow;

    /**
     * resetTimer is given the runnable that hides the zoom or speed seek bar, and removeAll is
     * called before either bar is toggled.
     */
    private final InputWait seekBarWait = new InputWait(2000);
    /**
     * Created while the activity is constructed on the UI thread, so the runnables posted to it
     * run on that thread and may touch views.
     */
    private final Handler gameHandler = new Handler();

    /**
     * Null until the game starts, so any playerLoop run before that does nothing.
     */
    private InnerState innerState;
    /**
     * Attack pair for the current step, set by findAndAttack or from the human selection and read
     * by onInnerStateAttack and by the delayed redraw in animateDiceSeekBar.
     */
    private HexagonFightMove move;

    /**
     * True when no human is alive at start or after the user chooses to look on; it lets the loop
     * go on without humans and stops statistics from being saved.
     */
    protected boolean playWithoutHumans = false;

    private TextView attackPlayerTextView;
    private FrameLayout attackPlayerColor;
    private TextView attackDices;
    private TextView attackSum;
    private TextView defensePlayerTextView;
    private FrameLayout defensePlayerColor;
    private TextView defenseDices;
    private TextView defenseSum;

    private AdView adView;
    private RelativeLayout adViewParent;
    private SoundPool mSoundPool;
    private AudioManager mAudioManager;
    private int mSoundPoolClick;
    private int mSoundPoolClickFail;
    private int mSoundPoolClickSuccess;
    private int mSoundPoolLose;
    private int mSoundPoolWin;
    /**
     * Fraction 0..1 of the current music volume, used as both left and right volume for every
     * sound played here.
     */
    private float mStreamVolume;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_map);
        initParameters(savedInstanceState);
        initGameMap();
        initPlayerList();
        initButtons();
        initInventory();
        initGameControls();
        initGameDiceSeekBar();
        initResultTable();
        initSound();
        initGoogleService(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Releases the sounds, dismisses any open popup and destroys the ad before the activity
        // ends.
        mSoundPool.release();
        onClosing();
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    private void initParameters(Bundle savedInstanceState) {
        // The bundle is not read; the game always comes from the singleton, so a recreated
        // activity goes on with the same game object.
        game = AppConfig.getInstance().getGame();
        computerSelectDelay = game.getConfig().getComputerSelectDelay();
    }

    private void initGameMap() {
        mapDrawingArea = (GameMap) findViewById(R.id.mapDrawArea);
        mapDrawingArea.setGame(game);
        // Registers this activity so finished drawing jobs come back through onFinishDraw.
        mapDrawingArea.addCallbackListener(this);
    }

    private void initPlayerList() {
        playerListAdapter = new GamePlayerListAdapter(this, game);

        playerListView = (ExpandableListView) findViewById(R.id.mapPlayersList);
        playerListView.setAdapter(playerListAdapter);

        playerListSlider = (SlidingDrawer) findViewById(R.id.mapPlayerContainer);
        // The player list drawer starts open.
        playerListSlider.open();
    }

    private void initButtons() {
        recreateMapButton = (Button) findViewById(R.id.map_recreate);
        recreateMapButton.setOnClickListener(this);

        startGameButton = (Button) findViewById(R.id.game_start);
        startGameButton.setOnClickListener(this);

        nextPlayerButton = (Button) findViewById(R.id.mapPlayerNext);
        nextPlayerButton.setOnClickListener(this);

        gameControlZoomButton = (Button) findViewById(R.id.gameControlZoomBtn);
        gameControlZoomButton.setOnClickListener(this);

        gameControlSpeedButton = (Button) findViewById(R.id.gameControlSpeedBtn);
        gameControlSpeedButton.setOnClickListener(this);
    }

    protected void initInventory() {
        inventoryOpenButton = (Button) findViewById(R.id.openInventory);
        inventoryOpenButton.setOnClickListener(this);

        inventoryMoveButton = (Button) findViewById(R.id.inventoryMove);
        inventoryMoveButton.setOnClickListener(this);

        inventoryExtraButton = (Button) findViewById(R.id.inventoryExtra);
        inventoryExtraButton.setOnClickListener(this);

        inventoryInvisibleButton = (Button) findViewById(R.id.inventoryInvisble);
        inventoryInvisibleButton.setOnClickListener(this);

        setInventoryButtonString(InventoryType.MOVE_STRENGTH);
        setInventoryButtonString(InventoryType.EXTRA_ROUND);
        setInventoryButtonString(InventoryType.INVISIBLE);
    }

    /**
     * Labels a button as "<label> (count)", for example "<label> (3)". It is enabled only if the
     * count is above zero, the active player exists and is human, and enemies are still alive, so
     * before start (no active player) and after the game ends every item is disabled. The button
     * is looked up again by id rather than taken from the fields.
     */
    private void setInventoryButtonString(InventoryType type) {
        Button btn = null;
        String s = null;
        switch (type) {
            case MOVE_STRENGTH:
                btn = (Button) findViewById(R.id.inventoryMove);
                s = getString(R.string.inventory_move);
                break;
            case EXTRA_ROUND:
                btn = (Button) findViewById(R.id.inventoryExtra);
                s = getString(R.string.inventory_extraround);
                break;
            case INVISIBLE:
                btn = (Button) findViewById(R.id.inventoryInvisble);
                s = getString(R.string.inventory_invisble);
                break;
            default:
                break;
        }
        // Reached for a type the switch does not handle, or if the view is not in the layout.
        if (btn == null) {
            LOGGER.warn("setInventoryButtonString: inventory button isn't initialized ");
        } else {
            int count = InventoryActivity.getInventoryCount(type, this);
            btn.setText(s + " (" + count + ")");
            btn.setEnabled(count > 0 && game.getActivePlayer() != null && game.getActivePlayer().isHuman()
                    && game.areEnemiesAlive());
        }
    }
    private void initGameControls() {
        gameControlSeekBar = (LinearLayout) findViewById(R.id.gameControlSeekBar);
        gameControlZoomSeek = (VerticalSeekBar) findViewById(R.id.gameControlZoomSeek);
        gameControlZoomSeek.setOnSeekBarChangeListener(this);

        gameControlSpeedSeek = (VerticalSeekBar) findViewById(R.id.gameControlSpeedSeek);
        gameControlSpeedSeek.setOnSeekBarChangeListener(this);
    }

    /**
     * Clears the attack/defense result table; called again when a new map is started.
     */
    private void initResultTable() {
        attackPlayerTextView = (TextView) findViewById(R.id.map_result_player_attack);
        attackPlayerColor = (FrameLayout) findViewById(R.id.map_result_player_attack_color);
        attackSum = (TextView) findViewById(R.id.map_result_player_attack_sum);
        defensePlayerTextView = (TextView) findViewById(R.id.map_result_player_defense);
        defensePlayerColor = (FrameLayout) findViewById(R.id.map_result_player_defense_color);
        defenseSum = (TextView) findViewById(R.id.map_result_player_defense_sum);
        attackDices = (TextView) findViewById(R.id.map_result_attack);
        defenseDices = (TextView) findViewById(R.id.map_result_defense);

        attackPlayerTextView.setText("");
        attackSum.setText("");
        defensePlayerTextView.setText("");
        defenseSum.setText("");
        attackDices.setText(getString(R.string.gameview_dice_result));
        defenseDices.setText("");
        // The colour swatches need a GradientDrawable background in the layout for this cast to
        // succeed.
        GradientDrawable bgShape = (GradientDrawable) attackPlayerColor.getBackground();
        bgShape.setColor(Color.TRANSPARENT);
        GradientDrawable defenseBgShape = (GradientDrawable) defensePlayerColor.getBackground();
        defenseBgShape.setColor(Color.TRANSPARENT);
    }

    private void initGameDiceSeekBar() {
        gameDiceSeekBar = (RelativeLayout) findViewById(R.id.gameDicesSeek);
        gameDiceAttackSeek = (VerticalSeekBar) findViewById(R.id.gameDiceAttackSeek);
        gameDiceDefenseSeek = (VerticalSeekBar) findViewById(R.id.gameDiceDefenseSeek);
    }

    /**
     * At most two sounds play at once on the music stream; load priority 1 for all. Any exception
     * is logged and the activity goes on.
     */
    private void initSound() {
        try {
            mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            mSoundPoolClick = mSoundPool.load(this, R.raw.click, 1);
            mSoundPoolClickFail = mSoundPool.load(this, R.raw.click_fail, 1);
            mSoundPoolClickSuccess = mSoundPool.load(this, R.raw.click_success, 1);
            mSoundPoolLose = mSoundPool.load(this, R.raw.lose, 1);
            mSoundPoolWin = mSoundPool.load(this, R.raw.win, 1);

            // Current volume divided by the maximum, in float: for example 6 of 15 gives 0.4.
            mStreamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mStreamVolume /= mAudioManager .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // The map plays the click sound itself on touches, using the same pool and volume.
            mapDrawingArea.setSoundPool(mSoundPool, mStreamVolume, mSoundPoolClick);
        } catch (Exception e) {
            LOGGER.error("initSound: ", e);
        }
    }

    /**
     * The banner is made visible only if no ad has been closed yet in this process; loading starts
     * before the listener is attached.
     */
    protected void initGoogleService(Bundle savedInstanceState) {
        adViewParent = (RelativeLayout) findViewById(R.id.adViewParent);
        if (!adClicked) {
            adViewParent.setVisibility(View.VISIBLE);
        }
        Button adCloseButton = (Button) findViewById(R.id.closeAd);
        adCloseButton.setOnClickListener(this);
        adView = (AdView) findViewById(R.id.adView);
        try {
              AdRequest adRequest = new AdRequest.Builder().build();

            // Start loading the ad in the background.
            adView.loadAd(adRequest);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    adClicked = true;
                    adViewParent.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            LOGGER.error("initGoogleService: ", e);
        }
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new Builder(this);
        builder.setMessage(R.string.gameview_gameabort).setCancelable(false)
                .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onClosing();
                        GameActivity.super.onBackPressed();
                    }
                }).setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Dismisses the last popup so it does not outlive the activity window.
     */
    protected void onClosing() {
        if (currentWindow != null) {
            currentWindow.dismiss();
        }
    }

    /**
     * The button stays disabled until the MAP_CREATE job finishes in onFinishDraw, so map rebuilds
     * cannot be queued one on top of another.
     */
    private void onMapRecreateClick() {
        recreateMapButton.setEnabled(false);
        gameHandler.post(recreateMap);
    }

    /**
     * Swaps the setup buttons for the next-player button, which stays disabled until a human turn
     * begins. playWithoutHumans is settled before start, and posting playerLoop with NEXT_PLAYER
     * begins the first turn.
     */
    private void onGameStartClick() {
        startGameButton.clearAnimation();
        recreateMapButton.setVisibility(View.GONE);
        startGameButton.setVisibility(View.GONE);
        nextPlayerButton.setVisibility(View.VISIBLE);
        nextPlayerButton.setEnabled(false);
        setPlayWithoutHumans();
        game.start();
        innerState = InnerState.NEXT_PLAYER;
        gameHandler.post(playerLoop);
    }

    private void setPlayWithoutHumans() {
        playWithoutHumans = !game.areHumansAlive();
    }

    /**
     * Ends a human turn: strength is allocated and the state becomes NEXT_PLAYER. The loop resumes
     * only when the REDRAW_PLAYER_AREAS job finishes. In tutorial mode the redraw is left to
     * showTutorialOnNextPlayer, which does nothing in this class, so on that path nothing here
     * restarts the loop.
     */
    private void onPlayerNextClick() {
        nextPlayerButton.clearAnimation();
        nextPlayerButton.setEnabled(false);
        HexagonFightPlayer player = game.getActivePlayer();
        game.allocateStrength(player);
        disableInventoryButtons();
        innerState = InnerState.NEXT_PLAYER;
        if (game.isTutorialMode()) {
            showTutorialOnNextPlayer(player);
        } else {
            redrawPlayerAreas(player);
        }
    }

    /**
     * Locks all three items, for instance while a turn is being handed over or a strength move is
     * pending.
     */
    private void disableInventoryButtons() {
        inventoryMoveButton.setEnabled(false);
        inventoryExtraButton.setEnabled(false);
        inventoryInvisibleButton.setEnabled(false);
    }

    /**
     * When this job finishes drawing, onFinishDraw runs playerLoop, which moves on to the next
     * step.
     */
    protected void redrawPlayerAreas(HexagonFightPlayer player) {
        mapDrawingArea.addDrawingJob(new DrawingJob(DrawingJob.Type.REDRAW_PLAYER_AREAS, player));
    }

    /**
     * AlertDialog form of the game-end choice: recreating restarts the game, restores the setup
     * buttons and builds a new map; the other button leaves to the previous screen.
     */
    protected void showGameEndDialogOld() {
        AlertDialog.Builder builder = new Builder(this);
        builder.setMessage(R.string.gameview_gameend).setCancelable(false)
                .setPositiveButton(R.string.gameview_recreatemap, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        game.start();
                        playerListAdapter.resetPlayersList();
                        recreateMapButton.setVisibility(View.VISIBLE);
                        startGameButton.setVisibility(View.VISIBLE);
                        nextPlayerButton.setVisibility(View.GONE);
                        initResultTable();
                        onMapRecreateClick();
                    }
                }).setNegativeButton(R.string.mainmenu, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        GameActivity.super.onBackPressed();
                    }
                });
        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Saves the statistic before showing the popup so the won flag is set before calcCredits reads
     * it. "Look on" is only active while enemies remain, that is when the humans lost but
     * computers still fight; it sets COMPUTER_SELECT so the active player keeps attacking without
     * humans.
     */
    protected void showGameEndDialog() {
        saveStatistic();
        View pwView = createGameEndWindowView();
        final PopupWindow pw = createGameEndPopup(pwView);
        OnClickListener currentListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.gameEndLookOn:
                        playWithoutHumans = true;
                        innerState = InnerState.COMPUTER_SELECT;
                        gameHandler.post(playerLoop);
                        break;
                    case R.id.gameEndMainMenu:
                        GameActivity.super.onBackPressed();
                        break;
                    case R.id.gameEndReplayMap:
                        startNewMap(true);
                        break;
                    case R.id.gameEndNewMap:
                        startNewMap(false);
                        break;
                }
                // Every button dismisses the popup after its action.
                pw.dismiss();
            }
        };
        Button lookOn = (Button) pwView.findViewById(R.id.gameEndLookOn);
        if (game.areEnemiesAlive()) {
            lookOn.setOnClickListener(currentListener);
        } else {
            lookOn.setEnabled(false);
        }
        pwView.findViewById(R.id.gameEndReplayMap).setOnClickListener(currentListener);
        pwView.findViewById(R.id.gameEndNewMap).setOnClickListener(currentListener);
        pwView.findViewById(R.id.gameEndMainMenu).setOnClickListener(currentListener);

        setCreditsText(pwView);
    }

    /**
     * A game counts as won only when a human is still alive and no enemy is.
     */
    protected void saveStatistic() {
        HexagonFightGameStatistic statistic = game.getStatistic();
        statistic.setEnd(System.currentTimeMillis());
        statistic.setWon(game.areHumansAlive() && !game.areEnemiesAlive());
        // Games without a human player are not recorded, nor again the end of a game looked on.
        if (game.hasHumanPlayers() && !playWithoutHumans) {
            StatisticActivity.saveStatistic(statistic, this);
        }
    }

    /**
     * Credits are added as soon as the popup opens, whichever button is then chosen.
     */
    private void setCreditsText(View pwView) {
        int[] calcResult = calcCredits();
        int areas = calcResult[0];
        int attacks = calcResult[1];
        int points = calcResult[2];
        TextView text = (TextView) pwView.findViewById(R.id.gameEndTextCredits);
        text.setText(getString(R.string.inventory_game_end_text, attacks, areas, points));
        InventoryActivity.increaseCredits(points, this);
    }

    /**
     * points = round(areas / 4 + attacks / 15), for example 30 areas and 45 attacked areas give
     * 7.5 + 3 = 10.5, rounded to 11; a game not won always gives 0. Returns {areas, attacks,
     * points}, with areas being the size of the game's area list.
     */
    private int[] calcCredits() {
        double areas = game.getAreas().size();
        double attacks = game.getStatistic().getAreasAttacked();
        int points = (int) Math.round(areas / 4 + attacks / 15d);
        if (!game.getStatistic().isWon()) {
            points = 0;
        }
        return new int[] { (int) areas, (int) attacks, points };
    }

    /**
     * Puts the screen back to its pre-start state and rebuilds either the same map or a new one.
     * innerState is not reset; the loop stays idle because a MAP_CREATE job does not run
     * playerLoop.
     */
    protected void startNewMap(boolean sameMap) {
        game.start();
        playerListAdapter.resetPlayersList();
        recreateMapButton.setVisibility(View.VISIBLE);
        startGameButton.setVisibility(View.VISIBLE);
        nextPlayerButton.setVisibility(View.GONE);
        setPlayWithoutHumans();
        initResultTable();
        if (sameMap) {
            gameHandler.post(recreateSameMap);
        } else {
            onMapRecreateClick();
        }
    }

    /**
     * The popup is not focusable, is centred over the view and is stored in currentWindow for
     * onClosing.
     */
    private PopupWindow createGameEndPopup(View pwView) {
        int width = getResources().getDimensionPixelSize(R.dimen.gamemap_enddialog_width);
        int height = getResources().getDimensionPixelSize(R.dimen.gamemap_enddialog_height);

        PopupWindow pw = new PopupWindow(pwView, width, height, false);
        pw.showAtLocation(pwView, Gravity.CENTER, 0, 0);

        currentWindow = pw;
        return pw;
    }

    private View createGameEndWindowView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.game_end_dialog, (ViewGroup) findViewById(R.id.gameEndDialog));
    }

    /**
     * Hides only the zoom bar; posted through seekBarWait after the bar has not been used for a
     * while.
     */
    private final Runnable closeZoomSeekBar = new Runnable() {
        @Override
        public void run() {
            gameControlZoomSeek.setVisibility(View.GONE);
        }
    };

    private final Runnable closeSpeedSeekBar = new Runnable() {
        @Override
        public void run() {
            gameControlSpeedSeek.setVisibility(View.GONE);
        }
    };

    private void refreshPlayerListView() {
        playerListAdapter.notifyDataSetChanged();
    }

    /**
     * Toggles the speed bar and hides the zoom bar first. The container is shifted under the speed
     * button: with the zoom button at 0..100 and the speed button at 110..210, moveX = -(100 -
     * 110) + 100 / 2 = 60.
     */
    private void showGameControlSpeedSeek() {
        seekBarWait.removeAll();
        if (gameControlZoomSeek.getVisibility() == View.VISIBLE) {
            gameControlZoomSeek.setVisibility(View.GONE);
        }
        if (gameControlSpeedSeek.getVisibility() == View.VISIBLE) {
            gameControlSpeedSeek.setVisibility(View.GONE);
        } else {
            seekBarWait.resetTimer(closeSpeedSeekBar);
            gameControlSpeedSeek.setVisibility(View.VISIBLE);
            int moveX = -(gameControlZoomButton.getRight() - gameControlSpeedButton.getLeft())
                    + ((gameControlSpeedButton.getRight() - gameControlSpeedButton.getLeft()) / 2);
            gameControlSeekBar.setTranslationX(moveX);
            // Shows the current delay as a percentage; the setProgress call goes through
            // onProgressChanged too.
            gameControlSpeedSeek.setProgress(ConfigurationUtil.getGameSpeedPercentage(computerSelectDelay));
        }
    }

    /**
     * Toggles the zoom bar and hides the speed bar; for a zoom button 100 px wide the container
     * moves by -50.
     */
    private void showGameControlZoomSeek() {
        seekBarWait.removeAll();
        if (gameControlSpeedSeek.getVisibility() == View.VISIBLE) {
            gameControlSpeedSeek.setVisibility(View.GONE);
        }
        if (gameControlZoomSeek.getVisibility() == View.VISIBLE) {
            gameControlZoomSeek.setVisibility(View.GONE);
        } else {
            seekBarWait.resetTimer(closeZoomSeekBar);
            gameControlZoomSeek.setVisibility(View.VISIBLE);
            int moveX = -(gameControlZoomButton.getRight() - gameControlZoomButton.getLeft()) / 2;
            gameControlSeekBar.setTranslationX(moveX);
            setControlZoom();
        }
    }

    /**
     * Converts the map's current zoom factor into a seek bar position.
     */
    private void setControlZoom() {
        gameControlZoomSeek.setProgress(ConfigurationUtil.getZoomPercentage(mapDrawingArea.getZoomFactor()));
    }

    @Override
    protected void onResume() {
        super.onResume();

        setInventoryButtonString(InventoryType.MOVE_STRENGTH);
        setInventoryButtonString(InventoryType.EXTRA_ROUND);
        setInventoryButtonString(InventoryType.INVISIBLE);

        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
      }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.map_recreate:
                onMapRecreateClick();
                break;
            case R.id.game_start:
                onGameStartClick();
                break;
            case R.id.mapPlayerNext:
                onPlayerNextClick();
                break;
            case R.id.gameControlSpeedBtn:
                showGameControlSpeedSeek();
                break;
            case R.id.gameControlZoomBtn:
                showGameControlZoomSeek();
                break;
            case R.id.openInventory:
                startActivity(new Intent(this, InventoryActivity.class));
                break;
            case R.id.inventoryMove:
                onInventoryMove();
                break;
            case R.id.inventoryExtra:
                onInventoryExtraRound();
                break;
            case R.id.inventoryInvisble:
                onInventoryInvisible();
                break;
            case R.id.closeAd:
                onCloseAd();
                break;
            default:
                LOGGER.warn("onClick: unexpected click");
                break;
        }
    }

    /**
     * Hides the banner. While no ad has been closed, a new Handler shows it again after
     * AD_REPEAT_TIME; otherwise the AdView is destroyed.
     */
    private void onCloseAd() {
        adViewParent.setVisibility(View.GONE);
        if (!adClicked) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    adViewParent.setVisibility(View.VISIBLE);
                }
            }, AD_REPEAT_TIME);
        } else if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Needs at least two own areas with a neighbour. Only the flag is set here; the map then
     * reports MOVE_STRENGTH_TO through onFinishDraw, and the count is only reduced when the dialog
     * confirms. The next-player button stays off until the dialog closes.
     */
    private void onInventoryMove() {
        if ((game.getActivePlayer().getAreasSize() >= 2) && (game.getActivePlayer().hasNeighborAreas())) {
            disableInventoryButtons();
            nextPlayerButton.setEnabled(false);
            Toast toast = Toast.makeText(this, getString(R.string.inventory_move_confirm, game.getActivePlayer().getName()),
                    Toast.LENGTH_LONG);
            toast.show();
            game.setMoveStrengthFlag(true);
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.inventory_move_error), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Allocates strength to the human without ending the turn and uses one item. When the redraw
     * finishes, playerLoop runs in AWAIT_HUMAN_TOUCH, which does nothing unless an attack pair is
     * already selected.
     */
    private void onInventoryExtraRound() {
        HexagonFightPlayer player = game.getActivePlayer();
        game.allocateStrength(player);
        mapDrawingArea.addDrawingJob(new DrawingJob(DrawingJob.Type.REDRAW_PLAYER_AREAS, game.getActivePlayer()));
        InventoryActivity.decreaseInventoryCount(InventoryType.EXTRA_ROUND, this);
        setInventoryButtonString(InventoryType.EXTRA_ROUND);
        Toast toast = Toast.makeText(this, getString(R.string.inventory_extraround_confirm, game.getActivePlayer().getName()),
                Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * An item is used only if the player is not already invisible; the confirmation shows either
     * way. onInnerStateNextPlayer clears invisibility at the start of the player's next turn.
     */
    private void onInventoryInvisible() {
        HexagonFightPlayer player = game.getActivePlayer();
        if (player != null) {
            if (!player.isInvisible()) {
                player.setInvisible(true);
                InventoryActivity.decreaseInventoryCount(InventoryType.INVISIBLE, this);
                setInventoryButtonString(InventoryType.INVISIBLE);
            }
            Toast toast = Toast.makeText(this, getString(R.string.inventory_invisble_confirm, game.getActivePlayer().getName()),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Lets the human move dice between two selected areas while keeping their total. leftValue is
     * the most the left area can gain (bounded by the maximum and by leaving the right area 1
     * die), and rightValue is the same for the right area.
     */
    private void openMoveStrengthDialog() {
        View pwView = createMoveStrengthWindowView();
        final PopupWindow pw = createMoveStrengthPopup(pwView);
        final StrengthView fieldLeft = (StrengthView) pwView.findViewById(R.id.areaLeft);
        final StrengthView fieldRight = (StrengthView) pwView.findViewById(R.id.areaRight);
        initStrengthView(fieldLeft);
        initStrengthView(fieldRight);

        final int leftDices = game.getHumanAreaFrom().getDices();
        final int rightDices = game.getHumanAreaTo().getDices();

        // With 5 dice on the left, 3 on the right and STRENGTH_PER_AREA_MAX at least 7, leftValue
        // = min(max - 5, 2) = 2 and rightValue = min(max - 3, 4) = 4, so sum = 6.
        final int leftValue = Math.min(HexagonFightMapCreator.STRENGTH_PER_AREA_MAX - leftDices, rightDices - 1);
        final int rightValue = Math.min(HexagonFightMapCreator.STRENGTH_PER_AREA_MAX - rightDices, leftDices - 1);

        final int sum = leftValue + rightValue;

        fieldLeft.setStrength(leftDices);
        fieldRight.setStrength(rightDices);

        OnSeekBarChangeListener sbListener = new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int value = Math.round(sum * progress / 100f);
                int newLeft = leftDices + leftValue - value;
                int newRight = rightDices + value - leftValue;
                fieldLeft.setStrength(newLeft);
                fieldRight.setStrength(newRight);
            }
        };

        SeekBar seekBar = (SeekBar) pwView.findViewById(R.id.moveStrengthSeekbar);
        seekBar.setOnSeekBarChangeListener(sbListener);
        // Starts at the current split: round(2 * 100 / 6) = 33 gives value round(6 * 33 / 100) =
        // 2, so 5 and 3 are shown unchanged. If sum is 0 the division yields NaN, which Math.round
        // turns into 0, and nothing can move.
        seekBar.setProgress(Math.round(leftValue * 100f / sum));

        OnClickListener currentListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the confirm button writes the dice and uses an item; abort keeps the old
                // values, and both then go through the same cleanup.
                switch (v.getId()) {
                    case R.id.moveStrengthButton:
                        game.getHumanAreaFrom().setDices(fieldLeft.getStrength());
                        game.getHumanAreaTo().setDices(fieldRight.getStrength());
                        InventoryActivity.decreaseInventoryCount(InventoryType.MOVE_STRENGTH, GameActivity.this);
                        break;
                    case R.id.abortButton:
                        // do here nothing
                        break;
                }

                // When this redraw finishes, playerLoop runs; the selection has been reset, so the
                // human turn simply goes on waiting.
                DrawingJob job = new DrawingJob(DrawingJob.Type.REDRAW_AREAS, Arrays.asList(game.getHumanAreaFrom(),
                        game.getHumanAreaTo()));
                mapDrawingArea.addDrawingJob(job);

                setInventoryButtonString(InventoryType.MOVE_STRENGTH);
                setInventoryButtonString(InventoryType.EXTRA_ROUND);
                setInventoryButtonString(InventoryType.INVISIBLE);

                game.resetHumanSelect();
                game.setMoveStrengthFlag(false);
                // Lets the map accept area touches again for the human's next attack.
                mapDrawingArea.openHumanPlayerSelectLock();
                nextPlayerButton.setEnabled(true);
                pw.dismiss();
            }
        };
        pwView.findViewById(R.id.moveStrengthButton).setOnClickListener(currentListener);
        pwView.findViewById(R.id.abortButton).setOnClickListener(currentListener);
    }

    /**
     * Both strength views use the active player's colour and the map's paints, so the dialog looks
     * like the areas on the map.
     */
    private void initStrengthView(StrengthView view) {
        Integer playerColor = game.getConfig().getPlayerColor(game.getActivePlayer());

        view.setAttackPaint(mapDrawingArea.getAttackPaint());
        view.setDefencePaint(mapDrawingArea.getDefencePaint());
        view.setLinePaint(mapDrawingArea.getLinePaint());
        view.setDefenceLinePaint(mapDrawingArea.getDefenceLinePaint());

        GradientDrawable bgShape = (GradientDrawable) view.getBackground();
        bgShape.setColor(playerColor);
    }

    private View createMoveStrengthWindowView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.game_map_move_strength, (ViewGroup) findViewById(R.id.moveStrengthDialog));
    }

    private PopupWindow createMoveStrengthPopup(View pwView) {
        int width = getResources().getDimensionPixelSize(R.dimen.gamemap_move_area_window_width);
        int height = getResources().getDimensionPixelSize(R.dimen.gamemap_move_area_window_height);

        PopupWindow pw = new PopupWindow(pwView, width, height, false);
        pw.showAtLocation(pwView, Gravity.CENTER, 0, 0);

        currentWindow = pw;
        return pw;
    }

    /**
     * Nothing to do on touch start or stop; only progress changes matter.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (gameControlZoomSeek.equals(seekBar)) {
            seekBarWait.resetTimer(closeZoomSeekBar);
            mapDrawingArea.setZoomFactor(ConfigurationUtil.getZoomFactor(progress));
        } else if (gameControlSpeedSeek.equals(seekBar)) {
            seekBarWait.resetTimer(closeSpeedSeekBar);
            computerSelectDelay = ConfigurationUtil.getGameSpeedMillis(progress);
        }
    }

    /**
     * Losing sound when a computer kills a human player; winning sound when a human's attack
     * leaves no enemy; success for other won attacks and fail for lost ones.
     */
    private void playSoundOnAttack(HexagonFightAttackResult attackResult) {
        if (attackResult.hasWon()) {
            if (attackResult.getDefensePlayer().isDead() && attackResult.getDefensePlayer().isHuman()
                    && !attackResult.getAttackPlayer().isHuman()) {
                mSoundPool.play(mSoundPoolLose, mStreamVolume, mStreamVolume, 1, 0, 1f);
            } else if (attackResult.getAttackPlayer().isHuman() && !game.areEnemiesAlive()) {
                mSoundPool.play(mSoundPoolWin, mStreamVolume, mStreamVolume, 1, 0, 1f);
            } else {
                mSoundPool.play(mSoundPoolClickSuccess, mStreamVolume, mStreamVolume, 1, 0, 1f);
            }
        } else {
            mSoundPool.play(mSoundPoolClickFail, mStreamVolume, mStreamVolume, 1, 0, 1f);
        }
    }

    /**
     * Joins the dice with "+", so [3, 5, 1] gives "3+5+1" and an empty list gives "".
     */
    private String fillDiceFields(List<Integer> diceValues) {
        StringBuilder line = new StringBuilder();
        boolean firstLoop = true;
        for (Integer value : diceValues) {
            if (firstLoop) {
                firstLoop = false;
            } else {
                line.append("+");
            }
            line.append(value);
        }
        return line.toString();
    }

    /**
     * Scales both sums against the largest possible roll. With DICE_VALUE_MAX 6, three attack dice
     * against two and sums 12 and 7: max = 18, so the bars go to 67 and 39. With delay d, the
     * attack bar fills over 0..d and the defense bar over d..2d, the sound plays at 2d, and at
     * 2.5d the bars hide and the redraw job is queued with a further delay of d.
     */
    private void animateDiceSeekBar(final HexagonFightAttackResult attackResult) {
        gameDiceSeekBar.setVisibility(View.VISIBLE);
        gameDiceAttackSeek.setProgress(0);
        gameDiceDefenseSeek.setProgress(0);
        Handler h = new Handler();

        final float max = Math.max(attackResult.getDicesFrom().size(), attackResult.getDicesTo().size()) * HexagonFightGame.DICE_VALUE_MAX;
        final int attackValue = Math.round(attackResult.getSumFrom() / max * 100);
        final int defenseValue = Math.round(attackResult.getSumTo() / max * 100);

        ObjectAnimator anim = ObjectAnimator.ofInt(gameDiceAttackSeek, "progress", 0, attackValue);
        anim.setDuration(computerSelectDelay);
        anim.start();

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator anim = ObjectAnimator.ofInt(gameDiceDefenseSeek, "progress", 0, defenseValue);
                anim.setDuration(computerSelectDelay);
                anim.start();
            }
        }, computerSelectDelay);

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                playSoundOnAttack(attackResult);
            }
        }, 2 * computerSelectDelay);

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                gameDiceSeekBar.setVisibility(View.GONE);
                // Reads the move field when this runs, at 2.5 times the delay.
                redrawAfterAttack(move);
            }
        }, (long) (2.5 * computerSelectDelay));
    }

    /**
     * Each step either changes innerState and calls run() at once, or queues a drawing job whose
     * completion in onFinishDraw calls run() again.
     */
    private final Runnable playerLoop = new Runnable() {
        @Override
        public void run() {
            if (innerState != null) {
                switch (innerState) {
                    case NEXT_PLAYER:
                        onInnerStateNextPlayer();
                        break;
                    case COMPUTER_SELECT:
                        onInnerStateComputerSelect();
                        break;
                    case AWAIT_HUMAN_TOUCH:
                        onInnerStateAwaitHumanTouch();
                        break;
                    case ATTACK:
                        onInnerStateAttack();
                        break;
                    case PLAYER_END:
                        onInnerStatePlayerEnd();
                        break;
                    case GAME_END:
                        onInnerStateGameEnd();
                        break;
                    case ERROR:
                        LOGGER.error("run: an error occured");
                        break;
                    default:
                        LOGGER.warn("run: unexpected state " + innerState);
                }
            }
        }

        // Advances to the next player. With no player the loop goes to ERROR and stops. A dead
        // player is skipped by running again in NEXT_PLAYER, or it ends the game when nobody is
        // alive. A human gets the controls and the touch lock released, and a computer searches
        // for an attack.
        private void onInnerStateNextPlayer() {
            HexagonFightPlayer activePlayer = game.onNextPlayer();
            refreshPlayerListView();
            if (activePlayer == null) {
                innerState = InnerState.ERROR;
                run();
            } else if (activePlayer.isDead()) {
                if (!game.arePlayersAlive()) {
                    innerState = InnerState.GAME_END;
                }
                run();
            } else if (activePlayer.isHuman()) {
                nextPlayerButton.setEnabled(true);

                setInventoryButtonString(InventoryType.MOVE_STRENGTH);
                setInventoryButtonString(InventoryType.EXTRA_ROUND);
                setInventoryButtonString(InventoryType.INVISIBLE);

                // Invisibility bought during the previous turn ends when the player's next turn
                // starts.
                game.getActivePlayer().setInvisible(false);

                game.resetHumanSelect();
                innerState = InnerState.AWAIT_HUMAN_TOUCH;
                mapDrawingArea.openHumanPlayerSelectLock();
                showTutorialOnHumanPlayer();
            } else {
                findAndAttack();
            }
        }

        private void onInnerStateComputerSelect() {
            findAndAttack();
        }

        // Called after each finished redraw while a human plays; it goes on only once the map has
        // stored both a source and a target area.
        private void onInnerStateAwaitHumanTouch() {
            if ((game.getHumanAreaFrom() != null) && (game.getHumanAreaTo() != null)) {
                move = new HexagonFightMove(game.getHumanAreaFrom(), game.getHumanAreaTo());
                innerState = InnerState.ATTACK;
                run();
            }
        }

        // Strength is allocated before the state becomes NEXT_PLAYER; the next turn starts when
        // the REDRAW_PLAYER_AREAS job finishes, or is left to the tutorial hook.
        private void onInnerStatePlayerEnd() {
            HexagonFightPlayer player = game.getActivePlayer();
            game.allocateStrength(player);
            innerState = InnerState.NEXT_PLAYER;
            if (game.isTutorialMode()) {
                showTutorialOnNextPlayer(player);
            } else {
                redrawPlayerAreas(player);
            }
        }

        private void onInnerStateAttack() {
            // Names and colours are read before game.attackArea, so the table shows the owners
            // from before the attack.
            String attackName = move.getFrom().getPlayer().getName();
            String defenceName = move.getTo().getPlayer().getName();
            Integer attackColor = game.getConfig().getPlayerColor(move.getFrom().getPlayer());
            Integer defenseColor = game.getConfig().getPlayerColor(move.getTo().getPlayer());
            HexagonFightAttackResult attackResult = game.attackArea(move);
            refreshPlayerListView();

            // Clears the human selection so the same pair is not attacked again, and keeps the
            // next-player button off until the after-attack redraw finishes.
            if (game.isActivePlayerHuman()) {
                game.resetHumanSelect();
                nextPlayerButton.setEnabled(false);
            }
            if (game.getConfig().isShowDicesSeekBar()) {
                animateDiceSeekBar(attackResult);
            } else {
                playSoundOnAttack(attackResult);
            }

            attackPlayerTextView.setText(attackName);
            GradientDrawable bgShape = (GradientDrawable) attackPlayerColor.getBackground();
            bgShape.setColor(attackColor);

            defensePlayerTextView.setText(defenceName);
            GradientDrawable defenseBgShape = (GradientDrawable) defensePlayerColor.getBackground();
            defenseBgShape.setColor(defenseColor);

            String resultFrom = fillDiceFields(attackResult.getDicesFrom());
            String resultTo = fillDiceFields(attackResult.getDicesTo());

            attackDices.setText(resultFrom);
            defenseDices.setText(resultTo);

            attackSum.setText("= " + attackResult.getSumFrom());
            defenseSum.setText("= " + attackResult.getSumTo());

            // With humans alive (or when looking on) and enemies left, the loop returns to the
            // attacker: waiting for touch for a human, choosing again for a computer. Otherwise
            // the game ends.
            if (game.areHumansAlive() || playWithoutHumans) {
                if (game.areEnemiesAlive()) {
                    innerState = game.isActivePlayerHuman() ? InnerState.AWAIT_HUMAN_TOUCH : InnerState.COMPUTER_SELECT;
                } else {
                    innerState = InnerState.GAME_END;
                }
            } else {
                innerState = InnerState.GAME_END;
            }
            // Only one path queues the redraw: the tutorial hook, the dice animation, or this
            // direct call.
            if (game.isTutorialMode()) {
                resultFrom += " = " + attackResult.getSumFrom();
                resultTo += " = " + attackResult.getSumTo();
                String dicesFrom = String.valueOf(attackResult.getDicesFrom().size());
                String dicesTo = String.valueOf(attackResult.getDicesTo().size());
                showTutorialOnAttack(move, attackName, defenceName, dicesFrom, dicesTo, resultFrom, resultTo, attackResult.hasWon());
            } else if (!game.getConfig().isShowDicesSeekBar()){
                redrawAfterAttack(move);
            }
        }

        // Clears the next-player animation, disables the items and opens the end popup; the loop
        // stays in GAME_END.
        private void onInnerStateGameEnd() {
            nextPlayerButton.clearAnimation();

            setInventoryButtonString(InventoryType.MOVE_STRENGTH);
            setInventoryButtonString(InventoryType.EXTRA_ROUND);
            setInventoryButtonString(InventoryType.INVISIBLE);

            showGameEndDialog();
        }

        // With no usable move the turn ends at once. Otherwise a click sounds, the source area is
        // selected and the target follows after the delay; when SELECT_AREA_TO finishes drawing,
        // the loop runs again in ATTACK.
        private void findAndAttack() {
            move = game.findAreaToAttack(game.getActivePlayer());
            if ((move == null) || (move.getFrom() == null) || (move.getTo() == null)) {
                innerState = InnerState.PLAYER_END;
                run();
            } else {
                innerState = InnerState.ATTACK;
                mSoundPool.play(mSoundPoolClick, mStreamVolume, mStreamVolume, 1, 0, 1f);
                DrawingJob job = new DrawingJob(DrawingJob.Type.SELECT_AREA_FROM, move.getFrom());
                mapDrawingArea.addDrawingJob(job);

                job = new DrawingJob(DrawingJob.Type.SELECT_AREA_TO, move.getTo());
                job.setDelay(computerSelectDelay);
                mapDrawingArea.addDrawingJob(job);
            }
        }
    };

    /**
     * Empty here; in tutorial mode it is the only thing that gets the attack redrawn.
     */
    protected void showTutorialOnAttack(HexagonFightMove move, String attackName, String defenceName, String dicesFrom, String dicesTo,
            String resultFrom, String resultTo, boolean hasWon) {
    }

    /**
     * Empty here; called when a human turn begins.
     */
    protected void showTutorialOnHumanPlayer() {
    }

    /**
     * Empty here; in tutorial mode it replaces the redraw that moves the loop to the next player.
     */
    protected void showTutorialOnNextPlayer(HexagonFightPlayer player) {
    }

    /**
     * The job type depends on the state when this is called: in AWAIT_HUMAN_TOUCH the finished
     * redraw also enables the next-player button. The redraw waits one computerSelectDelay.
     */
    protected void redrawAfterAttack(HexagonFightMove move) {
        DrawingJob job = new DrawingJob(
                innerState == InnerState.AWAIT_HUMAN_TOUCH ? DrawingJob.Type.REDRAW_AREAS_AFTER_HUMAN_ATTACK
                        : DrawingJob.Type.REDRAW_AREAS,
                Arrays.asList(move.getFrom(), move.getTo()));
        job.setDelay(computerSelectDelay);
        mapDrawingArea.addDrawingJob(job);
    }

    /**
     * Builds a new map; the finished MAP_CREATE job re-enables the recreate button.
     */
    private final Runnable recreateMap = new Runnable() {
        @Override
        public void run() {
            game.createNewMap();
            mapDrawingArea.addDrawingJob(new DrawingJob(DrawingJob.Type.MAP_CREATE));
            refreshPlayerListView();
        }
    };

    /**
     * Rebuilds the map through game.recreateMap and redraws it the same way as a new map.
     */
    private final Runnable recreateSameMap = new Runnable() {
        @Override
        public void run() {
            game.recreateMap();
            mapDrawingArea.addDrawingJob(new DrawingJob(DrawingJob.Type.MAP_CREATE));
            refreshPlayerListView();
        }
    };

    @Override
    public void onFinishDraw(GameMap gameMap, Collection<DrawingJob> jobs) {
        if ((jobs != null) && (!jobs.isEmpty())) {
            for (DrawingJob job : jobs) {
                switch (job.getType()) {
                    case MAP_CREATE:
                        recreateMapButton.setEnabled(true);
                        break;
                    case REDRAW_PLAYER_AREAS:
                    case REDRAW_AREAS:
                    case SELECT_AREA_TO:
                        playerLoop.run();
                        break;
                    case REDRAW_AREAS_AFTER_HUMAN_ATTACK:
                        nextPlayerButton.setEnabled(true);
                        playerLoop.run();
                        break;
                    case MOVE_STRENGTH_TO:
                        openMoveStrengthDialog();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Keeps the zoom seek bar in step when the map changes its zoom by itself.
     */
    @Override
    public void onZoomChanged(float zoomFactor) {
        setControlZoom();
    }

    /**
     * Steps of playerLoop; ERROR only logs, and GAME_END shows the end popup.
     */
    private enum InnerState {
        NEXT_PLAYER, COMPUTER_SELECT, AWAIT_HUMAN_TOUCH, ATTACK, PLAYER_END, GAME_END, ERROR
    }
}
