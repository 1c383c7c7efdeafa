/*
 * Holds one model record read from a ChunkReader in a fixed order: tag, version, header inside
 * section 160, data inside section 161, index, then ModelEntry items while o() is true. Fields
 * keep their defaults until readFrom runs.
 */
package FenviZo;

import java.util.Vector;

class ModelBlock {
  public int version = 3;
  public ModelHeader header = new ModelHeader();
  public byte[] data = null;
  public ModelIndex index = new ModelIndex();
  public Vector<ModelEntry> entries = new Vector<>();

  public void readFrom(ChunkReader chunkreader, int tag) {
    chunkreader.a(tag);
    version = chunkreader.t();
    chunkreader.a(160);
    header.a(chunkreader);
    chunkreader.j();
    chunkreader.a(161);
    data = chunkreader.q();
    chunkreader.j();
    index.a(chunkreader);
    chunkreader.k();
    while(chunkreader.o()) {
      ModelEntry modelentry = new ModelEntry();
      modelentry.a(chunkreader);
      entries.add(modelentry);
    }

    chunkreader.l();
    chunkreader.j();
  }
}
