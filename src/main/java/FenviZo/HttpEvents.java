package FenviZo;

/**
 * Listener of an HttpCall. Only onTransfer is raised by HttpCall: direction 1 for each chunk of
 * the response body, with the bytes so far and the percentage (-1 when the length is unknown).
 */
public interface HttpEvents {
  void onError(int code, String description);

  void onConnectionInfo(String host, int port, String info);

  void onNotice(int code, String text);

  void onStateChanged(int state);

  void onClosed(int code, String description);

  void onHeader(String field, String value);

  void onMessage(int code, String text, String detail);

  void onRedirect(String location, boolean[] accept);

  void onSetCookie(String name, String value, String expires, String domain, String path, boolean secure);

  void onServerCertificate(byte[] certEncoded, String subject, String issuer, String status, boolean[] accept);

  void onStatus(String statusLine);

  void onEnd(int statusCode);

  void onLog(String message, int level, String type);

  void onTransfer(int direction, long bytesSoFar, int percent, byte[] chunk);
}
