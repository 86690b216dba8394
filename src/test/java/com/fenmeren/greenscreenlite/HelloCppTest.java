/*
 * Checks HelloCpp's start-up and shut-down wiring, its two broadcast receivers, the pro-version
 * purchase flow and the rating prompt through Robolectric shadows. Private state is read by field
 * name with ReflectionHelpers, so renaming _soundEnabled or _billing breaks these tests. Billing
 * answers come from the StoreBillingService bound in AppTest, which owns nothing unless a test
 * calls own() before launch(). Broadcasts and dialog clicks take effect only after idle() runs the
 * main looper.
 */
package com.fenmeren.greenscreenlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Environment;
import android.text.format.DateUtils;
import android.view.WindowManager;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class HelloCppTest extends AppTest
{
    /**
     * The pro product id: it is owned before launch in one test and expected as the sku of the buy
     * request in another.
     */
    private static final String PRO = "id_pro_version_1";

    @Test
    public void start()
    {
        HelloCpp activity = launch().get();

        File storage = Environment.getExternalStorageDirectory();
        assertTrue(new File(storage, "GreenScreenProTmp").isDirectory());
        assertTrue(new File(storage, "GreenScreenPro").isDirectory());
        // Bit test on the window flags: keep-screen-on must be among them.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // receiver() also asserts a single match, so a second registration for the same action
        // fails here.
        BroadcastReceiver screen = receiver(Intent.ACTION_SCREEN_OFF);
        BroadcastReceiver ringer = receiver(AudioManager.RINGER_MODE_CHANGED_ACTION);
        assertTrue(screen instanceof ScreenReceiver);
        assertTrue(ringer instanceof RingerModeReceiver);
        // The one bound connection is billing's bind, which AppTest routes to store.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertTrue(ImageLoader.getInstance().isInited());
        // Prints a summary to the test output; it asserts nothing.
        System.out.println("HelloCpp started: " + activity.getTitle() + ", folders under " + storage
                + ", ImageLoader ready, screen kept on, screen and ringer receivers registered, billing bound");
    }

    @Test
    public void soundFollowsTheRinger()
    {
        launch();
        RingerModeReceiver ringer = (RingerModeReceiver) receiver(AudioManager.RINGER_MODE_CHANGED_ACTION);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        // After each mode change the test sends the ringer broadcast itself and idles, so the
        // receiver runs and reads the new mode.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        ringerChanged();
        // Vibrate must turn sound off, and normal must turn it back on.
        assertFalse(ReflectionHelpers.getField(ringer, "_soundEnabled"));
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        ringerChanged();
        assertTrue(ReflectionHelpers.getField(ringer, "_soundEnabled"));
    }

    @Test
    public void screenOnAndOff()
    {
        launch();
        // A broadcast reaches the receiver only when the main looper runs, so idle() comes before
        // each check of the static flag.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(ScreenReceiver.wasScreenOn);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertTrue(ScreenReceiver.wasScreenOn);
    }

    @Test
    public void closeUnregistersReceiversAndReleasesBilling()
    {
        launch().destroy();
        // SCREEN_ON is checked here while start() looked up SCREEN_OFF; screenOnAndOff shows that
        // one receiver takes both, and after destroy neither may remain.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)));
        // Exactly one unbound connection means destroy released the billing binding.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void unpaidStoreLeavesTheFreeVersion()
    {
        HelloCpp activity = launch().get();
        // The static _billing must be initialized, and with nothing owned no pro flag may be
        // written.
        assertTrue(ReflectionHelpers.<BillingProcessor>getStaticField(HelloCpp.class, "_billing").isInitialized());
        assertFalse(proPref(activity).contains(activity.getString(R.string.pro_version_pref)));
    }

    @Test
    public void ownedProVersionIsSavedAtStart()
    {
        // Must come before launch(), because the pro flag is expected to be saved during start-up.
        store.own(PRO);
        HelloCpp activity = launch().get();
        assertTrue(proPref(activity).getBoolean(activity.getString(R.string.pro_version_pref), false));
    }

    @Test
    public void buyProVersionAsksTheStore()
    {
        HelloCpp activity = launch().get();
        HelloCpp.BuyProVersion();
        // Sending the recorded intent sender starts the purchase activity built by getBuyIntent;
        // nothing answers that activity, so the pro flag stays unset.
        shadowOf(activity).getLastIntentSenderRequest().send();
        Intent purchase = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.vending", purchase.getPackage());
        assertEquals(PRO, purchase.getStringExtra("sku"));
        assertFalse(proPref(activity).contains(activity.getString(R.string.pro_version_pref)));
    }

    @Test
    public void purchaseOfTheProVersionTellsHowToZoom()
    {
        HelloCpp activity = launch().get();
        // A product other than PRO must show no toast.
        activity.onProductPurchased("other", details("other"));
        assertEquals(0, ShadowToast.shownToastCount());
        activity.onProductPurchased(PRO, details(PRO));
        assertEquals("Pinch on-screen to zoom, drag to pan", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ratingPromptAfterThreeDaysAndSevenLaunches()
    {
        // These seven launches all fall on the same day as the first launch, so the count is
        // reached but no days have passed and no prompt shows.
        for (int i = 0; i < 7; i++) {
            launch();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        SharedPreferences rater = app.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Backdates the first launch by three days and sets the count to 5; the next launch makes
        // 6, still short of 7, and the one after makes 7 with three days passed, so the prompt
        // shows then.
        rater.edit().putLong("first_launch", System.currentTimeMillis() - 3 * DateUtils.DAY_IN_MILLIS).putInt("launches", 5).commit();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rate_title), shadowOf(dialog).getTitle());
        assertEquals(app.getString(R.string.rate_explanation), shadowOf(dialog).getMessage());
        assertEquals(app.getString(R.string.rate_now), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals(app.getString(R.string.rate_later), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        assertEquals(app.getString(R.string.rate_no), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // The dialog posts its button's listener to the main looper, so idle() runs it before the
        // started market intent is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.fenmeren.greenscreenlite", shadowOf(app).getNextStartedActivity().getDataString());
    }

    private static TransactionDetails details(String productId)
    {
        // Only the product id changes between calls; the token and the empty signature are fixed.
        return new TransactionDetails(new PurchaseInfo("{\"productId\":\"" + productId + "\",\"purchaseToken\":\"t\"}", ""));
    }

    private static SharedPreferences proPref(HelloCpp activity)
    {
        // getPreferences uses the activity's own preferences file, named after its class, where
        // the tests expect the pro flag.
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

    private BroadcastReceiver receiver(String action)
    {
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(new Intent(action));
        assertEquals(1, receivers.size());
        return receivers.get(0);
    }

    private void ringerChanged()
    {
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        idle();
    }
}
