package com.privotor.shisanshui;

import static com.privotor.shisanshui.LaunchApp.overlay;
import static com.privotor.shisanshui.LaunchApp.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One test a job, through MainActivity as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String APP_URL =
            "http://203.0.113.10/__app__/table-20261029-r8/__acceptance__/brand-20261117-r1/index.html#mobile";
    static final String LOADING_TEXT = "正在连接牌桌...\n点击可强制刷新";

    @Test
    public void launchLoadsTheTableUnderTheLoadingOverlay() {
        LaunchApp.online();
        MainActivity activity = LaunchApp.start().get();
        WebView web = webView(activity);
        assertEquals(APP_URL, shadowOf(web).getLastLoadedUrl());
        assertEquals(LOADING_TEXT, overlay(activity).getText().toString());
        assertEquals(View.VISIBLE, overlay(activity).getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(activity.getColor(R.color.brand_cream),
                ((ColorDrawable) LaunchApp.root(activity).getBackground()).getColor());

        shadowOf(web).getWebViewClient().onPageFinished(web, APP_URL);
        assertEquals(View.GONE, overlay(activity).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
    }
}
