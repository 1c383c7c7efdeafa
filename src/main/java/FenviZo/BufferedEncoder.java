package FenviZo;

class BufferedEncoder {
  public RecordHeader writer;
  public byte[] value;

  public BufferedEncoder() {
    writer = new RecordHeader();
    value = SharedConstants.DEFAULT_BYTES;
  }

  /**
   * The header is read before the byte payload, inside one record, so the order must match the
   * stream.
   */
  public void encode(ChunkReader data) {
    data.beginRecord();
    writer.readFrom(data);
    value = data.readBytes();
    data.endRecord();
  }
}
