/*
 * Unit-tests the plain policy classes without Robolectric: origin parsing and matching, the
 * fresh-load URL stamp, the audio rule, and the bundled visual, voice pack and voice diagnostic
 * policies. Each policy is built from START and judges URLs against that origin and folder. The
 * tests therefore change one part of a URL at a time (folder, origin, query, fragment, method or
 * frame) and expect a refusal. The size loops feed streams that are one byte short, one byte long
 * and exactly the expected length. All three must throw, so length alone never passes a check.
 */
package com.privotor.shisanshui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.Test;

/** The rules that the page-facing jobs rest on, where a job test does not take their path. */
public class PolicyRulesTest {
    private static final String START = "https://table.example/app/index.html#mobile";
    private static final String AUDIO = "android.webkit.resource.AUDIO_CAPTURE";

    @Test
    public void originNormalisesDefaultPortsAndCaseAndRejectsUnsafeForms() {
        // from() lower-cases scheme and host, drops the default port 443, and discards path, query
        // and fragment, leaving just scheme, host and any non-default port.
        assertEquals("https://table.example", SessionOrigin.from("HTTPS://Table.Example:443/a?b#c").value());
        assertEquals("http://table.example:8080", SessionOrigin.from("http://table.example:8080/").value());
        // These inputs must all throw IllegalArgumentException: user info, a backslash before @, a
        // scheme other than http or https, javascript:, and port 0.
        for (String unsafe : new String[]{"http://user@table.example/", "http://table.example\\@evil.example/",
                "ftp://table.example/", "javascript:alert(1)", "http://table.example:0/"}) {
            assertThrows(unsafe, IllegalArgumentException.class, () -> SessionOrigin.from(unsafe));
        }
        SessionOrigin origin = SessionOrigin.from("https://table.example");
        // matches applies the same normalisation, so case and the default port do not matter but
        // the scheme does. null never matches.
        assertTrue(origin.matches("https://TABLE.example:443/room"));
        assertFalse(origin.matches("http://table.example/room"));
        assertFalse(origin.matches(null));
    }

    @Test
    public void freshLoadStampGoesBeforeTheFragmentAfterAnyQuery() {
        // The stamp follows an existing query with & or starts one with ?, and the fragment moves
        // after it. For example, ?b=1#x with stamp 5 becomes ?b=1&app_ts=5#x. A fresh load also
        // asks for a cache clear.
        StartupLoadPolicy withQuery = StartupLoadPolicy.create("https://t.example/a?b=1#x", true, 5);
        assertEquals("https://t.example/a?b=1&app_ts=5#x", withQuery.getUrl());
        assertTrue(withQuery.shouldClearCache());
        assertEquals("https://t.example/a?app_ts=5", StartupLoadPolicy.create("https://t.example/a", true, 5).getUrl());
    }

    @Test
    public void audioNeedsTheLiveGenerationAndATablePage() {
        SessionOrigin origin = SessionOrigin.from("https://table.example");
        String[] audio = {AUDIO};
        // Passes only when the two generation numbers are equal and non-zero, the page URL is on
        // the session origin, and the resources are audio. Zero equal to zero fails, and so does 3
        // against 2.
        assertTrue(SessionAudioPolicy.allows(origin, "https://table.example/p", "https://table.example", 3, 3, audio));
        assertFalse(SessionAudioPolicy.allows(origin, "https://table.example/p", "https://table.example", 0, 0, audio));
        assertFalse(SessionAudioPolicy.allows(origin, "https://table.example/p", "https://table.example", 3, 2, audio));
        assertFalse(SessionAudioPolicy.allows(origin, "https://other.example/p", "https://table.example", 3, 3, audio));
        assertFalse(SessionAudioPolicy.allows(origin, "https://table.example/p", "https://table.example", 3, 3, null));
    }

    @Test
    public void bundledVisualMatchesOnlyListedFilesAndCachesOnlyVerifiedBytes() throws Exception {
        // The policy holds a fixed list of files with their sizes and MIME types. match returns an
        // entry only for an exact URL under START's folder plus mobile-assets/, with no fragment,
        // on the same origin.
        BundledVisualAssetPolicy policy = new BundledVisualAssetPolicy(START);
        String name = "songyu-r1/card-back-pine-plain-r2.webp";
        BundledVisualAssetPolicy.Asset asset =
                policy.match("https://table.example/app/mobile-assets/" + name, "GET", false);
        assertEquals(20_116, asset.bytes);
        assertEquals("image/webp", asset.mimeType);
        assertNull(policy.match("https://table.example/app/mobile-assets-x/" + name, "GET", false));
        assertNull(policy.match("https://table.example/mobile-assets/" + name, "GET", false));
        assertNull(policy.match("https://other.example/app/mobile-assets/" + name, "GET", false));
        assertNull(policy.match("https://table.example/app/mobile-assets/" + name + "#f", "GET", false));

        // Records the name handed to the opener, which must be bundled-visual/ followed by the
        // listed file name.
        String[] opened = new String[1];
        for (int size : new int[]{20_115, 20_117, 20_116}) {
            assertThrows(IOException.class, () -> policy.openVerified(asset, file -> {
                opened[0] = file;
                return new ByteArrayInputStream(new byte[size]);
            }));
        }
        assertEquals("bundled-visual/" + name, opened[0]);
        // Failed checks add nothing to the cached byte count.
        assertEquals(0, policy.cachedBytes());

        // Sets cacheBytes to MAX_CACHE_BYTES - 20_116 + 1. Adding this 20_116-byte asset would
        // then overshoot the bound by one, so openVerified must throw before ever calling the
        // opener.
        Field cacheBytes = BundledVisualAssetPolicy.class.getDeclaredField("cacheBytes");
        cacheBytes.setAccessible(true);
        cacheBytes.setInt(policy, BundledVisualAssetPolicy.MAX_CACHE_BYTES - asset.bytes + 1);
        assertThrows(IOException.class, () -> policy.openVerified(asset, file -> {
            throw new AssertionError("opened past the cache bound");
        }));
    }

