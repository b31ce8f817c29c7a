package de.bravotix.hexagonfight;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.bravotix.util.billing.IabHelper;
import de.bravotix.util.billing.IabResult;
import de.bravotix.util.billing.Inventory;
import de.bravotix.util.billing.Purchase;
import de.bravotix.util.billing.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InAppBillingActivity extends Activity implements View.OnClickListener {

	private InAppFragment mFragment;
	public static final int CREDITS_MAX = 1000000;
	
	
	public enum InAppType {
		
		CREDITS_300("hexagonfight_credits_100"),
		CREDITS_1000("hexagonfight_credits_1000");
		

		public static List<String> getSkus() {
			List<String> l = new ArrayList<>();
			l.add(InAppType.CREDITS_300.getSku());
			l.add(InAppType.CREDITS_1000.getSku());
			return l;
		}
		
		private final String sku;

		
		InAppType(String sku) {
			this.sku = sku;	
		};
		

		public String getSku() {
			return sku;
		}
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(InAppBillingActivity.class);
	
	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// The helper object
	private IabHelper mHelper;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	   setContentView(R.layout.inappbilling);
		
	   initPayment();
		
	   initNavigation(savedInstanceState);
	}

	private void initPayment() {
		mProgressDialog = android.app.ProgressDialog.show(this, getString(R.string.inapp_msg_loading), getString(R.string.inapp_msg_wait), false, true);
		// public key used to verify purchases
		mHelper = new IabHelper(this, fromIntArray());

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(false);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					mProgressDialog.cancel();
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) {
					mProgressDialog.cancel();
					return;
				}

				// IAB is fully set up. 
				List<String> moreSkus = InAppType.getSkus();
				mHelper.queryInventoryAsync(true, moreSkus,mGotInventoryListener);
			}
		});
	}
	
	
	private void initNavigation(final Bundle savedInstanceState) {
	   Button purchase = (Button) findViewById(R.id.inApp300CreditsButton);
	   purchase.setOnClickListener(this);
	   
	   Button purchase1000 = (Button) findViewById(R.id.inApp1000CreditsButton);
	   purchase1000.setOnClickListener(this);
	   
	   if (savedInstanceState == null) {
		   selectItem(InAppType.CREDITS_300);
	   }
	}
	
	
	private void selectItem(InAppType type) {
	   // update the main content by replacing fragments
	   mFragment = new InAppFragment();
	   Bundle args = new Bundle();
	   args.putSerializable(InAppFragment.ARG_TYPE_KEY, type);
	   mFragment.setArguments(args);
	   
	   FragmentManager fragmentManager = getFragmentManager();
	   fragmentManager.beginTransaction()
                  .replace(R.id.content_frame, mFragment)
                  .commit();
	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.inApp300CreditsButton:
			selectItem(InAppType.CREDITS_300);
			break;
		case R.id.inApp1000CreditsButton:
			selectItem(InAppType.CREDITS_1000);
			break;
		}
	}
	
   public static class InAppFragment extends Fragment implements View.OnClickListener {

   	public static final String ARG_TYPE_KEY = "inAppType";
   	private TextView priceText;
   	private Button purchaseButton;
   	private InAppType type; 
   	   	   	
	   @Override
	   public View onCreateView(LayoutInflater inflater, ViewGroup container,
	           Bundle savedInstanceState) {
			type = (InAppType) getArguments().getSerializable(ARG_TYPE_KEY);
	      View rootView = inflater.inflate(
	              R.layout.inappbilling_fragment, container, false);
	      
	      TextView descr = (TextView) rootView.findViewById(R.id.inAppDescription);
	      descr.setText(getDescription());
	      priceText = (TextView) rootView.findViewById(R.id.inAppPrice);
	      setPrice();
	      purchaseButton = (Button) rootView.findViewById(R.id.inAppPurchaseButton);
	      purchaseButton.setOnClickListener(this);
	      
	      
	      return rootView;
	   }

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.inAppPurchaseButton:
				exchange();
				break;
			}
		}
		
		public void setPrice() {
			String price = ((InAppBillingActivity)getActivity()).priceList.get(type);
			if (StringUtils.isNotBlank(price)) {
			   priceText.setText(price);
			}
		}
		
		private void exchange() {
			InAppBillingActivity that = (InAppBillingActivity)getActivity();
			if (InventoryActivity.getCredits(this.getActivity()) >= CREDITS_MAX) {
				that.complain("You have enough credits");
			}
			else {
				// launch the purchase UI flow.
				// We will be notified of completion via mPurchaseFinishedListener
				String payload = "";
				try {
					that.mHelper.launchPurchaseFlow(
							this.getActivity(), 
							type.getSku(), 
							RC_REQUEST,
							that.mPurchaseFinishedListener,
							payload);
				}
				catch (Exception e) {
					LOGGER.error("exchange: ", e);
					Toast toast = Toast.makeText(this.getActivity(), "Error getting credits", Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
		
		private CharSequence getDescription() {
			String string = "";
			switch (this.type) {
			case CREDITS_300:
				string = this.getString(R.string.inapp_credits_descr, 300);
				break;
			case CREDITS_1000:
				string = this.getString(R.string.inapp_credits_descr, 1000);
				break;
			};
			return string;
		}
	}
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) {
				mProgressDialog.cancel();
				return;
			}
			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				mProgressDialog.cancel();
				return;
			}

			/*
			 * Check for items we own. Notice that for each purchase, we check
			 * the developer payload to see if it's correct! See
			 * verifyDeveloperPayload().
			 */
			// Owned credit bundles are consumed right away
			checkCreditPurchase(inventory, InAppType.CREDITS_300);
			checkCreditPurchase(inventory, InAppType.CREDITS_1000);

			fillPriceList(result, inventory, InAppType.CREDITS_300);
			fillPriceList(result, inventory, InAppType.CREDITS_1000);
			mFragment.setPrice();
			
			setWaitScreen(false);
		}

		private void checkCreditPurchase(Inventory inventory, InAppType type) {
			Purchase gasPurchase = inventory.getPurchase(type.getSku());
			if ((gasPurchase != null) && verifyDeveloperPayload(gasPurchase)) {
				mHelper.consumeAsync(inventory.getPurchase(type.getSku()),
						mConsumeFinishedListener);
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (result.isSuccess()) {
				updateCredits(purchase);

			} else {

				complain("Error while consuming: " + result);
			}
			setWaitScreen(false);
		}

		private void updateCredits(Purchase purchase) {
			int credits = 0;
			if (InAppType.CREDITS_300.getSku().equals(purchase.getSku())) {
				credits = 300;
			}
			else if (InAppType.CREDITS_1000.getSku().equals(purchase.getSku())) {
				credits = 1000;
			}
			InventoryActivity.increaseCredits(credits, InAppBillingActivity.this);
			// Toast with success note
			Toast toast = Toast.makeText(InAppBillingActivity.this,
				getString(R.string.inapp_credits_confirm, credits), Toast.LENGTH_LONG);
			toast.show();			
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				setWaitScreen(false);
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				setWaitScreen(false);
				return;
			}

			// bought credits, so consume them immediately
			if (purchase.getSku().equals(InAppType.CREDITS_300.getSku()) || 
				purchase.getSku().equals(InAppType.CREDITS_1000.getSku())) {
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
		}
	};
	
	/**
	 * Prices by in-app type.
	 */
	private final Map<InAppType, String> priceList = new HashMap<>();
	
	private ProgressDialog mProgressDialog;
	
	private void fillPriceList(IabResult result, Inventory inventory, InAppType type) {
		SkuDetails detail = inventory.getSkuDetails(type.getSku());
		if (detail != null) {
			priceList.put(type, detail.getPrice());
		}
	}
	
	public void onBuyGasButtonClicked(View view) {
			{
			if (InventoryActivity.getCredits(this) >= CREDITS_MAX) {
				complain(getString(R.string.inapp_msg_enoughcredits));
			}
			else {
				// launch the purchase UI flow.
				// We will be notified of completion via mPurchaseFinishedListener
				String payload = "";
				setWaitScreen(true);
				mHelper.launchPurchaseFlow(this,
						InAppType.CREDITS_300.getSku(),
						RC_REQUEST,
						mPurchaseFinishedListener,
						payload);
			}
		}
	}

	/** Verifies the developer payload of a purchase. */
	boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}

	// We're being destroyed. It's important to dispose of the helper here!
	@Override
	public void onDestroy() {
		super.onDestroy();

		// very important:
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	
	void setWaitScreen(boolean set) {
		if (set) {
			mProgressDialog = android.app.ProgressDialog.show(this, getString(R.string.inapp_msg_loading), getString(R.string.inapp_msg_wait), false, true);
		}
		else {
			if (mProgressDialog != null) {
				mProgressDialog.cancel();
			}
		}
	}

	void complain(String message) {
		Toast toast = Toast.makeText(this,
				"Error: " + message, Toast.LENGTH_LONG);
		toast.show();
	}

   // Decodes the public key, stored as chars XOR-ed with 0x317
   static String fromIntArray() {
       final int[] tt = { /* PLACEHOLDER_ENCODED_PUBLIC_KEY */ };
       final StringBuilder sb = new StringBuilder();
       for (int c : tt) {
           sb.append((char) (c ^ 0x317));
       }
       return sb.toString();
   }

}
