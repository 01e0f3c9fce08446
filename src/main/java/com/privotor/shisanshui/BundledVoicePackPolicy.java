/*
 * Recognizes requests for one bundled voice-pack file and verifies its bytes. The constructor
 * derives the only accepted request path from the launch URL. matches() accepts only
 * non-main-frame GETs to the session origin at that exact raw path, with no query or fragment.
 * readVerified() reads a stream, caps it at EXPECTED_BYTES, and checks its exact length and
 * SHA-256.
 */
package com.privotor.shisanshui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class BundledVoicePackPolicy {
  static final String FILE_NAME =
      "comparison-voice-pack-25b25f49ca35a069.json";
  static final String ASSET_PATH = "bundled-media/" + FILE_NAME;
  static final int EXPECTED_BYTES = 1_360_746;
  static final String EXPECTED_SHA256 =
      "25b25f49ca35a069c414f45c3177421578acc61b49a8d72fc7f596224a67c80c";
  private final SessionOrigin origin;
  private final String requestPath;

  BundledVoicePackPolicy(String launchUrl) {
    origin = SessionOrigin.from(launchUrl);
    try {
      // For example, a launch path "/x/index.html" resolves to "/x/assets/" plus FILE_NAME.
      // Percent escapes and "//" are rejected so the raw path comparison in matches() is exact.
      requestPath = new URI(launchUrl).resolve("assets/" + FILE_NAME).getRawPath();
      if (requestPath == null || !requestPath.startsWith("/")
          || requestPath.contains("%") || requestPath.contains("//")) {
        throw new IllegalArgumentException("Invalid bundled resource path");
      }
    } catch (URISyntaxException error) {
      throw new IllegalArgumentException("Invalid bundled resource path");
    }
  }

  boolean matches(String urlValue, String method, boolean mainFrame) {
    if (mainFrame || !"GET".equals(method) || !origin.matches(urlValue)) {
      return false;
    }
    try {
      URI url = new URI(urlValue);
      return url.getRawQuery() == null && url.getRawFragment() == null
          && requestPath.equals(url.getRawPath());
    } catch (URISyntaxException error) {
      return false;
    }
  }

  /**
   * Reads until end of stream but does not close the input, so the caller still owns it.
   */
  byte[] readVerified(InputStream input) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(EXPECTED_BYTES);
    byte[] chunk = new byte[8192];
    int count;
    while ((count = input.read(chunk)) != -1) {
      // Fails as soon as the running total would pass the expected size, so no more than
      // EXPECTED_BYTES is ever buffered.
      if (buffer.size() + count > EXPECTED_BYTES) {
        throw new IOException("Invalid bundled resource length");
      }
      buffer.write(chunk, 0, count);
    }
    byte[] exact = buffer.toByteArray();
    // A stream that ends early is caught here instead.
    if (exact.length != EXPECTED_BYTES) {
      throw new IOException("Invalid bundled resource length");
    }
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(exact);
      StringBuilder output = new StringBuilder(64);
      for (byte value : digest) {
        // Lowercase two-digit hex per byte, which matches the format of EXPECTED_SHA256.
        output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      }
      if (!EXPECTED_SHA256.contentEquals(output)) {
        throw new IOException("Invalid bundled resource digest");
      }
    } catch (NoSuchAlgorithmException error) {
      throw new IOException("Bundled resource verification unavailable");
    }
    return exact;
  }
}
