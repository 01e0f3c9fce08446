package com.privotor.shisanshui;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.privotor.shisanshui.stubs.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The start: `mvn -q test -Dtest=LaunchApp`. Robolectric is the host; it brings its device
 * online, registers the Android Keystore stand-in, starts MainActivity and prints what the
 * screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() {
        // Must come before start(). MainActivityTest shows that starting without it leaves the
        // error overlay up and no URL loaded.
        online();
        MainActivity activity = start().get();
        TextView overlay = overlay(activity);
        System.out.println("overlay: " + overlay.getText().toString().replace("\n", " / ")
                + (overlay.getVisibility() == View.VISIBLE ? " (shown)" : " (hidden)"));
        System.out.println("webview loaded: " + shadowOf(webView(activity)).getLastLoadedUrl()
                + (webView(activity).getVisibility() == View.VISIBLE ? " (shown)" : " (hidden)"));
        // The window flags are a bit field, so masking with FLAG_KEEP_SCREEN_ON isolates that
        // single bit.
        boolean keptOn = (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        System.out.println("screen kept on: " + keptOn);
    }

    static void online() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class);
        // Capabilities start empty. Only INTERNET is added, and they are tied to whichever network
        // the shadow reports as active.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    static ActivityController<MainActivity> start() {
        AndroidKeyStoreStandIn.install();
        // Returns the controller rather than the activity, so callers can drive later steps such
        // as pause and resume.
        return Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
    }

    /**
     * Assumes a single ViewGroup under android.R.id.content whose child 0 is the WebView and child
     * 1 is the overlay TextView. Reordering that layout breaks every caller of these helpers.
     */
    static ViewGroup root(MainActivity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView webView(MainActivity activity) {
        return (WebView) root(activity).getChildAt(0);
    }

    static TextView overlay(MainActivity activity) {
        return (TextView) root(activity).getChildAt(1);
    }
}
