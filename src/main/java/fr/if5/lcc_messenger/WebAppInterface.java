/*
 * Exposes methods to JavaScript running in the app's WebView, bridging the page to preferences,
 * notifications, broadcasts and MyService. Most methods read or write the shared preferences file
 * named after the app, the same one MyService uses, so the page sees the "location" flag and
 * coordinates the service stores and supplies the "session" it reads. setSession saves the token
 * and starts MyService; the other void methods either show UI or send broadcasts for receivers
 * registered under those action names.
 */
package fr.if5.lcc_messenger;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.Html;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class WebAppInterface {
    String MY_PREFS;
    private Context mContext;

    WebAppInterface(Context c) {
        mContext = c;
        // Preference file name is resolved once from the app_name resource, matching the name
        // MyService uses.
        MY_PREFS = mContext.getResources().getString(R.string.app_name);
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * The string argument is ignored; only the "showLoader" action is broadcast.
     */
    @JavascriptInterface
    public void showLoader(String toast) {
        mContext.sendBroadcast(new Intent("showLoader"));
    }

    /**
     * Hides the loader by broadcasting "finish_activity"; the argument is ignored.
     */
    @JavascriptInterface
    public void hideLoader(String toast) {
        mContext.sendBroadcast(new Intent("finish_activity"));
    }

    @JavascriptInterface
    public void setNotif(String id_user, String value, String title, String contenu) {
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        // Stores id_user as "last", whereas MyService stores the sender's pseudo under the same
        // key.
        prefs.edit().putString("last", id_user).apply();

        int icon;

        switch(value){
            case "visite" :
                icon = R.drawable.ic_visibility_black_24dp;
                break ;
            case "message" :
                icon = R.drawable.ic_mail_outline_black_24dp;
                break ;
            case "crac" :
                icon = R.drawable.ic_favorite_black_24dp;
                break ;
            case "interets" :
                icon = R.drawable.ic_thumb_up_black_24dp;
                break ;
            case "partage" :
                icon = R.drawable.ic_collections_black_24dp;
                break ;
            case "invitation" :
                icon = R.drawable.ic_chat_black_24dp;
                break ;
            default:
                return;
        }
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(mContext,(int) System.currentTimeMillis(), intent,0);
        Notification notify  = new Notification.Builder
                (mContext).setContentTitle(title).setContentText(Html.fromHtml(contenu).toString()).
                setSmallIcon(icon).setContentIntent(pIntent).setAutoCancel(true).setSound(notification).build();
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Uses id 0 like MyService, so notifications from the page and from the service
            // replace each other.
            notificationManager.notify(0, notify);
        }
    }
    @JavascriptInterface
    public void saveUID(String login, String passwd, String autolog, String saveid) {
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        prefs.edit().putString("login", login).apply();
        prefs.edit().putString("pass", passwd).apply();
        prefs.edit().putString("autolog", autolog).apply();
        prefs.edit().putString("saveid", saveid).apply();
        prefs.edit().putString("last", "").apply();
    }
    @JavascriptInterface
    public void quitApp() {
        mContext.sendBroadcast(new Intent("StopActivity"));
    }
    @JavascriptInterface
    public void activeLocation() {
        mContext.sendBroadcast(new Intent("alertProvider"));
    }
    @JavascriptInterface
    public Boolean getLocation() {
        SharedPreferences prefs = mContext.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
        return prefs.getBoolean("location", false);
    }
    @JavascriptInterface
    public String getPosition() {
        SharedPreferences prefs = mContext.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
        // Returns "latitude:longitude" as saved by MyService.gotLocation, e.g. "48.5:2.3", or
        // "0:0" when nothing has been stored.
        return prefs.getString("latitude", "0")+":"+prefs.getString("longitude", "0");
    }

    @JavascriptInterface
    public void setSession(String session) {
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        // The session must be saved before startService, because MyService.onStartCommand reads it
        // from preferences; calling this again restarts the connection with the new value.
        prefs.edit().putString("session", session).apply();
        mContext.startService(new Intent(mContext, MyService.class));
    }
}
