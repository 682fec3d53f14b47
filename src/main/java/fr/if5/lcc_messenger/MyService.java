/*
 * Runs as a started background service that tracks device location and holds a server connection.
 * onStartCommand reads the session token from the preferences file named after the app, registers
 * for GPS and network location updates, and opens a ClientNode connection whose callbacks turn
 * incoming JSON events into system notifications. Accepted location fixes are written back to the
 * same preferences as latitude and longitude strings, which WebAppInterface reads. Receivers
 * registered in onCreate let other components show a toast through the service or stop it, and
 * onDestroy undoes the receivers, the location updates and the connection.
 */
package fr.if5.lcc_messenger;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyService extends Service implements LocationListener {
    /**
     * Provider states captured by the most recent getLocation call, which runs again whenever a
     * provider is enabled or disabled.
     */
    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    /**
     * Set only from last-known locations in getLocation; fixes delivered to onLocationChanged do
     * not update this field.
     */
    Location location; // location
    String provider;
    /**
     * Time in milliseconds of the last fix passed to gotLocation, as reported by Location.getTime;
     * starts at 0, so the first network fix is always accepted.
     */
    long lastLocation;
    /**
     * Updated both from last-known locations and from gotLocation, but only gotLocation persists
     * them to preferences.
     */
    public double latitude; // latitude
    public double longitude; // longitude
    protected LocationManager locationManager;
    /**
     * Name of the shared preferences file, taken from the app_name string resource in onCreate;
     * every read and write in this service uses it.
     */
    String MY_PREFS;
    /**
     * Stays empty until onStartCommand reads the stored session; initSocket refuses to connect
     * while it is empty.
     */
    String id_session = "";
    /**
     * Connection currently in use; initSocket disconnects and replaces it, and onDestroy
     * disconnects it.
     */
    private ClientNode monsocket = null;

    /**
     * Shows the "toast" extra of any "showToast" broadcast, so the socket callbacks below can
     * report errors by broadcasting to the service itself.
     */
    private BroadcastReceiver showToast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String text = intent.getStringExtra("toast");
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
        }

    };

    /**
     * A "stopService" broadcast stops the service, which leads to onDestroy and its cleanup.
     */
    private BroadcastReceiver stopService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }

    };

    @Override
    public void onCreate() {
        super.onCreate();
        MY_PREFS = getResources().getString(R.string.app_name);
        // From Android 13 dynamic receivers must declare whether they are exported;
        // RECEIVER_NOT_EXPORTED keeps other apps from sending these actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(showToast, new IntentFilter("showToast"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(stopService, new IntentFilter("stopService"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(showToast, new IntentFilter("showToast"));
            registerReceiver(stopService, new IntentFilter("stopService"));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read again on every start, so a session saved by WebAppInterface.setSession before
        // startService is picked up and the socket is rebuilt with it.
        id_session = getApplicationContext().getSharedPreferences(MY_PREFS, MODE_PRIVATE).getString("session", "");
        getLocation();
        initSocket();
        // START_STICKY asks the system to recreate the service after it is killed; the intent may
        // then be null, which is fine because it is never read.
        return START_STICKY;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(showToast);
        unregisterReceiver(stopService);
        // Location updates and the connection are released after the receivers so nothing keeps
        // calling into the destroyed service.
        stopUsingGPS();
        if (monsocket != null)
            monsocket.disconnect();
    }
    public void stopUsingGPS(){
        if(locationManager != null){
            try {
                // Removes every update registered with this listener, for both providers at once.
                locationManager.removeUpdates(this);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    private void showActivityAlert(){
        // Records that location is unavailable by writing false to "location", the flag
        // WebAppInterface.getLocation returns to the page.
        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS, MODE_PRIVATE).edit();
        editor.putBoolean("location", false).apply();
    }
    public void getLocation() {
        try {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            if (locationManager == null) {
                return;
            }
            // getting GPS status
            this.isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            this.isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With neither provider on, no updates are registered and the flag is cleared.
            if (!this.isGPSEnabled && !this.isNetworkEnabled) {
                // no provider is enabled
                showActivityAlert();
            } else {
                SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS, MODE_PRIVATE).edit();
                editor.putBoolean("location", true).apply();

                // First get location from GPS
                if (this.isGPSEnabled) {
                    // GPS updates at most every 60000 ms with no minimum distance; the last known
                    // GPS position seeds latitude and longitude immediately.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0, this);
                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location != null) {
                            this.latitude = location.getLatitude();
                            this.longitude = location.getLongitude();
                        }
                    }
                }
                // Next get location from Network Provider
                if (isNetworkEnabled) {
                    // Network updates every 120000 ms; this block runs after the GPS one, so when
                    // both have a last-known position the network one wins.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 120000, 0, this);
                    if (locationManager != null) {
                        location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            this.latitude = location.getLatitude();
                            this.longitude = location.getLongitude();
                        }
                    }
                }
            }

        } catch (SecurityException e) {
            showActivityAlert();
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onLocationChanged(Location location) {
        // Network fixes closer than 120000 ms after the last accepted fix are dropped, e.g. last
        // 1000000 and new 1100000 gives 1000000 > 980000, dropped; new 1130000 gives 1000000 >
        // 1010000 false, accepted. GPS fixes always pass.
        if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            if( lastLocation > ( location.getTime() - 120000) ){
                return;
            }
        }
        // Any accepted fix, GPS included, resets the window that network fixes are measured
        // against.
        lastLocation = location.getTime();
        gotLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Re-registering after removing all updates makes the listener match the providers that
        // are enabled now.
        stopUsingGPS();
        getLocation();
    }
    @Override
    public void onProviderEnabled(String provider) {
        stopUsingGPS();
        getLocation();
    }
    /**
     * Only here are coordinates persisted, as strings, for WebAppInterface.getPosition to read.
     */
    public void gotLocation(Location location){
        provider = location.getProvider();
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        // A fix with either coordinate exactly 0 updates the fields but is not saved, so stored
        // values keep their last non-zero pair.
        if(latitude != 0 && longitude != 0) {
            SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS, MODE_PRIVATE).edit();
            editor.putString("latitude", String.valueOf(latitude)).apply();
            editor.putString("longitude", String.valueOf(longitude)).apply();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null makes the service start-only; components cannot bind to it.
        return null;
    }
    public void initSocket(){
        try {
            if(id_session.length() > 0){
                // Each call drops the previous connection before creating a new one, so repeated
                // starts do not stack connections.
                if (monsocket != null)
                    monsocket.disconnect();
                monsocket = new ClientNode();
                // Server address is built from the app_url string resource with a fixed port of
                // 8333.
                String url = "https://www."+getResources().getString(R.string.app_url)+":8333";
                monsocket.ClientNodeInit(id_session, url);
                monsocket.setClientCallback(new ClientNode.ClientCallback() {
                    @Override
                    public void onMessage(String message) {
                        try {
                            SharedPreferences prefs = getSharedPreferences(MY_PREFS, MODE_PRIVATE);
                            // While "running" is true in preferences, incoming events produce no
                            // notification.
                            if(prefs.getBoolean("running", false))
                                return;

                            // Expects a JSON array whose first element holds "from", "pseudo" and
                            // "action"; a missing key throws and falls to the toast below.
                            JSONArray jsonArray = new JSONArray(message);
                            JSONObject obj = jsonArray.getJSONObject(0);
                            String id_user = obj.getString("from");
                            String pseudo = obj.getString("pseudo");
                            String value = obj.getString("action");
                            // The sender's pseudo is stored as "last" before the action is
                            // checked, so even unknown actions update it.
                            prefs.edit().putString("last", pseudo).apply();

                            String title, contenu;
                            int icon;
                            switch(value){
                                case "visite" :
                                    contenu = pseudo+" consulte votre profil";
                                    title = "Nouvelle visite !";
                                    icon = R.drawable.ic_visibility_black_24dp;
                                    break ;
                                case "message" :
                                    title = "Nouveau message !";
                                    contenu = pseudo+" viens de vous écrire";
                                    icon = R.drawable.ic_mail_outline_black_24dp;
                                    break ;
                                case "crac" :
                                    contenu = pseudo+" a craqué sur votre profil";
                                    title = "Nouveau crac !";
                                    icon = R.drawable.ic_favorite_black_24dp;
                                    break ;
                                case "interets" :
                                    title = "Nouvel intérêt !";
                                    contenu = pseudo+" s'intéresse à vous";
                                    icon = R.drawable.ic_thumb_up_black_24dp;
                                    break ;
                                case "partage" :
                                    title = "Demande de partage";
                                    contenu = pseudo+" souhaite voir vos photos";
                                    icon = R.drawable.ic_collections_black_24dp;
                                    break ;
                                // Unknown actions end the handler without a notification.
                                default:
                                    return;
                            }
                            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // The current time as request code gives each PendingIntent a distinct
                            // code, so an earlier one is not reused.
                            PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(),(int) System.currentTimeMillis(), intent,0);
                            // Html.fromHtml(...).toString() turns markup or entities in the pseudo
                            // into plain text for the notification body.
                            Notification notify  = new Notification.Builder
                                    (getApplicationContext()).setContentTitle(title).setContentText(Html.fromHtml(contenu).toString()).
                                    setSmallIcon(icon).setContentIntent(pIntent).setAutoCancel(true).setSound(notification).build();
                            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                            if (notificationManager != null) {
                                // A fixed id of 0 means each new notification replaces the one
                                // shown before.
                                notificationManager.notify(0, notify);
                            }
                        }catch (Exception e){
                            // Parse or build errors go through the showToast receiver registered
                            // in onCreate, which shows the exception message.
                            Intent intent = new Intent("showToast");
                            intent.putExtra("toast","error message : "+e.getMessage());
                            sendBroadcast(intent);
                        }
                    }
                    @Override
                    public void onAlerte(String message) {
                        try {
                            SharedPreferences prefs = getSharedPreferences(MY_PREFS, MODE_PRIVATE);
                            if(prefs.getBoolean("running", false))
                                return;
                            // Unlike onMessage, alerts arrive as a single JSON object and the
                            // pseudo is under the key "p".
                            JSONObject object = new JSONObject(message);
                            String id_user = object.getString("from");
                            String pseudo = object.getString("p");
                            String value = object.getString("action");
                            prefs.edit().putString("last", pseudo).apply();

                            String title, contenu;
                            int icon;
                            // Only "invitation" produces a notification; any other action returns
                            // after "last" has been updated.
                            switch(value){
                                case "invitation" :
                                    contenu = pseudo+" vous invite à discuter";
                                    title = "Invitation au Tchat";
                                    icon =R.drawable.ic_chat_black_24dp;
                                    break ;
                                default:
                                    return;
                            }
                            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(),(int) System.currentTimeMillis(), intent,0);
                            Notification notify  = new Notification.Builder
                                    (getApplicationContext()).setContentTitle(title).setContentText(Html.fromHtml(contenu).toString()).
                                    setSmallIcon(icon).setContentIntent(pIntent).setAutoCancel(true).setSound(notification).build();
                            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                            if (notificationManager != null) {
                                notificationManager.notify(0, notify);
                            }
                        }catch (Exception e){
                            Intent intent = new Intent("showToast");
                            intent.putExtra("toast","error message : "+e.getMessage());
                            sendBroadcast(intent);
                        }
                    }
                    @Override
                    public void onConnect() {
                    }

                    @Override
                    public void onDisconnect(String reason) {
                        // Disconnects and connection errors are reported to the user through the
                        // same showToast broadcast.
                        Intent intent = new Intent("showToast");
                        intent.putExtra("toast","onDisconnect : "+reason);
                        sendBroadcast(intent);
                    }

                    @Override
                    public void onConnectError(String reason) {
                        Intent intent = new Intent("showToast");
                        intent.putExtra("toast","onConnectError : "+reason);
                        sendBroadcast(intent);
                    }

                    @Override
                    public void onPing() {
                    }
                });
                // Connect is called only after the callback is set, so early events reach these
                // handlers.
                monsocket.connect();

            }else{
                // Without a stored session no connection is attempted and the old one, if any, is
                // kept.
                Toast.makeText(getApplicationContext(), "id_session inconnu", Toast.LENGTH_LONG).show();
            }
        }catch(Exception ex){
            // Any exception while building or connecting leaves monsocket as last assigned and
            // only shows a toast.
            Toast.makeText(getApplicationContext(), "Error creation socket", Toast.LENGTH_LONG).show();
        }
    }
}
