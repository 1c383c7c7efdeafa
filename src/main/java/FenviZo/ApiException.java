package FenviZo;

/**
 * A driver error: a message with a code (the CRM's or the driver's own number) and a category.
 * It is checked, so every handler declares it.
 */
public class ApiException extends Exception {
  private final String code;
  private final ErrorCategory category;
  private boolean reported = true;

  public ApiException(String code, String message) {
    this(code, null, message, null);
  }

  public ApiException(String code, ErrorCategory category, String message, Throwable cause) {
    super(message, cause);
    this.code = code;
    this.category = category;
  }

  /** The error code as text, for example "196611" or the CRM's "INVALID_DATA"; may be null. */
  public String getCode() {
    return code;
  }

  public ErrorCategory getCategory() {
    return category;
  }

  /** Whether the error should still be reported (logged) when it reaches the statement. */
  public boolean isReported() {
    return reported;
  }

  public void setReported(boolean reported) {
    this.reported = reported;
  }
}
