/*
 * Tests MainActivity with Robolectric. launch starts it through the package's launcher intent, and
 * bridge fetches the object the WebView exposes as Android; the service and bridge tests reuse
 * both helpers. The tests check the loaded URL, that bridge calls reach the spinner, the location
 * alert and finish, and that the running preference follows onResume and onPause.
 */
package fr.if5.lcc_messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Starts the app as the launcher does. */
    static ActivityController<MainActivity> launch(Context context) {
        // Resolving the launcher intent also checks that MainActivity is the app's launch entry.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, so running is already true on
        // return.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The bridge that the page's JavaScript calls as "Android". */
    static WebAppInterface bridge(MainActivity activity) {
        // Robolectric's ShadowWebView records the objects added with addJavascriptInterface, keyed
        // by their JavaScript name.
        return (WebAppInterface) shadowOf(activity.webView).getJavascriptInterface("Android");
    }

    @Test
    public void openShowsTheSiteWithTheBridge() {
        MainActivity activity = launch(context).get();
        ShadowWebView webView = shadowOf(activity.webView);
        assertEquals("https://www." + context.getString(R.string.app_url), webView.getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(bridge(activity) instanceof WebAppInterface);
    }

    @Test
    public void bridgeDrivesLoaderAlertAndQuit() {
        MainActivity activity = launch(context).get();
        WebAppInterface bridge = bridge(activity);

        bridge.showLoader("");
        // Broadcast receivers run on the main looper, so the looper must be idled before their
        // effect can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.loader.getVisibility());
        bridge.hideLoader("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.loader.getVisibility());

        bridge.activeLocation();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // The positive button starts the location-settings activity, which Robolectric records
        // instead of launching.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        bridge.quitApp();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void runningFollowsTheForeground() {
        ActivityController<MainActivity> controller = launch(context);
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        // A default of false fails if the key was never written; after the pause, a default of
        // true fails if false was not written.
        assertTrue(prefs.getBoolean("running", false));
        controller.pause();
        assertFalse(prefs.getBoolean("running", true));
    }
}
