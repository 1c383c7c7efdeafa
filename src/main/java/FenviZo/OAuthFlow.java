package FenviZo;

/**
 * Gets the connection an OAuth access token and hands it to the callback, which repeats the
 * request with it. The token comes from the OAuthAccessToken property.
 */
public class OAuthFlow {

  private final ComponentBase connection;
  private final AuthCallback callback;

  public OAuthFlow(ComponentBase connection, AuthCallback callback) {
    this.connection = connection;
    this.callback = callback;
  }

  public void run(boolean interactive) throws Exception {
    if (PropertyHelper.isNullOrEmpty(connection.getProperty("OAuthAccessToken"))) {
      throw BulkException.create(196611, ErrorCategory.OAUTH, "You must provide the OAuth access token. Refer to the help documentation to obtain the access token.");
    }
    callback.applyAccessToken();
  }
}
