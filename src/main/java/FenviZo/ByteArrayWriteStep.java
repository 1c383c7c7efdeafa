package FenviZo;

/**
 * The <code>ByteArrayWriteStep</code> class represents a {@code WriteStep}
 * operation that encodes a value and writes the resulting bytes to the
 * output of its context.
 */
final class ByteArrayWriteStep extends WriteStep {

    private final ValueSource value;

    /**
     * Constructs a {@code ByteArrayWriteStep} instance.
     *
     * @param init     initializes this {@code WriteStep} with the attributes
     *                 common to all {@code WriteStep} descendants.
     * @param value    the value to encode and write
     */
    public ByteArrayWriteStep(WriteStepInit init, ValueSource value) {
        super(init);
        this.value = value;
    }

    @Override
    public void execute() throws RuntimeException {
        // The charset and format are read from the context at execution time, not when the step is
        // built.
        byte[] valueBytes = ValueEncoder.encode(context.getCharset(), value, context.getFormat());

        // The whole encoded array is written in one call.
        context.getOutput().write(valueBytes, 0, valueBytes.length);
    }

    @Override
    public long getTotalLength() {
        // the length is not known before encoding
        return -1;
    }
}
