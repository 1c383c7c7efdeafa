/*
 * Reads one record from a ChunkReader: a byte payload, then a label and a nested record, each read
 * only if the reader has more.
 */
package FenviZo;

class MessageRecord {

    public byte[] payload = Bytes.EMPTY;

    public String label = null;

    public NestedRecord nested = null;

    public void readFrom(ChunkReader reader) {

        reader.beginRecord();

        payload = reader.readBytes();

        if (reader.hasNext()) {
            label = reader.readString();

            if (reader.hasNext()) {
                nested = new NestedRecord();
                nested.readFrom(reader);
            }
        }

        reader.endRecord();
    }
}
