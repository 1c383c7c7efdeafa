/*
 * Encodes frames with one shared codec; encodeFrame stores the frame's bytes in payload, then
 * resets the frame for reuse.
 */
package FenviZo;

class FrameEncoder {

    public FrameCodec encoder;

    public byte[] payload;

    public FrameEncoder() {
        encoder = new FrameCodec();
        payload = SharedConstants.DEFAULT_BYTES;
    }

    public void encodeFrame(Frame frame, int frameType) {
        frame.setType(frameType);
        encoder.encode(frame);
        payload = frame.toBytes();
        frame.reset();
    }

}
