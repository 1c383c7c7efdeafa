package FenviZo;

import java.io.IOException;
import java.io.OutputStream;
import javax.crypto.Cipher;

/**
 * A stream used to write encrypted data.
 */
class EncryptingOutputStream extends OutputStream 
{
	private OutputStream out = null;
	private Cipher cipher = null;
	private byte[] buffer = null;
	private int count = 0;
	
	/**
	 * Create an output stream.
	 */ 
	
    public EncryptingOutputStream(OutputStream mOut, Cipher mCipher)
    {
		super();
		out = mOut;
		cipher = mCipher;
		// Sized to 10000 input blocks, so a full buffer goes through update without a partial
		// block.
		buffer = new byte[Math.max(cipher.getBlockSize(), 1) * 10000];
    }
    
    /**
     * Flush stream contents.
     */ 
    
    @Override
    public void flush() throws IOException 
    {
    	// Buffered bytes stay until the buffer fills or the stream closes, so the cipher is
    	// finalized only once, at close.
    	out.flush();
    }
    
    /**
     * Write a single <tt>byte</tt>.
     */ 
    
    @Override
    public void write(int mByte) throws MarkupException
    {
		// A full buffer is encrypted only when more bytes arrive, so the last buffered bytes
		// always reach doFinal.
		if(count >= buffer.length)
			this.flushBuffer(false);
		buffer[count++] = (byte)mByte;
    }
	
	/**
	 * Write the <tt>byte</tt>s from the specified array.
	 */ 
	
	@Override
	public void write(byte[] mByteArray) throws MarkupException 
	{
		this.write(mByteArray,0,mByteArray.length);
	}
	
	/**
	 * Write the <tt>byte</tt>s in the range from <tt>byteArray[pos]</tt> to 
	 * <tt>byteArray[pos + len - 1]</tt>.
	 */ 

	@Override
	public void write(byte[] byteArray, int pos, int len) 
	{
		int written = 0;
		int toWrite = 0;
        while(written < len)
        {
			if(count >= buffer.length)
				this.flushBuffer(false);
			toWrite = Math.min(len - written,buffer.length - count);
	    	System.arraycopy(byteArray, pos + written, buffer,count,toWrite);
			written += toWrite;
			count += toWrite;
        }
	}
    
    /**
	 * Flush the buffer.
	 */
    
    public void flushBuffer(boolean finalFlush)
    {
    	if(this.count == 0)
    		return;
     	try
    	{
    		// Only a full buffer outside a final flush uses update; every other flush goes through
    		// doFinal.
    		if(this.count == this.buffer.length && !finalFlush)
    		{
    			byte[] cipherText = new byte[cipher.getOutputSize(this.count)];
    			int cipherLen = cipher.update(buffer, 0, this.count, cipherText, 0);
    			this.out.write(cipherText,0,cipherLen);    			
        	}
    		else
    			this.out.write(cipher.doFinal(buffer, 0, count));
    	}
    	catch(Exception e)
    	{
    		// Any failure becomes MarkupException 2801. count is not reset in that case, so the
    		// buffered bytes remain.
    		throw new MarkupException(2801,"Error Encrypting data: " + MarkupException.messageOf(e));
    	}
		count = 0;
    }
	
	@Override
	public void close() throws IOException
	{
		// Pending bytes are encrypted and written before the underlying stream closes.
		this.flushBuffer(true);
		this.out.close();
	}
}//end of class
