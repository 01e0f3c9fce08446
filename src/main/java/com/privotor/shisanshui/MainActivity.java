/*
 * Hosts one full-screen WebView that loads the fixed table page, with a TextView overlay stacked
 * above it for the loading, recovering and connection-error messages. The WebView clients send
 * every navigation, page-lifecycle event and microphone permission request through the
 * MobileSessionChannel. Each new document therefore gets a new generation, and older requests are
 * denied. Requests that match the bundled visual, voice-pack or diagnostic policies are answered
 * from verified app assets instead of the network. Load errors, no network or a lost renderer set
 * pageLoadFailed and show the error overlay; resuming with network or tapping the overlay reloads
 * with forceFresh.
 */
package com.privotor.shisanshui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;

public final class MainActivity extends Activity {
    /**
     * Serves as the start page, the origin for the session channel and the input to all three
     * asset policies, so changing it moves all of them together.
     */
    private static final String APP_URL =
            "https://203.0.113.10/__app__/table-20261029-r8/__acceptance__/brand-20261117-r1/index.html#mobile";
    private static final String LOADING_TEXT = "正在连接牌桌...\n点击可强制刷新";
    private static final String RECOVERING_TEXT = "正在恢复牌桌...\n点击可强制刷新";
    /**
     * onRequestPermissionsResult ignores results carrying any other code.
     */
    private static final int AUDIO_PERMISSION_REQUEST_CODE = 7301;

