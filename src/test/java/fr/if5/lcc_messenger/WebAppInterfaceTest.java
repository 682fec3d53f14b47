/*
 * Tests the bridge methods that the page calls, using the bridge of a newly launched MainActivity:
 * a toast, a typed notification, saved login fields, and the session that starts MyService.
 * Results are read from the toast and notification shadows and from the app_name preferences file
 * that MainActivity also uses.
 */
package fr.if5.lcc_messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
    private final WebAppInterface bridge = MainActivityTest.bridge(MainActivityTest.launch(context).get());

    @Test
    public void showToastShowsTheText() {
        bridge.showToast("Bonjour");
        assertEquals("Bonjour", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setNotifPostsTheTypesNotificationOnly() {
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // An unknown type posts nothing, while crac maps to the ic_favorite icon.
        bridge.setNotif("13", "inconnu", "Titre", "texte");
        assertTrue(notifications.getAllNotifications().isEmpty());

        bridge.setNotif("12", "crac", "Nouveau crac !", "<b>Bob</b> a craqué");
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(R.drawable.ic_favorite_black_24dp, notification.getSmallIcon().getResId());
        assertEquals("Nouveau crac !", notification.extras.getString(Notification.EXTRA_TITLE));
        // Markup is stripped from the text, so <b>Bob</b> a craqué becomes Bob a craqué.
        assertEquals("Bob a craqué", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // last keeps the first argument, here the id 12.
        assertEquals("12", prefs.getString("last", null));
    }

    @Test
    public void saveUIDRemembersTheLogin() {
        prefs.edit().putString("last", "Bob").apply();
        bridge.saveUID("bob", "secret", "1", "0");
        assertEquals("bob", prefs.getString("login", null));
        assertEquals("secret", prefs.getString("pass", null));
        assertEquals("1", prefs.getString("autolog", null));
        assertEquals("0", prefs.getString("saveid", null));
        // Saving the login resets last from Bob to the empty string.
        assertEquals("", prefs.getString("last", null));
    }

    @Test
    public void setSessionSavesItAndStartsTheService() {
        bridge.setSession("abc");
        assertEquals("abc", prefs.getString("session", null));
        // The service is only requested, and Robolectric records its intent instead of running it.
        assertEquals(MyService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
