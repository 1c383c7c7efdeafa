/*
 * Wraps a FileSessionCore that reports its events back to this object, passing along an owner
 * object or, when none is given, this wrapper itself. The constructor sets default settings while
 * the core's initializing flag is on and then clears the flag. getSetting reads a config value,
 * and onCode forwards codes to the listener when one is set.
 */
package FenviZo;

public class FileSessionWrapper implements FileSessionEvents {

    private FileSessionCore client = null;
    private FileSessionListener listener = null;

    public FileSessionWrapper() {
        this(null);
    }

    public FileSessionWrapper(FileSessionListener listener) {
        this(listener, null);
    }

    public FileSessionWrapper(FileSessionListener listener, Object ownerObj) {
        this.listener = listener;
        try {
            client = new FileSessionCore(this, ownerObj == null ? this : ownerObj);
            client.initializing = true;
            client.setTraceEnabled(false);
            client.setLocalFile("");
            client.setRemoteFile("");
            client.setRemotePath("");
            client.setTransferMode(0);
            client.setPermissions("0755");
            client.setOverwrite(false);
            client.setConcurrency(1);
        } catch (MarkupException e) {
        }
        client.initializing = false;
    }

    public String getSetting(String settingname) {
        try {
            return client.config(settingname);
        } catch (MarkupException e) {
            // The checked MarkupException is rethrown as an unchecked one.
            throw new UncheckedMarkupException(e);
        }
    }

    @Override
    public void onCode(int code) {
        if (listener != null) {
            listener.onCode(code);
        }
    }

}
