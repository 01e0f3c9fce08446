/*
 * Gives the page in the WebView a private message port for reading, saving and clearing a stored
 * session record, bound to the start URL's origin and to one document generation.
 * navigationStarted advances the generation and makes a new nonce. pageReady then runs bootstrap,
 * which pins the nonce on window as a locked property, creates a message channel and posts one end
 * with the nonce, retrying on a back-off schedule. Messages are parsed on the UI thread, vault
 * work runs on one worker inside gate.run for the captured generation, and replies return to the
 * UI thread and are dropped if the document moved on.
 */
package com.privotor.shisanshui;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class MobileSessionChannel {
    private static final String TYPE = "fjss.mobileSession.v1";
    /**
     * Delays in milliseconds. Each bootstrap schedules the next, giving up to six attempts at
     * about 0, 0.75, 2.25, 5.25, 11.25 and 21.25 seconds after pageReady.
     */
    private static final long[] RETRY_DELAYS = {750, 1500, 3000, 6000, 10000};
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread runs vault operations strictly in arrival order. The queue holds 32 tasks, and
     * one more is rejected and answered "unavailable".
     */
    private final ExecutorService worker =
            new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<Runnable>(32));
    private final SessionOrigin origin;
    private final SessionGenerationGate gate;
    private final SessionVaultCore vault;
    private final SessionHandshake<WebMessagePort> handshake = new SessionHandshake<>();
    private WebView document;
    /**
     * Set by gate.begin on every navigation; MainActivity captures it as the epoch for microphone
     * requests.
     */
    private long generation;
    private String nonce;
    private int retry;
    private boolean closed;

    MobileSessionChannel(Context context, String startUrl) {
        origin = SessionOrigin.from(startUrl);
        gate = new SessionGenerationGate(origin);
        vault = new AndroidSessionVault(context, origin).core();
    }

    boolean allows(String url) {
        return origin.matches(url);
    }

    long documentGeneration() {
        return generation;
    }

    boolean allowsAudio(String requestOrigin, long epoch, String[] resources) {
        // Requires an open channel, the same WebView and a still-current gate generation before
        // the audio policy is even asked.
        return document != null && current(document, epoch) && SessionAudioPolicy.allows(
                origin, document.getUrl(), requestOrigin, generation, epoch, resources
        );
    }

    void navigationStarted(WebView view, String navigationUrl) {
        // The generation advances first so every in-flight check fails, then old ports close and a
        // new nonce and retry count are set.
        generation = gate.begin(navigationUrl);
        closePort();
        document = view;
        nonce = newNonce();
        retry = 0;
    }

    void pageReady(WebView view, String pageUrl) {
        if (closed || view != document || !origin.matches(pageUrl) || !handshake.canStart()) {
            return;
        }
        bootstrap(view, generation);
    }

    private void bootstrap(WebView view, long epoch) {
        if (!current(view, epoch) || handshake.active()) {
            return;
        }
        // The attempt id lets a late script callback from an earlier attempt be ignored.
        long attempt = handshake.beginAttempt();
        String activeNonce = nonce;
        // The script defines the property only if absent and returns true only when it holds
        // exactly this nonce with a locked descriptor. If the page already defined it differently,
        // no port is posted.
        String script = "(function(){var p='__fjssNativeSessionNonceV1',n='"
                + activeNonce + "';if(!Object.prototype.hasOwnProperty.call(window,p)){"
                + "Object.defineProperty(window,p,{value:n,writable:false,configurable:false,enumerable:false});}"
                + "var d=Object.getOwnPropertyDescriptor(window,p);"
                + "return !!d&&d.value===n&&d.writable===false&&d.configurable===false&&d.enumerable===false;})()";
        view.evaluateJavascript(script, result -> {
            if (!handshake.isAttempt(attempt) || !current(view, epoch)) {
                return;
            }
            // evaluateJavascript reports the boolean as its JSON text, so only the string "true"
            // passes.
            if (!"true".equals(result)) {
                return;
            }
            WebMessagePort[] ports = view.createWebMessageChannel();
            WebMessagePort local = ports[0];
            // A refused candidate has both ends closed so neither port is left open.
            if (!handshake.addCandidate(attempt, local)) {
                local.close();
                ports[1].close();
                return;
            }
            local.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                @Override
                public void onMessage(WebMessagePort p, WebMessage message) {
                    receive(view, epoch, local, message);
                }
            }, ui);
            String handshakeMessage = "{\"type\":\"" + TYPE
                    + "\",\"nonce\":\"" + activeNonce + "\"}";
            // The target origin limits delivery of the port to the configured origin.
            view.postWebMessage(
                    new WebMessage(handshakeMessage, new WebMessagePort[]{ports[1]}),
                    Uri.parse(origin.value())
            );
        });
        // The retry is queued whatever the script callback does; it stops once handshake.active()
        // is true or the document is no longer current.
        scheduleRetry(view, epoch);
    }

    private void scheduleRetry(WebView view, long epoch) {
        if (retry >= RETRY_DELAYS.length) {
            return;
        }
        long delay = RETRY_DELAYS[retry++];
        ui.postDelayed(() -> bootstrap(view, epoch), delay);
    }

    private void receive(WebView view, long epoch, WebMessagePort port, WebMessage message) {
        if (!current(view, epoch) || !handshake.accepts(port)) {
            return;
        }
        final SessionRequest request;
        try {
            request = SessionRequest.parse(message.getData());
        } catch (Exception ignored) {
            // A malformed message still gets an "invalid" reply, using whatever id errorId can
            // recover from the raw data.
            reply(view, epoch, port, SessionRequest.errorId(message.getData()), false, null, "invalid");
            return;
        }
        // The first valid message on a port acknowledges it, and the other candidate ports that
        // acknowledge returns are closed.
        for (WebMessagePort closing : handshake.acknowledge(port)) {
            closing.close();
        }
        try {
            worker.execute(() -> {
                // A one-element array lets the lambda pass its result out.
                final SessionRecord[] result = {null};
                try {
                    // Runs only while the captured epoch is current; false means the document
                    // moved on and no reply is sent.
                    boolean committed = gate.run(epoch, origin.value(), () -> {
                        if (request.action.equals("read")) {
                            result[0] = vault.read();
                        } else if (request.action.equals("save")) {
                            vault.save(request.record);
                        } else {
                            vault.clear();
                        }
                    });
                    if (!committed) {
                        return;
                    }
                    // Replies are moved to the UI thread, where the WebView and ports are used.
                    ui.post(() -> reply(view, epoch, port, request.id, true, result[0], null));
                } catch (Exception ignored) {
                    ui.post(() -> reply(view, epoch, port, request.id, false, null, "unavailable"));
                }
            });
        } catch (RejectedExecutionException ignored) {
            reply(view, epoch, port, request.id, false, null, "unavailable");
        }
    }

    private void reply(
            WebView view,
            long epoch,
            WebMessagePort port,
            String id,
            boolean ok,
            SessionRecord record,
            String error
    ) {
        // Checked again because the document may have changed while the worker ran.
        if (!current(view, epoch) || !handshake.accepts(port)) {
            return;
        }
        try {
            JSONObject response = new JSONObject()
                    .put("id", id)
                    .put("ok", ok);
            if (!ok) {
                response.put("error", error);
            } else if (record != null) {
                response.put("record", SessionRequest.toJson(record));
            } else {
                response.put("record", JSONObject.NULL);
            }
            port.postMessage(new WebMessage(response.toString()));
        } catch (Exception ignored) {
            // Any failure to build or post the reply closes every port of this document.
            closePort();
        }
    }

    private boolean current(WebView view, long epoch) {
        return !closed && view == document && gate.isCurrent(epoch, view.getUrl());
    }

    private void closePort() {
        for (WebMessagePort port : handshake.clear()) {
            try {
                port.close();
            } catch (IllegalStateException ignored) {
                // A port closed by a stale WebView is terminal and may safely be ignored.
            }
        }
    }

    void close() {
        // Marking closed and invalidating the gate first makes every pending callback fail its
        // current() check before ports close and queued work is dropped.
        closed = true;
        gate.invalidate();
        closePort();
        ui.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        document = null;
    }

    private static String newNonce() {
        // 32 random bytes become 64 lowercase hex characters, which contain no quote or backslash,
        // so the nonce can sit inside the script's literal and the JSON message without escaping.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder value = new StringBuilder(64);
        for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return value.toString();
    }
}
