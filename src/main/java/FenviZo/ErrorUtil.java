package FenviZo;

/**
 * Turns any failure into an ApiException and reads the parts of one.
 */
public final class ErrorUtil {

  private ErrorUtil() {
  }

  /** The error itself when it is an ApiException, else an ApiException with it as cause. */
  public static ApiException wrap(Throwable error) {
    if (error instanceof ApiException) return (ApiException) error;
    return new ApiException(null, null, error.getMessage() != null ? error.getMessage() : error.toString(), error);
  }

  public static String codeOf(ApiException error) {
    return error.getCode();
  }

  public static String messageOf(ApiException error) {
    return error.getMessage();
  }

  /** A new error with the detail's category, code and message, caused by the given one. */
  public static ApiException withDetail(ErrorDetail detail, ApiException cause) {
    return new ApiException(String.valueOf(detail.getCode()), detail.getCategory(), detail.getMessage(), cause);
  }

  /** An error after which the request may be sent again. */
  public static RetryableException wrapRetryable(ErrorDetail detail, ApiException cause) {
    return new RetryableException(detail, cause);
  }

  public static void setRetryDelay(RetryableException error, int millis) {
    error.setRetryDelay(millis);
  }
}
