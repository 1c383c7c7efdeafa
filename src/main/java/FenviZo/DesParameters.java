/*
 * Describes DES to the block-cipher framework, with key, block and IV all fixed at 64 bits.
 * Encryptors and decryptors are created only when GlobalSettings.allowWeakCiphers is set;
 * otherwise a CryptoException is thrown. Keys set or generated here pass the weak and semi-weak
 * key check before reaching the base class, so a rejected key is never stored.
 */
package FenviZo;

public class DesParameters extends BlockCipherParameters {
   public DesParameters() {
      this.legalKeySizes = new KeySizeRange[]{new KeySizeRange(64, 64, 0)};
      this.legalBlockSizes = new KeySizeRange[]{new KeySizeRange(64, 64, 0)};
      this.ivSizeBits = 64;
      this.blockSizeBits = 64;
      this.keySizeBits = 64;
      this.cipherMode = 1;
      this.paddingMode = 1;
   }

   @Override
   public CipherTransform createEncryptor(byte[] key, byte[] iv) throws CryptoException {
       if(!GlobalSettings.allowWeakCiphers) {
           throw new CryptoException("DES is deprecated.");
        } else {
            return new KeyedBlockCipher(key, iv, this.cipherMode, this.paddingMode, this.blockSizeBits);
        }
    }

   @Override
   public CipherTransform createDecryptor(byte[] key, byte[] iv) throws CryptoException {
      if(!GlobalSettings.allowWeakCiphers) {
          throw new CryptoException("DES is deprecated.");
      }
      return new KeyedBlockDecipher(key, iv, this.cipherMode, this.paddingMode, this.blockSizeBits);
   }

   @Override
   public void generateKey() throws CryptoException {
      // keySizeBits / 8 gives 64 / 8 = 8 random bytes, and the key goes through setKey, so a weak
      // random key throws instead of being stored.
      this.setKey(DesKeys.randomBytes(this.keySizeBits / 8));
   }

   @Override
   public void generateIV() throws CryptoException {
      this.setIV(DesKeys.randomBytes(this.ivSizeBits / 8));
   }

   @Override
   public void setKey(byte[] key) throws CryptoException {
      // The weak-key check runs before super.setKey, so a key that fails it leaves the previously
      // stored key in place.
      checkWeakKey(key, 0);
      super.setKey(key);
   }

   protected static void checkWeakKey(byte[] key, int offset) throws CryptoException {
      if(DesKeys.isWeakKey(key, 0) || DesKeys.isSemiWeakKey(key, 0)) {
          throw new CryptoException("Invalid key: too weak.");
      }

   }
}
