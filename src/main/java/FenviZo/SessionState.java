/*
 * Holds a version, header, body and payload and fills them from one ChunkReader section. readFrom
 * reads the version, header, body and payload in that order between beginSection and endSection.
 */
package FenviZo;

class SessionState {
    public int version = 4;
    public MessageRecord header = new MessageRecord();
    public MessageBody body = new MessageBody();
    public byte[] payload;

    public SessionState(){
        payload = GlobalSettings.defaultBytes;
    }

     public void readFrom(ChunkReader reader, int section) {
        reader.beginSection(section);
        this.version = reader.readInt();
        this.header.readFrom(reader);
        this.body.readFrom(reader);
        this.payload = reader.readBytes();
        reader.endSection();
    }

}
