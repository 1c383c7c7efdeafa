package FenviZo;

/**
 * EXEC GetOAuthAuthorizationUrl [CallbackUrl='...'] [, Scope='...'] [, State='...']: the URL of the
 * sign-in page of the Region's accounts host (/oauth/v2/auth) for OAuthClientId, with the scope and
 * callback URL (inputs, else the Scope and CallbackURL properties). The URL is only built, not
 * opened; the code the page sends to the callback URL is the verifier of GetOAuthAccessToken.
 * Output: one row with URL.
 */
public class GetOAuthAuthorizationUrlAction implements OperationHandler {

  @Override
  public void execute(RequestConfig config) throws ApiException {
    OAuthFlow flow = new OAuthFlow(OAuthFlow.connectionOf(config), null);
    String url = flow.getAuthorizationUrl(OAuthFlow.input(config, "CallbackUrl", "CallbackURL", "redirect_uri"),
        OAuthFlow.input(config, "Scope"), OAuthFlow.input(config, "State"));
    config.setValue("URL", url);
    config.emitRow();
  }

  @Override
  public String getDescription() {
    return "Gets the URL of the OAuth sign-in page.";
  }
}
