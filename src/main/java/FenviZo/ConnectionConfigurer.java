package FenviZo;

/**
 * Fills a request's parameters from the connection: the OAuth access token, the Region and the
 * log Verbosity.
 */
public class ConnectionConfigurer {

  public ConnectionConfigurer() {
  }

  public void configure(RequestConfig context, ComponentBase connection, JsonRecord params) {
    params.set("token", connection.getProperty("OAuthAccessToken"));
    params.set("region", connection.getProperty("Region"));
    params.set("verbosity", connection.getProperty("Verbosity"));
  }
}
