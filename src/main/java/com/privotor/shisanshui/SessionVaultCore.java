package com.privotor.shisanshui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Holds one SessionRecord as v1.<base64 IV>.<base64 ciphertext> under AES-GCM, with the owner
 * origin bound in as associated data.
 */
final class SessionVaultCore {
    interface Storage {
        String read();
        boolean replace(String value);
    }

    interface Keys {
        SecretKey get(boolean create) throws Exception;
        void delete() throws Exception;
    }

    static final class Unavailable extends Exception {
        Unavailable() { super("unavailable"); }
    }

    private final Storage storage;
    private final Keys keys;
    private final byte[] aad;

    SessionVaultCore(Storage storage, Keys keys, String origin) {
        this.storage = storage;
        this.keys = keys;
        SessionOrigin owner = SessionOrigin.from(origin);
        // An envelope saved for another origin fails authentication on read.
        this.aad = ("fjss.mobileSession.v1\n" + owner.value())
            .getBytes(StandardCharsets.UTF_8);
    }

    synchronized SessionRecord read() throws Unavailable {
        byte[] plain = null;
        try {
            String envelope = storage.read();
            // No stored envelope means no session, not an error.
            if (envelope == null) return null;
            if (envelope.length() > 16 * 1024) throw new IllegalArgumentException("Invalid envelope");
            String[] parts = envelope.split("\\.", -1);
            if (parts.length != 3 || !parts[0].equals("v1")) {
                throw new IllegalArgumentException("Invalid envelope");
            }
            byte[] iv = Base64.getDecoder().decode(parts[1]);
            byte[] encrypted = Base64.getDecoder().decode(parts[2]);
            if (iv.length != 12 || encrypted.length < 16) {
                throw new IllegalArgumentException("Invalid envelope");
            }
            // Reading never creates a key; a missing key is treated like a corrupt envelope.
            SecretKey key = keys.get(false);
            if (key == null) throw new IllegalStateException("Unavailable key");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            cipher.updateAAD(aad);
            plain = cipher.doFinal(encrypted);
            return decode(plain);
        } catch (Exception cause) {
            try { storage.replace(null); } catch (RuntimeException ignored) {}
            try { keys.delete(); } catch (Exception ignored) {}
            throw new Unavailable();
        } finally {
            // Plaintext is zeroed on every path.
            if (plain != null) Arrays.fill(plain, (byte) 0);
        }
    }

    synchronized void save(SessionRecord value) throws Unavailable {
        byte[] plain = null;
        try {
            plain = encode(value);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // With no IV supplied the cipher generates a fresh one per save, read back through
            // getIV.
            cipher.init(Cipher.ENCRYPT_MODE, keys.get(true));
            cipher.updateAAD(aad);
            String envelope = "v1." +
                Base64.getEncoder().encodeToString(cipher.getIV()) + "." +
                Base64.getEncoder().encodeToString(cipher.doFinal(plain));
            // A false from replace becomes Unavailable like any other failure.
            if (!storage.replace(envelope)) throw new IllegalStateException("Storage unavailable");
        } catch (Exception cause) {
            throw new Unavailable();
        } finally {
            if (plain != null) Arrays.fill(plain, (byte) 0);
        }
    }

    synchronized void clear() throws Unavailable {
        try {
            if (!storage.replace(null)) throw new IllegalStateException("Storage unavailable");
        } catch (Exception cause) {
            throw new Unavailable();
        }
    }

    /**
     * Field order must match decode exactly.
     */
    private static byte[] encode(SessionRecord value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        output.writeInt(value.version);
        output.writeUTF(value.refreshToken);
        output.writeUTF(value.userId);
        output.writeUTF(value.nickname);
        output.writeBoolean(value.lastRoomCode != null);
        if (value.lastRoomCode != null) output.writeUTF(value.lastRoomCode);
        output.flush();
        return bytes.toByteArray();
    }

    private static SessionRecord decode(byte[] plain) throws Exception {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(plain));
        SessionRecord value = new SessionRecord(input.readInt(), input.readUTF(),
            input.readUTF(), input.readUTF(), input.readBoolean() ? input.readUTF() : null);
        // Trailing bytes after the record make the payload invalid.
        if (input.available() != 0) throw new IllegalArgumentException("Invalid payload");
        return value;
    }
}
