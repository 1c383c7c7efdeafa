package FenviZo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import RendaZa.tob;
import crmstub.CrmStandIn;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SELECT with ReadAPI=Bulk, through the engine call below the licence check. */
class BulkReadTest {

  static CrmStandIn crm;

  @BeforeAll
  static void start() throws Exception {
    crm = CrmStandIn.start(0);
  }

  @AfterAll
  static void stop() {
    crm.stop();
  }

  static tob query(String sql) throws SQLException {
    try (Connection c = DriverManager.getConnection("jdbc:zohocrm:ProxyServer=127.0.0.1;ProxyPort=" + crm.getPort()
        + ";SSLServerCert=*;InitiateOAuth=OFF;OAuthAccessToken=x;UseDisplayNames=false;ReadAPI=Bulk;JobPollingInterval=0;")) {
      return ((ComponentBase)DriverSupport.createHandler(c)).execute(sql, List.of());
    }
  }

  @Test
  void readsEveryLead() throws SQLException {
    assertEquals(8, query("SELECT * FROM Leads").rows.size());
  }

  @Test
  void filtersWithConditions() throws SQLException {
    assertEquals(1, query("SELECT Last_Name FROM Leads WHERE Last_Name = 'Stone'").rows.size());
    Set<Object> names = new HashSet<Object>();
    for (Object[] row : query("SELECT Last_Name FROM Leads WHERE Last_Name = 'Stone' OR Last_Name = 'Sato'").rows) names.add(row[0]);
    assertEquals(Set.of("Stone", "Sato"), names);
  }
}
