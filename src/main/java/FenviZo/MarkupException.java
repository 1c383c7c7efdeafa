package FenviZo;

/**
 * An error with a numeric code, raised by the key, cipher and document helpers. It is unchecked, so
 * it can leave methods that declare no exception, such as OutputStream overrides.
 */
public class MarkupException extends RuntimeException {
  private final int code;

  public MarkupException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  /** The message of an exception, or its class name when it has none. */
  public static String messageOf(Exception error) {
    String message = error.getMessage();
    return message != null ? message : error.getClass().getName();
  }
}
