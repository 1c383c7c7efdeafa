/*
 * Implements STRING_COMPARE, an integer SQL function of two or three arguments that compares two
 * values as text; an optional third argument turns on case sensitivity.
 */
package FenviZo;

import java.sql.Types;


public class StringCompareFunction extends SqlFunction {

    public StringCompareFunction() {

        super("STRING_COMPARE", Types.INTEGER, 2, 3);
    }

    @Override
    public Object evaluate(EvaluationContext context, Object[] args) throws Exception {

        boolean caseSensitive = false;
        if (args.length > 2) {
            // The third argument is parsed as a boolean and defaults to false.
            caseSensitive = PropertyHelper.toBoolean((String) args[2], false);
        }

        // Nulls sort after non-null values: a null first argument gives 1, a null second gives -1,
        // and two nulls give 0.
        if (isNull(args[0]) && !isNull(args[1]))
            return 1;
        else if (!isNull(args[0]) && isNull(args[1]))
            return -1;
        else if (isNull(args[0]) && isNull(args[1]))
            return 0;

        if (caseSensitive)
            return PropertyHelper.compareStrings(ValueConverter.toText(args[0], ""),
                    ValueConverter.toText(args[1], ""), true);

        return PropertyHelper.compareStrings(ValueConverter.toText(args[0], ""),
                ValueConverter.toText(args[1], ""), false);
    }

}
