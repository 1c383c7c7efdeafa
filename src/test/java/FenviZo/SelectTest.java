package FenviZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import RendaZa.ResultData;
import RendaZa.StatementParameter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import sqlline.SqlLine;

/** SELECT through the engine call below the licence check. */
class SelectTest extends StandInTest {


  static ResultData query(String more, String sql, StatementParameter... params) throws SQLException {
    try (Connection c = open("OAuthAccessToken=x;UseDisplayNames=false;" + more)) {
      return engine(c).execute(sql, List.of(params));
    }
  }

  static List<String> column(ResultData data, int index) {
    List<String> values = new ArrayList<String>();
    for (Object[] row : data.rows) values.add(row[index] == null ? null : row[index].toString());
    return values;
  }

  @Test
  void selectsEveryLeadOverSeveralPages() throws SQLException {
    assertEquals(8, query("PageSize=3;", "SELECT * FROM Leads").rows.size());
    assertEquals(8, query("PageSize=3;ReadAPI=REST;", "SELECT * FROM Leads").rows.size());
  }

  @Test
  void filtersSortsAndLimits() throws SQLException {
    ResultData data = query("", "SELECT First_Name, Last_Name FROM Leads WHERE Last_Name = 'Evans' OR Annual_Revenue > 1000000 ORDER BY Last_Name DESC LIMIT 2 OFFSET 1");
    assertEquals(List.of("O'Brien", "Nguyen"), column(data, 1));
    assertEquals(List.of("Walker"), column(query("", "SELECT Last_Name FROM Leads WHERE Last_Name LIKE 'Wal%'"), 0));
    assertEquals(2, query("", "SELECT Last_Name FROM Leads WHERE Last_Name IN ('Stone', 'Sato')").rows.size());
    assertEquals(List.of("Evans"), column(query("", "SELECT Last_Name FROM Leads WHERE First_Name IS NULL"), 0));
  }

  @Test
  void limitsPagesAfterAnOffset() throws SQLException {
    List<String> all = column(query("", "SELECT Id FROM Leads"), 0);
    // An OFFSET past the LIMIT, with the LIMIT over the page size.
    for (String readApi : List.of("COQL", "REST", "Bulk")) {
      assertEquals(all.subList(4, 7), column(query("PageSize=2;JobPollingInterval=0;ReadAPI=" + readApi + ";", "SELECT Id FROM Leads LIMIT 3 OFFSET 4"), 0));
    }
  }

  @Test
  void countsRows() throws SQLException {
    assertEquals("8", column(query("ReadAPI=REST;", "SELECT COUNT(*) FROM Leads"), 0).get(0));
    assertEquals("8", column(query("", "SELECT COUNT(*) FROM Leads"), 0).get(0));
    assertEquals("2", column(query("", "SELECT COUNT(*) FROM Leads WHERE Lead_Status = 'Qualified'"), 0).get(0));
  }

  @Test
  void selectsFromSystemTables() throws SQLException {
    assertTrue(query("", "SELECT * FROM Roles").rows.size() > 0);
    assertTrue(query("", "SELECT * FROM Organizations").rows.size() == 1);
    assertTrue(query("", "SELECT * FROM Modules").rows.size() >= 4);
    assertEquals(4, query("", "SELECT * FROM Users").rows.size());
  }

  @Test
  void bindsParameters() throws SQLException {
    ResultData data = query("", "SELECT Last_Name FROM Leads WHERE Last_Name = ?", new StatementParameter("1", "Stone", Types.VARCHAR));
    assertEquals(List.of("Stone"), column(data, 0));
  }

  @Test
  void refusesBadQueries() {
    assertThrows(SQLException.class, () -> query("PageSize=5000;", "SELECT * FROM Leads"));
    assertThrows(SQLException.class, () -> query("", "SELECT * FROM NoSuchTable"));
    assertThrows(SQLException.class, () -> query("", "SELECT NoSuchColumn FROM Leads"));
    SQLException e = assertThrows(SQLException.class, () -> query("", "SELECT * FROM Disabled_Module"));
    assertTrue(e.getMessage().contains("module is enabled"), e.getMessage());
  }

  @Test
  void sqllineShowsTheLicenceErrorForASelect() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    SqlLine sqlLine = new SqlLine();
    sqlLine.setOutputStream(new PrintStream(out, true));
    sqlLine.setErrorStream(new PrintStream(out, true));
    String[] args = { "-u", "jdbc:zohocrm:ProxyServer=127.0.0.1;ProxyPort=" + crm.getPort() + ";SSLServerCert=*;OAuthAccessToken=x;", "-n", "", "-p", "" };
    sqlLine.begin(args, new ByteArrayInputStream("SELECT * FROM Leads;\n!quit\n".getBytes()), false);
    assertTrue(out.toString().contains("No valid license"), out.toString());
  }

  @Test
  void evaluatesSqlFunctionsWithAndWithoutATable() throws SQLException {
    ResultData constants = query("", "SELECT PI(), SQRT(16), SIN(0)");
    assertEquals(Math.PI, ((Number)constants.rows.get(0)[0]).doubleValue(), 1e-9);
    assertEquals(4.0, ((Number)constants.rows.get(0)[1]).doubleValue(), 1e-9);
    ResultData data = query("", "SELECT SUBSTRING(Last_Name, 1, 3), TRIM('BOTH', First_Name), SOUNDEX(Last_Name) FROM Leads WHERE Last_Name = 'Walker'");
    assertEquals("Wal", data.rows.get(0)[0]);
    assertEquals("Alice", data.rows.get(0)[1]);
    assertEquals(3, data.columns.length);
  }
}
