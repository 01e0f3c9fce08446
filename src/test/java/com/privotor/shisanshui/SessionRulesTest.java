/*
 * Tests the session pieces beneath the channel, using in-memory Storage and Keys implementations.
 * It covers SessionRequest parsing, SessionVaultCore's reaction to tampered or foreign envelopes,
 * SessionHandshake's candidate ports, and SessionGenerationGate's generations. Each test drives
 * one class directly and checks the state it leaves behind.
 */
package com.privotor.shisanshui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The rules under the session channel, where the channel test does not take their path. */
public class SessionRulesTest {
    private static final String RECORD = "{\"version\":1,\"refreshToken\":\"refresh-token-0123456789\","
            + "\"user\":{\"id\":\"u1\",\"nickname\":\"n\"}";

    @Test
    public void requestParserRejectsMalformedRequestsAndRecords() {
        // Each case breaks one rule: a top-level field beyond the request, an extra field in the
        // record, a record on a read, version given as a string, and a five-digit lastRoomCode
        // where six digits are accepted elsewhere.
        assertThrows(IllegalArgumentException.class,
                () -> SessionRequest.parse("{\"id\":\"a\",\"action\":\"save\",\"record\":" + RECORD + "},\"extra\":1}"));
        assertThrows(IllegalArgumentException.class,
                () -> SessionRequest.parse("{\"id\":\"a\",\"action\":\"save\",\"record\":" + RECORD + ",\"role\":\"x\"}}"));
        assertThrows(IllegalArgumentException.class,
                () -> SessionRequest.parse("{\"id\":\"a\",\"action\":\"read\",\"record\":" + RECORD + "}}"));
        assertThrows(IllegalArgumentException.class,
                () -> SessionRequest.parse("{\"id\":\"a\",\"action\":\"save\",\"record\":"
                        + RECORD.replace("\"version\":1", "\"version\":\"1\"") + "}}"));
        assertThrows(IllegalArgumentException.class,
                () -> SessionRequest.parse("{\"id\":\"a\",\"action\":\"save\",\"record\":"
                        + RECORD + ",\"lastRoomCode\":\"12345\"}}"));
        assertThrows(IllegalArgumentException.class,
                () -> new SessionRecord(1, "short", "u1", "n", null));
        // When the id itself is malformed (here it contains a space), errorId returns invalid
        // instead, so a reply never echoes it.
        assertEquals("invalid", SessionRequest.errorId("{\"id\":\"bad id\"}"));
    }

    @Test
    public void vaultClearsAndRefusesATamperedOrForeignEnvelope() throws Exception {
        MemoryStorage storage = new MemoryStorage();
        MemoryKeys keys = new MemoryKeys();
        SessionVaultCore vault = new SessionVaultCore(storage, keys, "https://table.example");
        SessionRecord record = new SessionRecord(1, "refresh-token-0123456789", "u1", "n", "654321");

        // Flips the first character after the last dot, inside the final Base64 part. The failed
        // read must wipe both the stored envelope and the key.
        vault.save(record);
        int cipher = storage.value.lastIndexOf('.') + 1;
        char flipped = storage.value.charAt(cipher) == 'A' ? 'B' : 'A';
        storage.value = storage.value.substring(0, cipher) + flipped + storage.value.substring(cipher + 1);
        assertThrows(SessionVaultCore.Unavailable.class, vault::read);
        assertNull(storage.value);
        assertNull(keys.key);

        vault.save(record);
        // A vault for another origin reading the same storage and key also fails and clears the
        // envelope, so an envelope saved under one origin cannot be read under another.
        SessionVaultCore foreign = new SessionVaultCore(storage, keys, "https://other.example");
        assertThrows(SessionVaultCore.Unavailable.class, foreign::read);
        assertNull(storage.value);
    }

    @Test
    public void handshakeRefusesStaleAttemptsAndExtraCandidates() {
        SessionHandshake<String> handshake = new SessionHandshake<>();
        // A second beginAttempt makes the first one stale, so its candidates are refused. The
        // current attempt takes six candidates and refuses a seventh.
        long first = handshake.beginAttempt();
        long second = handshake.beginAttempt();
        assertFalse(handshake.addCandidate(first, "old"));
        for (String port : List.of("p0", "p1", "p2", "p3", "p4", "p5")) {
            assertTrue(handshake.addCandidate(second, port));
        }
        assertFalse(handshake.addCandidate(second, "p6"));
        assertFalse(handshake.accepts("p6"));

        // acknowledge keeps one candidate and returns the rest in their original order. Afterwards
        // only the acknowledged port is accepted.
        List<String> stale = handshake.acknowledge("p2");
        assertEquals(List.of("p0", "p1", "p3", "p4", "p5"), stale);
        assertTrue(handshake.accepts("p2"));
        assertFalse(handshake.accepts("p0"));
    }

    @Test
    public void generationGateMakesEarlierGenerationsStale() throws Exception {
        SessionGenerationGate gate = new SessionGenerationGate(SessionOrigin.from("https://table.example"));
        // Any page on the gate's origin counts as current for a generation. A later begin, or
        // invalidate, makes earlier generations stale, and run then skips its task and returns
        // false. A generation begun on another origin is never current.
        long first = gate.begin("https://table.example/a");
        assertTrue(gate.isCurrent(first, "https://table.example/b"));
        long second = gate.begin("https://table.example/a");
        assertFalse(gate.isCurrent(first, "https://table.example/a"));
        assertFalse(gate.run(first, "https://table.example/a", () -> { throw new AssertionError(); }));
        gate.invalidate();
        assertFalse(gate.isCurrent(second, "https://table.example/a"));
        assertFalse(gate.isCurrent(gate.begin("https://other.example/"), "https://other.example/"));
    }

    /**
     * Holds a single envelope string, and replace always reports success.
     */
    private static final class MemoryStorage implements SessionVaultCore.Storage {
        String value;

        public String read() { return value; }

        public boolean replace(String value) {
            this.value = value;
            return true;
        }
    }

    private static final class MemoryKeys implements SessionVaultCore.Keys {
        SecretKey key;

        /**
         * Creates a 32-byte AES key only when none exists and create is true. delete clears it,
         * which lets the tests see the vault drop its key.
         */
        public SecretKey get(boolean create) {
            if (key == null && create) key = new SecretKeySpec(new byte[32], "AES");
            return key;
        }

        public void delete() { key = null; }
    }
}
