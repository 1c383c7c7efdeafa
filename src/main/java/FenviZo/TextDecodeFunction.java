package FenviZo;

import java.nio.charset.Charset;
import java.sql.Types;

public class TextDecodeFunction extends SqlFunction
{
    public TextDecodeFunction()
    {
        super("TEXT_DECODE", Types.VARCHAR, 2, 2);
    }

    /**
     * Performs the function
     * @param context Context for the evaluate
     * @param args Arguments to the function
     * @return The binary value decoded with the named charset, or 0 if an argument is missing
     */
    @Override
    public Object evaluate(EvaluationContext context, Object[] args) throws Exception
    {
        checkArguments(args);
        // A missing argument yields the number 0, not an empty string, and the type checks are
        // skipped.
        if (isNull(args[0]) || isNull(args[1])) {
            return 0;
        } else if (!(args[0] instanceof byte[])) {

            throw ApiErrors.create(
                    327684,
                    "TEXT_DECODE requires a binary array as the first input.");
        } else if (!(args[1] instanceof String)) {
            throw ApiErrors.create(
                    327684,
                    "TEXT_DECODE requires a Charset name as the second input.");

        } else {
            // An illegal or unsupported charset name makes Charset.forName throw, and that error
            // propagates. Malformed bytes are replaced, not rejected, by the String constructor.
            Charset charset = Charset.forName((String)args[1]);
            return new String ((byte []) args[0],charset);
        }
    }
}
