package FenviZo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class ByteBufferOutputStream extends OutputStream
{
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private boolean closed = false;

	/**
	 * Writes a single byte.
	 * @param b A byte from 0..255 to write.
	 */
	@Override
	public void write(int b) throws IOException
	{
		if (closed) throw new IOException("Output stream was already closed.");
		// Only the low 8 bits are kept, as OutputStream requires. For example, 0x1FF writes 0xFF.
		buffer.write((byte)(b & 0xFF));
	}

	/**
	 * Writes a byte array.
	 * @param byteBuffer The byte array to write its contents into this stream.
	 * @param offset An offset within the byte array at which this call starts writing.
	 * @param count The number of bytes to write to this stream.
	 */
	@Override
	public void write(byte[] byteBuffer, int offset, int count) throws IOException
	{
		if (closed) throw new IOException("Output stream was already closed.");
		buffer.write(byteBuffer, offset, count);
	}

	/**
	 * Marks this stream as closed.
	 */
	@Override
	public void close() throws IOException
	{
		// Closing only blocks further writes. toByteArray still works afterwards.
		closed = true;
	}

	/**
	 * Returns the bytes written so far and clears the buffer.
	 */
	public byte[] toByteArray()
	{
		// Reading empties the buffer, so a second call returns only bytes written since the first.
		byte[] result = buffer.toByteArray();
		buffer.reset();
		return result;
	}
}
