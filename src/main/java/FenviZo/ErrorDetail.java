package FenviZo;

/**
 * The category, code and message of an error still to be thrown.
 */
public class ErrorDetail {
  private final ErrorCategory category;
  private final int code;
  private final String message;

  public ErrorDetail(ErrorCategory category, int code, String message) {
    this.category = category;
    this.code = code;
    this.message = message;
  }

  public ErrorCategory getCategory() {
    return category;
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }
}
