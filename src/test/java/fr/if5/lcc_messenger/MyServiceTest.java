package fr.if5.lcc_messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * MyService as the page's setSession starts it, against a stand-in for the site's socket.io server.
 * Conscrypt is off: as the first security provider it breaks the stand-in's JDK TLS.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MyServiceTest {
    private static SocketIOServer site;
    /**
     * Concurrent because server threads add and remove entries while the test thread reads them.
     */
    private static final Map<String, SocketIOClient> clients = new ConcurrentHashMap<>();
    /**
     * volatile so the server's authorization thread sees the test thread's change.
     */
    private static volatile boolean refuse;

    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    /**
     * Field initializers run again for each test, so each test gets a newly launched activity and
     * its bridge.
     */
    private final ActivityController<MainActivity> app = MainActivityTest.launch(context);
    private final WebAppInterface bridge = MainActivityTest.bridge(app.get());
    private final ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));

    /** The site's socket.io server, on this machine at the app's own address (stubs/hosts), with the certificate of stubs/. */
    @BeforeClass
    public static void startSite() throws IOException {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(8333);
        // A linger of 0 resets the socket on close, so the fixed port is freed at once.
        config.getSocketConfig().setSoLinger(0);
        config.setKeyStoreFormat("PKCS12");
        // The client's trust store also serves as the server's key store, so the client accepts
        // the certificate the server presents.
        config.setKeyStore(new FileInputStream(System.getProperty("javax.net.ssl.trustStore")));
        config.setKeyStorePassword(System.getProperty("javax.net.ssl.trustStorePassword"));
        config.setAuthorizationListener(data -> !refuse);
        site = new SocketIOServer(config);
        site.addConnectListener(client -> clients.put(client.getHandshakeData().getSingleUrlParam("session"), client));
        // The two-argument remove drops the entry only if it still maps to this client, so a
        // session that reconnected keeps its newer connection.
        site.addDisconnectListener(client -> clients.remove(client.getHandshakeData().getSingleUrlParam("session"), client));
        site.start();
    }

    @AfterClass
    public static void stopSite() {
        site.getAllClients().forEach(SocketIOClient::disconnect);
        site.stop();
    }

    private MyService start(String session) {
        bridge.setSession(session);
        // setSession only requests the service; the test takes the recorded intent and creates and
        // starts the service from it.
        Intent intent = shadowOf(context).getNextStartedService();
        assertEquals(MyService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(MyService.class, intent).create().startCommand(0, 1).get();
    }

    /** Polls, for at most 15 seconds, until the value is there, letting the main looper deliver broadcasts. */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        T result;
        // Both null and Boolean.FALSE mean not yet, so a single helper serves both lookups and
        // yes-or-no conditions.
        while ((result = value.get()) == null || Boolean.FALSE.equals(result)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    /** The session's connection, once upgraded to a websocket: the stand-in may lose what it sends during the upgrade. */
    private static SocketIOClient awaitClient(String session) throws InterruptedException {
        return await(() -> {
            SocketIOClient client = clients.get(session);
            // A client still on polling counts as absent.
            return client != null && client.getTransport() == Transport.WEBSOCKET ? client : null;
        });
    }

    private Notification awaitNotification(String title) throws InterruptedException {
        return await(() -> notifications.getAllNotifications().stream()
                .filter(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().orElse(null));
    }

    @Test
    public void pushesBecomeNotifications() throws Exception {
        // With running false, these pushes should become notifications; the next test shows that
        // none appear once the activity is resumed.
        app.pause();
        start("s1");
        SocketIOClient client = awaitClient("s1");

        // A message carries a list whose first item holds from, pseudo and action, while an alerte
        // carries the object itself with the name under p.
        client.sendEvent("message", List.of(Map.of("from", "7", "pseudo", "Bob", "action", "crac")));
        Notification crac = awaitNotification("Nouveau crac !");
        assertEquals("Bob a craqué sur votre profil", crac.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_favorite_black_24dp, crac.getSmallIcon().getResId());
        // Here last holds the pseudo Bob, whereas setNotif stores its first argument.
        assertEquals("Bob", prefs.getString("last", null));

        client.sendEvent("alerte", Map.of("from", "7", "p", "Alice", "action", "invitation"));
        Notification invitation = awaitNotification("Invitation au Tchat");
        assertEquals("Alice vous invite à discuter", invitation.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_chat_black_24dp, invitation.getSmallIcon().getResId());
    }

    @Test
    public void noNotificationInFrontForUnknownOrBadPushes() throws Exception {
        app.pause();
        start("s2");
        SocketIOClient client = awaitClient("s2");

        client.sendEvent("message", List.of(Map.of("from", "7", "pseudo", "Bob", "action", "inconnue")));
        client.sendEvent("alerte", Map.of("from", "7", "p", "Bob", "action", "inconnue"));
        client.sendEvent("message", "pas du json");
        // A payload that is not JSON must produce a toast beginning with error message :, and
        // waiting for it also gives the two earlier events time to be handled.
        await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("error message : "));
        assertTrue(notifications.getAllNotifications().isEmpty());

        app.resume();
        client.sendEvent("message", List.of(Map.of("from", "7", "pseudo", "Bob", "action", "crac")));
        client.sendEvent("alerte", Map.of("from", "7", "p", "Bob", "action", "invitation"));
        client.disconnect();
        // Waiting for the disconnect toast makes sure the two pushes sent in front were handled,
        // so the empty list shows they were not notified.
        await(() -> ShadowToast.showedToast("onDisconnect : io server disconnect"));
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void connectionTroubleIsToasted() throws Exception {
        // While refuse is set the handshake fails with xhr poll error; once it is cleared, the
        // client's retry connects.
        refuse = true;
        start("s3");
        await(() -> ShadowToast.showedToast("onConnectError : xhr poll error"));
        refuse = false;
        awaitClient("s3").disconnect();
        await(() -> ShadowToast.showedToast("onDisconnect : io server disconnect"));

        start("");
        // An empty session is turned down at once with a toast, with no await.
        assertTrue(ShadowToast.showedToast("id_session inconnu"));
    }

    @Test
    public void tracksThePosition() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals("0:0", bridge.getPosition());

        MyService service = start("");
        assertTrue(bridge.getLocation());
        assertEquals(List.of(service), locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER));
        assertEquals(List.of(service), locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER));

        // Times are in milliseconds: the network fix 60 s after the GPS fix leaves the position at
        // 48.85:2.35, and the one 200 s after replaces it.
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 1000000, 48.85, 2.35));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("48.85:2.35", bridge.getPosition());
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 1060000, 45.75, 4.85));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("48.85:2.35", bridge.getPosition());
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 1200000, 45.75, 4.85));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("45.75:4.85", bridge.getPosition());

        // With the network provider off the service keeps the GPS provider and getLocation stays
        // true; with both off it becomes false.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bridge.getLocation());
        assertEquals(List.of(service), locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bridge.getLocation());
    }

    private static Location fix(String provider, long time, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setTime(time);
        // The elapsed-realtime value mirrors the time, 1000000 ns per ms, so fixes compare the
        // same way on either clock.
        location.setElapsedRealtimeNanos(time * 1000000);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void aNewSessionAndStopReleaseWhatTheServiceHolds() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MyService service = start("s4");
        awaitClient("s4");
        // A second session delivered to the same service must close the s4 connection and open s5.
        bridge.setSession("s5");
        service.onStartCommand(shadowOf(context).getNextStartedService(), 0, 2);
        awaitClient("s5");
        await(() -> !clients.containsKey("s4"));

        context.sendBroadcast(new Intent("stopService"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The test calls onDestroy itself after checking that the broadcast made the service stop
        // itself.
        service.onDestroy();
        await(() -> !clients.containsKey("s5"));
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // A toast broadcast after destroy must not show, which proves the service unregistered its
        // receiver.
        context.sendBroadcast(new Intent("showToast").putExtra("toast", "encore là"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowToast.showedToast("encore là"));
    }
}
