package FenviZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import RendaZa.ResultData;
import java.sql.SQLException;
import java.util.List;
import org.junit.jupiter.api.Test;

/** SELECT on the static system tables whose columns come from their schema resources. */
class SystemTableTest extends StandInTest {

  static ResultData query(String sql) throws SQLException {
    return SelectTest.query("", sql);
  }

  /** The values of the named column, as text. */
  static List<String> column(ResultData data, String name) {
    for (int i = 0; i < data.columns.length; i++) {
      if (data.columns[i].name.equalsIgnoreCase(name)) return SelectTest.column(data, i);
    }
    throw new AssertionError("no column " + name);
  }

  static String firstLeadId() {
    return crm.store().records("Leads").get(0).path("id").asText();
  }

  @Test
  void selectsUsersInternal() throws SQLException {
    ResultData data = query("SELECT Id, FullName, RoleName, Email FROM UsersInternal");
    assertEquals(crm.store().users().size(), data.rows.size());
    assertTrue(column(data, "FullName").contains("Ana Admin"));
    assertTrue(column(data, "RoleName").contains("CEO"));
  }

  @Test
  void selectsThePickListValuesOfAModule() throws SQLException {
    ResultData data = query("SELECT * FROM Fields WHERE ModuleName = 'Leads'");
    assertEquals(25, data.rows.size());
    assertTrue(column(data, "DisplayValue").contains("Cold Call"));
    assertEquals("Leads", column(data, "ModuleName").get(0));
  }

  @Test
  void selectsTheTagsOfAModule() throws SQLException {
    String lead = firstLeadId();
    SelectTest.query("", "EXEC AddTagsToRecords ModuleAPIName='Leads', Tags='[{\"name\":\"Hot\"},{\"name\":\"VIP\"}]', RecordIds='" + lead + "'");
    ResultData data = query("SELECT Id, Name, ModuleName FROM Tags WHERE ModuleName = 'Leads'");
    assertEquals(List.of("Hot", "VIP"), column(data, "Name"));
    assertEquals(0, query("SELECT * FROM Tags WHERE ModuleName = 'Contacts'").rows.size());
  }

  @Test
  void selectsTheRecycleBin() throws SQLException {
    String lead = firstLeadId();
    String name = crm.store().record("Leads", lead).path("Full_Name").asText();
    String contact = crm.store().records("Contacts").get(0).path("id").asText();
    assertEquals(1, SelectTest.query("", "DELETE FROM Leads WHERE Id = '" + lead + "'").updateCount);
    assertEquals(1, SelectTest.query("", "DELETE FROM Contacts WHERE Id = '" + contact + "'").updateCount);
    assertEquals(2, query("SELECT * FROM RecycleBin").rows.size());
    ResultData data = query("SELECT * FROM RecycleBin WHERE ModuleName = 'Leads'");
    assertEquals(List.of(lead), column(data, "Id"));
    assertEquals("Leads", column(data, "ModuleName").get(0));
    assertEquals(name, column(data, "DisplayName").get(0));
    assertEquals(List.of(contact), column(query("SELECT Id FROM RecycleBin WHERE ModuleName = 'Contacts'"), "Id"));
  }

  @Test
  void selectsThePipelinesOfTheDealsLayout() throws SQLException {
    String layout = crm.store().module("Deals").meta.path("id").asText() + "7001";
    ResultData data = query("SELECT * FROM Pipeline WHERE LayoutId = '" + layout + "'");
    assertEquals(List.of("Standard", "Renewals"), column(data, "DisplayValue"));
    assertTrue(column(data, "Stages").get(1).contains("Renewal Due"), column(data, "Stages").get(1));
    assertEquals(List.of("Renewals"), column(query("SELECT DisplayValue FROM Pipeline WHERE LayoutId = '" + layout
        + "' AND Id = '" + crm.store().pipelines().get(1).path("id").asText() + "'"), "DisplayValue"));
  }

  @Test
  void selectsTheOtherSystemTables() throws SQLException {
    crm.store().reset();
    String lead = "5725767000000700001";
    String group = column(query("SELECT Id FROM UserGroups"), "Id").get(0);
    for (String sql : List.of("SELECT * FROM AllowedFromAddresses", "SELECT * FROM ContactRoles", "SELECT * FROM Currencies",
        "SELECT * FROM CustomFieldHistoryTracking WHERE ModuleName = 'Leads' AND EntityId = '" + lead + "' AND HistoryName = 'Lead Score'",
        "SELECT * FROM EmailDrafts WHERE ModuleName = 'Leads' AND RecordId = '" + lead + "'",
        "SELECT * FROM EmailTemplates WHERE ModuleName = 'Leads'", "SELECT * FROM EmailTemplateAttachments WHERE ModuleName = 'Leads'",
        "SELECT * FROM InventoryTemplates", "SELECT * FROM Layouts WHERE ModuleName = 'Leads'", "SELECT * FROM ListFields WHERE ModuleName = 'Leads'",
        "SELECT * FROM ModuleAttachedFiles WHERE ModuleName = 'Leads'", "SELECT * FROM StageHistories WHERE DealId = '5725767000000800001'",
        "SELECT * FROM Territories", "SELECT * FROM UserGroups", "SELECT * FROM UserGroupSources WHERE UserGroupId = '" + group + "'")) {
      assertFalse(query(sql).rows.isEmpty(), sql);
    }
    assertEquals(List.of("8"), column(query("SELECT * FROM RecordCount WHERE ModuleName = 'Leads'"), "Count"));
    assertThrows(SQLException.class, () -> query("SELECT * FROM Layouts"));
  }
}
