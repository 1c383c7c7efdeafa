/*
 * Runs stored procedures as EXEC statements, each on its own connection opened by run, and checks
 * the results both in the returned columns and in the server's CrmStore. open, run and column are
 * shared helpers that ProcedureMoreTest imports. column extracts one result column as a list, and
 * leadIds and contactId pick seed records by position. The tests cover lead conversion, tags,
 * related-record links from JSON or from a temp table, uploads from a path, as a photo or from a
 * stream attribute, input errors and an unknown procedure name.
 */
package FenviZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import RendaZa.ResultData;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import crmstub.CrmStore;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Stored procedures (EXEC) through CrmRequestDispatcher, by the engine call below the licence check. */
class ProcedureTest extends StandInTest {

  /**
   * Uses access token x with API names rather than display names, so SQL and result columns use
   * field names such as Last_Name.
   */
  static Connection open() throws SQLException {
    return open("OAuthAccessToken=x;UseDisplayNames=false;");
  }

  static ResultData run(String sql) throws SQLException {
    try (Connection c = open()) {
      // The result is read after the connection has closed, so it must already hold all of its
      // rows.
      return engine(c).execute(sql, List.of());
    }
  }

  /** The values of a result column (the name ignores case). */
  static List<Object> column(ResultData data, String name) {
    // A later match overwrites index, so if two columns share a name the last one wins; values
    // come from every row, not only the first.
    int index = -1;
    for (int i = 0; i < data.columns.length; i++) if (data.columns[i].name.equalsIgnoreCase(name)) index = i;
    assertTrue(index >= 0, "no column " + name);
    List<Object> values = new ArrayList<Object>();
    for (Object[] row : data.rows) values.add(row[index]);
    return values;
  }

  static List<String> leadIds(int count) {
    List<String> ids = new ArrayList<String>();
    // Takes the first count ids in store order; the loop still visits every lead and returns fewer
    // ids if the store holds fewer.
    for (ObjectNode lead : crm.store().records("Leads")) if (ids.size() < count) ids.add(lead.get("id").asText());
    return ids;
  }

  static String contactId(int index) {
    return crm.store().records("Contacts").get(index).get("id").asText();
  }

  @Test
  void convertLeadMakesContactAccountAndDeal() throws SQLException {
    String lead = leadIds(1).get(0);
    // Amount is unquoted, so it goes in as a number. The converted lead must disappear, and the
    // new deal must point at the new account.
    ResultData data = run("EXEC ConvertLead LeadId='" + lead + "', DealName='Converted deal', ClosingDate='2025-06-30', Stage='Qualification', Amount=1500, Schema='v8'");
    assertEquals(1, data.rows.size());
    String contact = (String)column(data, "ContactId").get(0);
    String account = (String)column(data, "AccountId").get(0);
    String deal = (String)column(data, "DealId").get(0);
    CrmStore store = crm.store();
    assertNotNull(store.record("Contacts", contact));
    assertNotNull(store.record("Accounts", account));
    assertEquals("Converted deal", store.record("Deals", deal).get("Deal_Name").asText());
    assertEquals(account, store.record("Deals", deal).get("Account_Name").get("id").asText());
    assertNull(store.record("Leads", lead));

    // A conversion with only LeadId returns the response fields as columns: a message and
    // details_<Module>_id for the created contact and account.
    ResultData plain = run("EXEC ConvertLead LeadId='5725767000000700003'");
    assertEquals(List.of("Successfully converted"), column(plain, "message"));
    assertNotNull(store.record("Contacts", (String)column(plain, "details_Contacts_id").get(0)));
    assertNotNull(store.record("Accounts", (String)column(plain, "details_Accounts_id").get(0)));
    // The contact made from that seed lead must carry over the lead's first and last name.
    ResultData contacts = run("SELECT First_Name, Last_Name FROM Contacts WHERE Last_Name = 'Nguyen'");
    assertEquals(List.of("Carol"), column(contacts, "First_Name"));
    assertNull(store.record("Leads", "5725767000000700003"));
  }

  @Test
  void addsThenRemovesTagsOnTwoRecords() throws SQLException {
    // Leads at positions 1 and 2; RecordIds is a comma list without spaces.
    List<String> ids = leadIds(3).subList(1, 3);
    String list = ids.get(0) + "," + ids.get(1);
    ResultData added = run("EXEC AddTagsToRecords ModuleAPIName='Leads', Tags='[{\"name\":\"Hot\"},{\"name\":\"VIP\"}]', RecordIds='" + list + "'");
    assertEquals(ids, column(added, "RecordId"));
    // One result row per record, in the order of RecordIds.
    assertEquals(List.of("success", "success"), column(added, "status"));
    for (String id : ids) {
      JsonNode tags = crm.store().record("Leads", id).get("Tag");
      assertEquals(2, tags.size());
      // Tags keep the order they have in the Tags JSON.
      assertEquals("Hot", tags.get(0).get("name").asText());
    }
    ResultData removed = run("EXEC RemoveTagsFromRecords ModuleAPIName='Leads', Tags='[{\"name\":\"Hot\"},{\"name\":\"VIP\"}]', RecordIds='" + list + "'");
    assertEquals(ids, column(removed, "RecordId"));
    // Removing both tags leaves an empty Tag array; a missing field would make get return null
    // here.
    for (String id : ids) assertEquals(0, crm.store().record("Leads", id).get("Tag").size());
  }

