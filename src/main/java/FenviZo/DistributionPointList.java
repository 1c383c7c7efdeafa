/*
 * Holds a list of DistributionPoint items under tag 48. The list writes them into a scratch
 * buffer, applies the tag to that buffer and then passes its bytes to the caller's writer.
 */
package FenviZo;

class DistributionPointList extends SequenceBase
{
    public DistributionPointList()
    {
        this.tag = 48;
    }

    @Override

    public void writeTo(DerWriter writer) throws MarkupException
    {
        DerWriter buffer = new DerWriter();
        for (int i = 0; i < items.size(); i++)
        {
            // Any item of another type stops the write with error 222, before anything reaches the
            // caller's writer.
            if (!(items.get(i) instanceof DistributionPoint))
            {
                throw new MarkupException(222, "Type validation error in DistributionPoints.");
            }
            ((DistributionPoint)items.get(i)).writeTo(buffer);
        }
        buffer.writeTag(tag);
        writer.write(buffer.toByteArray());
    }


    @Override
    protected Element createElement() {
        return new DistributionPoint();
    }
}
