/*
 * Plays the page over the session channel. After the table page starts and finishes, the test
 * answers the pending JavaScript evaluation with "true" and takes element 1 of the first created
 * port pair as the page's end. It then sends save, read, clear and malformed requests through
 * ask(). It checks that each reply echoes the request id, and that the saved record sits in shared
 * preferences only as a v1 envelope without the token in clear. Read must return every saved field
 * until clear empties the store.
 */
package com.privotor.shisanshui;

import static com.privotor.shisanshui.MainActivityTest.APP_URL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebMessage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;

/** Job 6: the test plays the page over the session channel's port. */
@RunWith(RobolectricTestRunner.class)
public class SessionChannelTest {
    private static final String TOKEN = "refresh-token-0123456789abcdef";

    @Test
    public void pageSavesReadsAndClearsItsSessionOverTheChannel() throws Exception {
        LaunchApp.online();
        MainActivity activity = LaunchApp.start().get();
        WebView web = LaunchApp.webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A start and finish on APP_URL make this page the live generation. The activity then
        // evaluates a script whose callback result must be "true" before the port pair exists.
        client.onPageStarted(web, APP_URL, null);
        client.onPageFinished(web, APP_URL);
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        RoboWebMessagePort page = shadowOf(web).getCreatedPorts().get(0)[1];

        JSONObject saved = ask(page, "{\"id\":\"s1\",\"action\":\"save\",\"record\":{\"version\":1,"
                + "\"refreshToken\":\"" + TOKEN + "\",\"user\":{\"id\":\"u_7\",\"nickname\":\"阿明\"},"
                + "\"lastRoomCode\":\"123456\"}}");
        assertEquals("s1", saved.getString("id"));
        assertTrue(saved.getBoolean("ok"));
        assertTrue(saved.isNull("record"));

        String envelope = activity.getSharedPreferences("fjss_mobile_session_v1", Context.MODE_PRIVATE)
                .getString("ciphertext", null);
        // The envelope is v1 followed by two Base64 parts separated by dots, and the token must
        // not appear in it as plain text.
        assertTrue(envelope.matches("v1\\.[A-Za-z0-9+/=]+\\.[A-Za-z0-9+/=]+"));
        assertFalse(envelope.contains(TOKEN));

        JSONObject record = ask(page, "{\"id\":\"r1\",\"action\":\"read\"}").getJSONObject("record");
        assertEquals(TOKEN, record.getString("refreshToken"));
        assertEquals("u_7", record.getJSONObject("user").getString("id"));
        assertEquals("阿明", record.getJSONObject("user").getString("nickname"));
        assertEquals("123456", record.getString("lastRoomCode"));

        assertTrue(ask(page, "{\"id\":\"c1\",\"action\":\"clear\"}").getBoolean("ok"));
        JSONObject empty = ask(page, "{\"id\":\"r2\",\"action\":\"read\"}");
        assertTrue(empty.getBoolean("ok"));
        assertTrue(empty.isNull("record"));

        // A read that carries a record is malformed. The reply keeps the id, with ok false and
        // error invalid.
        JSONObject invalid = ask(page, "{\"id\":\"r3\",\"action\":\"read\",\"record\":{}}");
        assertEquals("r3", invalid.getString("id"));
        assertFalse(invalid.getBoolean("ok"));
        assertEquals("invalid", invalid.getString("error"));
    }

    /** Posts as the page, then waits for the reply that the worker sends through the main looper. */
    private static JSONObject ask(RoboWebMessagePort page, String request) throws Exception {
        // Counting the messages before posting lets the loop spot exactly one new reply.
        int before = page.getReceivedMessages().size();
        page.postMessage(new WebMessage(request));
        // Idles the main looper and sleeps 5 ms per round until a reply arrives or 5 seconds pass.
        // Exactly one new message must then be present.
        long deadline = System.currentTimeMillis() + 5000;
        while (page.getReceivedMessages().size() == before && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(before + 1, page.getReceivedMessages().size());
        return new JSONObject(page.getReceivedMessages().get(before));
    }
}
