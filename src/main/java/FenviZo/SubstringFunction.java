/*
 * SQL SUBSTRING over text with a 1-based start and an optional length, taking two or three
 * arguments and returning VARCHAR.
 */
package FenviZo;

import java.sql.Types;

public class SubstringFunction extends SqlFunction
{
    public SubstringFunction()
    {
        super("SUBSTRING", Types.VARCHAR, 2, 3);
    }

    @Override
    public Object evaluate(EvaluationContext context, Object[] args) throws Exception
    {
        if (!checkArguments(args, true))
            return null;

        String s = ValueConverter.toText(args[0], null);
        // Example: "abcdef", 3, 2 gives start 2 and "cd". A start of 0 or less counts as 1, a
        // start past the end gives "", and an overlong length is clipped.
        int start = ValueConverter.toInt(args[1], 0) - 1;
        if (start < 0) // Do not let a negative param go in
            start = 0;
        if (start >= s.length())
            return "";

        int len = s.length() - start;
        if(args.length > 2)
        {
            len = ValueConverter.toInt(args[2], 0);
        }

        if (len < 0)
            throw ApiErrors.create("Function", "You must specify a positive number for the length.", new Object[0]);
        return s.substring(start, Math.min(s.length(), start + len));
    }
}
