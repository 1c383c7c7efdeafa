/*
 * Two strings read in order from one object of a ChunkReader; both are empty until readFrom runs.
 */
package FenviZo;

class StringPair
{
	public String first = "";
	public String second = "";
	
	public void readFrom(ChunkReader r)
	{
		r.beginObject();
		this.first = r.readString();
		this.second = r.readString();
		r.endObject();
	}
}
