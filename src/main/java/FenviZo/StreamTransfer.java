/*
 * Copies the stream bound as input into the stream bound as output, passing the length reported by
 * input slot 0 to a new StreamCopier along with any non-empty data set beforehand.
 */
package FenviZo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class StreamTransfer extends TaskBase
{
    private InputStream input;
    private OutputStream output;
    private byte[] data;

    public StreamTransfer()
    {
        super(0x30101L);
    }

    @Override
    public void writeOutput() throws ProcessException
    {
        getOutputSlot(0).check();
        long size = getInputSlot(0).getLength();

        try
        {
            StreamCopier copier = new StreamCopier();

            // Optional data is handed to the copier before the transfer
            if (data != null && data.length > 0)
            {
                copier.setData(data);
            }

            // Input and output are only assigned in bindInput and bindOutput, so both bindings
            // must happen before writeOutput runs.
            copier.copy(input, output, size);
        }
        catch (IOException e)
        {
            // Copy failures are wrapped so callers only deal with ProcessException.
            throw new ProcessException(e);
        }
    }

    @Override
    public void setData(byte[] data)
    {
        this.data = data;
    }

    @Override
    public void bindInput(int id, ResponseReader reader) throws ProcessException
    {
        super.bindInput(id, reader);
        input = reader.getInputStream();
    }

    @Override
    public void bindOutput(int id, ResponseWriter writer) throws ProcessException
    {
        super.bindOutput(id, writer);
        output = writer.getOutputStream();
    }
}
