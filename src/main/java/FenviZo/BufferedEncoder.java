/*
 * Holds one record read from a ChunkReader: a header and then a byte value, between begin and end
 * record calls.
 */
package FenviZo;

class BufferedEncoder {
  public RecordHeader header;
  public byte[] value;

  public BufferedEncoder() {
    header = new RecordHeader();
    value = SharedConstants.DEFAULT_BYTES;
  }

  public void readFrom(ChunkReader reader) {
    reader.beginRecord();
    header.readFrom(reader);
    value = reader.readBytes();
    reader.endRecord();
  }
}
