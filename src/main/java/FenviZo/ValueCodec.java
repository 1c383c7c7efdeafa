/*
 * Encodes a ValueSequence through a(data, 0) and decodes it from c(0), using the base buffer set
 * up in the constructor.
 */
package FenviZo;

class ValueCodec extends BufferBase {
  public void encode(ValueSequence data) {
    a(data, 0);
  }

  public ValueSequence decode() {
    return ValueSequence.fromObject(c(0));
  }

  public ValueCodec() {
    b(i(24L));
    e(192);
  }
}
