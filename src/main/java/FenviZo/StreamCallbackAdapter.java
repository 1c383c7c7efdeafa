package FenviZo;

/**
 * Passes the events of a StreamCallback on to a StreamListener and gives access to the
 * lookup of an internal engine.
 */

public class StreamCallbackAdapter implements StreamCallback
{
    /**
     * Handles the internal processing
     */

    private ZlibEngine engine = null;

    /**
     * Instance of a StreamListener
     */

    private StreamListener listener = null;

    /**
     * Creates an adapter without a listener.
     */

    public StreamCallbackAdapter ()
    {
        this(null);
    }

    /**
     * Instantiates a StreamCallbackAdapter that wraps the specified StreamListener.
     *
     * @param listener Instance of a StreamListener that actually handles the events.
     */

    public StreamCallbackAdapter (StreamListener listener)
    {
        this(listener,null);
    }

    /**
     * Instantiates a StreamCallbackAdapter that wraps the specified StreamListener.
     *
     * @param listener Instance of a StreamListener that actually handles the events.
     * @param streamState State object handed to the engine; this adapter if null.
     */

    public StreamCallbackAdapter (StreamListener listener, Object streamState)
    {
        this.listener = listener;

        try
		{
            // The engine reports back to this adapter. Its state object defaults to the adapter
            // when none is given.
            this.engine =
                new ZlibEngine(this,
                               (((streamState == null)) ? this : streamState));

            // Callbacks stay suppressed while the engine is configured, and they are re-enabled
            // below.
            this.engine.suppressCallbacks = true;
            this.engine.setAutoFlush(false);
            this.engine.setDictionary("");
            this.engine.setPrefix("");
            this.engine.setSuffix("");
            this.engine.setCharset("");
        }
        catch(MarkupException ex)
        {
            // Initialization errors are rethrown unchecked, as lookupString does.
            throw new UncheckedMarkupException(ex);
        }

        // Re-enabled once configuration succeeded.
        this.engine.suppressCallbacks = false;
    }

    /**
     * Looks up the string value associated with an identifier.
     *
     * @param idString The identifier string to look up
     * @return String value associated with the specified identifier
     */

    public String lookupString (String idString)
    {
        try
		{
            return engine.lookup(idString);
        }
		catch(MarkupException ex)
		{
            // The checked exception is wrapped because this method declares none.
            throw new UncheckedMarkupException(ex);
        }
    }

    @Override
    public void onEvent(int eventId, String strValue, byte[] byteValue)
    {
        // Without a listener, events are dropped silently.
        if (listener != null)
        {
            listener.onEvent(eventId, strValue, byteValue);
        }
    }

    @Override
    public void onSignal(int signalId)
    {
        if (listener != null)
        {
            listener.onSignal(signalId);
        }
    }
}
