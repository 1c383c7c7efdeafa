/*
 * Wraps a MarkupParser set up with fixed settings and forwards every callback method to an
 * optional MarkupListener, dropping the call when no listener is set. parseString, addEntry and
 * getValue hand work to the parser and rethrow its checked MarkupException as an
 * UncheckedMarkupException, so callers need no throws clause. The listener is fixed at
 * construction.
 */
package FenviZo;

public class XmlStreamAdapter implements MarkupHandler {

    private MarkupParser parser = null;

    /**
     * May be null; every forwarding method checks it before each call.
     */
    private MarkupListener listener = null;

    public XmlStreamAdapter() {
        this(null);
    }

    public XmlStreamAdapter(MarkupListener listener) {
        this(listener, null);
    }

    public XmlStreamAdapter(MarkupListener listener, Object source) {
        this.listener = listener;

        try {
            // The adapter itself is passed first, and again as the source when no source is given.
            this.parser = new MarkupParser(this, source == null ? this : source);
            this.parser.configuring = true;
            // Validation and entity resolution are off, with no indent, an empty prefix, mode 0
            // and a timeout of 60.
            this.parser.setValidating(false);
            this.parser.setResolveEntities(false);
            this.parser.setIndentLevel(0);
            this.parser.setPrefix("");
            this.parser.setMode(0);
            this.parser.setTimeout(60);
        }
        catch (MarkupException ex) {
            // A failing setting aborts construction, so a caller never gets a partly configured
            // adapter.
            throw new UncheckedMarkupException(ex);
        }

        // Cleared once every setting is applied; a failed one is rethrown above.
        this.parser.configuring = false;
    }

    public void parseString(String parseText) {
        try {
            // The whole text goes to the parser as one event.
            this.parser.handle(new MarkupEvent(parseText));
        }
        catch (MarkupException ex) {
            throw new UncheckedMarkupException(ex);
        }
    }

    public void addEntry(int node, String name, String def, String type) {
        try {
            // The four values are packed into one event and handed to the parser.
            this.parser.handle(new MarkupEvent(node, name, def, type));
        }
        catch (MarkupException ex) {
            throw new UncheckedMarkupException(ex);
        }
    }

    public String getValue(String record) {
        try {
            // Returns whatever value the parser holds for this record; the adapter keeps no copy.
            return this.parser.getValue(record);
        }
        catch (MarkupException ex) {
            throw new UncheckedMarkupException(ex);
        }
    }

    /**
     * Without a listener this and every callback below returns doing nothing, so parsing still
     * runs but its events are lost.
     */
    @Override
    public void setFlag(boolean val) {
        if (this.listener != null) {
            this.listener.setFlag(val);
        }

    }

    @Override
    public void setFlags(boolean[] val) {
        if (this.listener != null) {
            this.listener.setFlags(val);
        }

    }

    @Override
    public void setIntString(int val1, String val2) {
        if (this.listener != null) {
            this.listener.setIntString(val1, val2);
        }

    }

    @Override
    public void setStringIntString(String val1, int val2, String val3) {
        if (this.listener != null) {
            this.listener.setStringIntString(val1, val2, val3);
        }

    }

    @Override
    public void setIntStringAlt(int val1, String val2) {
        if (this.listener != null) {
            this.listener.setIntStringAlt(val1, val2);
        }

    }

    @Override
    public void startDocument() {
        if (this.listener != null) {
            this.listener.startDocument();
        }

    }

    @Override
    public void endElement(int val1, String val2) {
        if (this.listener != null) {
            this.listener.endElement(val1, val2);
        }

    }

    @Override
    public void setIntStringPair(int val1, String val2, String val3) {
        if (this.listener != null) {
            this.listener.setIntStringPair(val1, val2, val3);
        }

    }

    /**
     * The arrays are passed on as they are, so the listener sees the same array objects.
     */
    @Override
    public void addBinary(byte[] val1, String val2, String val3, String val4, boolean[] val5) {
        if (this.listener != null) {
            this.listener.addBinary(val1, val2, val3, val4, val5);
        }

    }

    @Override
    public void characters(String val) {
        if (this.listener != null) {
            this.listener.characters(val);
        }

    }

    @Override
    public void endDocument() {
        if (this.listener != null) {
            this.listener.endDocument();
        }

    }

    @Override
    public void addLongBinary(long val1, byte[] val2) {
        // Forwarded in the same null-checked way as the other callbacks.
        if (this.listener != null) {
            this.listener.addLongBinary(val1, val2);
        }

    }
}
