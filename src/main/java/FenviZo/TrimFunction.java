/*
 * Evaluates SQL TRIM. evaluate checks the arguments, reads the mode, picks the character set and
 * value by argument count, and handles the null and empty cases before handing off to one of three
 * static scanners. Each scanner treats the characters as a set and moves a start or end index past
 * characters found in it. It takes a substring only if something was removed.
 */
package FenviZo;

import java.sql.Types;

/**
 * SQL TRIM(mode, [characters,] value), where mode is LEADING, TRAILING or BOTH and the comparison
 * uses PropertyHelper.equalsIgnoreCase.
 */
public class TrimFunction extends SqlFunction {

    /**
     * Plain int mode codes, compared only against one another in evaluate.
     */
    private static int MODE_LEADING = 0;
    private static int MODE_TRAILING = 1;
    private static int MODE_BOTH = 2;

    public TrimFunction() {
        super("TRIM", Types.VARCHAR, 1, 3);
    }

    @Override
    public Object evaluate(EvaluationContext ctx, Object[] params) throws Exception {
        if (!checkArguments(params, true)) {
            return null;
        }

        String value = null;
        String listVal = " ";
        int modeVal = MODE_BOTH;

        // The mode is always the first argument, and any text other than the three modes, in any
        // letter case, raises the error.
        String modeString = ValueConverter.toText(params[0], null);
        if (PropertyHelper.equalsIgnoreCase("LEADING", modeString)) {
            modeVal = MODE_LEADING;
        } else if (PropertyHelper.equalsIgnoreCase("TRAILING", modeString)) {
            modeVal = MODE_TRAILING;
        } else if (PropertyHelper.equalsIgnoreCase("BOTH", modeString)) {
            modeVal = MODE_BOTH;
        } else {
            throw ApiErrors.create("Function", "The first parameter of function TRIM is invalid. The possible values are 'LEADING', 'TRAILING' or 'BOTH'.", new Object[0]);
        }

        // Two arguments give the value, and three give the character list followed by the value.
        // With one argument the value stays null and the result is null.
        if (params.length == 2) {
            value = ValueConverter.toText(params[1], null);
        } else if (params.length == 3) {
            listVal = ValueConverter.toText(params[1], null);
            value = ValueConverter.toText(params[2], null);
        }

        // A null character list gives a null result. An empty one removes nothing, because the
        // scanners' inner loops never find a match.
        if (listVal == null) {
            return null;
        }

        if (PropertyHelper.isNullOrEmpty(value)) {
            return value;
        }

        if (modeVal == MODE_LEADING) {
            return trimLeading(listVal, value);
        } else if (modeVal == MODE_TRAILING) {
            return trimTrailing(listVal, value);
        }

        return trimBoth(listVal, value);
    }

    private static String trimBoth(String characters, String text) {
        char[] trimCharacters = characters.toCharArray();
        boolean removed = true;
        int start = 0;
        int end = text.length();

        // Example: trimBoth("xy", "xyaxy") moves start to 2 past x and y, then end from 5 to 3,
        // giving "a".
        while ((start < end) && removed) {
            removed = false;

            for (int i = 0; i < trimCharacters.length; i++) {
                if (text.charAt(start) == trimCharacters[i]) {
                    removed = true;
                    start++;
                    break;
                }
            }
        }

        removed = true;
        // The end scan stops at start, so a text made only of trim characters becomes empty and no
        // character is checked twice.
        while ((end > start) && removed) {
            removed = false;

            for (int i = 0; i < trimCharacters.length; i++) {
                if (text.charAt(end - 1) == trimCharacters[i]) {
                    removed = true;
                    end -= 1;
                    break;
                }
            }

            if (!removed) {
                break;
            }
        }

        // The original string is returned when neither index moved.
        if ((start > 0) || (end < text.length())) {
            return text.substring(start, end);
        }

        return text;
    }

    private static String trimLeading(String characters, String text) {
        char[] trimCharacters = characters.toCharArray();
        boolean removed = true;
        int start = 0;
        int end = text.length();

        // Example: trimLeading(" ", "  ab ") stops at index 2 and returns "ab ".
        while ((start < end) && removed) {
            removed = false;

            for (int i = 0; i < trimCharacters.length; i++) {
                if (text.charAt(start) == trimCharacters[i]) {
                    removed = true;
                    start++;
                    break;
                }
            }
        }

        if (start > 0) {
            return text.substring(start, end);
        }
        return text;
    }

    private static String trimTrailing(String characters, String text) {
        char[] trimCharacters = characters.toCharArray();
        boolean removed = true;
        int start = 0;
        int end = text.length();

        // Only end moves, so start stays 0 and the substring keeps the front of the text
        // unchanged.
        while ((end > start) && removed) {
            removed = false;

            for (int i = 0; i < trimCharacters.length; i++) {
                if (text.charAt(end - 1) == trimCharacters[i]) {
                    removed = true;
                    end -= 1;
                    break;
                }
            }
        }

        if (end < text.length()) {
            return text.substring(start, end);
        }
        return text;
    }
}
