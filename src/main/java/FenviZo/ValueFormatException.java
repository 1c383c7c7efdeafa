package FenviZo;

/**
 * Unchecked error for text that does not have the expected form, such as a non-numeric value
 * given where a number is required.
 */
public class ValueFormatException extends RuntimeException {

  public ValueFormatException(String message) {
    super(message);
  }

  public ValueFormatException(String message, Throwable cause) {
    super(message, cause);
  }
}
