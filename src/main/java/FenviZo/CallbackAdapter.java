/*
 * Wraps a ParserEngine and relays each of its callbacks to an optional ResultListener. The
 * constructor builds and configures the parser with events suppressed and switches them back on at
 * the end. query passes a source string to the parser and returns its result. Every callback is
 * dropped silently when no listener is set, and parser failures surface as
 * UncheckedMarkupException.
 */
package FenviZo;

public class CallbackAdapter implements ParserCallback {

    private ParserEngine parser = null;

    private ResultListener listener = null;

    public CallbackAdapter() {

        this(null);
    }

    /**
     * Creates an adapter that forwards the parser events to the given listener.
     *
     * @param listener
     *            a listener which is invoked during parse operation
     */
    public CallbackAdapter(ResultListener listener) {

        this(listener, null);
    }

    public CallbackAdapter(ResultListener listener, Object document) {

        this.listener = listener;

        try {
            // When no document is given, the adapter itself is passed as the document argument.
            parser = new ParserEngine(this, document == null ? this : document);
            // Events stay off while namespace handling, mode and timeout are configured.
            parser.suppressEvents = true;
            parser.setNamespaceAware(false);
            parser.setMode(0);
            parser.setTimeout(60);
        } catch (MarkupException ex) {
            // A failed setup is rethrown unchecked, as query does, so no half-built adapter is used.
            throw new UncheckedMarkupException(ex);
        }

        // Re-enabled only after setup has succeeded, so callbacks can reach the listener from the
        // first query on.
        parser.suppressEvents = false;
    }

    public String query(String source) {

        try {
            return parser.parse(source);
        } catch (MarkupException ex) {
            // The checked parser error is rethrown unchecked, so callers of query need no throws
            // clause.
            throw new UncheckedMarkupException(ex);
        }
    }

    @Override
    public void onWarning(int errorLevel, String message) {

        // Forwarding is skipped whenever listener is null, as it is after the no-argument
        // constructor.
        if (listener != null) {
            listener.onWarning(errorLevel, message);
        }
    }

    @Override
    public void onMessage(int line, String text, String scope) {

        if (listener != null) {
            listener.onMessage(line, text, scope);
        }
    }

    @Override
    public void onEntry(int eventCode, String address, int offset, String text, boolean async) {

        if (listener != null) {
            listener.onEntry(eventCode, address, offset, text, async);
        }
    }

    @Override
    public void onData(String address, int offset, byte[] buffer, String key, String url,
            String type, boolean[] flags) {

        if (listener != null) {
            listener.onData(address, offset, buffer, key, url, type, flags);
        }
    }

    @Override
    public void onStatus(String statusText, int statusCode, String key) {

        if (listener != null) {
            listener.onStatus(statusText, statusCode, key);
        }
    }
}
