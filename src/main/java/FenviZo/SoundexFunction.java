/*
 * Implements SQL SOUNDEX on a single argument. The code keeps the first character in upper case,
 * then appends digits for the coded consonants that follow, stops after four characters and pads
 * the result with zeros.
 */
package FenviZo;

import java.sql.Types;

public class SoundexFunction extends SqlFunction
{
    public SoundexFunction()
    {
        super("SOUNDEX", Types.VARCHAR, 1, 1);
    }
    @Override
    public Object evaluate(EvaluationContext context, Object[] args) throws Exception
    {
        if(!checkArguments(args, true))
        {
            return null;
        }
        char c;
        // An empty string gives "0000" directly.
        if(args[0] instanceof String && ((String) args[0]).length() == 0)
        {
            return "0000";
        }
        String text = ValueConverter.toText(args[0],null).toUpperCase();
        String out = ""+text.charAt(0);
        // Letters outside the switch, such as vowels, add nothing, and repeated codes are each
        // appended; for example, "BOBBY" gives "B11", then "B110".
        for(int i = 1;i < text.length() && out.length() < 4;i++)
        {
            c = text.charAt(i);
            switch(c)
            {
                case 'B':
                case 'F':
                case 'P':
                case 'V':
                        out += '1';
                        break;
                case 'G':
                case 'J':
                case 'Q':
                case 'Z':
                case 'S':
                case 'X':
                case 'K':
                case 'C':
                        out += '2';
                        break;
                case 'D':
                case 'T':
                        out += 3;
                        break;
                case 'L':
                        out += 4;
                        break;
                case 'N':
                case 'M':
                        out += 5;
                        break;
                case 'R':
                        out += 6;
                        break;
            }
        }
        // Shorter codes are padded with zeros to four characters, for example "L" becomes "L000".
        while(out.length() < 4)
        {
            out += '0';
        }
        return out;
    }
}
