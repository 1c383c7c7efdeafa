package FenviZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import RendaZa.ResultData;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import org.junit.jupiter.api.Test;

/** INSERT, UPDATE, DELETE, UPSERT and GETDELETED with WriteAPI=REST, through the engine call below the licence check. */
class WriteTest extends StandInTest {


  static Connection open(String more) throws SQLException {
    return StandInTest.open("OAuthAccessToken=x;UseDisplayNames=false;WriteAPI=REST;" + more);
  }

  static ResultData run(String sql) throws SQLException {
    try (Connection c = open("")) {
      return engine(c).execute(sql, List.of());
    }
  }

  static int count(String where) throws SQLException {
    return run("SELECT Id FROM Leads WHERE " + where).rows.size();
  }

  static String id(String lastName) throws SQLException {
    return run("SELECT Id FROM Leads WHERE Last_Name = '" + lastName + "'").rows.get(0)[0].toString();
  }

  @Test
  void insertsOneLeadAndReturnsItsId() throws SQLException {
    ResultData data = run("INSERT INTO Leads (Last_Name, Company) VALUES ('Newman', 'Acme')");
    assertEquals(1, data.updateCount);
    assertEquals(id("Newman"), data.rows.get(0)[0]);
  }

  @Test
  void insertsManyLeadsFromATempTable() throws SQLException {
    try (Connection c = open("BatchSize=2;")) {
      ComponentBase engine = engine(c);
      for (int i = 0; i < 5; i++) engine.execute("INSERT INTO Leads#TEMP (Last_Name, Company) VALUES ('Temp" + i + "', 'Batch')", List.of());
      ResultData data = engine.execute("INSERT INTO Leads (Last_Name, Company) SELECT Last_Name, Company FROM Leads#TEMP", List.of());
      assertEquals(5, data.rows.size());
    }
    assertEquals(5, count("Company = 'Batch'"));
  }

  @Test
  void updatesByIdAndBySelectedIds() throws SQLException {
    String id = id("Walker");
    assertEquals(1, run("UPDATE Leads SET Company = 'Walker Ltd' WHERE Id = '" + id + "'").updateCount);
    assertEquals(1, count("Company = 'Walker Ltd'"));
    SQLException e = assertThrows(SQLException.class, () -> run("UPDATE Leads SET Industry = 'Retail' WHERE Lead_Status = 'Qualified'"));
    assertTrue(e.getMessage().contains("Id or an external field"), e.getMessage());
    int qualified = count("Lead_Status = 'Qualified'");
    assertEquals(qualified, run("UPDATE Leads (Id, Industry) SELECT Id, 'Retail' FROM Leads WHERE Lead_Status = 'Qualified'").rows.size());
    assertEquals(qualified, count("Industry = 'Retail' AND Lead_Status = 'Qualified'"));
  }

  @Test
  void deletesAndListsTheDeleted() throws SQLException {
    run("INSERT INTO Leads (Last_Name, Company) VALUES ('Gone', 'Acme')");
    String id = id("Gone");
    assertEquals(1, run("DELETE FROM Leads WHERE Id = '" + id + "'").updateCount);
    assertEquals(0, count("Last_Name = 'Gone'"));
    boolean listed = false;
    for (Object[] row : run("GETDELETED FROM Leads").rows) listed |= java.util.Arrays.asList(row).contains(id);
    assertTrue(listed);
    List<String> deleted = SelectTest.column(run("GETDELETED FROM Leads"), 0);
    assertEquals(deleted.subList(1, deleted.size()), SelectTest.column(run("GETDELETED FROM Leads LIMIT 100 OFFSET 1"), 0));
  }

  @Test
  void upsertsByTheDuplicateCheckField() throws SQLException {
    run("UPSERT INTO Leads (Last_Name, Company, Email) VALUES ('Stone', 'Stone Corp', 'bob@stone.example.com')");
    assertEquals(1, count("Company = 'Stone Corp'"));
    run("UPSERT INTO Leads (Last_Name, Company, Email) VALUES ('Fresh', 'New Co', 'fresh@new.example.com')");
    assertEquals(1, count("Last_Name = 'Fresh'"));
  }

  @Test
  void reportsTheErrorsTheCodeChecks() {
    assertThrows(SQLException.class, () -> run("UPDATE Leads SET Full_Name = 'X' WHERE Id = '" + id("Sato") + "'"));
    SQLException missing = assertThrows(SQLException.class, () -> run("INSERT INTO Leads (Company) VALUES ('No Name')"));
    assertTrue(missing.getMessage().contains("Last_Name"), missing.getMessage());
    assertThrows(SQLException.class, () -> run("UPDATE Leads SET Company = 'X' WHERE Id = '999'"));
  }
}