    private FrameLayout rootView;
    private WebView webView;
    private TextView errorView;
    /**
     * Set by main-frame errors, renderer loss and a missing network. Cleared only inside loadApp
     * once a network exists. It gates showLoadedPage, so a late onPageFinished for a failed load
     * cannot hide the error overlay.
     */
    private boolean pageLoadFailed;
    /**
     * Holds at most one WebView request waiting on the OS prompt. The epoch is the document
     * generation captured when the request arrived, and -1 means nothing is pending.
     */
    private PermissionRequest pendingPermissionRequest;
    private long pendingPermissionEpoch = -1L;
    private MobileSessionChannel sessionChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        rootView = new FrameLayout(this);
        rootView.setBackgroundColor(getColor(R.color.brand_cream));
        // The channel and the visual policy must exist before createWebView, because its clients
        // read both fields. recoverWebView reuses the same instances for the replacement WebView.
        sessionChannel = new MobileSessionChannel(this, APP_URL);
        bundledVisualPolicy = new BundledVisualAssetPolicy(APP_URL);
        webView = createWebView();
        errorView = createErrorView();
        rootView.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // Added after the WebView so the overlay draws on top of it; recoverWebView inserts the
        // new WebView at index 0 to keep this order.
        rootView.addView(errorView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        setContentView(rootView);
        hideSystemBars();
        loadApp(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemBars();
        // Reloads only after a failed load, so a healthy table is not reloaded on every resume.
        if (pageLoadFailed && hasNetwork()) {
            loadApp(true);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Closing the channel first invalidates its generation and drops queued UI callbacks, so
        // nothing can touch the WebView after it is destroyed below.
        if (sessionChannel != null) {
            sessionChannel.close();
        }
        cancelPendingAudioRequest();
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private WebView createWebView() {
        // These two policies are built per WebView, so a recovered WebView gets new instances,
        // while the verified bytes cached in activity fields are kept.
        BundledVoicePackPolicy bundledVoicePolicy =
                new BundledVoicePackPolicy(APP_URL);
        VoiceDiagnosticPolicy voiceDiagnostic =
                new VoiceDiagnosticPolicy(APP_URL, false);
        WebView.setWebContentsDebuggingEnabled(false);
        WebView view = new WebView(this);
        view.setBackgroundColor(getColor(R.color.brand_cream));

        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Lets page audio start without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setTextZoom(100);
        settings.setUserAgentString(settings.getUserAgentString() + " FJSSSession/1");
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // Allows an https page to load some insecure subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                // A message the voice diagnostic recognises, either directly or by its
                // fingerprint, is logged under a fixed tag and consumed by returning true.
                // Anything else goes to the default handling.
                String consoleResult = voiceDiagnostic.console(
                        message.sourceId(), message.message());
                if (consoleResult != null) {
                    Log.i("KKVoiceDiag", consoleResult);
                    return true;
                }
                String fingerprintResult = voiceDiagnostic.consoleFingerprint(
                        message.sourceId(), message.messageLevel().name(), message.message());
                if (fingerprintResult != null) {
                    Log.i("KKVoiceDiag", fingerprintResult);
                    return true;
                }
                return super.onConsoleMessage(message);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // The generation is captured now, so if the document navigates before the OS
                // prompt returns, onRequestPermissionsResult rechecks against this epoch and
                // denies.
                long documentGeneration = sessionChannel.documentGeneration();
                if (isTrustedAudioRequest(request, documentGeneration)) {
                    grantAudioPermission(request, documentGeneration);
                    return;
                }
                request.deny();
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // Compared by identity: only the exact request being held is dropped, and it is
                // not denied again.
                if (pendingPermissionRequest == request) {
                    pendingPermissionRequest = null;
                    pendingPermissionEpoch = -1L;
                }
            }
        });
        view.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view,
                    WebResourceRequest request
            ) {
                // This runs off the UI thread. Matching order is visual asset, then diagnostic
                // script, then voice pack, and the first match wins. Anything unmatched goes to
                // the network.
                BundledVisualAssetPolicy.Asset asset =
                        bundledVisualPolicy.match(
                                request.getUrl().toString(),
                                request.getMethod(),
                                request.isForMainFrame()
                        );
                if (asset != null) {
                    try {
                        java.io.InputStream input = bundledVisualPolicy.openVerified(
                                asset,
                                name -> getAssets().open(name)
                        );
                        return bundledVisualResponse(input, asset.mimeType, true);
                    } catch (IOException ignored) {
                        return bundledVisualResponse(
                                new java.io.ByteArrayInputStream(new byte[0]),
                                asset.mimeType,
                                false
                        );
                    }
                }

                if (voiceDiagnostic.matches(
                        request.getUrl().toString(),
                        request.getMethod(),
                        request.isForMainFrame()
                )) {
                    Log.i("KKVoiceDiag", voiceDiagnostic.resourceStatus("asset-request-matched", null));
                    try {
                        // Read and verified once per activity, then served from memory.
                        byte[] script = verifiedDiagnosticScript(voiceDiagnostic);
                        Log.i("KKVoiceDiag", voiceDiagnostic.resourceStatus("asset-verified", null));
                        java.util.Map<String, String> headers = new java.util.HashMap<>();
                        headers.put("Cache-Control", "no-store");
                        headers.put("X-Content-Type-Options", "nosniff");
                        return new WebResourceResponse(
                                "application/javascript",
                                "UTF-8",
                                200,
                                "OK",
                                headers,
                                new java.io.ByteArrayInputStream(script)
                        );
                    } catch (IOException e) {
                        Log.i("KKVoiceDiag", voiceDiagnostic.resourceStatus("asset-read-failed", e));
                        // Answered with an empty no-store 503 from bundledVoiceResponse.
                        return bundledVoiceResponse(new byte[0], false);
                    }
                }

                if (!bundledVoicePolicy.matches(
                        request.getUrl().toString(),
                        request.getMethod(),
                        request.isForMainFrame()
                )) {
                    return super.shouldInterceptRequest(view, request);
                }
                try {
                    return bundledVoiceResponse(verifiedBundledVoicePack(bundledVoicePolicy), true);
                } catch (IOException ignored) {
                    return bundledVoiceResponse(new byte[0], false);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Returning true cancels the load, so a subframe may navigate only to http or
                // https; other schemes are blocked without any action.
                if (!request.isForMainFrame()) {
                    return !isHttpUrl(url);
                }
                // Same-origin main-frame URLs stay in the WebView. Any other URL is cancelled
                // after denying a pending microphone request. Only http(s), mailto and tel are
                // handed to an outside app.
                if (sessionChannel.allows(url.toString())) {
                    return false;
                }
                cancelPendingAudioRequest();
                if (isHttpUrl(url) || "mailto".equals(url.getScheme()) || "tel".equals(url.getScheme())) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, url));
                    } catch (ActivityNotFoundException ignored) {
                        // Ignore external links that no installed application can open.
                    }
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Every navigation denies the pending microphone request and advances the channel
                // generation, which makes the previous document's ports and queued replies current
                // no longer.
                cancelPendingAudioRequest();
                sessionChannel.navigationStarted(view, url);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // Either callback may arrive first, so both try. pageReady returns early when the
                // handshake cannot start or the URL is off-origin.
                sessionChannel.pageReady(view, url);
                showLoadedPage();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                sessionChannel.pageReady(view, url);
                showLoadedPage();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    cancelPendingAudioRequest();
                    // Moves the channel to a blank generation so the failed document can no longer
                    // reach the vault or get microphone access.
                    sessionChannel.navigationStarted(view, "about:blank");
                    pageLoadFailed = true;
                    showError();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) {
                    cancelPendingAudioRequest();
                    sessionChannel.navigationStarted(view, "about:blank");
                    pageLoadFailed = true;
                    showError();
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                cancelPendingAudioRequest();
                sessionChannel.navigationStarted(view, "about:blank");
                pageLoadFailed = true;
                recoverWebView();
                // Returning true tells WebView the crash was handled so the app process survives.
                // The dead WebView must not be used again, hence recoverWebView replaces it.
                return true;
            }
        });
        return view;
    }

    /**
     * Synchronized because shouldInterceptRequest calls it from WebView's background thread. A
     * failed read leaves the field null, so the next matching request tries again.
     */
    private synchronized byte[] verifiedDiagnosticScript(VoiceDiagnosticPolicy policy)
            throws IOException {
        if (diagnosticScriptBytes == null) {
            try (java.io.InputStream input = getAssets().open(VoiceDiagnosticPolicy.ASSET)) {
                diagnosticScriptBytes = policy.readVerified(input);
            }
        }
        return diagnosticScriptBytes;
    }

    private synchronized byte[] verifiedBundledVoicePack(BundledVoicePackPolicy policy)
            throws IOException {
        if (bundledVoicePackBytes == null) {
            try (java.io.InputStream input = getAssets().open(BundledVoicePackPolicy.ASSET_PATH)) {
                bundledVoicePackBytes = policy.readVerified(input);
            }
        }
        return bundledVoicePackBytes;
    }

    private WebResourceResponse bundledVisualResponse(
            java.io.InputStream input,
            String mediaType,
            boolean verified
    ) {
        java.util.Map<String, String> headers = new java.util.HashMap<>();
        // Verified bytes are cached as immutable for a year. A failure response is no-store so a
        // passing asset error is not remembered.
        headers.put("Cache-Control", verified ? "public, max-age=31536000, immutable" : "no-store");
        headers.put("X-Content-Type-Options", "nosniff");
        return new WebResourceResponse(
                mediaType,
                null,
                verified ? 200 : 503,
                verified ? "OK" : "Service Unavailable",
                headers,
                input
        );
    }

    private byte[] diagnosticScriptBytes;
    private byte[] bundledVoicePackBytes;
    private BundledVisualAssetPolicy bundledVisualPolicy;

    /**
     * The body is fully in memory, so Content-Length is exact: 0 for the failure response.
     */
    private WebResourceResponse bundledVoiceResponse(byte[] body, boolean verified) {
        java.util.Map<String, String> headers = new java.util.HashMap<>();
        headers.put("Content-Length", Integer.toString(body.length));
        headers.put("Cache-Control", verified ? "public, max-age=31536000, immutable" : "no-store");
        headers.put("X-Content-Type-Options", "nosniff");
        return new WebResourceResponse(
                "application/json",
                "UTF-8",
                verified ? 200 : 503,
                verified ? "OK" : "Service Unavailable",
                headers,
                new java.io.ByteArrayInputStream(body)
        );
    }

    private TextView createErrorView() {
        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(getColor(R.color.brand_jade));
        view.setTextSize(16);
        view.setVisibility(View.GONE);
        view.setText(R.string.connection_error);
        // Tapping the overlay forces a fresh load whether it shows loading, recovering or error
        // text.
        view.setOnClickListener(clickedView -> loadApp(true));
        return view;
    }

    private void loadApp() {
        loadApp(false);
    }

    private void loadApp(boolean forceFresh) {
        if (webView == null) {
            return;
        }
        // Marking the load failed without network lets onResume retry once the network returns.
        if (!hasNetwork()) {
            pageLoadFailed = true;
            showError();
            return;
        }
        pageLoadFailed = false;
        // StartupLoadPolicy receives APP_URL, forceFresh and the wall-clock time, and decides both
        // the URL to load and whether the cache is cleared first.
        StartupLoadPolicy policy = StartupLoadPolicy.create(
                APP_URL,
                forceFresh,
                System.currentTimeMillis()
        );
        if (policy.shouldClearCache()) {
            webView.clearCache(true);
        }
        // The WebView stays visible beneath the overlay so the page can render; showLoadedPage
        // then hides the overlay.
        showLoading();
        webView.loadUrl(policy.getUrl());
    }

    private void showLoadedPage() {
        if (!pageLoadFailed) {
            errorView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
    }

    private void showLoading() {
        errorView.setText(LOADING_TEXT);
        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
    }

    private void showRecovering() {
        errorView.setText(RECOVERING_TEXT);
        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
    }

    private void showError() {
        errorView.setText(R.string.connection_error);
        webView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    private void recoverWebView() {
        if (rootView == null) {
            showError();
            return;
        }
        // The old view is detached and destroyed before the new one takes index 0 under the
        // overlay. If loadApp finds no network it shows the error, so the recovering text is
        // skipped.
        WebView failed = webView;
        if (failed != null) {
            rootView.removeView(failed);
            failed.destroy();
        }
        webView = createWebView();
        rootView.addView(webView, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        loadApp(true);
        if (!pageLoadFailed) {
            showRecovering();
        }
    }

    private boolean hasNetwork() {
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        // True only when an active network reports the INTERNET capability; reachability of the
        // table host is not tested.
        if (manager == null || manager.getActiveNetwork() == null) {
            return false;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private boolean isHttpUrl(Uri url) {
        String scheme = url.getScheme();
        return "http".equals(scheme) || "https".equals(scheme);
    }

    private boolean isTrustedAudioRequest(PermissionRequest request, long epoch) {
        // The channel decides from the request origin, the given generation and the requested
        // resources.
        return sessionChannel.allowsAudio(request.getOrigin().toString(), epoch, request.getResources());
    }

    private void cancelPendingAudioRequest() {
        // Fields are cleared before deny so any re-entry sees nothing pending. A request the
        // WebView has already settled throws IllegalStateException, which is ignored.
        PermissionRequest request = pendingPermissionRequest;
        pendingPermissionRequest = null;
        pendingPermissionEpoch = -1L;
        if (request != null) {
            try {
                request.deny();
            } catch (IllegalStateException ignored) {
                // Ignore an already settled stale request.
            }
        }
    }

    private void grantAudioPermission(PermissionRequest request, long epoch) {
        // Any earlier waiting request is denied first, so only one OS prompt is tracked. When the
        // permission is already held, the request is granted at once and never stored.
        cancelPendingAudioRequest();
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            return;
        }
        pendingPermissionRequest = request;
        pendingPermissionEpoch = epoch;
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results with another code, or arriving after navigation or a cancel cleared the pending
        // request, are ignored.
        if (requestCode != AUDIO_PERMISSION_REQUEST_CODE || pendingPermissionRequest == null) {
            return;
        }
        PermissionRequest request = pendingPermissionRequest;
        long expectedEpoch = pendingPermissionEpoch;
        pendingPermissionRequest = null;
        pendingPermissionEpoch = -1L;
        // An empty result array, as when the prompt is dismissed, denies. The stored epoch is
        // checked again, so a grant for a document that has since changed is still denied.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && isTrustedAudioRequest(request, expectedEpoch)) {
            request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        } else {
            request.deny();
        }
    }

    @SuppressWarnings("deprecation")
    private void hideSystemBars() {
        Window window = getWindow();
        // Legacy immersive flags for older versions; from Android R the WindowInsetsController
        // also hides both bars.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            }
        }
    }
}
