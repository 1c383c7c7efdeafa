package FenviZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import RendaZa.ResultData;
import java.sql.SQLException;
import java.util.List;
import org.junit.jupiter.api.Test;

/** INSERT, UPDATE and DELETE on the writable system tables, each followed by a SELECT that shows the change. */
class SystemTableWriteTest extends StandInTest {

  static ResultData query(String sql) throws SQLException {
    return SelectTest.query("", sql);
  }

  /**
   * Inserts a row, sets column to value on it, then deletes it when delete; inputs is the condition on the input
   * columns the table's requests need ("" when none).
   */
  static void write(String table, String inputs, String insert, String column, String value, boolean delete) throws SQLException {
    String id = query("INSERT INTO " + table + " " + insert).rows.get(0)[0].toString();
    String all = "SELECT * FROM " + table + (inputs.isEmpty() ? "" : " WHERE " + inputs);
    String row = " WHERE Id = '" + id + "'" + (inputs.isEmpty() ? "" : " AND " + inputs);
    assertTrue(SystemTableTest.column(query(all), "Id").contains(id), table);
    assertEquals(1, query("UPDATE " + table + " SET " + column + " = '" + value + "'" + row).updateCount, table);
    assertEquals(List.of(value), SystemTableTest.column(query("SELECT " + column + " FROM " + table + row), column));
    if (!delete) return;
    assertEquals(1, query("DELETE FROM " + table + row).updateCount, table);
    assertFalse(SystemTableTest.column(query(all), "Id").contains(id), table);
  }

  @Test
  void writesTheWritableSystemTables() throws SQLException {
    crm.store().reset();
    String layout = crm.store().module("Deals").meta.path("id").asText() + "7001";
    write("Currencies", "", "(Name, IsoCode, Symbol, ExchangeRate) VALUES ('Zorkmid', 'ZMD', 'Z', 3.5)", "ExchangeRate", "4.25", false);
    write("ContactRoles", "", "(Name, SequenceNumber) VALUES ('Buyer', 3)", "Name", "Chief Buyer", true);
    write("Tags", "ModuleName = 'Leads'", "(Name, ModuleName) VALUES ('Warm', 'Leads')", "Name", "Hot", true);
    for (String table : List.of("Territories", "UserGroups")) {
      write(table, "", "(Name, Description) VALUES ('APAC', 'Asia')", "Description", "Asia and the Pacific", true);
    }
    write("Roles", "", "(Name, ReportingToId) VALUES ('Intern', '5725767000000026008')", "Name", "Trainee", false);
    write("UsersInternal", "", "(FirstName, LastName, Email, RoleId, ProfileId) VALUES ('Nia', 'New', 'nia@example.com', "
        + "'5725767000000026008', '5725767000000026014')", "Phone", "+44 20 7946 0099", true);
    write("ListFields", "ModuleName = 'Leads'", "(FieldLabel, DataType, ModuleName) VALUES ('Shoe Size', 'integer', 'Leads')",
        "FieldLabel", "Foot Size", true);
    String lead = "ModuleName = 'Leads' AND RecordId = '5725767000000700002'";
    write("EmailDrafts", lead, "(Subject, ModuleName, RecordId) VALUES ('Hello', 'Leads', '5725767000000700002')", "Subject", "Hello again", true);
    write("Pipeline", "LayoutId = '" + layout + "'", "(DisplayValue, LayoutId, Stages) VALUES ('Partners', '" + layout
        + "', '[{\"display_value\":\"Open\",\"actual_value\":\"Open\"}]')", "DisplayValue", "Partner Deals", false);
    SQLException e = assertThrows(SQLException.class, () -> query("INSERT INTO Tags (ModuleName) VALUES ('Leads')"));
    assertTrue(e.getMessage().contains("MANDATORY_NOT_FOUND"), e.getMessage());
  }
}
