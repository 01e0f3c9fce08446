/*
 * Connects a SessionVaultCore to Android storage. The encrypted session text sits under one
 * "ciphertext" entry in a private SharedPreferences file, and the AES key sits in the Android
 * Keystore under a fixed alias. The core gets this storage, the key access and the origin string,
 * and callers reach it through core().
 */
package com.privotor.shisanshui;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

final class AndroidSessionVault {
  private static final String KEY_ALIAS = "com.privotor.shisanshui.mobile-session.v1";
  private final SessionVaultCore core;

  AndroidSessionVault(Context context, SessionOrigin origin) {
    SharedPreferences preferences = context.getApplicationContext()
        .getSharedPreferences("fjss_mobile_session_v1", Context.MODE_PRIVATE);
    core = new SessionVaultCore(new SessionVaultCore.Storage() {
      public String read() { return preferences.getString("ciphertext", null); }
      // A null ciphertext removes the entry instead of storing null. commit() writes synchronously
      // and returns whether the write succeeded, so the core can see a failed save.
      public boolean replace(String ciphertext) {
        SharedPreferences.Editor editor = preferences.edit();
        if (ciphertext == null) editor.remove("ciphertext"); else editor.putString("ciphertext", ciphertext);
        return editor.commit();
      }
    }, new DeviceKeys(), origin.value());
  }

  SessionVaultCore core() { return core; }

  private static final class DeviceKeys implements SessionVaultCore.Keys {
    /**
     * Returns the existing key if the alias is present. Otherwise it returns null when create is
     * false, or generates a 256-bit AES-GCM key with no padding. Randomized encryption is
     * required, so the keystore refuses caller-supplied IVs for encryption.
     */
    public SecretKey get(boolean create) throws Exception {
      KeyStore store = KeyStore.getInstance("AndroidKeyStore");
      // The AndroidKeyStore must be loaded, with a null parameter, before any alias lookup.
      store.load(null);
      if (store.containsAlias(KEY_ALIAS)) return (SecretKey) store.getKey(KEY_ALIAS, null);
      if (!create) return null;
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(
          KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .setKeySize(256)
          .setRandomizedEncryptionRequired(true)
          .build());
      return generator.generateKey();
    }
    /**
     * Deletes only the keystore entry. The stored ciphertext is left in preferences, but it can no
     * longer be decrypted.
     */
    public void delete() throws Exception {
      KeyStore store = KeyStore.getInstance("AndroidKeyStore");
      store.load(null);
      store.deleteEntry(KEY_ALIAS);
    }
  }
}
