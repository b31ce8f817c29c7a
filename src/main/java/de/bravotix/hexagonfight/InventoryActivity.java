/*
 * Keeps the player's credits and item counts in a private shared-preferences file and provides a
 * screen for buying items with credits. The activity shows three buttons, and each one swaps an
 * InventoryFragment for one InventoryType into the content frame, passing the type in the
 * fragment's arguments. The fragment reads credits and counts through the activity's static
 * helpers and lets the user pick a share of the affordable units on a seek bar. On purchase it
 * adds the units, subtracts their cost and refreshes its labels. The helpers that touch storage
 * all use the same preference file and can be called with any Activity.
 */
package de.bravotix.hexagonfight;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public class InventoryActivity
	extends Activity
	implements View.OnClickListener
	{
	/**
	 * Purchasable item kinds, each with a fixed price in credits per unit.
	 */
	public enum InventoryType
		{
		MOVE_STRENGTH(5),
		EXTRA_ROUND(20),
		INVISIBLE(15);

		private final int costs;

		private InventoryType(int costs)
		{
			this.costs = costs;
		}

		public int getCosts()
		{
			return costs;
		}
		}

	/**
	 * Purchase page for a single item type; it holds no counts of its own and re-reads credits and
	 * counts from preferences whenever it refreshes.
	 */
	public static class InventoryFragment
		extends Fragment
		implements View.OnClickListener , SeekBar.OnSeekBarChangeListener
		{
		private TextView units;

		private TextView avail;

		private TextView seekBarUnitsText;

		private SeekBar unitsSeekBar;

		private Button purchaseButton;

		private InventoryType type;

		/**
		 * Highest number of units the current credits can pay for, worked out by setSeekBarMax;
		 * the seek bar's progress is scaled against it.
		 */
		private int seekBarMax = 0;

		public static final String ARG_TYPE_KEY = "inventoryType";

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState)
			{
			// The type is only taken from the arguments, so whoever creates this fragment must put
			// it there under ARG_TYPE_KEY, as selectItem does.
			type = ((InventoryType) getArguments().getSerializable(ARG_TYPE_KEY));

			View rootView = inflater.inflate(R.layout.inventory_fragment,
					container, false);

			String creditString = " " + getString(R.string.common_credits);

			TextView descr = (TextView) rootView
					.findViewById(R.id.inventoryDescription);
			descr.setText(getDescription());

			units = (TextView) rootView.findViewById(R.id.inventoryUnits);
			setUnitsText();

			avail = (TextView) rootView.findViewById(R.id.inventoryAvailable);
			setAvailCreditsText();

			TextView costs = (TextView) rootView
					.findViewById(R.id.inventoryRequired);
			costs.setText(type.getCosts() + creditString);

			seekBarUnitsText = (TextView) rootView
					.findViewById(R.id.inventoryUnitText);

			unitsSeekBar = (SeekBar) rootView
					.findViewById(R.id.inventoryPurchase);
			unitsSeekBar.setOnSeekBarChangeListener(this);

			purchaseButton = (Button) rootView
					.findViewById(R.id.inventoryPurchaseButton);
			purchaseButton.setOnClickListener(this);

			// Runs after the bar and button are found, because setSeekBarMax enables or disables
			// both.
			setSeekBarMax();
			setPurchaseButtonEnabled();

			return(rootView);
			}

		@Override
		public void onClick(View v)
			{
			switch(v.getId())
				{
				case R.id.inventoryPurchaseButton:
					exchange();
					break;
				}
			}

		private void setSeekBarMax()
			{
			// Integer division gives whole units only: 25 credits at a cost of 5 allow 5 units,
			// and 24 allow 4. With fewer credits than one unit costs, max is 0 and the bar and
			// button are disabled.
			int max = (getCredits(getActivity()) / type.getCosts());
			this.seekBarMax = max;
			this.unitsSeekBar.setEnabled(max > 0);
			this.setPurchaseButtonEnabled();
			}

		private void setAvailCreditsText()
			{
			String creditString = " " + getString(R.string.common_credits);

			int credits = getCredits(getActivity());
			avail.setText(credits + creditString);
			}

		private void setUnitsText()
			{
			this.units.setText(String.valueOf(getInventoryCount(this.type,
					getActivity())));
			}

		private void setPurchaseButtonEnabled()
			{
			this.purchaseButton.setEnabled(seekBarMax > 0);
			}

		private void exchange()
			{
			// Progress is taken as a percentage of seekBarMax and rounded half up. With seekBarMax
			// 5 and progress 50, 5 * 50 / 100 = 2.5 rounds to 3 units, costing 15 credits at a
			// price of 5.
			int value = Math.round((this.unitsSeekBar.getProgress() * seekBarMax) / 100.0f);
			// A slider at or near zero rounds to 0 units, and then nothing is stored or refreshed.
			if (value != 0)
				{
				int costs = this.type.getCosts() * value;
				// Units are added before credits are taken; each call commits its own write to
				// preferences.
				increaseInventoryCount(this.type, value, getActivity());
				decreaseCredits(costs, getActivity());
				this.update();
				}
			}

		/**
		 * The limit is recomputed first because the button and the units label depend on it;
		 * credits and counts are then re-read from preferences. Setting progress to 0 last leaves
		 * the slider at no units, and the change listener relabels it.
		 */
		public void update()
			{
			this.setSeekBarMax();
			this.setAvailCreditsText();
			this.setUnitsText();
			this.setSeekBarUnitsText();
			this.unitsSeekBar.setProgress(0);
			}

		private CharSequence getDescription()
			{
			String string = "";
			switch(type)
				{
				case EXTRA_ROUND:
					string = getString(R.string.inventory_extraround_descr);
					break;
				case INVISIBLE:
					string = getString(R.string.inventory_invisble_descr);
					break;
				case MOVE_STRENGTH:
					string = getString(R.string.inventory_moved_descr);
					break;
				}
			return(string);
			}

		private void setSeekBarUnitsText()
			{
			this.setSeekBarUnitsText(this.unitsSeekBar.getProgress());
			}

		private void setSeekBarUnitsText(int progress)
			{
			String s = " " + getString(R.string.common_units);
			// Uses the same scaling and rounding as exchange, so the label shows exactly the
			// number a purchase would add.
			int value = Math.round((seekBarMax * progress) / 100.0f);
			this.seekBarUnitsText.setText(value + s);
			}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser)
			{
			this.setSeekBarUnitsText(progress);
			}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		}

	/**
	 * Name of the preference file holding both the item counts and the credits.
	 */
	private static final String PREFS_NAME = "gameInventory";

	private static final String INV_MOVE_STRENGTH = "moveStrength";

	private static final String INV_EXTRA_ROUND = "extraRound";

	private static final String INV_INVISIBLE = "invisible";

	private static final String CREDITS = "credits";

	/**
	 * Count assumed for an item type that has never been stored, so each kind starts at 3.
	 */
	private static int DEF_VALUE = 3;

	/**
	 * Credits assumed before any credit value has been stored.
	 */
	private static int CREDITS_DEF_VALUE = 25;

	private Button mBtnMove;

	private Button mBtnExtra;

	private Button mBtnInvisible;

	/**
	 * Fragment currently shown, kept so onResume can refresh it; it stays null until one is
	 * selected or found after recreation.
	 */
	private InventoryFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inventory);
		initNavigation(savedInstanceState);
		}

	private void initNavigation(Bundle savedInstanceState)
		{
		this.mBtnMove = (Button) findViewById(R.id.inventoryMove);
		this.mBtnMove.setOnClickListener(this);
		this.mBtnExtra = (Button) findViewById(R.id.inventoryExtra);
		this.mBtnExtra.setOnClickListener(this);
		this.mBtnInvisible = (Button) findViewById(R.id.inventoryInvisble);
		this.mBtnInvisible.setOnClickListener(this);
		// On recreation the fragment manager restores the shown fragment, so a new one is added
		// only on a fresh start; onResume refreshes the restored one.
		if (savedInstanceState == null)
			{
			selectItem(InventoryType.MOVE_STRENGTH);
			}
		else
			{
			this.mFragment = (InventoryFragment) getFragmentManager().findFragmentById(R.id.content_frame);
			}
		}

	@Override
	protected void onResume()
		{
		super.onResume();
		if (this.mFragment != null)
			{
			// The static helpers are public and write the same preferences, so the page re-reads
			// its values whenever the activity returns to the front.
			this.mFragment.update();
			}
		}

	@Override
	public void onClick(View v)
		{
		switch(v.getId())
			{
			case R.id.inventoryMove:
				selectItem(InventoryType.MOVE_STRENGTH);
				break;
			case R.id.inventoryExtra:
				selectItem(InventoryType.EXTRA_ROUND);
				break;
			case R.id.inventoryInvisble:
				selectItem(InventoryType.INVISIBLE);
				break;
			}
		}

	private void selectItem(InventoryType type)
		{
		// Each tap builds a fresh fragment. The type travels in its arguments, so the fragment
		// manager can recreate it with the same type.
		mFragment = new InventoryFragment();
		Bundle args = new Bundle();
		args.putSerializable(InventoryFragment.ARG_TYPE_KEY, type);
		mFragment.setArguments(args);

		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction()
				.replace(R.id.content_frame, mFragment).commit();
		}

	/**
	 * Returns 0 when activity or type is null; otherwise it returns the stored count, or DEF_VALUE
	 * if none is stored.
	 */
	public static int getInventoryCount(InventoryType type, Activity activity)
		{
		int count = 0;

		if (activity != null && type != null)
			{
			SharedPreferences settings = activity.getSharedPreferences(
					PREFS_NAME, Context.MODE_PRIVATE);
			String key = null;
			switch(type)
				{
				case EXTRA_ROUND:
					key = INV_EXTRA_ROUND;
					break;
				case INVISIBLE:
					key = INV_INVISIBLE;
					break;
				case MOVE_STRENGTH:
					key = INV_MOVE_STRENGTH;
					break;
				}
			count = settings.getInt(key, DEF_VALUE);
			}

		return(count);
		}

	public static void decreaseInventoryCount(InventoryType type,
			Activity activity)
		{
		if (activity != null && type != null)
			{
			SharedPreferences settings = activity.getSharedPreferences(
					PREFS_NAME, Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = settings.edit();

			String s = getTypekey(type);

			int count = settings.getInt(s, DEF_VALUE);
			// Never goes below 0, so using up an item whose stored count is 0 leaves it at 0.
			count--;
			if (count < 0) count = 0;
			editor.putInt(s, count);

			editor.commit();
			}
		}

	public static void increaseInventoryCount(InventoryType type, int units,
			Activity activity)
		{
		// Zero or negative units are ignored and nothing is written.
		if (activity != null && type != null && units > 0)
			{
			SharedPreferences settings = activity.getSharedPreferences(
					PREFS_NAME, Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = settings.edit();

			String s = getTypekey(type);

			int count = settings.getInt(s, DEF_VALUE);
			count += units;

			// If the sum wraps past Integer.MAX_VALUE it turns negative and is stored as 0.
			if (count < 0) count = 0;

			editor.putInt(s, count);

			editor.commit();
			}
		}

	private static String getTypekey(InventoryType type)
		{
		String s = null;
		switch(type)
			{
			case EXTRA_ROUND:
				s = INV_EXTRA_ROUND;
				break;
			case INVISIBLE:
				s = INV_INVISIBLE;
				break;
			case MOVE_STRENGTH:
				s = INV_MOVE_STRENGTH;
				break;
			}
		return(s);
		}


	public static void increaseCredits(int points, Activity activity)
		{
		if (activity != null && points >= 0)
			{
			addCredits(points, activity);
			}
		}

	/**
	 * Negative points are ignored. addCredits floors the result at 0, so taking 15 from 10 credits
	 * leaves 0.
	 */
	public static void decreaseCredits(int points, Activity activity)
		{
		if (activity != null && points >= 0)
			{
			addCredits(-points, activity);
			}
		}

	/**
	 * Read-modify-write of the credit value, starting from CREDITS_DEF_VALUE when none is stored;
	 * callers check activity for null before calling.
	 */
	private static void addCredits(int points, Activity activity)
		{
		SharedPreferences settings = activity.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();

		int count = settings.getInt(CREDITS, CREDITS_DEF_VALUE);
		count += points;
		if (count < 0) count = 0;

		editor.putInt(CREDITS, count);
		editor.commit();
		}

	/**
	 * Returns 0 for a null activity, which the fragment's getActivity yields while the fragment is
	 * detached.
	 */
	public static int getCredits(Activity activity)
		{
		int credits = 0;

		if (activity != null)
			{
			SharedPreferences settings = activity.getSharedPreferences(
					PREFS_NAME, Context.MODE_PRIVATE);
			credits = settings.getInt(CREDITS, CREDITS_DEF_VALUE);
			}

		return(credits);
		}
	}
