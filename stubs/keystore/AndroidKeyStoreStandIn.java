/*
 * Stand-in for the Android Keystore, a device service that Robolectric lacks. It registers a JCA
 * provider named "AndroidKeyStore" with an in-memory KeyStore, an AES KeyGenerator and an EC
 * KeyPairGenerator that read KeyGenParameterSpec and keep what they make under its alias; the EC
 * pair gets a self-signed certificate. Only what LoginVault and MainActivity.initTls call.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidKeyStoreStandIn extends Provider {
  private static final class Entry {
    final Key key;
    final Certificate[] chain;

    Entry(Key key, Certificate[] chain) {
      this.key = key;
      this.chain = chain;
    }
  }

  private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

  /** Replaces any earlier registration with an empty store. */
  public static void install() {
    Security.removeProvider("AndroidKeyStore");
    ENTRIES.clear();
    Security.addProvider(new AndroidKeyStoreStandIn());
  }

  private AndroidKeyStoreStandIn() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Aes.class.getName());
    put("KeyPairGenerator.EC", Ec.class.getName());
  }

  public static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream in, char[] password) {}
    @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
    @Override public int engineSize() { return ENTRIES.size(); }
    @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
    @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
    /**
     * No alias is ever a certificate entry here, and setCertificateEntry below throws, while the
     * Android Keystore stores certificate-only entries.
     */
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }

    @Override public Key engineGetKey(String alias, char[] password) {
      Entry entry = ENTRIES.get(alias);
      return entry == null ? null : entry.key;
    }

    @Override public Certificate[] engineGetCertificateChain(String alias) {
      Entry entry = ENTRIES.get(alias);
      return entry == null || entry.chain.length == 0 ? null : entry.chain.clone();
    }

    @Override public Certificate engineGetCertificate(String alias) {
      Certificate[] chain = engineGetCertificateChain(alias);
      return chain == null ? null : chain[0];
    }

    /**
     * Throws here, where the Android Keystore returns the entry's creation date.
     */
    @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
    /**
     * Keys cannot be imported into this stub, while the Android Keystore can import them.
     */
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineStore(OutputStream out, char[] password) { throw new UnsupportedOperationException(); }
  }

  public static final class Aes extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      spec = (KeyGenParameterSpec) params;
    }

    @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }
    @Override protected void engineInit(int size, SecureRandom random) { throw new UnsupportedOperationException(); }

    /**
     * Returns an ordinary software AES key whose bytes can be read, and ignores the spec's
     * purposes, block modes and padding; an Android Keystore key keeps its material inside the
     * Keystore and refuses uses that its spec does not allow.
     */
    @Override protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(spec.getKeySize());
        SecretKey key = generator.generateKey();
        ENTRIES.put(spec.getKeystoreAlias(), new Entry(key, new Certificate[0]));
        return key;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static final class Ec extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
      spec = (KeyGenParameterSpec) params;
    }

    @Override public void initialize(int size, SecureRandom random) { throw new UnsupportedOperationException(); }

    @Override public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(spec.getAlgorithmParameterSpec());
        KeyPair pair = generator.generateKeyPair();
        Certificate certificate = new JcaX509CertificateConverter().getCertificate(
          new JcaX509v3CertificateBuilder(spec.getCertificateSubject(),
            spec.getCertificateSerialNumber(), spec.getCertificateNotBefore(),
            spec.getCertificateNotAfter(), spec.getCertificateSubject(), pair.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
        ENTRIES.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), new Certificate[] {certificate}));
        return pair;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
