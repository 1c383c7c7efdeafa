package FenviZo;

/**
 * An error after which the same request may be sent again, once the retry delay has passed
 * (0 when the server gave no usable wait time).
 */
public class RetryableException extends ApiException {
  private int retryDelay;

  public RetryableException(ErrorDetail detail, Throwable cause) {
    super(String.valueOf(detail.getCode()), detail.getCategory(), detail.getMessage(), cause);
  }

  /** Milliseconds to wait before retrying. */
  public int getRetryDelay() {
    return retryDelay;
  }

  void setRetryDelay(int millis) {
    this.retryDelay = millis;
  }
}
