package FenviZo;

/**
 * A handler the engine runs for one request: it reads its inputs from the context and sends
 * requests or emits rows through it.
 */
public interface OperationHandler {
  void execute(RequestConfig config) throws ApiException;

  /** A short text about the handler for logs; may be null. */
  String getDescription();
}
