package FenviZo;

/**
 * EXEC RefreshOAuthAccessToken [OAuthRefreshToken='...']: gets a new access token at the Region's
 * accounts host (/oauth/v2/token) with the refresh token (input, else the OAuthRefreshToken
 * property, else the one kept at OAuthSettingsLocation). Stored like GetOAuthAccessToken.
 * Output: one row with OAuthAccessToken, OAuthRefreshToken (the one used) and ExpiresIn (seconds).
 */
public class RefreshOAuthAccessTokenAction implements OperationHandler {

  @Override
  public void execute(RequestConfig config) throws ApiException {
    ComponentBase connection = OAuthFlow.connectionOf(config);
    OAuthFlow flow = new OAuthFlow(connection, null);
    String refreshToken = OAuthFlow.input(config, "OAuthRefreshToken", "RefreshToken");
    if (PropertyHelper.isNullOrEmpty(refreshToken)) refreshToken = connection.getProperty("OAuthRefreshToken");
    if (PropertyHelper.isNullOrEmpty(refreshToken)) refreshToken = flow.keptRefreshToken();
    OAuthFlow.emitTokens(config, flow.refreshAccessToken(refreshToken));
  }

  @Override
  public String getDescription() {
    return "Refreshes the OAuth access token.";
  }
}
