package com.privotor.shisanshui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filters diagnostic script requests and console lines; when disabled every check returns null or
 * false.
 */
final class VoiceDiagnosticPolicy {
    static final String ASSET =
        "voice-diagnostic/mobile-preview-BlUBzXT4.js";
    static final String SHA =
        "975aed6ec7ea9a3fc0729ee0408b921ea66bfeb7ac1a70727e0e5b43078fc755";
    static final int BYTES = 372102;

    private static final Set<String> NAMES = Set.of(
        "Error", "TypeError", "ReferenceError", "RangeError",
        "SyntaxError", "URIError", "EvalError", "AggregateError",
        "AbortError", "TimeoutError", "NotAllowedError",
        "NotSupportedError", "SecurityError", "NetworkError",
        "InvalidStateError", "EncodingError", "NotReadableError",
        "OperationError", "QuotaExceededError", "DataError",
        "UnknownError", "NonError", "OtherError");
    private static final Set<String> KNOWN = Set.of(
        "Comparison voice source not ready",
        "Comparison voice must use embedded bytes",
        "Unknown comparison voice source",
        "Comparison voice pack not ready",
        "Invalid comparison voice pack",
        "Failed to fetch",
        "Maximum call stack size exceeded",
        "Comparison voice data timed out",
        "Invalid comparison voice data",
        "Comparison voice data unavailable",
        "HTML audio warmup timed out",
        "HTML audio warmup failed",
        "HTML audio warmup aborted",
        "Comparison voice preparation timed out");

    private final boolean enabled;
    private final SessionOrigin origin;
    private final String path;

    VoiceDiagnosticPolicy(String start, boolean enabled) {
        this.enabled = enabled;
        this.origin = SessionOrigin.from(start);
        this.path = URI.create(start).resolve("assets/mobile-preview-BlUBzXT4.js").getRawPath();
    }

    boolean matches(String url, String method, boolean main) {
        // Only subresource GETs to the exact script path, with no query or fragment, match.
        if (!enabled || main || !"GET".equals(method) || !origin.matches(url)) return false;
        try {
            URI uri = new URI(url);
            return path.equals(uri.getRawPath()) &&
                uri.getRawQuery() == null && uri.getRawFragment() == null;
        } catch (Exception cause) {
            return false;
        }
    }

    String console(String url, String raw) {
        // A line is kept only if at most 200 chars with exactly five pipe-separated fields
        // carrying a known tag, phase and error name.
        if (!matches(url, "GET", false) || raw == null || raw.length() > 200) return null;
        String[] parts = raw.split("\\|", -1);
        if (parts.length != 5 || !parts[0].equals("KKVoiceDiag/v1") ||
            !(parts[1].equals("admission") || parts[1].equals("clip") || parts[1].equals("selftest")) ||
            !NAMES.contains(parts[2])) return null;
        if (parts[3].equals("known") && KNOWN.contains(parts[4])) return raw;
        if (parts[3].equals("fixed") && (parts[4].equals("non-error") ||
            parts[4].equals("unreadable-error") || parts[4].equals("ready") ||
            parts[4].equals("cancelled-hidden"))) return raw;
        // Unknown messages pass only as a length and an eight-hex-digit hash, so no message text
        // leaves; length may not exceed 1,000,000.
        if (parts[3].equals("unknown") && parts[4].matches("len=[0-9]{1,7};fnv=[a-f0-9]{8}")) {
            // Offset 4 skips the len= prefix, e.g. len=42;fnv=... gives 42.
            int length = Integer.parseInt(parts[4].substring(4, parts[4].indexOf(';')));
            return length <= 1_000_000 ? raw : null;
        }
        return null;
    }

    String resourceStatus(String operation, Throwable cause) {
        if (!enabled || !(operation.equals("asset-request-matched") ||
            operation.equals("asset-verified") || operation.equals("asset-read-failed"))) return null;
        if (!operation.equals("asset-read-failed")) return "KKVoiceDiag/native|" + operation;
        // Exception class names outside the fixed list collapse to OtherException.
        String name = cause == null ? "OtherException" : cause.getClass().getSimpleName();
        boolean known = name.equals("IOException") || name.equals("FileNotFoundException") ||
            name.equals("SecurityException") || name.equals("IllegalArgumentException") ||
            name.equals("IllegalStateException");
        return "KKVoiceDiag/native|asset-read-failed|" + (known ? name : "OtherException");
    }

    String consoleFingerprint(String url, String level, String message) {
        if (!enabled || !origin.matches(url) || message == null ||
            !("ERROR".equals(level) || "WARNING".equals(level) || "LOG".equals(level) ||
                "TIP".equals(level) || "DEBUG".equals(level))) return null;
        try {
            URI uri = new URI(url);
            // Any .js file in the script's folder qualifies, not only the script itself.
            String folder = path.substring(0, path.lastIndexOf('/') + 1);
            String actual = uri.getRawPath();
            if (uri.getRawQuery() != null || uri.getRawFragment() != null ||
                actual == null || !actual.startsWith(folder) ||
                !actual.substring(folder.length()).matches("[A-Za-z0-9_-]+\\.js")) return null;
        } catch (Exception cause) {
            return null;
        }
        // Only the first 4096 chars are searched and hashed, while the reported length is capped
        // at 1,000,000.
        String value = message.substring(0, Math.min(message.length(), 4096));
        // The first matching error name wins; with no match the line is labelled OtherError.
        Matcher matcher = Pattern.compile("\\b(" + String.join("|", NAMES) + ")\\b").matcher(value);
        String prefix = "KKVoiceDiag/console|" + level + '|' + (matcher.find() ? matcher.group(1) : "OtherError");
        for (String known : KNOWN) if (value.contains(known)) return prefix + "|known|" + known;
        // 32-bit FNV-1a for the fnv= field; int multiplication wraps modulo 2^32 as the hash
        // needs.
        int hash = 0x811c9dc5;
        for (int index = 0; index < Math.min(message.length(), 4096); index++) {
            hash = (hash ^ message.charAt(index)) * 0x01000193;
        }
        return prefix + "|unknown|len=" + Math.min(message.length(), 1_000_000) +
            ";fnv=" + String.format(Locale.ROOT, "%08x", hash);
    }

    byte[] readVerified(InputStream stream) throws IOException {
        // Size is checked while reading, so an oversized stream fails before it is fully buffered.
        ByteArrayOutputStream output = new ByteArrayOutputStream(BYTES);
        byte[] buffer = new byte[8192];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            if (output.size() + read > BYTES) throw new IOException("Diagnostic asset length mismatch");
            output.write(buffer, 0, read);
        }
        byte[] bytes = output.toByteArray();
        // A short stream fails here; only an exact-length, exact-digest asset is returned.
        if (bytes.length != BYTES) throw new IOException("Diagnostic asset length mismatch");
        try {
            StringBuilder actual = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            // Compared as lowercase hex, matching the %02x formatting above.
            if (!SHA.contentEquals(actual)) throw new IOException("Diagnostic asset SHA mismatch");
        } catch (NoSuchAlgorithmException cause) {
            throw new IOException("Diagnostic verification unavailable");
        }
        return bytes;
    }
}
