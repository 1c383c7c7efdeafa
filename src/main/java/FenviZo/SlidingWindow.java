package FenviZo;

import java.io.IOException;
import java.io.InputStream;

public class SlidingWindow
{
    /** 
     * The sliding window.
     */
    
    public byte[] window;
    
    /** 
     * The underlying input stream that provides input.
     */
    
    InputStream input;

    /** 
     * Cursor position up to which no refill is needed.
     */
    
    int limit;

    /** 
     * End of file indicator.
     */
    
    boolean endOfInput;

    /** 
     * It is safe to match upto this location in the buffer.
     */
    
    int matchLimit;

    /** 
     * Offset in the window where the current data starts; the buffered bytes are
     * window[bufferStart .. bufferStart+filled-1].
     */
    
    public int bufferStart;

    /** 
     * Size of the window.
     */
    
    public int bufferSize;

    /** 
     * The current index to the buffer.
     */
    
    public int cursor;

    /** 
     * Number of filled bytes in the buffer.
     */
    
    public int filled;
    
    /**
     * Maximum length of the dictionary.
     */
    
    int dictSize;
    
    /** 
     * Maximum length of a single match.
     */
    
    int reserveSize;
    
    /** 
     * Shift the bytes in the buffer down so that only about dictSize bytes
     * before the cursor are kept.
     */
     
    public void slideWindow()
    {
        // Keeps dictSize + 1 bytes before the cursor. Example: bufferStart 0, cursor 5000 and
        // dictSize 4096 give offset 903; the bytes from 903 move to 0, and bufferStart becomes
        // -903, so bufferStart + cursor is 4097.
        int offset = bufferStart + cursor - dictSize;
        if(offset > 0)
        {
            offset--;
        }
        int count = bufferStart + filled - offset;
        for(int i = 0;i < count;i++)
        {
            window[i] = window[offset + i];
        }
        // cursor and filled are unchanged, and only bufferStart shifts, so bufferStart + index
        // still reaches the same bytes.
        bufferStart -= offset;
    }

    /** 
     * Fill as much of the buffer as possible. Should only be called immediately
     * after a slide.
     */
    
    public void fillBuffer() throws IOException
    {
        if (endOfInput)
        {
            return;
        }
        for(;;)
        {
            // The free space at the end of the window is bufferSize minus (bufferStart + filled).
            // read may return fewer bytes, so the loop repeats until the window is full or input
            // ends.
            int need = 0 - bufferStart + bufferSize - filled;
            if (need == 0)
                return;
            
            int bytesRead = input.read(window, bufferStart + filled, need);
            if (bytesRead== -1)
            {
                // At end of input, limit covers all filled bytes but is capped so bufferStart +
                // limit does not pass matchLimit.
                limit = filled;
                if (bufferStart + limit > matchLimit)
                    limit = matchLimit - bufferStart;
                endOfInput = true;
                return;
            }
            filled += bytesRead;
            // limit moves only when reserveSize bytes lie past the cursor, so a full-length match
            // never reads unfilled bytes.
            if (filled >= cursor + reserveSize)
                limit = filled - reserveSize;
        }
    }

    /** 
     * Completely drop the sliding window buffer.
     */
    
    void releaseBuffer()
    {
        window = null;
    }

    /** 
     * Initialize the object. The window holds the dictionary, the reserve
     * and the extra bytes; it is reallocated only when that total changes.
     */
    
    public void init(int mDict, int mReserve, int mExtra)
    {
        dictSize = mDict;
        reserveSize = mReserve;
        
        int total= dictSize + reserveSize + mExtra;
        // The existing array is reused without clearing when the total size is unchanged.
        if (window == null || bufferSize != total)
        {
            releaseBuffer();
            bufferSize = total;
            window = new byte[bufferSize];
        }
        // matchLimit equals dictSize + mExtra; the reserve at the end stays free for match
        // lookahead.
        matchLimit = bufferSize - reserveSize;
    }

    /** 
     * Set the InputStream that provides input for us.
     */
    
    public void setInputStream(InputStream mInput)
    {
        input = mInput;
    }

    /** 
     * Drop the InputStream, if we don't need any more input.
     */
    
    public void detachInput()
    {
        input = null; // Allow input to get GC'ed before read buffer
    }

    /** 
     * Reset for compressing the next file. The current position becomes
     * the real beginning of the file and the buffer is filled again.
     */
    
    public void reset() throws IOException
    {
        bufferStart = 0;
        cursor = 0;
        filled = 0;
        endOfInput = false;
        fillBuffer();
    }

    /** 
     * Advance to the next byte.
     */
    
    public void advance() throws IOException
    {
        cursor++;
        // Sliding and refilling happen only once the cursor passes limit. Sliding also needs
        // bufferStart + cursor beyond matchLimit, which keeps offset in slideWindow positive when
        // mExtra is not negative.
        if (cursor > limit)
        {
            if (bufferStart + cursor > matchLimit)
                slideWindow();
            /* Matches won't try to go beyond the end of the
                * buffer.  So this is the last byte before an
                * incomplete match which must be handled in
                * fillBuffer().
                */
            fillBuffer();
        }
    }

    /** 
     * Return a byte from the buffer.
     * @param off The offset to the current position.
     */
    
    public byte peekByte(int off)
    {
        return window[bufferStart + cursor + off];
    }

    /** 
     * Find the real match length, given a candidate match distance and
     * the maximum usable match length.
     * @param off        the current position
     * @param matchDist  candidate match distance.
     * @param maxLen     maximum user match len.
     */
    
    public int getMatchLength(int off, int matchDist, int maxLen)
    {
        // After end of input, maxLen is cut to the bytes left from this position.
        if (endOfInput && cursor + off + maxLen > filled)
            maxLen = filled - (cursor+off);

        // A distance of 0 means the byte just before, hence the increment. The compare may overlap
        // the bytes being matched, so runs longer than the distance still match.
        matchDist++;
        int start1 = bufferStart + cursor + off;
        int len = 0;
        while (len < maxLen
                && window[start1+len]
                    == window[start1 + len - matchDist])
            len++;
        return len;
    }

    /** 
     * Return the number of useable bytes in the buffer.
     */
    
    public int available()
    {
        return filled - cursor;
    }

    /** 
     * Move the buffer start forward by n bytes, keeping the absolute cursor position.
     */
    
    public void skip(int n)
    {
        bufferStart += n;
        limit -= n;
        cursor -= n;
        filled -= n;
    }
    
    
}//end of class
