package FenviZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import org.junit.jupiter.api.Test;
import sqlline.SqlLine;

class DriverTest {

  @Test
  void acceptsItsUrlsAndIsFoundByDriverManager() throws SQLException {
    ZohoCRMDriver driver = new ZohoCRMDriver();
    assertTrue(driver.acceptsURL("jdbc:zohocrm:Schema=v8;"));
    assertTrue(driver.acceptsURL("jdbc:cdata:zohocrm:Schema=v8;"));
    assertFalse(driver.acceptsURL("jdbc:mysql://localhost/db"));
    assertTrue(DriverManager.getDriver("jdbc:zohocrm:Schema=v8;") instanceof ZohoCRMDriver);
  }

  @Test
  void listsEveryPropertyOnceWithDefaultsAndChoices() throws SQLException {
    DriverPropertyInfo[] infos = new ZohoCRMDriver().getPropertyInfo("jdbc:zohocrm:readapi=REST;", null);
    Set<String> names = new HashSet<String>();
    for (DriverPropertyInfo info : infos) assertTrue(names.add(info.name), info.name);
    assertEquals(71, names.size());
    DriverPropertyInfo readApi = Arrays.stream(infos).filter(i -> i.name.equals("ReadAPI")).findFirst().get();
    assertEquals("REST", readApi.value);
    assertEquals(List.of("Bulk", "REST", "COQL"), Arrays.asList(readApi.choices));
    DriverPropertyInfo region = Arrays.stream(infos).filter(i -> i.name.equals("Region")).findFirst().get();
    assertEquals("US", region.value);
  }

  @Test
  void connectsWithUrlOrPropertiesAndChecksNames() throws SQLException {
    try (Connection c = DriverManager.getConnection("jdbc:zohocrm:Schema=v4;OAuthAccessToken=x;")) {
      assertEquals("v4", c.getClientInfo("Schema"));
      assertEquals("x", c.getClientInfo("OAuthAccessToken"));
      assertEquals("COQL", c.getClientInfo("ReadAPI"));
    }
    Properties props = new Properties();
    props.setProperty("Schema", "v4");
    props.setProperty("Read API", "REST");
    try (Connection c = DriverManager.getConnection("jdbc:zohocrm:", props)) {
      assertEquals("v4", c.getClientInfo("Schema"));
      assertEquals("REST", c.getClientInfo("ReadAPI"));
    }
    SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:zohocrm:Colour=red;"));
    assertTrue(e.getMessage().contains("colour"), e.getMessage());
    try (Connection c = DriverManager.getConnection("jdbc:zohocrm:novalidation:Colour=red;")) {
      assertEquals("red", c.getClientInfo("Colour"));
    }
  }

  @Test
  void statementsOnCrmDataNeedALicence() throws SQLException {
    Connection c = DriverManager.getConnection("jdbc:zohocrm:OAuthAccessToken=x;");
    RuntimeException e = assertThrows(RuntimeException.class, () -> c.prepareStatement("SELECT * FROM Leads"));
    assertTrue(e.getMessage().contains("license"), e.getMessage());
    assertThrows(RuntimeException.class, () -> c.createStatement().executeQuery("SELECT * FROM Leads"));
    ResultSet constant = c.prepareStatement("SELECT SQRT(16)").executeQuery();
    assertTrue(constant.next());
    assertEquals(4.0, constant.getDouble(1), 1e-9);
    assertNotNull(c.getMetaData());
    c.close();
    assertTrue(c.isClosed());
  }

  @Test
  void sqllineConnectsWithTheDriver() throws Exception {
    String[] args = { "-u", "jdbc:zohocrm:Schema=v8;OAuthAccessToken=x;", "-n", "", "-p", "", "-e", "!dbinfo" };
    assertEquals(SqlLine.Status.OK, new SqlLine().begin(args, new ByteArrayInputStream(new byte[0]), false));
    args[1] = "jdbc:zohocrm:Colour=red;";
    assertEquals(SqlLine.Status.OTHER, new SqlLine().begin(args, new ByteArrayInputStream(new byte[0]), false));
  }
}
