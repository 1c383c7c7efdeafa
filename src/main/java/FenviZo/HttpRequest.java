package FenviZo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * What to send and how to connect: URL, headers, body and the connection's settings ProxyServer,
 * ProxyPort, ProxyUser, ProxyPassword, SSLServerCert ("*" accepts any certificate and host name,
 * otherwise the certificate text or file given, or the JVM's trust when empty) and Timeout
 * (seconds, 0 for none).
 */
public class HttpRequest {
  private static final Map<String, HttpClient> CLIENTS = new ConcurrentHashMap<String, HttpClient>();

  private final Object owner;
  private final ComponentBase settings;
  private final Hashtable<String, String> headers = new Hashtable<String, String>();
  private String url;
  private OutputStream outputStream;
  private boolean chunked = true;
  private int logLimit;
  private byte[] body;

  public HttpRequest(Object owner, ComponentBase settings) {
    this.owner = owner;
    this.settings = settings;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  /** The response body is written to this stream instead of being parsed or collected. */
  public void setOutputStream(OutputStream outputStream) {
    this.outputStream = outputStream;
  }

  public void setAuthorization(String authorization) {
    headers.put("Authorization", authorization);
  }

  public void addHeader(String name, String value) {
    if (value != null) headers.put(name, value);
  }

  /** Adds every value of each header; several values of one name are joined with ", ". */
  public void addHeaders(Hashtable<String, String[]> more) {
    for (Map.Entry<String, String[]> e : more.entrySet()) {
      if (e.getValue() != null && e.getValue().length > 0) headers.put(e.getKey(), String.join(", ", e.getValue()));
    }
  }

  /** The request is always sent with its length known; the flag is kept for callers. */
  public void setChunked(boolean chunked) {
    this.chunked = chunked;
  }

  public void setContentType(String contentType) {
    headers.put("Content-Type", contentType);
  }

  /** The live header table: name to value. */
  public Hashtable<String, String> getHeaders() {
    return headers;
  }

  /** The most characters of a request body written to the log; 0 for no limit. */
  public void setLogLimit(int logLimit) {
    this.logLimit = logLimit;
  }

  String getUrl() {
    return url;
  }

  OutputStream getOutputStream() {
    return outputStream;
  }

  int getLogLimit() {
    return logLimit;
  }

  /** A body set by a MultipartBody; it replaces the post data of the call. */
  void setBody(byte[] body) {
    this.body = body;
  }

  byte[] getBody() {
    return body;
  }

  String getSetting(String name) {
    return settings == null ? "" : settings.getProperty(name);
  }

  int getTimeoutSeconds() {
    return settings == null ? 60 : settings.getIntProperty("Timeout", 60);
  }

  /** Writes a log line through the owner (the connection) at the given verbosity level. */
  void log(int level, String message, Object... args) {
    ComponentBase logger = owner instanceof ComponentBase ? (ComponentBase) owner : settings;
    if (logger != null) logger.log(level, LogCategory.HTTP, message, args);
  }

  /** A client for these settings; clients are shared by requests with the same settings. */
  HttpClient getClient() throws ApiException {
    String proxyServer = getSetting("ProxyServer").trim();
    String proxyPort = getSetting("ProxyPort").trim();
    String proxyUser = getSetting("ProxyUser");
    String proxyPassword = getSetting("ProxyPassword");
    String cert = getSetting("SSLServerCert").trim();
    int timeout = getTimeoutSeconds();
    String key = proxyServer + "\n" + proxyPort + "\n" + proxyUser + "\n" + proxyPassword + "\n" + cert + "\n" + timeout;
    HttpClient client = CLIENTS.get(key);
    if (client != null) return client;
    HttpClient.Builder builder = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).followRedirects(HttpClient.Redirect.NEVER);
    if (timeout > 0) builder.connectTimeout(Duration.ofSeconds(timeout));
    if (!proxyServer.isEmpty()) {
      int port = PropertyHelper.toInt(proxyPort, 80);
      builder.proxy(ProxySelector.of(new InetSocketAddress(proxyServer, port)));
      if (!proxyUser.isEmpty()) {
        // Basic authentication to the proxy of an HTTPS tunnel is off in the JDK unless enabled.
        if (System.getProperty("jdk.http.auth.tunneling.disabledSchemes") == null)
          System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
        final PasswordAuthentication credentials = new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
        builder.authenticator(new Authenticator() {
          @Override
          protected PasswordAuthentication getPasswordAuthentication() {
            return getRequestorType() == RequestorType.PROXY ? credentials : null;
          }
        });
      }
    }
    if (!cert.isEmpty()) builder.sslContext(sslContext(cert));
    client = builder.build();
    CLIENTS.put(key, client);
    return client;
  }

  private static SSLContext sslContext(String cert) throws ApiException {
    try {
      TrustManager[] trust;
      if (cert.equals("*")) {
        trust = new TrustManager[] { new AcceptAll() };
      } else {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        int n = 0;
        for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(certificateBytes(cert)))) {
          store.setCertificateEntry("cert" + n++, c);
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        trust = factory.getTrustManagers();
      }
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, trust, new SecureRandom());
      return context;
    } catch (Exception e) {
      throw new ApiException(null, ErrorCategory.HTTP, "The SSLServerCert certificate cannot be used: " + PropertyHelper.errorMessage(e), e);
    }
  }

  /** The certificate from PEM text, from base64 text without its header lines, or from a file. */
  private static byte[] certificateBytes(String cert) throws IOException {
    if (cert.contains("-----BEGIN")) return cert.getBytes(StandardCharsets.US_ASCII);
    Path file = Path.of(cert);
    if (Files.isRegularFile(file)) return Files.readAllBytes(file);
    return ("-----BEGIN CERTIFICATE-----\n" + cert + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII);
  }

  /** Accepts every server certificate and, being an extended trust manager, every host name. */
  private static final class AcceptAll extends X509ExtendedTrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }
}
