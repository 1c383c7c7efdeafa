/*
 * Block cipher whose 32 round keys are expanded from the key once, with padding and chaining on;
 * transform applies BlockPrimitives.a in modes 3 and 4 and b otherwise.
 */
package FenviZo;

class KeyedBlockCipher extends BlockCipherBase {
  private int roundKeys[];

  KeyedBlockCipher(byte[] key, byte[] iv, int cipherMode, int paddingMode, int blockSizeBits) {
    super(iv, 8, 8, cipherMode, paddingMode, blockSizeBits);
    roundKeys = new int[32];
    BlockPrimitives.a(key, 0, roundKeys);
    paddingEnabled = true;
    chainingEnabled = true;
  }

  @Override
  protected void transform() throws Exception {
    if(mode == 4 || mode == 3)
      BlockPrimitives.a(state, roundKeys);
    else
      BlockPrimitives.b(state, roundKeys);
  }
}
