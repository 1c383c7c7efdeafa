/*
 * Wraps a SecureClientComponent and passes its events to an optional SecureClientListener. The
 * constructor creates the component, queuing the given object or this wrapper, and sets defaults:
 * no keep-alive, empty session data, no session resume, strict mode on, ports 0, an empty host
 * name, protocol version 0, three retries and a timeout of 60. Sending, setting the protocol
 * version and reading settings rethrow MarkupException as UncheckedMarkupException.
 */
package FenviZo;

import javax.net.ssl.SSLSocket;

public class SecureSocketClient implements SecureClientComponentEvents {
  private SecureClientComponent protocol = null;
  /**
   * May be null, and then every event is dropped.
   */
  private SecureClientListener callback = null;

  public SecureSocketClient() {
    this(null);
  }

  public SecureSocketClient(SecureClientListener listener) {
    this(listener, null);
  }

  public SecureSocketClient(SecureClientListener listener, Object objectToQueue) {
    callback = listener;
    try {
      // The component reports its events back to this wrapper; when objectToQueue is null, the
      // wrapper itself is queued.
      protocol = new SecureClientComponent(this, objectToQueue == null ? this : objectToQueue);
      // Defaults are applied while the component is flagged as initializing.
      protocol.initializing = true;
      protocol.setKeepAlive(false);
      protocol.setSessionData(new byte[0]);
      protocol.setResumeSession(false);
      protocol.setStrictMode(true);
      protocol.setLocalPort(0);
      protocol.setHostName("");
      protocol.setRemotePort(0);
      protocol.setProtocolVersion(0);
      protocol.setRetryCount(3);
      protocol.setTimeout(60);
    } catch (MarkupException e) {
    }
    // Cleared outside the try, so initialisation ends even when a default setter throws.
    protocol.initializing = false;
  }

  public void sendCommand(String cmd) {
    try {
      protocol.send(new MarkupEvent(cmd));
    } catch (MarkupException e) {
      throw new UncheckedMarkupException(e);
    }
  }

  public void sendCommand(int type, String data, String param, String id) {
    try {
      protocol.send(new MarkupEvent(type, data, param, id));
    } catch (MarkupException e) {
      throw new UncheckedMarkupException(e);
    }
  }

  /**
   * Unlike in the constructor, a failure here is not ignored; it is rethrown unchecked.
   */
  public void setProtocolVersion(int version) {
    try {
      protocol.setProtocolVersion(version);
    } catch (MarkupException e) {
      throw new UncheckedMarkupException(e);
    }
  }

  /**
   * Returns the component's SSLSocket directly, with no exception handling.
   */
  public SSLSocket getSocket() {
    return protocol.getSocket();
  }

  public String readValue(String key) {
    try {
      return protocol.readSetting(key);
    } catch (MarkupException e) {
      throw new UncheckedMarkupException(e);
    }
  }

  /**
   * Each event method forwards its arguments unchanged to the listener, and only when one exists.
   */
  @Override
  public void onError(int code, String text) {
    if (callback != null) {
      callback.errorOccurred(code, text);
    }
  }

  @Override
  public void onConnectionInfo(String serverList, int serverPort, String socksHostList) {
    if (callback != null) {
      callback.connectionInfo(serverList, serverPort, socksHostList);
    }
  }

  @Override
  public void onSessionData(byte[] sessionBytes, boolean init) {
    if (callback != null) {
      callback.sessionData(sessionBytes, init);
    }
  }

  @Override
  public void onNotice(int code, String text) {
    if (callback != null) {
      callback.notice(code, text);
    }
  }

  @Override
  public void onClosed(int errorCode, String statusCode) {
    if (callback != null) {
      callback.closed(errorCode, statusCode);
    }
  }

  @Override
  public void onReady() {
    if (callback != null) {
      callback.ready();
    }
  }

  @Override
  public void onServerCertificate(byte[] value, String data, String params, String id, boolean[] state) {
    if (callback != null) {
      callback.serverCertificateReceived(value, data, params, id, state);
    }
  }

  @Override
  public void onStatus(String msg) {
    if (callback != null) {
      callback.statusReported(msg);
    }
  }
}
