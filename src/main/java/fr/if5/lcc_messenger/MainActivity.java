/*
 * Shows the site in a full-screen WebView with JavaScript on and a bridge exposed to the page as
 * Android, with a centered spinner layered above it. The page acts on the activity through
 * broadcast actions registered in onCreate, which show or hide the spinner, finish the activity,
 * or offer to open the location settings. onResume and onPause record in shared preferences
 * whether the activity is in the foreground. onDestroy unregisters the four receivers that
 * onCreate registers.
 */
package fr.if5.lcc_messenger;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class MainActivity extends Activity {
    /**
     * Name of the shared-preferences file, set in onCreate from the app_name string and null
     * before that.
     */
    String MY_PREFS;
    WebView webView;
    ProgressBar loader;

    private BroadcastReceiver showLoader = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loader.setVisibility(View.VISIBLE);
        }
    };

    private BroadcastReceiver hideLoader = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loader.setVisibility(View.GONE);
        }
    };

    private BroadcastReceiver stopActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private BroadcastReceiver alertProvider = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The dialog is built on the activity rather than on the receiver's context, because
            // an AlertDialog needs an activity window.
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage("Veuillez activer la localisation")
                    .setPositiveButton("Activer", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MY_PREFS = getResources().getString(R.string.app_name);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        loader = new ProgressBar(this);
        loader.setVisibility(View.GONE);
        FrameLayout layout = new FrameLayout(this);
        layout.addView(webView);
        // Added after the WebView so it draws on top of it, centered and sized to its content.
        layout.addView(loader, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(layout);
        webView.loadUrl("https://www." + getResources().getString(R.string.app_url));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
        register(showLoader, "showLoader");
        // The receiver named hideLoader listens for finish_activity, so the spinner hides only
        // when that action is sent.
        register(hideLoader, "finish_activity");
        register(stopActivity, "StopActivity");
        register(alertProvider, "alertProvider");
    }

    private void register(BroadcastReceiver receiver, String action) {
        // From API 33 a receiver can be marked not exported, so it accepts only broadcasts from
        // this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter(action));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // running is true only between onResume and onPause; apply writes it in the background.
        getSharedPreferences(MY_PREFS, MODE_PRIVATE).edit().putBoolean("running", true).apply();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getSharedPreferences(MY_PREFS, MODE_PRIVATE).edit().putBoolean("running", false).apply();
    }

    @Override
    protected void onDestroy() {
        // Each receiver that onCreate registers must be unregistered here, or the activity leaks
        // it.
        unregisterReceiver(showLoader);
        unregisterReceiver(hideLoader);
        unregisterReceiver(stopActivity);
        unregisterReceiver(alertProvider);
        super.onDestroy();
    }
}
