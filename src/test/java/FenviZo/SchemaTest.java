/*
 * Checks the driver's JDBC metadata against the test CRM server: tables listed per Schema version,
 * module column names with their java.sql.Types codes under different name settings, token errors,
 * request logging, and the same listings through sqlline. tables and columns each open a new
 * connection with the given properties, read a metadata result set and close both before returning
 * what they collected.
 */
package FenviZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import sqlline.SqlLine;

class SchemaTest extends StandInTest {


  /**
   * The % pattern with null catalog, schema and types asks for every table; a set makes the order
   * of rows irrelevant.
   */
  static Set<String> tables(String schema) throws SQLException {
    Set<String> names = new HashSet<String>();
    try (Connection c = open("OAuthAccessToken=x;Schema=" + schema + ";");
        ResultSet rs = c.getMetaData().getTables(null, null, "%", null)) {
      while (rs.next()) names.add(rs.getString("TABLE_NAME"));
    }
    return names;
  }

  static Map<String, Integer> columns(String more) throws SQLException {
    return columns("Leads", more);
  }

  /**
   * Maps each column name to its DATA_TYPE code; if a name occurred twice the last type would be
   * kept.
   */
  static Map<String, Integer> columns(String table, String more) throws SQLException {
    Map<String, Integer> types = new HashMap<String, Integer>();
    try (Connection c = open("OAuthAccessToken=x;" + more);
        ResultSet rs = c.getMetaData().getColumns(null, null, table, null)) {
      while (rs.next()) types.put(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"));
    }
    return types;
  }

  @Test
  void listsTheSchemaVersionsSystemTablesAndTheModules() throws SQLException {
    Set<String> v8 = tables("v8");
    Set<String> v4 = tables("v4");
    assertTrue(v8.containsAll(Set.of("Leads", "Contacts", "Accounts", "Deals", "Roles", "RecycleBin")), v8.toString());
    assertTrue(v4.containsAll(Set.of("Leads", "Roles")), v4.toString());
    // RecycleBin is listed under v8 but not v4, so the table list depends on the Schema property.
    assertFalse(v4.contains("RecycleBin"));
  }

  @Test
  void listsTheColumnsOfAModuleWithTheirTypes() throws SQLException {
    Map<String, Integer> leads = columns("UseDisplayNames=false;");
    assertEquals(Types.VARCHAR, leads.get("Last_Name"));
    assertEquals(Types.INTEGER, leads.get("No_of_Employees"));
    assertEquals(Types.TIMESTAMP, leads.get("Created_Time"));
    assertEquals(Types.BOOLEAN, leads.get("Email_Opt_Out"));
    assertEquals(Types.DECIMAL, leads.get("Annual_Revenue"));
    assertTrue(leads.containsKey("Lead_Score__c"));
    // Custom fields such as EmployeeCode are listed by default and dropped with
    // IncludeCustomFields=false.
    assertTrue(columns("Users", "").containsKey("EmployeeCode"));
    assertFalse(columns("Users", "IncludeCustomFields=false;").containsKey("EmployeeCode"));
    Map<String, Integer> labels = columns("UseDisplayNames=true;");
    // With display names on, the label form replaces the API name rather than appearing beside it.
    assertTrue(labels.containsKey("LeadScore") && !labels.containsKey("Lead_Score__c"), labels.toString());
  }

  @Test
  void tokenErrorsComeBeforeOrFromTheCrm() throws SQLException {
    // With no token the error names the missing OAuth access token; with token expired the message
    // from the CRM is matched without case.
    try (Connection c = open("")) {
      SQLException e = assertThrows(SQLException.class, () -> c.getMetaData().getTables(null, null, "%", null));
      assertTrue(e.getMessage().contains("OAuth access token"), e.getMessage());
    }
    try (Connection c = open("OAuthAccessToken=expired;")) {
      SQLException e = assertThrows(SQLException.class, () -> c.getMetaData().getTables(null, null, "%", null));
      assertTrue(e.getMessage().toLowerCase().contains("invalid oauth token"), e.getMessage());
    }
  }

  @Test
  void writesRequestsToTheLogfile(@TempDir Path dir) throws Exception {
    Path log = dir.resolve("driver.log");
    // Verbosity=2 must write request URLs to the log, here the module settings path that getTables
    // fetches.
    try (Connection c = open("OAuthAccessToken=x;Verbosity=2;Logfile=" + log + ";")) {
      // The result set is closed at once; only the request it triggers matters.
      c.getMetaData().getTables(null, null, "Leads", null).close();
    }
    assertTrue(Files.readString(log).contains("settings/modules"));
  }

  @Test
  void sqllineListsTablesAndColumns() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    SqlLine sqlLine = new SqlLine();
    sqlLine.setOutputStream(new PrintStream(out, true));
    String[] args = { "-u", url("OAuthAccessToken=x;"), "-n", "", "-p", "" };
    String commands = "!tables\n!columns Leads\n!quit\n";
    // The commands come from memory and end with !quit, so begin returns after listing the tables
    // and the Leads columns, and the captured output can be searched.
    sqlLine.begin(args, new ByteArrayInputStream(commands.getBytes()), false);
    assertTrue(out.toString().contains("RecycleBin"), out.toString());
    assertTrue(out.toString().contains("LeadOwner_Email"), out.toString());
  }
}
