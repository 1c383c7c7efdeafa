package FenviZo;

/**
 * The tag is fixed. The format code is picked from the payload length when serialized: 255 bytes
 * gives 193, and 256 gives 209.
 */
class FrameWriter extends FrameBase {

    public FrameWriter() {

        this.setTag(encodeTag(116L));
        setFormat(193);
    }

    @Override
    public byte[] toBytes() {

        // payloads longer than 255 bytes need the wider format code
        setFormat((getPayload().length <= 255) ? 193 : 209);

        return super.toBytes();
    }
}
