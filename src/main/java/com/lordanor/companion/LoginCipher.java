/*
 * Encrypts and decrypts a saved-login string with AES-GCM, binding each blob to a fixed context
 * string as associated data. seal puts the IV the cipher generated in front of the ciphertext, and
 * open splits that layout back apart.
 */
package com.lordanor.companion;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class LoginCipher {
  /**
   * Changing these bytes makes every previously sealed blob fail authentication in open.
   */
  private static final byte[] CONTEXT = "ACL OBS Tablet saved login v1".getBytes(StandardCharsets.UTF_8);

  // Output layout: 12-byte IV followed by the GCM ciphertext and tag
  static byte[] seal(SecretKey key, String plainText) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key);
    cipher.updateAAD(CONTEXT);
    byte[] iv = cipher.getIV();
    byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
    if (iv.length != 12) throw new IllegalStateException("Invalid login encryption IV");
    byte[] packed = new byte[iv.length + encrypted.length];
    System.arraycopy(iv, 0, packed, 0, iv.length);
    System.arraycopy(encrypted, 0, packed, iv.length, encrypted.length);
    return packed;
  }

  static String open(SecretKey key, byte[] packed) throws Exception {
    // 28 bytes is the 12-byte IV plus the 16-byte tag from the 128-bit tag length, so anything
    // shorter cannot hold even an empty message.
    if (packed == null || packed.length < 28) throw new IllegalArgumentException("Invalid saved login");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key,
      new GCMParameterSpec(128, Arrays.copyOf(packed, 12)));
    cipher.updateAAD(CONTEXT);
    byte[] plain = cipher.doFinal(Arrays.copyOfRange(packed, 12, packed.length));
    return new String(plain, StandardCharsets.UTF_8);
  }
}
