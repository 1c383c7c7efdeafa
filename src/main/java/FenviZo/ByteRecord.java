/*
 * Holds a byte payload plus two optional extras, reading them from one ChunkReader sequence and
 * writing them to one ChunkWriter sequence in the same order.
 */
package FenviZo;

class ByteRecord {

    public byte[] payload = ByteArrays.DEFAULT;

    public byte[] firstExtra = null;

    public byte[] secondExtra = null;

    public void readFrom(ChunkReader reader, int type) {
        reader.beginSequence(type);
        this.payload = reader.readBytes();
        // An extra is read only when the next tag matches, 48 for the first and 49 for the second,
        // so either can be absent on its own; a null extra is skipped on write.
        if (reader.hasMore() && reader.peekTag() == 48) {
            this.firstExtra = reader.readBytes();
        }

        if (reader.hasMore() && reader.peekTag() == 49) {
            this.secondExtra = reader.readBytes();
        }

        reader.endSequence();
    }

    public void writeTo(ChunkWriter writer, int depth) {
        writer.beginSequence(depth);
        writer.writeBytes(this.payload);
        if (this.firstExtra != null) {
            writer.writeBytes(this.firstExtra);
        }

        if (this.secondExtra != null) {
            writer.writeBytes(this.secondExtra);
        }

        writer.endSequence();
    }
}
