/*
 * Stores one username and password record as a Base64 string in shared preferences, encrypted with
 * an AES key held in the Android keystore. save creates the key on first use. load only reads the
 * key and throws if it is gone. clear removes both the stored string and the key.
 */
package com.lordanor.companion;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;

final class LoginVault {
  private static final String FIELD = "acl_login_encrypted";
  private static final String ALIAS = "acl-saved-login-v1";
  private final SharedPreferences prefs;

  LoginVault(SharedPreferences prefs) {
    this.prefs = prefs;
  }

  /**
   * With create false, a missing key is an error rather than a reason to generate one, because a
   * new key could never open the existing blob.
   */
  private SecretKey key(boolean create) throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (!store.containsAlias(ALIAS)) {
      if (!create) throw new IllegalStateException("Saved login key unavailable");
      KeyGenerator generator = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(
        ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setKeySize(256)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true)
        .build());
      generator.generateKey();
    }
    return (SecretKey) store.getKey(ALIAS, null);
  }

  JSONObject load() throws Exception {
    String encoded = prefs.getString(FIELD, "");
    // Returns null when nothing was saved; a stored record with a missing key or bad ciphertext
    // throws instead.
    if (encoded.isEmpty()) return null;
    return new JSONObject(LoginCipher.open(key(false), Base64.decode(encoded, Base64.NO_WRAP)));
  }

  void save(String username, String password) throws Exception {
    if (username.trim().isEmpty() || password.isEmpty()
      || username.length() > 512 || password.length() > 4096) {
      throw new IllegalArgumentException("Enter your ACL username and password.");
    }
    JSONObject record = new JSONObject()
      .put("username", username.trim())
      .put("password", password);
    String encoded = Base64.encodeToString(
      LoginCipher.seal(key(true), record.toString()), Base64.NO_WRAP);
    if (!prefs.edit().putString(FIELD, encoded).commit()) {
      throw new IllegalStateException("Could not save login");
    }
  }

  void clear() throws Exception {
    // The preference is removed before the key, so a failed removal leaves the key in place and
    // the stored login still readable.
    if (!prefs.edit().remove(FIELD).commit()) {
      throw new IllegalStateException("Could not remove saved login");
    }
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(ALIAS)) store.deleteEntry(ALIAS);
  }
}
