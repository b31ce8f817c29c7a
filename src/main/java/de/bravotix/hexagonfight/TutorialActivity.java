/*
 * Runs the game screen in a guided mode that explains each step in popup windows. On creation, the
 * start and new-map buttons are disabled. They stay disabled until the player clicks through a
 * two-page intro popup, shown after the map area's first layout; then they are enabled and the
 * start button pulses. The overridden hooks for attacks, player changes and the human turn each
 * open a popup built by the same two helpers. The attack and next-player hooks hold back their
 * redraw until the popup's button is clicked.
 */
package de.bravotix.hexagonfight;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import de.bravotix.hexagonfight.game.HexagonFightMove;
import de.bravotix.hexagonfight.game.HexagonFightPlayer;

public class TutorialActivity extends GameActivity {

	/**
	 * Listener of the most recently shown popup's button; each new popup replaces it.
	 */
	private View.OnClickListener currentListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		startGameButton.setEnabled(false);
		recreateMapButton.setEnabled(false);
		// The intro popup is shown only after the map area's first global layout. The listener
		// then removes itself so that later layouts do not open the popup again.
		final ViewTreeObserver vto = mapDrawingArea.getViewTreeObserver(); 
    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				showTutorialOnStartUp();
				mapDrawingArea.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

    });
		
	}
	
	/**
	 * The tutorial replaces the inherited method with one that does nothing.
	 */
	@Override
	protected void initGoogleService(Bundle savedInstanceState) {
		
	}
	
	@Override
	protected void initInventory() {
		super.initInventory();
		
		// The base class sets up the inventory first, then the map items container is hidden for
		// the tutorial.
		findViewById(R.id.mapItemsContainer).setVisibility(View.GONE);
	}
	
	protected void showTutorialOnStartUp() {
		final View pwView = createTutorialWindowView();
		final PopupWindow pw = createTutorialPopup(pwView);
		final TextView pwViewText = getTutorialWindowTextView(pwView);
		final ScrollView pwScroll = getTutorialWindowScrollView(pwView);
		
		pwViewText.setText(getString(R.string.tutorial_main_1));
		
		// The listener keeps its own page flag. The first click swaps in the second text and
		// scrolls back to the top; the second dismisses the popup and enables the buttons disabled
		// in onCreate.
		currentListener = new View.OnClickListener() {
			boolean secondPage = false;
			
			@Override
			public void onClick(View v) {
				if (secondPage) {
					pw.dismiss();
					
					// Fades between full and 30% opacity over one second and reverses forever, so
					// the start button keeps blinking until its animation is stopped.
					Animation animation = new AlphaAnimation(1, 0.3f);
					animation.setDuration(1000);
					animation.setInterpolator(new LinearInterpolator());
					animation.setRepeatCount(Animation.INFINITE);
					animation.setRepeatMode(Animation.REVERSE);
					
					startGameButton.setEnabled(true);
					recreateMapButton.setEnabled(true);
					startGameButton.startAnimation(animation);
				} else {
					pwViewText.setText(getString(R.string.tutorial_main_2));
					pwScroll.scrollTo(0, 0);
					secondPage = true;
				}
			}

		};
		
		pwView.findViewById(R.id.gameMapTutorialWindowButton)
			.setOnClickListener(currentListener);
	}

	@Override
	protected void showTutorialOnAttack(final HexagonFightMove move, String attackName, String defenceName,
			String dicesFrom, String dicesTo, String resultFrom, String resultTo,
			final boolean hasWon) {
		final View pwView = createTutorialWindowView();
		final PopupWindow pw = createTutorialPopup(pwView);
		TextView pwViewText = getTutorialWindowTextView(pwView);
		
		String text = getString(R.string.tutorial_attack, attackName, defenceName, dicesFrom, dicesTo,
				resultFrom, resultTo)+"\n";
		// On a win, the text adds the dice now on the move's target area; on a loss, it names both
		// sides.
		if (hasWon) {
			text += getString(R.string.tutorial_attack_pos, attackName, String.valueOf(move.getTo().getDices()));
		} else {
			text += getString(R.string.tutorial_attack_neg, attackName, defenceName);
		}
		pwViewText.setText(text);
		
		currentListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pw.dismiss();
				// The board is redrawn only after the player closes the explanation.
				redrawAfterAttack(move);
			}
		};

		pwView.findViewById(R.id.gameMapTutorialWindowButton)
			.setOnClickListener(currentListener);
	}

	@Override
	protected void showTutorialOnHumanPlayer() {
		// Shows nothing unless the game reports tutorial mode.
		if (game.isTutorialMode()) {
			final View pwView = createTutorialWindowView();
			final PopupWindow pw = createTutorialPopup(pwView);
			final TextView pwViewText = getTutorialWindowTextView(pwView);
			
			pwViewText.setText(getString(R.string.tutorial_attack_human));
			
			currentListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pw.dismiss();
					
					// The same blinking animation as the intro, here used to point the player at
					// the next-player button.
					Animation animation = new AlphaAnimation(1, 0.3f);
					animation.setDuration(1000);
					animation.setInterpolator(new LinearInterpolator());
					animation.setRepeatCount(Animation.INFINITE);
					animation.setRepeatMode(Animation.REVERSE);
					
					nextPlayerButton.startAnimation(animation);
				}
			};
			
			pwView.findViewById(R.id.gameMapTutorialWindowButton)
				.setOnClickListener(currentListener);
		}
	}

	@Override
	protected void showTutorialOnNextPlayer(final HexagonFightPlayer player) {
		final View pwView = createTutorialWindowView();
		final PopupWindow pw = createTutorialPopup(pwView);
		TextView pwViewText = getTutorialWindowTextView(pwView);
		
		// The text uses the values from getAreasSize and getMaxConnectedAreas, turned into strings
		// for the format resource.
		String areaSum = String.valueOf(player.getAreasSize());
		String areaConnected = String.valueOf(player.getMaxConnectedAreas());
		pwViewText.setText(getString(R.string.tutorial_next_player, player.getName(),
				areaSum, areaConnected));
		
		currentListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pw.dismiss();
				redrawPlayerAreas(player);
			}
		};
		pwView.findViewById(R.id.gameMapTutorialWindowButton)
			.setOnClickListener(currentListener);
	}


	protected TextView getTutorialWindowTextView(final View pwView) {
		return (TextView) pwView.findViewById(R.id.gameMapTutorialText);
	}

	private ScrollView getTutorialWindowScrollView(final View pwView) {
		return (ScrollView)pwView.findViewById(R.id.gameMapTutorialWindowScroll);
	}
	
	/**
	 * Inflates the popup layout shared by every tutorial popup. The text and scroll views are
	 * later looked up by ID inside the returned view.
	 */
	protected View createTutorialWindowView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.game_map_tutorial, (ViewGroup)findViewById(R.id.gameMapTutorialWindow));
	}
	
	protected PopupWindow createTutorialPopup(View pwView) {
		int width = getResources().getDimensionPixelSize(R.dimen.gamemap_tutorial_window_width);
		int height = getResources().getDimensionPixelSize(R.dimen.gamemap_tutorial_window_height);
		
		// The popup is not focusable, takes its fixed size from dimension resources and is centred
		// on the screen. It is also stored in currentWindow, a field shared with the base game
		// screen.
		final PopupWindow pw = new PopupWindow(pwView, width, height, false);
		pw.showAtLocation(pwView, Gravity.CENTER, 0, 0);
		pw.setOutsideTouchable(true);
		
		currentWindow = pw;
		
		return pw;
	}
	
}
