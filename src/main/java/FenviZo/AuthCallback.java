package FenviZo;

import java.util.List;

/**
 * Called by the OAuth flow once it holds an access token: applyAccessToken sends the request
 * again with it.
 */
public interface AuthCallback {
  void applyAccessToken() throws ApiException;

  List<JsonRecord> fetchRows() throws Exception;
}
