/*
 * Opens the in-app billing screen through Robolectric and checks three things: switching between
 * the 300 and 1000 credit items changes the description, a purchase the store does not complete
 * leaves the credits unchanged, and a purchase at the credit cap is refused. It also checks that a
 * purchase the store reports as owned is added once when the screen opens. open builds, sets up
 * and runs the activity before each check, and description reads the item text that the assertions
 * compare with formatted string resources.
 */
package de.bravotix.hexagonfight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import de.bravotix.hexagonfight.InAppBillingActivity.InAppType;
import de.bravotix.util.billing.TestStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * In-app billing against the store stand-in, which answers unpaid unless a test owns a purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private static InAppBillingActivity open() {
        InAppBillingActivity activity = Robolectric.buildActivity(InAppBillingActivity.class).setup().get();
        Screen.run(activity, 100);
        return activity;
    }

    private static String description(InAppBillingActivity activity) {
        return ((TextView) activity.findViewById(R.id.inAppDescription)).getText().toString();
    }

    @Test
    public void itemsSwitchAndAnUnpaidPurchaseKeepsTheCredits() {
        InAppBillingActivity activity = open();
        // The 300 credit item is the one selected when the screen first opens.
        assertEquals(activity.getString(R.string.inapp_credits_descr, 300), description(activity));
        activity.findViewById(R.id.inApp1000CreditsButton).performClick();
        Screen.run(activity, 100);
        assertEquals(activity.getString(R.string.inapp_credits_descr, 1000), description(activity));
        activity.findViewById(R.id.inApp300CreditsButton).performClick();
        Screen.run(activity, 100);
        assertEquals(activity.getString(R.string.inapp_credits_descr, 300), description(activity));

        int credits = InventoryActivity.getCredits(activity);
        activity.findViewById(R.id.inAppPurchaseButton).performClick();
        Screen.run(activity, 100);
        // The store answers unpaid here, so the purchase ends in an error toast and the credit
        // count read just before stays the same.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: Error purchasing"));
        assertEquals(credits, InventoryActivity.getCredits(activity));

        // Adding CREDITS_MAX credits brings the balance to the cap, so the next purchase is
        // refused with its own toast.
        InventoryActivity.increaseCredits(InAppBillingActivity.CREDITS_MAX, activity);
        activity.findViewById(R.id.inAppPurchaseButton).performClick();
        Screen.run(activity, 100);
        assertEquals("Error: You have enough credits", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOwnedPurchaseIsConsumedOnceWhenTheScreenOpens() {
        TestStore.own(InAppType.CREDITS_1000.getSku());
        InAppBillingActivity activity = open();
        int credits = InventoryActivity.getCredits(activity);
        // The balance is the 25 credits the test expects at the start plus the owned 1000, so
        // 1025.
        assertEquals(25 + 1000, credits);
        assertEquals(activity.getString(R.string.inapp_credits_confirm, 1000), ShadowToast.getTextOfLatestToast());
        // A second opening must not add the same purchase again, because it was consumed the first
        // time.
        open();
        assertEquals(credits, InventoryActivity.getCredits(activity));

        TestStore.own(InAppType.CREDITS_300.getSku());
        open();
        assertEquals(credits + 300, InventoryActivity.getCredits(activity));
    }
}
