/*
 * Frames a message by writing the header codec and then the body codec into a temporary buffer,
 * applying e(m) with m set to 48, and appending the result. Decoding reads them in the same order
 * and returns early at the reached position when a codec's v is false.
 */
package FenviZo;

class FrameCodec extends FrameBase {
  ExtensionStub headerCodec = new ExtensionStub();
  FallbackHandler bodyCodec = new FallbackHandler();

  public FrameCodec() {
    m = 48;
  }

  @Override
  public void writeTo(MessageBuffer buffer) throws MarkupException {
    MessageBuffer tempBuffer = new MessageBuffer();
    headerCodec.a(tempBuffer);
    bodyCodec.a(tempBuffer);
    tempBuffer.e(m);
    buffer.a(tempBuffer.C());
  }

  @Override
  protected int decodeAt(byte[] buffer, int pos) {
    pos = headerCodec.b(buffer, pos);
    if(!headerCodec.v)
      return pos;

    pos = bodyCodec.b(buffer, pos);
    if(!bodyCodec.v)
      return pos;

    return f(buffer, pos);
  }
}
