/*
 * Builds the main menu screen: it wires each menu button, loads a banner ad, scrolls to the top
 * once laid out and checks an online version number in the background to reveal an update notice.
 * Clicks either open another activity directly or first build a game from a configuration. That
 * game is stored in AppConfig's shared instance before the matching game, tutorial or map-creator
 * activity is opened. The ad view follows the fragment's pause, resume and destroy callbacks.
 */
package de.bravotix.hexagonfight;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.bravotix.hexagonfight.configuration.AppConfig;
import de.bravotix.hexagonfight.configuration.ConfigurationActivity;
import de.bravotix.hexagonfight.game.HexagonFightGame;
import de.bravotix.hexagonfight.game.HexagonFightGameConfig;
import de.bravotix.util.URLSpanNoUnderline;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainMenuFragment extends Fragment implements View.OnClickListener
	{
	/**
	 * The file is read as plain text and parsed as one integer, which is compared with the
	 * installed version code. The setting hexagonfight.versionUrl (a system property) points
	 * elsewhere.
	 */
	private static final String VERSION_URL = "http://versions.example/HexagonFightVersion.vrs";
	
	private static final Logger LOGGER = LoggerFactory.getLogger(MainMenuFragment.class);

	/**
	 * Root view inflated in onCreateView; every later init step looks up its views in it, so those
	 * steps run only after inflation.
	 */
	private View mainView;
	private AdView adView;
	
	/**
	 * Main configuration read at creation; here it only decides whether the map-creator button is
	 * shown.
	 */
	private HexagonFightGameConfig config;

	private TextView versionText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
		{
		View view = null;

		// Without a container nothing is inflated and null is returned, so the menu shows no view
		// and these fields stay unset.
		if (container != null)
			{
			this.mainView = inflater.inflate(R.layout.main_menu, container,
					false);

			// Loaded before initialiseButtons, which reads isSuperUser from it.
			this.config = ConfigurationActivity.getMainConfig(getActivity());

			initialiseButtons();

			initVersionText();

			setWebsite();

			initAdMob();
			
			initScrollView();

			view = mainView;
			}

		return(view);
		}

	private void initVersionText()
		{
		versionText = (TextView) this.mainView.findViewById(R.id.versionMessage);
		try
			{
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),0);
			// Kept in a final local so the background runnable can capture it.
			final Integer manifestNumber = pInfo.versionCode;
			// compare the installed version code with the one published online
			Thread versionCheckThread = new Thread(new Runnable()
				{
				public void run()
					{
					try
						{
						// Runs on a separate thread because Android rejects network access on the
						// main thread. When downloadText fails it returns an empty string,
						// Integer.valueOf then throws, and the catch below logs it while the
						// notice keeps its layout state. Example: installed 12 and online 13 shows
						// the notice, while an online 12 or lower leaves it unchanged.
						Integer onlineNumber = Integer.valueOf(downloadText(System.getProperty("hexagonfight.versionUrl", VERSION_URL)));
						if (onlineNumber > manifestNumber)
							{
							// Views may only be touched on the UI thread, so the visibility change
							// is posted back to it, through its handler: a View.post before the
							// view is attached can get lost.
							new Handler(Looper.getMainLooper()).post(new Runnable()
								{
								public void run()
									{
									versionText.setVisibility(View.VISIBLE);
									}
								});
							}
						}
					catch(Exception e)
						{
						LOGGER.error("run: ",e);
						}
					}
				});
			versionCheckThread.start();
			}
		catch(Exception e)
			{
			LOGGER.error("initVersionText: ",e);
			}
		}

	private void initialiseButtons()
		{
		this.mainView.findViewById(R.id.main_menu_startgame)
				.setOnClickListener(this);
		this.mainView.findViewById(R.id.main_menu_campaign)
				.setOnClickListener(this);
		this.mainView.findViewById(R.id.main_menu_config).setOnClickListener(
				this);
		this.mainView.findViewById(R.id.main_menu_tutorial).setOnClickListener(
				this);
		this.mainView.findViewById(R.id.main_menu_inventory)
				.setOnClickListener(this);
		this.mainView.findViewById(R.id.main_menu_stats).setOnClickListener(
				this);
		this.mainView.findViewById(R.id.main_menu_contact).setOnClickListener(
				this);
		this.mainView.findViewById(R.id.main_menu_privacy).setOnClickListener(
				this);
		
		View mapCreatorBtn = this.mainView.findViewById(R.id.main_menu_mapcreator);
		mapCreatorBtn.setOnClickListener(this);
		// Shown only for a super-user configuration; otherwise it is GONE and takes no space.
		mapCreatorBtn.setVisibility((this.config.isSuperUser()) ? View.VISIBLE : View.GONE);
		}

	private void setWebsite()
		{
		TextView textView = (TextView) this.mainView
				.findViewById(R.id.main_website);
		URLSpanNoUnderline.createLink(textView, this.mainView.getResources()
				.getString(R.string.app_dev));
		}

	private void initAdMob()
		{
		this.adView = (AdView) this.mainView.findViewById(R.id.adView);
		
		try
			{
			AdRequest adRequest = new AdRequest.Builder()
					.build();
			this.adView.loadAd(adRequest);
			}
		catch(Exception e)
			{
			LOGGER.error("initGoogleService: ",e);
			}
		}
	
	private void initScrollView()
		{
		try
			{
			final ScrollView scrollView = (ScrollView) this.mainView.findViewById(R.id.scrollView);
			// The listener fires after a layout pass, when the content size is known, so
			// fullScroll can reach the top. It then removes itself so later layout passes do not
			// jump back up.
			scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
				{
				@Override
				public void onGlobalLayout()
					{
					scrollView.fullScroll(View.FOCUS_UP);
					scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				});
			}
		catch(Exception e)
			{
			LOGGER.error("initScrollView: ",e);
			}
		}

	@Override
	public void onPause()
		{
		// The ad is paused before the fragment pauses and destroyed before it is destroyed, and it
		// is resumed only after the fragment resumes.
		this.adView.pause();
		super.onPause();
		}

	@Override
	public void onResume()
		{
		super.onResume();
		this.adView.resume();
		}

	@Override
	public void onDestroy()
		{
		this.adView.destroy();
		super.onDestroy();
		}

	@Override
	public void onClick(View v)
		{
		Class<?> clazz = null;
		switch(v.getId())
			{
			case R.id.main_menu_startgame:
				startNewGame();
				// Starting a game opens its own activity, so return skips the generic Intent
				// below; the tutorial and map-creator cases do the same by leaving clazz null.
				return;
			case R.id.main_menu_campaign:
				clazz = CampaignOverviewActivity.class;
				break;
			case R.id.main_menu_config:
				clazz = ConfigurationActivity.class;
				break;
			case R.id.main_menu_tutorial:
				startNewTutorial();
				break;
			case R.id.main_menu_inventory:
				clazz = InventoryActivity.class;
				break;
			case R.id.main_menu_stats:
				clazz = StatisticActivity.class;
				break;
			case R.id.main_menu_mapcreator:
				startMapCreator();
				break;
			case R.id.main_menu_contact:
				clazz = ImprintActivity.class;
				break;
			case R.id.main_menu_privacy:
				clazz = PrivacyActivity.class;
				break;
			default:
				LOGGER.warn("onClick: unexpected click");
			}

		if (clazz != null)
			{
			Intent i = new Intent(this.getActivity(), clazz);
			startActivity(i);
			}
		}

	private void startNewGame()
		{
		HexagonFightGameConfig config = ConfigurationActivity
				.getMainConfig(getActivity());
		// Player order and colours are set on this freshly read config before the game is built
		// from it; the tutorial and map creator skip this step.
		config.randomizePlayersOrder();
		config.setPlayersColor();

		HexagonFightGame game = new HexagonFightGame(config);
		// create new Map
		game.createNewMap();

		// The game is handed over through AppConfig's shared instance, not through the Intent.
		AppConfig.getInstance().setGame(game);

		Intent i = new Intent(this.getActivity(), GameActivity.class);
		startActivity(i);
		}
	
	private void startNewTutorial()
		{
		HexagonFightGameConfig config = ConfigurationActivity.getTutorialConfig(getActivity());
		HexagonFightGame game = new HexagonFightGame(config);
		// create new Map
		game.createNewMap();

		AppConfig.getInstance().setGame(game);

		Intent i = new Intent(this.getActivity(), TutorialActivity.class);
		startActivity(i);
		}
	
	private void startMapCreator()
		{
		HexagonFightGameConfig config = ConfigurationActivity.getMainConfig(getActivity());
		HexagonFightGame game = new HexagonFightGame(config);
		// create new Map
		game.createNewMap();

		AppConfig.getInstance().setGame(game);
		
		Intent i = new Intent(this.getActivity(), MapCreatorActivity.class);
		startActivity(i);
		}
	
	/**
	 * Reads the whole response line by line and joins the lines with no separator, so a body of 12
	 * followed by a newline yields "12". On any error it logs and returns whatever was read so
	 * far, which may be an empty string.
	 */
	public static String downloadText(String url)
		{
		StringBuffer result = new StringBuffer();
		InputStreamReader isr = null; 
		BufferedReader in = null;
		try
			{
			URL jsonUrl = new URL(url);
			isr = new InputStreamReader(jsonUrl.openStream());
			in = new BufferedReader(isr);
			String inputLine;
			while((inputLine = in.readLine()) != null)
				{
				result.append(inputLine);
				}
			}
		catch(Exception e)
			{
			LOGGER.error("DownloadText: ",e);
			}
		finally
			{
			try
				{
				isr.close();
				in.close();
				}
			catch(Exception e)
				{
				LOGGER.error("DownloadText: ",e);
				}
			}

		return(result.toString());
		}
	}
