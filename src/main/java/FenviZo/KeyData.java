package FenviZo;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Base of key material: the kind of key, the keys built from it, and its size in bits.
 */
abstract class KeyData {
  protected int keyType;
  public PublicKey publicKey;
  public PrivateKey privateKey;

  /** The JCA key factory for the algorithm, from the named provider, or the default one when none is named. */
  protected KeyFactory getKeyFactory(String algorithm, String provider) throws Exception {
    if (provider == null || provider.isEmpty()) return KeyFactory.getInstance(algorithm);
    return KeyFactory.getInstance(algorithm, provider);
  }

  public abstract int getKeySize();
}
