/*
 * Decodes a response made of an integer status and an optional data block, and turns the status
 * into a readable message. Status stays -1, and responseData null, until decode reads them.
 */
package FenviZo;

class OcspResponse
{
    public int status             ;
    public ResponseData  responseData = null;
    public byte[]         encodedData = Bytes.EMPTY;

    public OcspResponse ()
    {
        status = -1;
    }

    public void decode(ChunkReader reader)
    {
        reader.start();
        reader.enterSequence();

        status = reader.readInt();

        // Response data is read only when the optional element carries tag 160; any other tag is
        // left unread.
        if (reader.hasOptionalTag())
        {
            int tag = reader.peekTag();
            if (tag == 160)
            {
                reader.skipTag(tag);
                responseData = new ResponseData();
                responseData.decode(reader);
                reader.exitTag();
            }
        }

        reader.exitSequence();
        // Whatever reader.readBytes returns after the sequence is closed is kept in encodedData.
        encodedData = reader.readBytes();
    }

    public String getStatusMessage()
    {
        // Codes 0 to 3, 5 and 6 have messages; 4, the initial -1 and any other value fall to the
        // default text.
        switch (status)
        {
            case 0: return "OK";
            case 1: return "Illegal confirmation request";
            case 2: return "Internal error in issuer";
            case 3: return "Try again later";
            case 5: return "Must sign the request";
            case 6: return "Request unauthorized";
            default: return "Unknown response status: " + status;
        }
    }
}
