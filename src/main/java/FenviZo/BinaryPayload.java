package FenviZo;

import java.util.Vector;

/**
 * A label plus byte chunks, read and written in the same order: an object holding the label and
 * then an array of byte blocks.
 */
class BinaryPayload {
  /**
   * A label intended to briefly describe the block.
   */
  public String label = "";

  /**
   * Byte data that makes up the binary content.
   */
  public Vector<byte[]> chunks = new Vector<byte[]>();

  /**
   * Reads the label and the byte chunks from the given chunk reader.
   * 
   * @param reader
   *          chunk reader.
   */
  public void readFrom(ChunkReader reader) {
    reader.beginObject();
    label = reader.readString();
    reader.beginArray();
    while (reader.hasNext()) {
      // Chunks are appended to any already held, not replacing them.
      byte[] payload = reader.readBytes();
      chunks.add(payload);
    }
    reader.endArray();
    reader.endObject();
  }

  /**
   * Writes the label and the byte chunks to the given chunk writer.
   * 
   * @param writer
   *          chunk writer.
   */
  public void writeTo(ChunkWriter writer) {
    writer.beginObject();
    writer.writeString(label);
    writer.beginArray();
    for (int i = 0, len = chunks.size(); i < len; i++) {
      writer.writeBytes(chunks.get(i));
    }
    writer.endArray();
    writer.endObject();
  }

  /**
   * Returns the label that describes this block.
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return label;
  }
}
