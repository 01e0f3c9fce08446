/*
 * Serves a fixed allow-list of image files from the app bundle in place of network requests for
 * them. match() maps a request URL under the origin's "mobile-assets/" directory to an Asset
 * entry. openVerified() then reads that file from a Source, checks its exact length and SHA-256
 * against the entry, and keeps the verified bytes in memory. The cache map and its byte counter
 * are shared state and are guarded by the instance lock.
 */
package com.privotor.shisanshui;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class BundledVisualAssetPolicy {
  /**
   * This is exactly the sum of the 22 declared sizes (2,845,061 + 2,360,313 + … + 285,262 =
   * 22,381,394), so every listed asset fits in the cache once.
   */
  static final int MAX_CACHE_BYTES = 22_381_394;
  private final SessionOrigin origin;
  private final String directory;
  /**
   * Keyed by filename. cacheBytes is the sum of the cached array lengths, and each array length
   * equals its asset's declared size because readVerified enforces it.
   */
  private final Map<String, byte[]> cache = new HashMap<>();
  private int cacheBytes;
  /**
   * Built once in declaration order and then made read-only. openVerified compares Asset instances
   * by identity against this map, so only these exact objects are accepted.
   */
  private static final Map<String, Asset> ASSETS;

  static {
    LinkedHashMap<String, Asset> values = new LinkedHashMap<>();
    add(values, "waterfront-r10/table-blue-felt.png", 2_845_061, "fa76123da1d33b457d6c786d12ae6adeffea896594a1982ebeabcd17bf956a60", "image/png");
    add(values, "waterfront-r10/hall-waterfront-night.png", 2_360_313, "c45d3946a8cd385c4f9d3b977ab743bcef2c6c70d5990873e0946df48ba3fddf", "image/png");
    add(values, "waterfront-r10/ui-entry-red-r2.png", 2_089_919, "5268fe3885a2f952cb4f310393c36fea07f0d05376abce6ae1c4b1def50f5ba8", "image/png");
    add(values, "waterfront-r10/ui-entry-cyan-r2.png", 2_010_565, "8939c2f9ea46a1485810ebb495fd1eb8e7a8c12baca3ce68309b855919db8fc5", "image/png");
    add(values, "waterfront-r10/ui-entry-gold-r2.png", 1_998_467, "b74d407b7e81ca6dbfb7c6cd70222cf95f0a9db57172cb59331b5d7531e56fc4", "image/png");
    add(values, "waterfront-r10/paper.png", 2_029_382, "e9a216de8c3024b2e3d78277cf6075e969728d381d8cd59b5da523fcb831b699", "image/png");
    add(values, "waterfront-r10/hostess-red-cheongsam.png", 1_611_562, "2045a6eadb21cf77beb9efd7d7e59a5a8dcb1294fcd4284e165d6116e240f83a", "image/png");
    add(values, "waterfront-r10/card-back-zhangku-r7.png", 1_596_498, "187e8e21461709443d318aaa39f01a3071caca7c52ce658c464b1fcfd30b888a", "image/png");
    add(values, "waterfront-r10/button-gold-wide.png", 972_357, "0d8bda5fea6020bf09ff4ee6637b9bbde5dacb86228ff64ed34998a3f9b0e9b9", "image/png");
    add(values, "waterfront-r10/avatar-self.png", 371_247, "831fe34817ee76496512f0a77798d8207eb8cd5020ef2d39cf0f8b8048dee5e3", "image/png");
    add(values, "waterfront-r10/avatar-top.png", 371_085, "11448c9205ec8ee1d446be0d91a6310916afaae1dbbd98499528e08f1aa3cd93", "image/png");
    add(values, "waterfront-r10/avatar-right.png", 383_938, "406eefd15d8ef82c65a1767a1c211666a155ec1fcad18d4f9ae40f715843fe2b", "image/png");
    add(values, "waterfront-r10/avatar-host.png", 356_995, "008ee30bceaf619c35abcf8e3aa29a093861bfb382d0218ca3dddbb6c51b738d", "image/png");
    add(values, "waterfront-r10/revolver-silver-r1.png", 1_589_157, "9a945a263991f1b8a82cbd8d0ccf2716ef1803042d400579449ae4a6976ec52c", "image/png");
    add(values, "waterfront-r10/revolver-smoke-r1.png", 770_652, "6b0f49a917643beadf5532b5ae6bf01bbc129fc9c89a822aaa701567297afaf5", "image/png");
    add(values, "waterfront-r10/revolver-impact-r1.png", 226_156, "cfd6c5ad9502eaab3a64dad8f9e09ba7e314e0127877e1345f35aa9f05b19dce", "image/png");
    add(values, "songyu-r1/table-scene.webp", 116_272, "739e8109629ca7b421f451a938aedf66263e8ba369e88066911c195fe4ad6bc2", "image/webp");
    add(values, "songyu-r1/card-back-pine-plain-r2.webp", 20_116, "e5f043dd9f0f5d0819ec2f7833f278f940b31c0fdee18548bed4dba00cce743e", "image/webp");
    add(values, "panda-brand-v1/icon.webp", 30_474, "23a9195a1f7ab62a0fc4b36a4b5675ce7dffba56c51de9e7a7d89530b0cc68c4", "image/webp");
    add(values, "panda-brand-v1/lobby-background.webp", 250_342, "a82790f5c003e693f4679a42519b8e501917bfd1d971f19560317551e06c1a8a", "image/webp");
    add(values, "panda-brand-v1/paper-texture.webp", 95_574, "4ce7d55f150148d858809c31160a8df06489337a9092dc7698e761bd297c154e", "image/webp");
    add(values, "chat-emotes-v1/tea.webp", 285_262, "f25f40ef48c304ca8fb3ec985462b67171093354de843bcd19893df0c81955d5", "image/webp");
    ASSETS = Collections.unmodifiableMap(values);
  }

  interface Source { InputStream open(String filename) throws IOException; }
  static final class Asset {
    final String filename; final int bytes; final String sha256; final String mimeType;
    private Asset(String filename, int bytes, String sha256, String mimeType) {
      this.filename = filename; this.bytes = bytes; this.sha256 = sha256; this.mimeType = mimeType;
    }
  }

  BundledVisualAssetPolicy(String baseUrl) {
    origin = SessionOrigin.from(baseUrl);
    try {
      // Resolves the directory against the base URL. For example, a base path "/app/index.html"
      // gives "/app/mobile-assets/". Percent escapes and "//" are rejected so that match() can
      // compare raw path prefixes directly, and a malformed URL also becomes
      // IllegalArgumentException.
      directory = new URI(baseUrl).resolve("mobile-assets/").getRawPath();
      if (directory == null || !directory.startsWith("/")
          || directory.contains("%") || directory.contains("//")) {
        throw new IllegalArgumentException("Invalid bundled visual directory");
      }
    } catch (URISyntaxException error) {
      throw new IllegalArgumentException("Invalid bundled visual directory");
    }
  }

  private static void add(Map<String, Asset> values, String filename, int bytes,
                          String sha256, String mimeType) {
    values.put(filename, new Asset(filename, bytes, sha256, mimeType));
  }

  Asset match(String url, String method, boolean mainFrame) {
    // Only plain subresource GETs to the session origin qualify; a main-frame request is never
    // served from the bundle.
    if (mainFrame || !"GET".equals(method) || !origin.matches(url)) return null;
    try {
      URI value = new URI(url);
      String path = value.getRawPath();
      // A query or fragment disqualifies the URL, and so does a path outside the directory.
      if (value.getRawQuery() != null || value.getRawFragment() != null
          || path == null || !path.startsWith(directory)) return null;
      // The rest of the path must equal a table key exactly. For example,
      // "/app/mobile-assets/waterfront-r10/paper.png" looks up "waterfront-r10/paper.png", and
      // anything else returns null.
      return ASSETS.get(path.substring(directory.length()));
    } catch (URISyntaxException error) {
      return null;
    }
  }

  synchronized InputStream openVerified(Asset exactAsset, Source source) throws IOException {
    // Rejects null, any Asset not identical to the table's entry, and a missing source, before
    // touching the cache.
    if (exactAsset == null || ASSETS.get(exactAsset.filename) != exactAsset
        || source == null) throw new IOException("Unapproved bundled visual");
    byte[] verified = cache.get(exactAsset.filename);
    if (verified == null) {
      // Checked before the source is opened, so an over-limit load reads nothing and changes no
      // state.
      if (cacheBytes + exactAsset.bytes > MAX_CACHE_BYTES) {
        throw new IOException("Bundled visual cache bound exceeded");
      }
      // Bundle files live under "bundled-visual/" plus the asset filename. The stream is closed
      // even when verification fails.
      try (InputStream raw = source.open(
          "bundled-visual/" + exactAsset.filename)) {
        if (raw == null) throw new IOException("Missing bundled visual");
        verified = readVerified(exactAsset, raw);
      }
      // Bytes are cached only after the length and digest checks pass. A thrown IOException leaves
      // the cache and counter unchanged.
      cache.put(exactAsset.filename, verified);
      cacheBytes += verified.length;
    }
    // Each call gets its own stream over the same cached array.
    return new ByteArrayInputStream(verified);
  }

  synchronized int cachedBytes() { return cacheBytes; }

  private byte[] readVerified(Asset exactAsset, InputStream raw) throws IOException {
    byte[] exact = new byte[exactAsset.bytes];
    int offset = 0;
    // Fills exactly the declared number of bytes. A zero-count read falls back to a single-byte
    // read so the loop always advances, and end of stream before the buffer is full means the file
    // is too short.
    while (offset < exact.length) {
      int count = raw.read(exact, offset, exact.length - offset);
      if (count < 0) throw new IOException("Invalid bundled visual length");
      if (count == 0) {
        int value = raw.read();
        if (value < 0) throw new IOException("Invalid bundled visual length");
        exact[offset++] = (byte) value;
      } else {
        offset += count;
      }
    }
    // Any extra byte means the file is longer than declared.
    if (raw.read() != -1) throw new IOException("Invalid bundled visual length");
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(exact);
      StringBuilder output = new StringBuilder(64);
      // Builds lowercase hex, two digits per byte, to compare with the stored 64-character digest
      // text.
      for (byte value : digest) output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      if (!exactAsset.sha256.contentEquals(output)) {
        throw new IOException("Invalid bundled visual digest");
      }
    } catch (NoSuchAlgorithmException error) {
      throw new IOException("Visual verification unavailable");
    }
    return exact;
  }
}
