/*
 * Task that copies its first input to its first output. The constructor flag picks the direction:
 * true passes the data through an EncodingOutputStream on the writer, false through a
 * DecodingInputStream on the reader. IOException is rethrown as ProcessException.
 */
package FenviZo;

import java.io.IOException;

class StreamCopyTask extends TaskBase
{
	private boolean encode = true;
	
	public StreamCopyTask(boolean encode)
	{
		super(262408L);
		this.encode = encode;
	}
	
	@Override
	public void execute() throws ProcessException
	{
		ResponseReader r  = this.getInput(0);
		ResponseWriter w = this.getOutput(0);
		try
		{
			if (this.encode)
				this.copyEncoding(r, w);
			else
				this.copyDecoding(r, w);
		}
		catch(IOException e)
		{
			throw new ProcessException(e);
		}
	}
	private void copyEncoding(ResponseReader r, ResponseWriter w) throws IOException
	{
		EncodingOutputStream bos = new EncodingOutputStream(w.getStream());
		try
		{
			byte[] b = new byte[4096];
			int nread;
			// Copies in 4096-byte blocks and stops at the first read that returns zero or less.
			// The finally closes the encoding stream even after an error.
			while ((nread = r.read(b, 0, 4096)) > 0)
				bos.write(b, 0, nread);
		}
		finally
		{
			bos.close();
		}
	}
	private void copyDecoding(ResponseReader r, ResponseWriter w) throws IOException
	{
		DecodingInputStream bis = new DecodingInputStream(r.getStream());
		try
		{
			byte[] bb = new byte[4096];
			int nread;
			// Same block loop on the decoding side, closing the decoding stream in the finally.
			while ((nread = bis.read(bb, 0, bb.length)) > 0)
				w.write(bb, 0, nread);
		}
		finally
		{
			bis.close();
		}				
	}
}
