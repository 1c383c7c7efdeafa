package FenviZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import RendaZa.ResultData;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The engine applies the whole WHERE, the ORDER BY and OFFSET/LIMIT to the rows of every read path. */
class FilterTest extends StandInTest {

  static List<String> query(String readApi, String sql, int column) throws SQLException {
    try (Connection c = open("OAuthAccessToken=x;JobPollingInterval=0;ReadAPI=" + readApi + ";")) {
      return SelectTest.column(engine(c).execute(sql, List.of()), column);
    }
  }

  @BeforeAll
  static void addLead() throws SQLException {
    query("REST", "INSERT INTO Leads (FirstName, LastName, Company, AnnualRevenue) VALUES ('Zed', 'Quill', 'Quill Ink', 1234.5)", 0);
  }

  @ParameterizedTest
  @ValueSource(strings = {"COQL", "REST", "Bulk"})
  void appliesTheWholeWhereOrderByAndLimit(String readApi) throws SQLException {
    assertEquals(List.of("Zed"), query(readApi, "SELECT FirstName FROM Leads WHERE LastName = 'Quill'", 0));
    assertEquals(List.of("Miller", "Nguyen"), query(readApi, "SELECT FirstName, LastName FROM Leads WHERE AnnualRevenue > 1000000 ORDER BY AnnualRevenue LIMIT 2", 1));
    assertEquals(List.of("1"), query(readApi, "SELECT COUNT(*) FROM Leads WHERE Company LIKE 'Quill%'", 0));
    assertEquals(List.of("Bob"), query(readApi, "SELECT FirstName FROM Leads WHERE Id = '5725767000000700002'", 0));
    assertEquals(List.of("Bob"), query(readApi, "SELECT FirstName FROM Leads WHERE SOUNDEX(LastName) = 'S350'", 0));
    assertEquals(List.of("Dan Former"), query(readApi, "SELECT FullName FROM Users WHERE Status = 'disabled'", 0));
    SQLException e = assertThrows(SQLException.class, () -> query(readApi, "SELECT FirstName FROM Leads WHERE NoSuchColumn = 'x'", 0));
    assertTrue(e.getMessage().contains("NoSuchColumn"), e.getMessage());
  }

  @Test
  void appliesEveryOperatorAndSortsByAnAlias() throws SQLException {
    assertEquals(List.of("Okafor", "O'Brien"), query("REST", "SELECT LastName AS Name FROM Leads WHERE (FirstName IS NOT NULL AND LastName NOT LIKE '%a%'"
        + " AND LastName NOT IN ('Stone')) OR AnnualRevenue < 10000 ORDER BY Name DESC LIMIT 2 OFFSET 1", 0));
    assertEquals(List.of("Walker", "Stone"), query("REST", "SELECT LastName FROM Leads WHERE CreatedTime < '2024-02-03' AND LastName <> 'x'", 0));
    // A condition on an input column is the request's: the rows don't carry it.
    assertEquals(9, query("REST", "SELECT LastName FROM Leads WHERE CustomViewId = '5725767000000087501'", 0).size());
  }

  @ParameterizedTest
  @ValueSource(strings = {"COQL", "Bulk"})
  void keepsTheConditionsARequestCannotCarry(String readApi) throws SQLException {
    // A LIKE with "_" or without "%" has no request form: an AND sends its other side alone, an
    // OR neither side.
    assertEquals(List.of("Bob"), query(readApi, "SELECT FirstName FROM Leads WHERE FirstName = 'Bob' AND LastName LIKE 'St_ne'", 0));
    assertEquals(List.of("Stone", "Sato"), query(readApi, "SELECT LastName FROM Leads WHERE LastName LIKE 'St_ne' OR LastName = 'Sato'", 0));
    assertEquals(List.of("Sato"), query(readApi, "SELECT LastName FROM Leads WHERE LastName LIKE 'Sato' AND LastName NOT LIKE 'S'", 0));
  }

  @Test
  void refusesUnknownColumnsInWrites() {
    for (String sql : List.of("INSERT INTO Leads (LastName, Foo) VALUES ('x', 'y')", "UPDATE Leads SET Foo = 'y' WHERE Id = '5725767000000700002'")) {
      SQLException e = assertThrows(SQLException.class, () -> query("REST", sql, 0));
      assertTrue(e.getMessage().contains("Foo"), e.getMessage());
    }
  }
}
