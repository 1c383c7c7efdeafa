package FenviZo;

/**
 * Makes the driver's own errors from a message pattern: "{0}", "{1}" ... are filled from the
 * arguments. Every factory returns the exception for the caller to throw.
 */
public final class ApiErrors {

  private ApiErrors() {
  }

  /** An error with a code and a category. */
  public static ApiException create(int code, ErrorCategory category, String pattern, Object... args) {
    return new ApiException(String.valueOf(code), category, format(pattern, args), null);
  }

  /** An SQL error with a code. */
  public static ApiException create(int code, String pattern, Object... args) {
    return create(code, ErrorCategory.SQL, pattern, args);
  }

  /** An SQL error about the named input or columns (the detail), without a number. */
  public static ApiException create(String detail, String pattern, Object... args) {
    return new ApiException(detail, ErrorCategory.SQL, format(pattern, args), null);
  }

  /** Throws a message on again as it is, keeping the error it came from. */
  public static ApiException fromMessage(String message, ApiException cause) {
    return new ApiException(cause.getCode(), cause.getCategory(), message, cause);
  }

  static String format(String pattern, Object... args) {
    if (args == null || args.length == 0) return pattern;
    StringBuilder result = new StringBuilder();
    int i = 0;
    while (i < pattern.length()) {
      char c = pattern.charAt(i);
      int close = c == '{' ? pattern.indexOf('}', i) : -1;
      if (close > i + 1) {
        String number = pattern.substring(i + 1, close);
        if (number.length() < 6 && number.chars().allMatch(Character::isDigit) && Integer.parseInt(number) < args.length) {
          result.append(args[Integer.parseInt(number)]);
          i = close + 1;
          continue;
        }
      }
      result.append(c);
      i++;
    }
    return result.toString();
  }
}
