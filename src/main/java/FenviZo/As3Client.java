/*
 * Wraps an As3Protocol instance: connection settings, timeouts, logging and disconnects are
 * forwarded to it, while the transport and transfer events it raises come back here and are
 * relayed to an optional As3EventListener. The constructor builds the protocol with this client as
 * its callback target, turns logging on, sets mode 2, and sets the AS3-From, AS3-To and
 * AS3-Version header names used by the base class. Configuration goes through getProperty, which
 * handles a fixed set of names here or in the base class and hands every other name to the
 * protocol.
 */
package FenviZo;

public class As3Client extends SecureMessageBase implements TransportListener, TransferListener {
    /**
     * Created in the constructor and used by nearly every method; setLogEnabled is the only method
     * that guards against it being null.
     */
    As3Protocol protocol = null;
    private boolean initialized = false;
    private boolean pending = false;
    /**
     * Stays null when the constructor's first argument is not an As3EventListener; every callback
     * checks it and drops the event in that case.
     */
    private As3EventListener listener = null;

    public As3Client(Object listenerObj, Object owner) {
        super(new MessageDefaults(), owner);

        if (listenerObj instanceof As3EventListener) {
            this.listener = (As3EventListener) listenerObj;
        }

        // Passing this client as the protocol's callback target is what routes its log, error and
        // transfer events into the on* methods below.
        this.protocol = new As3Protocol(this, owner);

        // A MarkupException from either call is swallowed, so construction always finishes; if
        // setLogEnabled throws, setMode is skipped.
        try {
            this.protocol.setLogEnabled(true);
            this.protocol.setMode(2);
        }
        catch (MarkupException e) {
        }

        // These assignments replace the inherited header field names with the AS3 variants.
        this.fromHeaderName = "AS3-From";
        this.toHeaderName = "AS3-To";
        this.versionHeaderName = "AS3-Version";
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void sendCommand(String command) {
        this.processCommand(command);
    }

    @Override
    public void onLog(String tag, int level, String message) {
        if (this.listener != null) {
            this.listener.onLog(tag, level, message);
        }
    }

    @Override
    public void onError(int code, String message) {
        if (this.listener != null) {
            this.listener.onError(code, message);
        }
    }

    @Override
    protected String getProperty(ConfigProperty property) throws MarkupException {
        if (property.isNamed("SignatureType")) {
            if (property.isQuery()) {
                return this.getSignatureType();
            }

            this.setSignatureType(property.getString());

        } else if (property.isNamed("EncryptionType")) {
            if (property.isQuery()) {
                return this.getEncryptionType();
            }

            this.setEncryptionType(property.getString());

        } else if (property.isNamed("UseIPv6")) {
            if (property.isQuery()) {
                return "" + this.protocol.isUseIPv6();
            }

            this.protocol.setUseIPv6(property.getBoolean());

        } else if (property.isNamed("LogFilename")) {
            if (property.isQuery()) {
                return this.getLogFilename();
            }

            this.setLogFilename(property.getString());

        } else if (property.isNamed("Timeout")) {
            if (property.isQuery()) {
                return "" + this.protocol.getTimeout();
            }

            this.protocol.setTimeout(property.getInt());

        } else if (property.isNamed("MaskSensitiveData") || property.isNamed("MaskSensitive")) {
            if (property.isQuery()) {
                return "" + this.protocol.isMaskSensitive();
            }

            this.protocol.setMaskSensitive(property.getBoolean());

        } else if (property.isNamed("LogOptions")) {
            // These four names are delegated to SecureMessageBase, unlike unrecognized names,
            // which go to the protocol.
            super.getProperty(property);

        } else if (property.isNamed("LogDebug")) {
            super.getProperty(property);

        } else if (property.isNamed("RequireEncrypt")) {
            super.getProperty(property);

        } else if (property.isNamed("RequireSign")) {
            super.getProperty(property);

        } else {
            // Any unrecognized name goes to the protocol, and its result is returned directly for
            // both queries and assignments.
            return this.protocol.getProperty(property);
        }

        return "";
    }

    @Override
    public void disconnect() throws MarkupException {
        this.protocol.disconnect();
    }

    @Override
    void abortConnection() throws MarkupException {
        this.protocol.abortConnection();
    }

    public void setUser(String user) {
        this.protocol.setUser(user);
    }

    public void setDatabase(String database) {
        this.protocol.setDatabase(database);
    }

    public void setProxy(String proxy) throws MarkupException {
        this.protocol.setProxy(proxy);
    }

    @Override
    public int getTimeout() {
        return this.protocol.getTimeout();
    }

    @Override
    public void setTimeout(int timeout) {
        this.protocol.setTimeout(timeout);
    }

    @Override
    public void onEntry(String name, String type, boolean flag, long size, String detail) {
        if (this.listener != null) {
            this.listener.onEntry(name, type, flag, size, detail);
        }
    }

    @Override
    public void onProgress(int percent) {
        if (this.listener != null) {
            this.listener.onProgress(percent);
        }
    }

    @Override
    public void onData(String name, byte[] data) {
        if (this.listener != null) {
            this.listener.onData(name, data);
        }
    }

    @Override
    public void onServerError(int code, String message) {
        if (this.listener != null) {
            this.listener.onServerError(code, message);
        }
    }

    @Override
    public void onStatus(int status) {
        if (this.listener != null) {
            this.listener.onStatus(status);
        }
    }

    @Override
    public void onBlock(int id, long offset, int length, byte[] data) {
        if (this.listener != null) {
            this.listener.onBlock(id, offset, length, data);
        }
    }

    @Override
    public void onMessage(String message) {
        if (this.listener != null) {
            this.listener.onMessage(message);
        }
    }

    @Override
    public void onCertificate(byte[] cert, String subject, String issuer, String serial, boolean[] flags) {
        if (this.listener != null) {
            this.listener.onCertificate(cert, subject, issuer, serial, flags);
        }
    }

    public void setLogEnabled(boolean enabled) throws MarkupException {
        // The null guard allows this to be called whether or not the protocol field has been set.
        if (this.protocol != null) {
            this.protocol.setLogEnabled(enabled);
        }
    }

    @Override
    public void setTrace(MarkupEvent event) throws MarkupException {
        this.protocol.setTrace(event);
    }

    public void setMaxRetries(int retries) throws MarkupException {
        this.protocol.setMaxRetries(retries);
    }
}
