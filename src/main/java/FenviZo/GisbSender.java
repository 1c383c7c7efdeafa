/*
 * Front end over a GisbSenderCore. The constructor creates the core with this object as its event
 * target and an owner object, or itself when none is given, and loads default settings while the
 * core's initializing flag is on. The header methods add MarkupEvent entries to the core and
 * getSetting reads a config value; all three turn MarkupException into an unchecked exception.
 * Each event callback forwards its arguments unchanged to the listener and does nothing when no
 * listener was given.
 */
package FenviZo;

public class GisbSender implements GisbSenderEvents {

    private GisbSenderCore engine = null;
    private GisbSenderListener listener = null;

    public GisbSender() {
        this(null);
    }

    public GisbSender(GisbSenderListener listener) {
        this(listener, null);
    }

    public GisbSender(GisbSenderListener listener, Object ownerObj) {
        this.listener = listener;
        // A MarkupException while loading defaults is ignored, and construction still ends by
        // clearing the initializing flag.
        try {
            engine = new GisbSenderCore(this, ownerObj == null ? this : ownerObj);
            engine.initializing = true;
            engine.setTraceEnabled(false);
            engine.setFrom("");
            engine.setTo("");
            engine.setCompress(false);
            engine.setVersion("1.6");
            engine.setMessageId("");
            engine.setEdiData(new byte[0]);
            engine.setReceiptOptions("signed-receipt-protocol=optional, pgp-signature; signed-receipt-micalg=optional, sha1, md5");
            engine.setReceiptDeliveryOption("");
            engine.setReceiptType("gisb-acknowledgement-receipt");
            engine.setRequestBody(new byte[0]);
            engine.setSignData(false);
            engine.setSigningAlgorithm(0);
            engine.setLogDirectory("");
            engine.setTimeout(60);
            engine.setUrl("");
            engine.setDescription("IPWorks EDI GISBSender Component - www.nsoftware.com");

        } catch (MarkupException e) {
        }
        engine.initializing = false;
    }

    /**
     * Adds the header as one event built from its raw text.
     */
    public void addHeader(String headerText) {
        try {
            engine.addEvent(new MarkupEvent(headerText));
        } catch (MarkupException e) {
            throw new UncheckedMarkupException(e);
        }
    }

    /**
     * Adds a header as an event built from a line number, name, value and extra info.
     */
    public void addHeaderEntry(int linenumber, String elemname, String elemvalue, String eleminfo) {
        try {
            engine.addEvent(new MarkupEvent(linenumber, elemname, elemvalue, eleminfo));
        } catch (MarkupException e) {
            throw new UncheckedMarkupException(e);
        }
    }

    public String getSetting(String settingname) {
        try {
            return engine.config(settingname);
        } catch (MarkupException e) {
            throw new UncheckedMarkupException(e);
        }
    }

    @Override
    public void onWarning(int warningCode, String description) {
        if (listener != null) {
            listener.onWarning(warningCode, description);
        }
    }

    @Override
    public void onError(int errorCode, String description) {
        if (listener != null) {
            listener.onError(errorCode, description);
        }
    }

    @Override
    public void onProgress(int partsTotal, String partname) {
        if (listener != null) {
            listener.onProgress(partsTotal, partname);
        }
    }

    @Override
    public void onHeader(String field, String value) {
        if (listener != null) {
            listener.onHeader(field, value);
        }
    }

    @Override
    public void onData(String headers, byte[] data) {
        if (listener != null) {
            listener.onData(headers, data);
        }
    }

    /**
     * The eof array is passed on by reference, so any values the listener writes into it are seen
     * by the caller.
     */
    @Override
    public void onSignedReceipt(byte[] data, String mic, String micalg, String headers, boolean[] eof) {
        if (listener != null) {
            listener.onSignedReceipt(data, mic, micalg, headers, eof);
        }
    }

    @Override
    public void onMessage(String message) {
        if (listener != null) {
            listener.onMessage(message);
        }
    }

    @Override
    public void onRawData(int type, long offset, int len, byte[] data) {
        if (listener != null) {
            listener.onRawData(type, offset, len, data);
        }
    }

}
