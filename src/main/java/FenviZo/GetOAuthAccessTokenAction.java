package FenviZo;

/**
 * EXEC GetOAuthAccessToken [Verifier='...'] [, CallbackUrl='...']: trades the verifier (the code
 * the sign-in page sent to the callback URL; input Verifier or OAuthVerifier, else the OAuthVerifier
 * property) for tokens at the Region's accounts host (/oauth/v2/token). The tokens are set on the
 * connection and, with InitiateOAuth REFRESH or GETANDREFRESH, written to OAuthSettingsLocation.
 * Output: one row with OAuthAccessToken, OAuthRefreshToken and ExpiresIn (seconds).
 */
public class GetOAuthAccessTokenAction implements OperationHandler {

  @Override
  public void execute(RequestConfig config) throws ApiException {
    ComponentBase connection = OAuthFlow.connectionOf(config);
    String verifier = PropertyHelper.defaultIfEmpty(OAuthFlow.input(config, "Verifier", "OAuthVerifier", "code"), connection.getProperty("OAuthVerifier"));
    JsonRecord answer = new OAuthFlow(connection, null).getAccessToken(verifier, OAuthFlow.input(config, "CallbackUrl", "CallbackURL", "redirect_uri"));
    OAuthFlow.emitTokens(config, answer);
  }

  @Override
  public String getDescription() {
    return "Gets an OAuth access token and refresh token for a verifier.";
  }
}
