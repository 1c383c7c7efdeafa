/*
 * Wraps a ClientComponent and passes its events on to an optional ClientListener. The constructor
 * creates the component, queuing either the given object or this wrapper, and sets defaults: no
 * keep-alive, empty hosts and credentials, ports 0, no SSL and a timeout of 60. The send methods
 * and readValue call the component and rethrow its MarkupException as an UncheckedMarkupException.
 */
package FenviZo;

public class ForwardingClient implements ClientComponentEvents {
  private ClientComponent protocol = null;
  /**
   * May be null, and then every event is dropped.
   */
  private ClientListener callback = null;

  public ForwardingClient() {
    this(null);
  }

  public ForwardingClient(ClientListener listener) {
    this(listener, null);
  }

  public ForwardingClient(ClientListener listener, Object objectToQueue) {
    callback = listener;
    try {
      // The component reports its events back to this wrapper; when objectToQueue is null, the
      // wrapper itself is queued.
      protocol = new ClientComponent(this, objectToQueue == null ? this : objectToQueue);
      // Defaults are applied while the component is flagged as initializing.
      protocol.initializing = true;
      protocol.setKeepAlive(false);
      protocol.setLocalHost("");
      protocol.setLocalPort(0);
      protocol.setRemoteHost("");
      protocol.setUseSsl(false);
      protocol.setUser("");
      protocol.setPassword("");
      protocol.setRemotePort(0);
      protocol.setTimeout(60);
    } catch (MarkupException e) {
    }
    // Cleared after the try, so the flag is reset even when a default setter throws.
    protocol.initializing = false;
  }

  public void sendCommand(String cmd) {
    try {
      protocol.send(new MarkupEvent(cmd));
    } catch (MarkupException e) {
      throw new UncheckedMarkupException(e);
    }
  }

  /**
   * Builds a MarkupEvent from a type, data, parameters and id, then sends it.
   */
  public void sendCommand(int type, String data, String params, String id) {
    try {
      protocol.send(new MarkupEvent(type, data, params, id));
    } catch (MarkupException e) {
      throw new UncheckedMarkupException(e);
    }
  }

  public String readValue(String key) {
    try {
      return protocol.readSetting(key);
    } catch (MarkupException e) {
      throw new UncheckedMarkupException(e);
    }
  }

  /**
   * Each event method forwards its arguments unchanged to the matching listener method, and only
   * when a listener exists.
   */
  @Override
  public void onStateChanged(int status) {
    if (callback != null) {
      callback.stateChanged(status);
    }
  }

  @Override
  public void onError(int code, String description) {
    if (callback != null) {
      callback.errorOccurred(code, description);
    }
  }

  @Override
  public void onMessage(int sequenceNum, String data, String id) {
    if (callback != null) {
      callback.messageReceived(sequenceNum, data, id);
    }
  }

  @Override
  public void onProgress(int id, long size, long written, int percentage) {
    if (callback != null) {
      callback.progressMade(id, size, written, percentage);
    }
  }

  @Override
  public void onServerCertificate(byte[] bytes, String data, String params, String id, boolean[] streamState) {
    if (callback != null) {
      callback.serverCertificateReceived(bytes, data, params, id, streamState);
    }
  }

  @Override
  public void onStatus(String msg) {
    if (callback != null) {
      callback.statusReported(msg);
    }
  }

  @Override
  public void onEnd(int length) {
    if (callback != null) {
      callback.ended(length);
    }
  }

  @Override
  public void onTransfer(int bytesWritten, long totalBytesWritten, int numBytes, byte[] data) {
    if (callback != null) {
      callback.dataTransferred(bytesWritten, totalBytesWritten, numBytes, data);
    }
  }
}
