/*
 * Tests MainActivity by playing the page. Each test fires the captured WebViewClient and
 * WebChromeClient callbacks directly, then reads the shadow WebView, window and activity. Tests
 * start the activity through LaunchApp, usually after online(). The private helpers build minimal
 * requests, a host-lookup error, and a PermissionRequest that records its answer. Together the
 * tests pin the launch URL, the loading, recovering and error overlays, link routing by scheme and
 * origin, back handling, the microphone permission gate, and which bundled files the app answers
 * itself.
 */
package com.privotor.shisanshui;

import static com.privotor.shisanshui.LaunchApp.overlay;
import static com.privotor.shisanshui.LaunchApp.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** One test a job, through MainActivity as the app joins it; the test plays the page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A normal launch loads this URL verbatim. Fresh reloads insert an app_ts query before the
     * #mobile fragment, as assertFreshLoad checks. SessionChannelTest also reuses this constant.
     */
    static final String APP_URL =
            "https://203.0.113.10/__app__/table-20261029-r8/__acceptance__/brand-20261117-r1/index.html#mobile";
    /**
     * APP_URL cut at its last slash. Requests under this folder stand for the table's own pages
     * and assets in the routing and interception tests.
     */
    private static final String PAGE_FOLDER =
            "https://203.0.113.10/__app__/table-20261029-r8/__acceptance__/brand-20261117-r1/";
    /**
     * The second line invites a tap to force a refresh, which the error test exercises with
     * performClick.
     */
    private static final String LOADING_TEXT = "正在连接牌桌...\n点击可强制刷新";
    private static final String RECOVERING_TEXT = "正在恢复牌桌...\n点击可强制刷新";
    /**
     * The only resource the page can ever be granted.
     */
    private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;

    @Test
    public void launchLoadsTheTableUnderTheLoadingOverlay() {
        LaunchApp.online();
        MainActivity activity = LaunchApp.start().get();
        WebView web = webView(activity);
        // The first load is APP_URL exactly, without the app_ts stamp that fresh reloads add.
        assertEquals(APP_URL, shadowOf(web).getLastLoadedUrl());
        assertEquals(LOADING_TEXT, overlay(activity).getText().toString());
        assertEquals(View.VISIBLE, overlay(activity).getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The cast requires the root background to be a plain ColorDrawable, and its colour must
        // equal brand_cream.
        assertEquals(activity.getColor(R.color.brand_cream),
                ((ColorDrawable) LaunchApp.root(activity).getBackground()).getColor());

        // Finishing the main page hides the overlay and leaves the WebView visible.
        shadowOf(web).getWebViewClient().onPageFinished(web, APP_URL);
        assertEquals(View.GONE, overlay(activity).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void offlineOrFailedLoadShowsTheErrorAndTapOrResumeReloadsFresh() {
        // Started without online(), so the activity shows the error overlay, hides the WebView and
        // loads nothing.
        ActivityController<MainActivity> controller = LaunchApp.start();
        MainActivity activity = controller.get();
        WebView web = webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertErrorShown(activity);
        assertNull(shadowOf(web).getLastLoadedUrl());

        LaunchApp.online();
        // Once online, a pause and resume retries with a fresh load: a stamped URL plus a cache
        // clear, shown under the loading text.
        controller.pause().resume();
        assertFreshLoad(web);
        assertEquals(LOADING_TEXT, overlay(activity).getText().toString());

        // A subframe error (mainFrame false) leaves the page visible. Only the main-frame error on
        // the next line brings the error overlay back.
        client.onReceivedError(web, request(PAGE_FOLDER + "frame.html", "GET", false), error());
        assertEquals(View.VISIBLE, web.getVisibility());
        client.onReceivedError(web, request(APP_URL, "GET", true), error());
        assertErrorShown(activity);

        // Tapping the error overlay restarts loading and shows the WebView again. A main-frame
        // HTTP error then counts as a failure just like a network error.
        overlay(activity).performClick();
        assertEquals(LOADING_TEXT, overlay(activity).getText().toString());
        assertEquals(View.VISIBLE, web.getVisibility());
        client.onReceivedHttpError(web, request(APP_URL, "GET", true),
                new WebResourceResponse("text/html", "UTF-8", null));
        assertErrorShown(activity);
    }

    @Test
    public void rendererCrashReplacesTheWebViewAndReloadsFresh() {
        LaunchApp.online();
        MainActivity activity = LaunchApp.start().get();
        WebView old = webView(activity);
        // Returning true tells WebView the renderer's death was handled. The activity swaps a new
        // WebView into the same child slot, destroys and detaches the old one, and reloads fresh
        // under the recovering text.
        assertTrue(shadowOf(old).getWebViewClient().onRenderProcessGone(old, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        }));
        WebView fresh = webView(activity);
        assertNotSame(old, fresh);
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertNull(old.getParent());
        assertFreshLoad(fresh);
        assertEquals(RECOVERING_TEXT, overlay(activity).getText().toString());
        assertEquals(View.VISIBLE, overlay(activity).getVisibility());
    }

    @Test
    public void linksRouteBySchemeAndOrigin() {
        LaunchApp.online();
        MainActivity activity = LaunchApp.start().get();
        WebView web = webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A main-frame navigation on the table's own origin stays in the WebView (false) and
        // starts no activity.
        assertFalse(client.shouldOverrideUrlLoading(web, request(PAGE_FOLDER + "room.html", "GET", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Main-frame links to another https origin, and mailto links, go to the system as
        // ACTION_VIEW with the URL unchanged.
        for (String outside : new String[]{"https://help.example/faq", "mailto:desk@help.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(outside, "GET", true)));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(outside, intent.getDataString());
        }
        // intent: URLs are blocked outright and start nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://scan#Intent;end", "GET", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Subframes from another https origin are left to the WebView, but file: URLs are blocked
        // even in a subframe.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://ads.example/frame", "GET", false)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("file:///etc/hosts", "GET", false)));
    }

    @Test
    public void backGoesThroughHistoryThenFinishes() {
        LaunchApp.online();
        MainActivity activity = LaunchApp.start().get();
        WebView web = webView(activity);
        // With history available, back calls goBack exactly once and keeps the activity. Without
        // history, back finishes the activity.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void microphoneIsGrantedOnlyToTheTablePageAskingForAudioAlone() {
        LaunchApp.online();
        MainActivity activity = LaunchApp.start().get();
        WebView web = webView(activity);
        // Starting the table page opens a live page generation. PolicyRulesTest shows that audio
        // is allowed only for the live generation.
        shadowOf(web).getWebViewClient().onPageStarted(web, APP_URL, null);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();

        Permission asked = new Permission("https://203.0.113.10", AUDIO);
        // While RECORD_AUDIO is not held, the request is parked. The system is asked with request
        // code 7301, and the page gets no answer until onRequestPermissionsResult comes back with
        // that code.
        chrome.onPermissionRequest(asked);
        ShadowActivity.PermissionsRequest system = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7301, system.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, system.requestedPermissions);
        assertNull(asked.answer);
        activity.onRequestPermissionsResult(7301, system.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(AUDIO, asked.answer);

        Permission refused = new Permission("https://203.0.113.10", AUDIO);
        chrome.onPermissionRequest(refused);
        activity.onRequestPermissionsResult(7301, system.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A system denial is passed on to the page as deny().
        assertEquals("denied", refused.answer);

        Permission navigatedAway = new Permission("https://203.0.113.10", AUDIO);
        chrome.onPermissionRequest(navigatedAway);
        // A new page start while the system dialog is pending denies the parked request, so a late
        // answer cannot reach a different page.
        shadowOf(web).getWebViewClient().onPageStarted(web, APP_URL, null);
        assertEquals("denied", navigatedAway.answer);

        // Once the permission is held, the page is answered at once with no system request. A
        // foreign origin, or any resource asked for beside audio, is still denied.
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Permission granted = new Permission("https://203.0.113.10", AUDIO);
        chrome.onPermissionRequest(granted);
        assertEquals(AUDIO, granted.answer);
        Permission foreign = new Permission("http://other.example", AUDIO);
        chrome.onPermissionRequest(foreign);
        assertEquals("denied", foreign.answer);
        Permission camera = new Permission("https://203.0.113.10", AUDIO, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(camera);
        assertEquals("denied", camera.answer);
    }

    @Test
    public void bundledVisualsAndVoicePackAnswer503WhileTheirFilesAreNotShipped() {
        LaunchApp.online();
        MainActivity activity = LaunchApp.start().get();
        WebView web = webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Listed bundled files whose bytes are not present are answered by the app with a 503
        // carrying the file's MIME type and Cache-Control no-store, which keeps the failure out of
        // any cache.
        WebResourceResponse visual = client.shouldInterceptRequest(web,
                request(PAGE_FOLDER + "mobile-assets/waterfront-r10/paper.png", "GET", false));
        assertEquals(503, visual.getStatusCode());
        assertEquals("image/png", visual.getMimeType());
        assertEquals("no-store", visual.getResponseHeaders().get("Cache-Control"));
        WebResourceResponse voice = client.shouldInterceptRequest(web,
                request(PAGE_FOLDER + "assets/comparison-voice-pack-25b25f49ca35a069.json", "GET", false));
        assertEquals(503, voice.getStatusCode());
        assertEquals("no-store", voice.getResponseHeaders().get("Cache-Control"));

        // Interception needs an exact match. A query, a POST, an unlisted name or a main-frame
        // request all return null and go to the network.
        assertNull(client.shouldInterceptRequest(web,
                request(PAGE_FOLDER + "mobile-assets/waterfront-r10/paper.png?v=2", "GET", false)));
        assertNull(client.shouldInterceptRequest(web,
                request(PAGE_FOLDER + "mobile-assets/waterfront-r10/paper.png", "POST", false)));
        assertNull(client.shouldInterceptRequest(web,
                request(PAGE_FOLDER + "mobile-assets/waterfront-r10/unlisted.png", "GET", false)));
        assertNull(client.shouldInterceptRequest(web,
                request(PAGE_FOLDER + "assets/comparison-voice-pack-25b25f49ca35a069.json", "GET", true)));
    }

    @Test
    public void voiceDiagnosticsOffLeaveConsoleAndScriptToTheDefaults() {
        LaunchApp.online();
        MainActivity activity = LaunchApp.start().get();
        WebView web = webView(activity);
        String script = PAGE_FOLDER + "assets/mobile-preview-BlUBzXT4.js";
        // With voice diagnostics off, onConsoleMessage returns false so WebView's default console
        // handling applies. Nothing is logged under KKVoiceDiag, and the page script is not
        // intercepted.
        assertFalse(shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                "KKVoiceDiag/v1|clip|Error|fixed|ready", script, 1, ConsoleMessage.MessageLevel.ERROR)));
        assertTrue(ShadowLog.getLogsForTag("KKVoiceDiag").isEmpty());
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(script, "GET", false)));
    }

    /**
     * The error state means three things together: the connection_error string, a visible overlay,
     * and a WebView that is GONE.
     */
    private void assertErrorShown(MainActivity activity) {
        assertEquals(activity.getString(R.string.connection_error), overlay(activity).getText().toString());
        assertEquals(View.VISIBLE, overlay(activity).getVisibility());
        assertEquals(View.GONE, webView(activity).getVisibility());
    }

    /**
     * A fresh load is APP_URL with app_ts=<digits> placed before #mobile, for example
     * index.html?app_ts=5#mobile, and it also clears the cache. Pattern.quote keeps the URL's dots
     * from acting as regex wildcards.
     */
    private static void assertFreshLoad(WebView web) {
        String loaded = shadowOf(web).getLastLoadedUrl();
        assertTrue(loaded, loaded.matches(java.util.regex.Pattern.quote(APP_URL.replace("#mobile", ""))
                + "\\?app_ts=\\d+#mobile"));
        assertTrue(shadowOf(web).wasClearCacheCalled());
    }

    /**
     * Every request claims a user gesture, is never a redirect, and carries no headers; only the
     * URL, method and main-frame flag vary.
     */
    private static WebResourceRequest request(String url, String method, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * A host-lookup failure, the error WebView reports when a name cannot be resolved.
     */
    private static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    /** The page's permission request; answer holds the granted resource or "denied". */
    private static final class Permission extends PermissionRequest {
        private final Uri origin;
        private final String[] resources;
        String answer;

        Permission(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        public Uri getOrigin() { return origin; }
        public String[] getResources() { return resources; }
        /**
         * Joins the granted resources with commas, so a grant of audio alone records exactly AUDIO
         * and compares equal to the constant.
         */
        public void grant(String[] granted) { answer = String.join(",", granted); }
        public void deny() { answer = "denied"; }
    }
}
