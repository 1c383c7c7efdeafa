/*
 * Pairs an encoded key's bytes with its KeyAlgorithm as a KeySpec, keeping the array that was
 * passed in.
 */
package FenviZo;

import java.security.spec.KeySpec;

class KeyMaterialSpec implements KeySpec {
    private KeyAlgorithm keyInfo;
    private byte[] keyBytes;

    public KeyMaterialSpec(byte[] encodedKey, KeyAlgorithm keyInfo) {
        this.keyInfo = keyInfo;
        this.keyBytes = encodedKey;
    }
}
