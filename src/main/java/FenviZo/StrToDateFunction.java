/*
 * Implements STRTODATE, a two-argument SQL function that returns a TIMESTAMP by parsing the first
 * argument's text with the second as the format through DateUtil.parse. A null first argument, or
 * any exception from parsing, yields null instead of an error.
 */
package FenviZo;

import java.sql.Types;

public class StrToDateFunction extends SqlFunction {
    public StrToDateFunction() {
        super("STRTODATE", Types.TIMESTAMP, 2, 2);
    }

    @Override
    public Object evaluate(EvaluationContext context, Object[] args) throws Exception {
        this.checkArguments(args);
        if(this.isNull(args[0])) {
            return null;
        } else {
            String text = ValueConverter.toText(args[0], "");
            String format = ValueConverter.toText(args[1], "");

            try {
                return DateUtil.parse(text, format);
            } catch (Exception e) {
                return null;
            }
        }
    }
}
