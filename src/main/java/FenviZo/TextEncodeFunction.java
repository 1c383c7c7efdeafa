/*
 * Implements the two-argument SQL function TEXT_ENCODE, returning the text's bytes in the named
 * charset as a BINARY value.
 */
package FenviZo;

import java.nio.charset.Charset;
import java.sql.Types;

/**
 * Encode a string for a specified character set.
 * <p>
 * TEXT_ENCODE(String text, String charset)
 * </p>
 */
public class TextEncodeFunction
        extends SqlFunction {

    public TextEncodeFunction() {
        super("TEXT_ENCODE", Types.BINARY, 2, 2);
    }

    @Override
    public Object evaluate(EvaluationContext context, Object[] args)
            throws Exception {
        checkArguments(args);

        // A null text or charset gives an empty byte array rather than SQL null.
        if (isNull(args[0]) || isNull(args[1])) {
            return new byte[0];
        }
        if (!(args[0] instanceof String)) {
            throw ApiErrors.create(327684, "TEXT_ENCODE requires a String as the first input.");
        }

        if (args[1] instanceof char[]) {
            // A charset name given as char[] is turned into a String first; it also replaces the
            // caller's array element.
            args[1] = new String((char[])args[1]);
        }

        if (!(args[1] instanceof String)) {
            throw ApiErrors.create(327684, "TEXT_ENCODE requires a Charset name as the second input.");
        }

        // Charset.forName throws for an illegal or unsupported name, and that exception reaches
        // the caller.
        Charset charset = Charset.forName((String)args[1]);
        return new ByteEncoder().encode(args[0], charset, new byte[0]);
    }
}
