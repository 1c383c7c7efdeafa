package FenviZo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import RendaZa.ResultData;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import org.junit.jupiter.api.Test;

/** INSERT, UPDATE and UPSERT from a temp table with WriteAPI=Bulk, below the licence check. */
class BulkWriteTest extends StandInTest {


  static ResultData run(String... statements) throws SQLException {
    try (Connection c = open("OAuthAccessToken=x;UseDisplayNames=false;WriteAPI=Bulk;JobPollingInterval=0;")) {
      ResultData data = null;
      for (String sql : statements) data = engine(c).execute(sql, List.of());
      return data;
    }
  }

  static long count(String where) throws SQLException {
    return run("SELECT Id FROM Leads WHERE " + where).rows.size();
  }

  @Test
  void insertsFromATempTable() throws SQLException {
    ResultData data = run("INSERT INTO Leads#TEMP (Last_Name, Company) VALUES ('BulkA', 'Bulk Co')",
        "INSERT INTO Leads#TEMP (Last_Name, Company) VALUES ('BulkB', 'Bulk Co')",
        "INSERT INTO Leads (Last_Name, Company) SELECT Last_Name, Company FROM Leads#TEMP");
    assertEquals(2, data.rows.size());
    assertEquals("true", data.rows.get(0)[1]);
    assertEquals(2, count("Company = 'Bulk Co'"));
    // A subform with no rows in any record gets no batch of its own.
    data = run("INSERT INTO Accounts#TEMP (Account_Name, Branches) VALUES ('Branchless', '[]')",
        "INSERT INTO Accounts (Account_Name, Branches) SELECT Account_Name, Branches FROM Accounts#TEMP");
    assertEquals("true", data.rows.get(0)[1]);
  }

  @Test
  void updatesAndUpsertsFromATempTable() throws SQLException {
    String id = run("SELECT Id FROM Leads WHERE Last_Name = 'Miller'").rows.get(0)[0].toString();
    run("INSERT INTO Leads#TEMP (Id, Company) VALUES ('" + id + "', 'Miller Bulk')",
        "UPDATE Leads (Id, Company) SELECT Id, Company FROM Leads#TEMP");
    assertEquals(1, count("Company = 'Miller Bulk'"));
    run("INSERT INTO Leads#TEMP (Last_Name, Company, Email) VALUES ('Okafor', 'Okafor Bulk', 'david@okafor.example.com')",
        "UPSERT INTO Leads (Last_Name, Company, Email) SELECT Last_Name, Company, Email FROM Leads#TEMP");
    assertEquals(1, count("Company = 'Okafor Bulk'"));
  }

  @Test
  void aBadRowGetsItsErrorAndTheOthersGoIn() throws SQLException {
    ResultData data = run("INSERT INTO Leads#TEMP (Last_Name, No_of_Employees) VALUES ('GoodRow', '5')",
        "INSERT INTO Leads#TEMP (Last_Name, No_of_Employees) VALUES ('BadRow', 'many')",
        "INSERT INTO Leads (Last_Name, No_of_Employees) SELECT Last_Name, No_of_Employees FROM Leads#TEMP");
    assertEquals("true", data.rows.get(0)[1]);
    assertEquals("false", data.rows.get(1)[1]);
    assertEquals(1, count("Last_Name = 'GoodRow'"));
  }
}
