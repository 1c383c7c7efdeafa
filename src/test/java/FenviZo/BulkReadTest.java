package FenviZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import RendaZa.ResultData;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** SELECT with ReadAPI=Bulk, through the engine call below the licence check. */
class BulkReadTest extends StandInTest {


  static ResultData query(String sql) throws SQLException {
    try (Connection c = open("OAuthAccessToken=x;UseDisplayNames=false;ReadAPI=Bulk;JobPollingInterval=0;")) {
      return engine(c).execute(sql, List.of());
    }
  }

  @Test
  void readsEveryLeadOverTwoPages() throws SQLException {
    assertEquals(8, query("SELECT * FROM Leads").rows.size());
    // A pseudo column alone names no field, so the job lists none.
    assertEquals(8, query("SELECT CustomViewId FROM Leads").rows.size());
  }

  @Test
  void filtersWithConditions() throws SQLException {
    assertEquals(1, query("SELECT Last_Name FROM Leads WHERE Last_Name = 'Stone'").rows.size());
    Set<Object> names = new HashSet<Object>();
    for (Object[] row : query("SELECT Last_Name FROM Leads WHERE Last_Name = 'Stone' OR Last_Name = 'Sato'").rows) names.add(row[0]);
    assertEquals(Set.of("Stone", "Sato"), names);
  }

  @Test
  void refusesAFileUploadColumn() {
    SQLException e = assertThrows(SQLException.class, () -> query("SELECT Resume FROM Leads"));
    assertTrue(e.getMessage().contains("Resume") && e.getMessage().contains("REST API"), e.getMessage());
  }

  @Test
  void aFailedJobEndsWithItsError() {
    crm.failNextJob();
    SQLException e = assertThrows(SQLException.class, () -> query("SELECT Last_Name FROM Leads"));
    assertTrue(e.getMessage().contains("failed"), e.getMessage());
  }
}