    @Test
    public void voicePackMatchesItsOnePathAndNeedsExactLengthAndDigest() {
        BundledVoicePackPolicy policy = new BundledVoicePackPolicy(START);
        String pack = "https://table.example/app/assets/" + BundledVoicePackPolicy.FILE_NAME;
        // Only the one exact path under START's folder plus assets/ matches. A query, a different
        // folder or another origin fails.
        assertTrue(policy.matches(pack, "GET", false));
        assertFalse(policy.matches(pack + "?v=1", "GET", false));
        assertFalse(policy.matches("https://table.example/assets/" + BundledVoicePackPolicy.FILE_NAME, "GET", false));
        assertFalse(policy.matches("https://other.example/app/assets/" + BundledVoicePackPolicy.FILE_NAME, "GET", false));
        int expected = BundledVoicePackPolicy.EXPECTED_BYTES;
        for (int size : new int[]{expected - 1, expected + 1, expected}) {
            assertThrows(IOException.class, () -> policy.readVerified(new ByteArrayInputStream(new byte[size])));
        }
    }

    @Test
    public void enabledVoiceDiagnosticsPassOnlyWellFormedLines() {
        // The second argument turns diagnostics on; the off case is covered in MainActivityTest.
        VoiceDiagnosticPolicy policy = new VoiceDiagnosticPolicy(START, true);
        String script = "https://table.example/app/assets/mobile-preview-BlUBzXT4.js";
        assertTrue(policy.matches(script, "GET", false));
        assertFalse(policy.matches(script + "?v=1", "GET", false));

        // console passes a line only from the listed script, with prefix v1 and a known stage. A
        // known kind needs a recognised message, so Failed to fetch passes but free text does not.
        // A len/fnv summary must have a bounded length: len=42 passes and len=1000001 is dropped.
        // v2 and the stage boot are also dropped.
        for (String kept : new String[]{"KKVoiceDiag/v1|clip|TypeError|known|Failed to fetch",
                "KKVoiceDiag/v1|selftest|Error|fixed|ready", "KKVoiceDiag/v1|admission|NonError|unknown|len=42;fnv=0123abcd"}) {
            assertEquals(kept, policy.console(script, kept));
        }
        for (String dropped : new String[]{"KKVoiceDiag/v1|clip|Error|unknown|len=1000001;fnv=0123abcd",
                "KKVoiceDiag/v2|clip|Error|fixed|ready", "KKVoiceDiag/v1|boot|Error|fixed|ready",
                "KKVoiceDiag/v1|clip|Error|known|user 42 said hello"}) {
            assertNull(dropped, policy.console(script, dropped));
        }
        assertNull(policy.console("https://table.example/app/assets/other.js", "KKVoiceDiag/v1|selftest|Error|fixed|ready"));

        String vendor = "https://table.example/app/assets/vendor-1.js";
        assertEquals("KKVoiceDiag/console|ERROR|TypeError|known|Failed to fetch",
                policy.consoleFingerprint(vendor, "ERROR", "TypeError: Failed to fetch"));
        assertEquals("KKVoiceDiag/console|WARNING|OtherError|unknown|len=14;fnv=5393af76",
                policy.consoleFingerprint(vendor, "WARNING", "boom at line 3"));
        assertNull(policy.consoleFingerprint(vendor, "VERBOSE", "boom"));
        assertNull(policy.consoleFingerprint(vendor + "?v=1", "ERROR", "boom"));
        assertNull(policy.consoleFingerprint("https://table.example/app/lib/vendor-1.js", "ERROR", "boom"));

        // Only the exception's class name appears, never its message, and classes outside the
        // known set become OtherException. An unknown status name gives null.
        assertEquals("KKVoiceDiag/native|asset-verified", policy.resourceStatus("asset-verified", null));
        assertEquals("KKVoiceDiag/native|asset-read-failed|FileNotFoundException",
                policy.resourceStatus("asset-read-failed", new FileNotFoundException("secret/path")));
        assertEquals("KKVoiceDiag/native|asset-read-failed|OtherException",
                policy.resourceStatus("asset-read-failed", new RuntimeException("secret")));
        assertNull(policy.resourceStatus("asset-deleted", null));
    }
}
