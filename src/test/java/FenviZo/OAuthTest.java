/*
 * Checks the three OAuth procedures and automatic token refresh by opening JDBC connections to the
 * CRM server whose port crm supplies and running statements through engine(c). open adds per-test
 * properties to a fixed client id and secret. value reads one cell of the first result row by
 * column name. Each test asserts on the returned token values and the connection's
 * OAuthAccessToken property; the refresh test also checks the settings file written in the
 * temporary directory.
 */
package FenviZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import RendaZa.ResultData;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The OAuth procedures (GetOAuthAuthorizationUrl, GetOAuthAccessToken, RefreshOAuthAccessToken)
 * against the sign-in stand-in, and the refresh of an expired access token with InitiateOAuth,
 * through the engine call below the licence check.
 */
class OAuthTest extends StandInTest {

  /**
   * JUnit fills this with a new temporary directory for each test; only the refresh test writes
   * its OAuth settings file here.
   */
  @TempDir
  Path dir;

  /**
   * The extra properties go after the fixed ones, so a test adds InitiateOAuth, tokens or callback
   * settings without repeating the proxy, certificate and client settings.
   */
  static Connection open(String more) throws SQLException {
    return DriverManager.getConnection("jdbc:zohocrm:ProxyServer=127.0.0.1;ProxyPort=" + crm.getPort()
        + ";SSLServerCert=*;UseDisplayNames=false;OAuthClientId=client-1;OAuthClientSecret=secret-1;" + more);
  }

  /** The value of a named column in the first row. */
  static String value(ResultData data, String column) {
    // Scans the columns in order, comparing names without case, and returns the first match's
    // value from row 0; an empty result would throw from rows.get(0) before the AssertionError
    // below is reached.
    for (int i = 0; i < data.columns.length; i++) {
      if (data.columns[i].name.equalsIgnoreCase(column)) return (String)data.rows.get(0)[i];
    }
    throw new AssertionError("no column " + column);
  }

  @Test
  void authorizationUrlHasClientIdScopeAndCallback() throws SQLException {
    // With InitiateOAuth=OFF the test drives the flow itself, so the URL comes only from the
    // procedure, built from the callback and scope set here.
    try (Connection c = open("InitiateOAuth=OFF;CallbackURL=http://localhost:33333/cb;Scope=ZohoCRM.modules.ALL")) {
      ResultData data = engine(c).execute("EXEC GetOAuthAuthorizationUrl State='s1'", List.of());
      String url = value(data, "URL");
      assertTrue(url.startsWith("https://accounts.zoho.com/oauth/v2/auth?"), url);
      assertTrue(url.contains("client_id=client-1"), url);
      assertTrue(url.contains("scope=ZohoCRM.modules.ALL"), url);
      // The callback must appear percent-encoded as a query value, so ':' becomes %3A and '/'
      // becomes %2F.
      assertTrue(url.contains("redirect_uri=http%3A%2F%2Flocalhost%3A33333%2Fcb"), url);
      assertTrue(url.contains("state=s1"), url);
    }
  }

  @Test
  void accessTokenForAVerifier() throws SQLException {
    try (Connection c = open("InitiateOAuth=OFF;CallbackURL=http://localhost:33333/cb;Region=Europe")) {
      // Verifier carries the authorization code to exchange; the exchange must succeed on a
      // connection set to Region=Europe.
      ResultData data = engine(c).execute("EXEC GetOAuthAccessToken Verifier='code-1'", List.of());
      assertTrue(value(data, "OAuthAccessToken").startsWith("1000.standin."), value(data, "OAuthAccessToken"));
      assertTrue(value(data, "OAuthRefreshToken").startsWith("1000.standin-refresh."), value(data, "OAuthRefreshToken"));
      assertEquals("3600", value(data, "ExpiresIn"));
      // The new token is the connection's now, and the CRM takes it.
      assertEquals(value(data, "OAuthAccessToken"), engine(c).getProperty("OAuthAccessToken"));
      assertFalse(engine(c).execute("SELECT Id FROM Leads LIMIT 1", List.of()).rows.isEmpty());
    }
  }

  @Test
  void refreshGivesANewAccessToken() throws SQLException {
    // Two refreshes on one connection must give different access tokens, while the refresh token
    // comes back unchanged as refresh-1.
    try (Connection c = open("InitiateOAuth=OFF;OAuthAccessToken=x;OAuthRefreshToken=refresh-1")) {
      ResultData first = engine(c).execute("EXEC RefreshOAuthAccessToken", List.of());
      ResultData second = engine(c).execute("EXEC RefreshOAuthAccessToken", List.of());
      assertTrue(value(first, "OAuthAccessToken").startsWith("1000.standin."), value(first, "OAuthAccessToken"));
      assertNotEquals(value(first, "OAuthAccessToken"), value(second, "OAuthAccessToken"));
      assertEquals("refresh-1", value(second, "OAuthRefreshToken"));
    }
  }

  @Test
  void expiredTokenIsRefreshedOnceWithRefreshAndRefusedWithOff() throws Exception {
    Path settings = dir.resolve("oauth.txt");
    // With REFRESH the first query meets the rejected token 'expired', the driver gets a new one
    // with the refresh token and the query still returns rows; the new token is also written to
    // the file named by OAuthSettingsLocation.
    try (Connection c = open("InitiateOAuth=REFRESH;OAuthAccessToken=expired;OAuthRefreshToken=refresh-1;OAuthSettingsLocation=" + settings)) {
      assertFalse(engine(c).execute("SELECT Id, Last_Name FROM Leads LIMIT 3", List.of()).rows.isEmpty());
      String token = engine(c).getProperty("OAuthAccessToken");
      assertTrue(token.startsWith("1000.standin."), token);
      // The file must hold the line OAuthAccessToken= followed by exactly the token the connection
      // now uses.
      assertTrue(Files.readString(settings).contains("OAuthAccessToken=" + token));
      // The new token holds: the next statement does not refresh again.
      assertFalse(engine(c).execute("SELECT Id FROM Leads LIMIT 1", List.of()).rows.isEmpty());
      assertEquals(token, engine(c).getProperty("OAuthAccessToken"));
    }
    // Same expired token with OFF: the CRM's rejection surfaces as an SQLException and the
    // connection keeps the token it was given.
    try (Connection c = open("InitiateOAuth=OFF;OAuthAccessToken=expired;OAuthRefreshToken=refresh-1")) {
      SQLException e = assertThrows(SQLException.class, () -> engine(c).execute("SELECT Id FROM Leads LIMIT 3", List.of()));
      assertTrue(e.getMessage().contains("invalid oauth token"), e.getMessage());
      assertEquals("expired", engine(c).getProperty("OAuthAccessToken"));
    }
  }
}
