package FenviZo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Gets the connection an OAuth access token and hands it to the callback, which repeats the
 * request with it. The token comes from the OAuthAccessToken property.
 *
 * With InitiateOAuth=OFF (the default) that is all: an empty token is the error 196611 and any
 * error of the request reaches the caller. With REFRESH or GETANDREFRESH the tokens kept in the
 * file at OAuthSettingsLocation fill the OAuth properties the connection leaves empty; a missing
 * or timed-out token (OAuthTokenTimestamp + OAuthExpiresIn) is refreshed before the request, and
 * when the CRM answers 401 "invalid oauth token" the token is refreshed with OAuthRefreshToken
 * and the request is sent once more. GETANDREFRESH also trades an OAuthVerifier (the code the
 * sign-in page returned to CallbackURL) for tokens when there is neither an access nor a refresh
 * token. New tokens are set on the connection and written to the settings file.
 *
 * The sign-in server is the accounts host of the Region: https://accounts.zoho.DOMAIN with
 * /oauth/v2/auth (the page the user signs in on; its URL is only built) and /oauth/v2/token
 * (reached through the driver's HTTP client, so ProxyServer and SSLServerCert apply).
 */
public class OAuthFlow {

  /** Asked for when the connection gives no Scope: read and write access to modules, settings, users and org. */
  static final String DEFAULT_SCOPE = "ZohoCRM.modules.ALL,ZohoCRM.settings.ALL,ZohoCRM.users.ALL,ZohoCRM.org.ALL";

  /** Names of the token values: connection properties and keys of the settings file. */
  private static final String[] TOKEN_PROPERTIES = {"OAuthAccessToken", "OAuthRefreshToken", "OAuthExpiresIn", "OAuthTokenTimestamp"};

  private static final String NO_TOKEN = "You must provide the OAuth access token. Refer to the help documentation to obtain the access token.";

  /** Steps of a statement that send requests with the connection's access token. */
  public interface TokenUse<T> {
    T run() throws ApiException;
  }

  private final ComponentBase connection;
  private final AuthCallback callback;

  public OAuthFlow(ComponentBase connection, AuthCallback callback) {
    this.connection = connection;
    this.callback = callback;
  }

  /**
   * Runs the callback's request with the access token; see the class comment for what each
   * InitiateOAuth value adds. interactive is not used: no browser is ever opened.
   */
  public void run(boolean interactive) throws Exception {
    if (!refreshes()) {
      if (PropertyHelper.isNullOrEmpty(connection.getProperty("OAuthAccessToken"))) {
        throw ApiErrors.create(196611, ErrorCategory.OAUTH, NO_TOKEN);
      }
      callback.applyAccessToken();
      return;
    }
    String token;
    synchronized (connection) {
      prepareToken();
      token = connection.getProperty("OAuthAccessToken");
    }
    if (PropertyHelper.isNullOrEmpty(token)) {
      throw ApiErrors.create(196611, ErrorCategory.OAUTH, NO_TOKEN);
    }
    try {
      callback.applyAccessToken();
    } catch (ApiException e) {
      if (!isInvalidToken(e)) throw e;
      synchronized (connection) {
        if (PropertyHelper.isNullOrEmpty(connection.getProperty("OAuthRefreshToken"))) throw e;
        // Another statement of the connection may have refreshed it meanwhile.
        if (PropertyHelper.isEqual(token, connection.getProperty("OAuthAccessToken"))) {
          connection.log(2, LogCategory.EXECUTION, "The access token was refused ({0}); refreshing it.", PropertyHelper.errorMessage(e));
          refreshAccessToken(connection.getProperty("OAuthRefreshToken"));
        }
      }
      callback.applyAccessToken();
    }
  }

  /**
   * Runs steps of a statement (metadata reads and the requests of its handler) through run: with
   * InitiateOAuth REFRESH or GETANDREFRESH a refused token is refreshed and the steps run once
   * more; with OFF they just run.
   */
  public static <T> T withToken(ComponentBase connection, TokenUse<T> use) throws ApiException {
    if (!refreshes(connection)) return use.run();
    ArrayList<T> result = new ArrayList<T>(1);
    AuthCallback steps = new AuthCallback() {
      @Override
      public void applyAccessToken() throws ApiException {
        result.clear();
        result.add(use.run());
      }

      @Override
      public java.util.List<JsonRecord> fetchRows() {
        return null;
      }
    };
    try {
      new OAuthFlow(connection, steps).run(false);
    } catch (Exception e) {
      throw ErrorUtil.wrap(e);
    }
    return result.get(0);
  }

  /** Whether an error is the CRM refusing the access token: 401 "invalid oauth token" (262147), at any depth. */
  public static boolean isInvalidToken(Throwable error) {
    for (Throwable e = error; e != null; e = e.getCause() == e ? null : e.getCause()) {
      if (e instanceof ApiException) {
        String code = ((ApiException) e).getCode();
        if (PropertyHelper.isEqual(code, "262147") || PropertyHelper.equalsIgnoreCase(code, "INVALID_TOKEN")) return true;
      }
      if (PropertyHelper.contains(e.getMessage(), "invalid oauth token", true)) return true;
    }
    return false;
  }

  // ------------------------------------------------------------------------------------ the sign-in server

  /** https://accounts.zoho.DOMAIN for the connection's Region (US: com, Europe: eu ...). */
  public String getAccountsUrl() {
    return "https://accounts.zoho." + RegionResolver.domainFor(connection.getProperty("Region"));
  }

  /**
   * The URL of the sign-in page: the user signs in there and the browser is sent to the callback
   * URL with ?code=... (the verifier). Empty callback and scope arguments take CallbackURL and
   * Scope; state, when given, comes back with the code.
   */
  public String getAuthorizationUrl(String callbackUrl, String scope, String state) throws ApiException {
    String clientId = requireClientId();
    String callback = PropertyHelper.defaultIfEmpty(callbackUrl, connection.getProperty("CallbackURL"));
    String scopes = PropertyHelper.defaultIfEmpty(PropertyHelper.defaultIfEmpty(scope, connection.getProperty("Scope")), DEFAULT_SCOPE);
    StringBuilder url = new StringBuilder(getAccountsUrl()).append("/oauth/v2/auth?response_type=code");
    url.append("&client_id=").append(PropertyHelper.urlEncode(clientId));
    url.append("&scope=").append(PropertyHelper.urlEncode(scopes));
    if (!PropertyHelper.isNullOrEmpty(callback)) url.append("&redirect_uri=").append(PropertyHelper.urlEncode(callback));
    url.append("&access_type=offline&prompt=consent");
    if (!PropertyHelper.isNullOrEmpty(state)) url.append("&state=").append(PropertyHelper.urlEncode(state));
    return url.toString();
  }

  /**
   * Trades a verifier (the code from the sign-in page) for an access and a refresh token; the
   * callback URL must be the one the code was issued for. The tokens are set on the connection and,
   * with InitiateOAuth on, written to the settings file. Returns the token endpoint's answer
   * (access_token, refresh_token, expires_in ...).
   */
  public JsonRecord getAccessToken(String verifier, String callbackUrl) throws ApiException {
    if (PropertyHelper.isNullOrEmpty(verifier)) {
      throw new ApiException("OAUTH", ErrorCategory.OAUTH, "OAuthVerifier is required to get an access token: open the URL of GetOAuthAuthorizationUrl, sign in and pass the code sent to the callback URL.", null);
    }
    StringBuilder form = new StringBuilder("grant_type=authorization_code");
    form.append("&client_id=").append(PropertyHelper.urlEncode(requireClientId()));
    form.append("&client_secret=").append(PropertyHelper.urlEncode(connection.getProperty("OAuthClientSecret")));
    String callback = PropertyHelper.defaultIfEmpty(callbackUrl, connection.getProperty("CallbackURL"));
    if (!PropertyHelper.isNullOrEmpty(callback)) form.append("&redirect_uri=").append(PropertyHelper.urlEncode(callback));
    form.append("&code=").append(PropertyHelper.urlEncode(verifier));
    JsonRecord answer = requestToken(form.toString());
    storeTokens(answer);
    return answer;
  }

  /**
   * Gets a new access token with a refresh token (the answer has no new refresh token: the given
   * one stays in use). Stored like getAccessToken; returns the token endpoint's answer.
   */
  public JsonRecord refreshAccessToken(String refreshToken) throws ApiException {
    if (PropertyHelper.isNullOrEmpty(refreshToken)) {
      throw new ApiException("OAUTH", ErrorCategory.OAUTH, "OAuthRefreshToken is required to refresh the access token.", null);
    }
    StringBuilder form = new StringBuilder("grant_type=refresh_token");
    form.append("&refresh_token=").append(PropertyHelper.urlEncode(refreshToken));
    String clientId = connection.getProperty("OAuthClientId");
    if (!PropertyHelper.isNullOrEmpty(clientId)) form.append("&client_id=").append(PropertyHelper.urlEncode(clientId));
    String secret = connection.getProperty("OAuthClientSecret");
    if (!PropertyHelper.isNullOrEmpty(secret)) form.append("&client_secret=").append(PropertyHelper.urlEncode(secret));
    JsonRecord answer = requestToken(form.toString());
    if (PropertyHelper.isNullOrEmpty(answer.get("refresh_token"))) answer.set("refresh_token", refreshToken);
    storeTokens(answer);
    return answer;
  }

  /**
   * POSTs a form to /oauth/v2/token through the driver's HTTP client. The server reports a bad
   * code or client with status 200 and {"error": ...}; that, or an answer without access_token,
   * is thrown.
   */
  private JsonRecord requestToken(String form) throws ApiException {
    HttpRequest request = new HttpRequest(connection, connection);
    request.setUrl(getAccountsUrl() + "/oauth/v2/token");
    request.setContentType("application/x-www-form-urlencoded");
    request.addHeader("Accept", "application/json");
    HttpCall call = new HttpCall(request);
    call.setPostData(form);
    String text;
    try {
      text = new ResponseCollector().readResponse(call, "post");
    } catch (ApiException e) {
      throw new ApiException(e.getCode(), ErrorCategory.OAUTH, "The OAuth token request failed: " + PropertyHelper.errorMessage(e), e);
    } finally {
      call.close();
    }
    JsonRecord answer = new JsonRecord();
    try {
      JsonTransformer reader = new JsonTransformer(null);
      reader.setStreaming(true);
      reader.parse(text, "/json");
      if (!reader.getRecords().isEmpty()) answer = reader.getRecords().get(0);
    } catch (ApiException e) {
      // Not JSON: reported below as an answer without a token.
    }
    String error = answer.get("error");
    if (!PropertyHelper.isNullOrEmpty(error) || PropertyHelper.isNullOrEmpty(answer.get("access_token"))) {
      String detail = PropertyHelper.defaultIfEmpty(error, text.length() > 300 ? text.substring(0, 300) : text);
      throw new ApiException(PropertyHelper.defaultIfEmpty(error, "OAUTH"), ErrorCategory.OAUTH, "The OAuth token request failed: " + detail, null);
    }
    return answer;
  }

  /** Sets the tokens of an answer on the connection and, with InitiateOAuth on, writes them to the settings file. */
  private void storeTokens(JsonRecord answer) {
    connection.setProperty("OAuthAccessToken", answer.get("access_token"));
    if (!PropertyHelper.isNullOrEmpty(answer.get("refresh_token"))) connection.setProperty("OAuthRefreshToken", answer.get("refresh_token"));
    connection.setProperty("OAuthExpiresIn", PropertyHelper.defaultIfEmpty(answer.get("expires_in"), ""));
    connection.setProperty("OAuthTokenTimestamp", String.valueOf(System.currentTimeMillis()));
    connection.log(2, LogCategory.EXECUTION, "Got a new OAuth access token; it expires in {0} s.", PropertyHelper.defaultIfEmpty(answer.get("expires_in"), "?"));
    if (refreshes()) saveSettings();
  }

  // ------------------------------------------------------------------------------------ before a request

  private boolean refreshes() {
    return refreshes(connection);
  }

  private static boolean refreshes(ComponentBase connection) {
    String mode = connection.getProperty("InitiateOAuth").trim();
    return PropertyHelper.equalsIgnoreCase(mode, "REFRESH") || PropertyHelper.equalsIgnoreCase(mode, "GETANDREFRESH");
  }

  /**
   * Fills empty OAuth properties from the settings file, then gets a token when there is none
   * (refresh token, or with GETANDREFRESH the verifier) or when the kept one has timed out.
   */
  private void prepareToken() throws ApiException {
    loadSettings();
    String token = connection.getProperty("OAuthAccessToken");
    String refreshToken = connection.getProperty("OAuthRefreshToken");
    if (PropertyHelper.isNullOrEmpty(token) && PropertyHelper.isNullOrEmpty(refreshToken)
        && PropertyHelper.equalsIgnoreCase(connection.getProperty("InitiateOAuth").trim(), "GETANDREFRESH")
        && !PropertyHelper.isNullOrEmpty(connection.getProperty("OAuthVerifier"))) {
      getAccessToken(connection.getProperty("OAuthVerifier"), null);
    } else if (!PropertyHelper.isNullOrEmpty(refreshToken) && (PropertyHelper.isNullOrEmpty(token) || timedOut())) {
      refreshAccessToken(refreshToken);
    }
  }

  /** Whether OAuthTokenTimestamp (epoch ms) plus OAuthExpiresIn (s) is less than a minute ahead; unknown is not. */
  private boolean timedOut() {
    long stamp;
    long seconds;
    try {
      stamp = Long.parseLong(connection.getProperty("OAuthTokenTimestamp").trim());
      seconds = Long.parseLong(connection.getProperty("OAuthExpiresIn").trim());
    } catch (NumberFormatException e) {
      return false;
    }
    return seconds > 0 && System.currentTimeMillis() >= stamp + (seconds - 60) * 1000;
  }

  // ------------------------------------------------------------------------------------ the settings file

  /**
   * The file at OAuthSettingsLocation: %APPDATA% is the APPDATA environment value, or the user's
   * home where there is none; backslashes are path separators.
   */
  File settingsFile() {
    String location = connection.getProperty("OAuthSettingsLocation").trim();
    if (location.isEmpty()) return null;
    if (location.toUpperCase().contains("%APPDATA%")) {
      String appData = System.getenv("APPDATA");
      if (PropertyHelper.isNullOrEmpty(appData)) appData = System.getProperty("user.home");
      location = PropertyHelper.replaceIgnoreCase(location, "%APPDATA%", appData.replace("\\", "/"));
    }
    if (File.separatorChar == '/') location = location.replace('\\', '/');
    return new File(location);
  }

  /** The refresh token kept in the settings file, or "". */
  String keptRefreshToken() {
    File file = settingsFile();
    if (file == null || !file.isFile()) return "";
    Properties kept = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      kept.load(in);
    } catch (IOException e) {
      return "";
    }
    return kept.getProperty("OAuthRefreshToken", "");
  }

  /** Values of the settings file for the OAuth properties the connection leaves empty; no file, nothing. */
  private void loadSettings() {
    File file = settingsFile();
    if (file == null || !file.isFile()) return;
    Properties kept = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      kept.load(in);
    } catch (IOException e) {
      connection.log(1, LogCategory.EXECUTION, "Could not read the OAuth settings file {0}: {1}", file, PropertyHelper.errorMessage(e));
      return;
    }
    for (String name : TOKEN_PROPERTIES) {
      String value = kept.getProperty(name);
      if (!PropertyHelper.isNullOrEmpty(value) && PropertyHelper.isNullOrEmpty(connection.getProperty(name))) connection.setProperty(name, value);
    }
  }

  /** Writes the connection's token values to the settings file (properties text), readable by its owner only where it can be. */
  private void saveSettings() {
    File file = settingsFile();
    if (file == null) return;
    Properties kept = new Properties();
    for (String name : TOKEN_PROPERTIES) kept.setProperty(name, connection.getProperty(name));
    try {
      File dir = file.getAbsoluteFile().getParentFile();
      if (dir != null) dir.mkdirs();
      try (OutputStream out = new FileOutputStream(file)) {
        kept.store(out, "OAuth settings of the ZohoCRM driver");
      }
      try {
        java.nio.file.Files.setPosixFilePermissions(file.toPath(), java.nio.file.attribute.PosixFilePermissions.fromString("rw-------"));
      } catch (UnsupportedOperationException | IOException ignored) {
        // Not a POSIX file system.
      }
    } catch (IOException e) {
      // The new token is still used by this connection.
      connection.log(1, LogCategory.EXECUTION, "Could not write the OAuth settings file {0}: {1}", file, PropertyHelper.errorMessage(e));
    }
  }

  /** The value of an input of a procedure, by any of its names ignoring case, or "". */
  static String input(RequestConfig config, String... names) {
    JsonRecord inputs = config.newRecord();
    for (String name : names) {
      for (String key : inputs.getKeys()) {
        if (key.equalsIgnoreCase(name) && !PropertyHelper.isNullOrEmpty(inputs.get(key))) return inputs.get(key);
      }
    }
    return "";
  }

  /** Emits the one row of a token procedure: the access token, the refresh token and the expiry in seconds. */
  static void emitTokens(RequestConfig config, JsonRecord answer) {
    config.setValue("OAuthAccessToken", answer.get("access_token"));
    config.setValue("OAuthRefreshToken", answer.get("refresh_token"));
    config.setValue("ExpiresIn", answer.get("expires_in"));
    config.emitRow();
  }

  /** The connection a procedure runs on. */
  static ComponentBase connectionOf(RequestConfig config) {
    return (ComponentBase) config.getObject("connection");
  }

  private String requireClientId() throws ApiException {
    String clientId = connection.getProperty("OAuthClientId");
    if (PropertyHelper.isNullOrEmpty(clientId)) {
      throw new ApiException("OAUTH", ErrorCategory.OAUTH, "OAuthClientId is required: set it to the client id of your OAuth application.", null);
    }
    return clientId;
  }
}