  @Test
  void linksRelatedRecordsByListAndByTempTable() throws SQLException {
    List<String> leads = leadIds(5).subList(3, 5);
    ResultData byList = run("EXEC LinkRelatedRecords Module='Leads', RecordId='" + leads.get(0) + "', RelatedModule='Contacts', RelatedRecordsAggregate='[{\"id\":\""
        + contactId(0) + "\"},{\"id\":\"" + contactId(1) + "\"}]'");
    assertEquals(List.of(contactId(0), contactId(1)), column(byList, "RelatedRecordId"));
    assertEquals(List.of("success", "success"), column(byList, "Status"));
    assertEquals(2, crm.store().module("Leads").related(leads.get(0), "Contacts").size());

    try (Connection c = open()) {
      ComponentBase engine = engine(c);
      // The inserts and the EXEC run on one engine so the procedure sees the temp table's rows;
      // RelatedRecordsAggregate then names the table instead of holding JSON.
      engine.execute("INSERT INTO Related#TEMP (RelatedRecordId, MemberStatus) VALUES ('" + contactId(2) + "', 'Sent')", List.of());
      engine.execute("INSERT INTO Related#TEMP (RelatedRecordId, MemberStatus) VALUES ('" + contactId(3) + "', 'Responded')", List.of());
      ResultData byTemp = engine.execute("EXEC LinkRelatedRecords Module='Leads', RecordId='" + leads.get(1)
          + "', RelatedModule='Contacts', RelatedRecordsAggregate='Related#TEMP'", List.of());
      assertEquals(List.of(contactId(2), contactId(3)), column(byTemp, "RelatedRecordId"));
    }
    List<ObjectNode> related = crm.store().module("Leads").related(leads.get(1), "Contacts");
    assertEquals(2, related.size());
    // MemberStatus from the temp table reaches the store as Member_Status, and the related list
    // keeps insertion order.
    assertEquals("Responded", related.get(1).get("Member_Status").asText());
  }

  @Test
  void uploadsFromAPathAndFromAStream() throws Exception {
    // The lead at index 5, so only this test's uploads appear in its attachment list and positions
    // 0 and 1 below are exact.
    String lead = leadIds(6).get(5);
    Path file = Files.createTempFile("upload", ".txt");
    Files.writeString(file, "notes from a file");
    ResultData fromPath = run("EXEC UploadFile ModuleName='Leads', RecordId='" + lead + "', UploadFile='" + file + "'");
    String attachment = (String)column(fromPath, "ID").get(0);
    assertEquals("success", column(fromPath, "Status").get(0));
    CrmStore.Module leads = crm.store().module("Leads");
    assertEquals(attachment, leads.attachments(lead).get(0).get("id").asText());
    assertEquals("notes from a file", new String(leads.attachmentData.get(attachment), StandardCharsets.UTF_8));

    // The photo upload is kept in photos, not the attachment list, which is why the streamed file
    // is attachment 1 below.
    ResultData photo = run("EXEC UploadFile ModuleName='Leads', RecordId='" + lead + "', UploadType='photo', UploadFile='" + file + "'");
    assertEquals("success", column(photo, "Status").get(0));
    assertNotNull(leads.photos.get(lead));

    // A stream reaches the procedure as the "stream:content" object of the request (EXEC text has none).
    try (Connection c = open()) {
      JsonRecord params = new JsonRecord();
      params.set("operation", "UploadFile");
      params.set("ModuleName", "Leads");
      params.set("RecordId", lead);
      params.set("FileName", "stream.txt");
      RequestConfig request = new RequestConfig(engine(c), params);
      // The stream attribute replaces UploadFile, and FileName supplies the attachment name since
      // there is no path to take it from.
      request.setAttribute("stream:content", new ByteArrayInputStream("streamed".getBytes(StandardCharsets.UTF_8)));
      JsonRecord[] rows = request.fetchRecords(new CrmRequestDispatcher(), params);
      assertEquals(1, rows.length);
      String id = rows[0].get("ID");
      assertEquals("streamed", new String(leads.attachmentData.get(id), StandardCharsets.UTF_8));
      assertEquals("stream.txt", leads.attachments(lead).get(1).get("File_Name").asText());
    }

    // Without RecordId the required-input check fails; without any content source the message
    // names the three accepted sources.
    SQLException noRecord = assertThrows(SQLException.class, () -> run("EXEC UploadFile ModuleName='Leads', UploadFile='" + file + "'"));
    assertTrue(noRecord.getMessage().contains("One of the required inputs (ModuleName, RecordId) is missing."), noRecord.getMessage());
    SQLException noFile = assertThrows(SQLException.class, () -> run("EXEC UploadFile ModuleName='Leads', RecordId='" + lead + "'"));
    assertTrue(noFile.getMessage().contains("One of the following (UploadFile, AttachmentURL, content) must be provided."), noFile.getMessage());
  }

  @Test
  void unknownProcedureDoesNothing() throws SQLException {
    // An unrecognised procedure name gives an empty result with no columns rather than an error.
    ResultData data = run("EXEC NoSuchProcedure Anything='1'");
    assertEquals(0, data.rows.size());
    assertFalse(data.columns.length > 0);
  }
}
