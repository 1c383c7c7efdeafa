/*
 * Exercises file, relation, pipeline, recycle-bin, module and profile procedures by running EXEC
 * text through ProcedureTest.run, each on a new connection. Each test then checks the effect
 * directly in the server's CrmStore rather than only in the returned rows. Helpers pick seed
 * records by position, upload a temporary file to obtain an attachment id, and assert that a
 * statement fails with a given message fragment. Each test uses a different lead index, so
 * attachment and relation counts see only that test's own changes. The download-to-stream case
 * builds a RequestConfig by hand, because a stream can only arrive as a request attribute.
 */
package FenviZo;

import static FenviZo.ProcedureTest.column;
import static FenviZo.ProcedureTest.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * The procedures for files, relations, pipelines, the recycle bin, modules and profiles, through
 * the engine call below the licence check, against the stand-in's store.
 */
class ProcedureMoreTest extends StandInTest {

  /** A lead of the seed data no other test here uses (by position). */
  static String lead(int index) {
    // Reads the id as text from the store's ordered record list; an index past the end throws from
    // get.
    return crm.store().records("Leads").get(index).get("id").asText();
  }

  static String contact(int index) {
    return crm.store().records("Contacts").get(index).get("id").asText();
  }

  /** Uploads bytes from a file to a lead and returns the attachment id. */
  static String upload(String lead, byte[] bytes) throws Exception {
    Path file = Files.createTempFile("upload", ".bin");
    Files.write(file, bytes);
    // The temporary file is left in place; its path becomes the UploadFile input, and the ID
    // column of the first result row holds the new attachment id.
    return (String)column(run("EXEC UploadFile ModuleName='Leads', RecordId='" + lead + "', UploadFile='" + file + "'"), "ID").get(0);
  }

  static void assertFails(String sql, String message) {
    // The SQL text serves as the failure message if nothing is thrown; a substring match lets the
    // driver add text around the server's message.
    SQLException e = assertThrows(SQLException.class, () -> run(sql), sql);
    assertTrue(e.getMessage().contains(message), e.getMessage());
  }

  @Test
  void downloadsAnAttachmentToAPathAndToAStream() throws Exception {
    byte[] bytes = new byte[600];
    // Casting i*7 to a byte gives a varied pattern (0, 7, 14, … and at i=19, 133 wraps to -123),
    // so a download that drops, reorders or re-encodes bytes fails the array comparison.
    for (int i = 0; i < bytes.length; i++) bytes[i] = (byte)(i * 7);
    String lead = lead(0);
    String attachment = upload(lead, bytes);

    Path target = Files.createTempFile("download", ".bin");
    // LocalPath makes the procedure write the content to that file and return only a status row.
    ResultData toPath = run("EXEC DownloadFile ModuleName='Leads', RecordId='" + lead + "', AttachmentId='" + attachment + "', LocalPath='" + target + "'");
    assertEquals(List.of("success"), column(toPath, "Status"));
    assertArrayEquals(bytes, Files.readAllBytes(target));

    // A stream reaches the procedure as the "stream:FileStream" object of the request (EXEC text has none).
    try (Connection c = ProcedureTest.open()) {
      // The params hold what an EXEC would carry: the operation name plus one entry per named
      // input. There is no LocalPath, so the content goes to the stream attribute.
      JsonRecord params = new JsonRecord();
      params.set("operation", "DownloadFile");
      params.set("ModuleName", "Leads");
      params.set("RecordId", lead);
      params.set("AttachmentId", attachment);
      RequestConfig request = new RequestConfig(engine(c), params);
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      request.setAttribute("stream:FileStream", stream);
      // Calling fetchRecords with a new dispatcher skips SQL parsing entirely; the bytes must
      // arrive in the ByteArrayOutputStream set above.
      JsonRecord[] rows = request.fetchRecords(new CrmRequestDispatcher(), params);
      assertEquals("success", rows[0].get("Status"));
      assertArrayEquals(bytes, stream.toByteArray());
    }
  }

  @Test
  void deletesAnAttachment() throws Exception {
    String lead = lead(1);
    String attachment = upload(lead, "to be deleted".getBytes());
    CrmStore.Module leads = crm.store().module("Leads");
    // Exactly one attachment, because no other upload in this class targets lead(1).
    assertEquals(1, leads.attachments(lead).size());
    ResultData data = run("EXEC DeleteFile ModuleName='Leads', RecordId='" + lead + "', AttachmentId='" + attachment + "'");
    assertEquals(List.of("success"), column(data, "Status"));
    assertEquals(List.of(attachment), column(data, "Id"));
    assertEquals(0, leads.attachments(lead).size());
    // Deleting must remove both the listing entry and the stored bytes keyed by attachment id.
    assertNull(leads.attachmentData.get(attachment));
    // A second delete of the same id must now be refused with the server's invalid-id message.
    assertFails("EXEC DeleteFile ModuleName='Leads', RecordId='" + lead + "', AttachmentId='" + attachment + "'",
        "the attachment id given seems to be invalid");
  }

  @Test
  void delinksWhatLinkRelatedRecordsLinked() throws SQLException {
    String lead = lead(2);
    // Linking first gives two relations to remove. The link takes a JSON array of id objects,
    // while the delink takes a comma list with a space after the comma that must still match each
    // id.
    run("EXEC LinkRelatedRecords Module='Leads', RecordId='" + lead + "', RelatedModule='Contacts', RelatedRecordsAggregate='[{\"id\":\""
        + contact(0) + "\"},{\"id\":\"" + contact(1) + "\"}]'");
    CrmStore.Module leads = crm.store().module("Leads");
    assertEquals(2, leads.related(lead, "Contacts").size());
    ResultData data = run("EXEC DelinkRelatedRecords Module='Leads', RecordId='" + lead + "', RelatedModule='Contacts', RelatedRecordIds='"
        + contact(0) + ", " + contact(1) + "'");
    // One result row per related id, in the order given.
    assertEquals(List.of(contact(0), contact(1)), column(data, "RelatedRecordId"));
    assertEquals(List.of("success", "success"), column(data, "Status"));
    assertEquals(0, leads.related(lead, "Contacts").size());
  }

  @Test
  void transfersTheDealsAndDeletesThePipeline() throws SQLException {
    CrmStore store = crm.store();
    // The layout id is the Deals module's meta id with a fixed suffix appended.
    String layout = store.module("Deals").meta.get("id").asText() + "7001";
    String standard = "5725767000000900001", renewals = "5725767000000900002";
    List<String> moved = new ArrayList<String>();
    for (ObjectNode deal : store.records("Deals")) {
      // The deals in the pipeline being removed are collected before the transfer, since
      // afterwards their pipeline id no longer singles them out.
      if (deal.path("Pipeline").path("id").asText().equals(renewals)) moved.add(deal.get("id").asText());
    }
    // The stage checks below rely on exactly two such deals, in store order.
    assertEquals(2, moved.size());
    // Renewals' Negotiation/Review goes to Standard's Proposal/Price Quote; Closed Won keeps its name.
    ResultData data = run("EXEC TransferAndDeletePipeline LayoutId='" + layout + "', FromPipelineId='" + renewals + "', ToPipelineId='" + standard
        + "', StagesAggregate='[{\"from\":{\"id\":\"5725767000000901202\"},\"to\":{\"id\":\"5725767000000901103\"}}]'");
    assertEquals(List.of("success"), column(data, "Status"));
    assertEquals(List.of(renewals), column(data, "Id"));
    for (String id : moved) assertEquals(standard, store.record("Deals", id).get("Pipeline").get("id").asText());
    assertEquals("Proposal/Price Quote", store.record("Deals", moved.get(0)).get("Stage").asText());
    assertEquals("Closed Won", store.record("Deals", moved.get(1)).get("Stage").asText());
    // The source pipeline must be gone from the store's pipeline list.
    for (JsonNode p : store.pipelines()) assertFalse(p.get("id").asText().equals(renewals));
    // Repeating the transfer once the source pipeline is deleted must fail with the pipeline-id
    // error.
    assertFails("EXEC TransferAndDeletePipeline LayoutId='" + layout + "', FromPipelineId='" + renewals + "', ToPipelineId='" + standard + "'",
        "the pipeline id given seems to be invalid");
  }

  @Test
  void restoresAndPurgesADeletedLead() throws SQLException {
    String lead = lead(3);
    // A plain SQL DELETE puts the lead in the module's recycle bin, which is what the restore
    // below reads from.
    run("DELETE FROM Leads WHERE Id='" + lead + "'");
    assertNull(crm.store().record("Leads", lead));
    ResultData restored = run("EXEC RestoreRecordsFromRecycleBin RecordIds='" + lead + "'");
    assertEquals(List.of("success"), column(restored, "Status"));
    assertEquals(List.of(lead), column(restored, "Id"));
    assertNotNull(crm.store().record("Leads", lead));

    run("DELETE FROM Leads WHERE Id='" + lead + "'");
    // Purging removes the recycle-bin entry for good, so the later restore finds nothing and the
    // lead stays absent.
    ResultData purged = run("EXEC DeleteRecordsFromRecycleBin RecordIds='" + lead + "'");
    assertEquals(List.of("success"), column(purged, "Status"));
    assertFalse(crm.store().module("Leads").recycleBin.containsKey(lead));
    assertFails("EXEC RestoreRecordsFromRecycleBin RecordIds='" + lead + "'", "the id given seems to be invalid");
    assertNull(crm.store().record("Leads", lead));
  }

  @Test
  void createdModuleAndProfileAreListed() throws SQLException {
    // One profile id serves both as the profile given access to the new module and as the profile
    // that CreateProfile clones.
    String admin = "5725767000000026011";
    ResultData module = run("EXEC CreateCustomModule SingularLabel='Project', PluralLabel='Projects', ProfileIds='" + admin + "'");
    assertEquals(List.of("success"), column(module, "Status"));
    String moduleId = (String)column(module, "Id").get(0);
    assertTrue(column(run("SELECT * FROM Modules"), "Id").contains(moduleId));
    // The store registers the module under its plural label, and its meta id must equal the id the
    // procedure returned.
    assertEquals(moduleId, crm.store().module("Projects").meta.get("id").asText());

    ResultData profile = run("EXEC CreateProfile Name='Field Sales', CloneProfileId='" + admin + "', Description='Sales people on the road'");
    assertEquals(List.of("success"), column(profile, "Status"));
    ResultData profiles = run("SELECT * FROM Profiles");
    assertTrue(column(profiles, "Id").contains(column(profile, "Id").get(0)));
    assertTrue(column(profiles, "Name").contains("Field Sales"));
  }

  @Test
  void missingRequiredInputsGiveTheirErrors() {
    // Each case leaves out one required input; the message lists every required input of the
    // procedure, not just the missing one.
    assertFails("EXEC DownloadFile ModuleName='Leads', RecordId='1', LocalPath='x.bin'",
        "One of the required inputs (ModuleName, RecordId, AttachmentId) is missing.");
    assertFails("EXEC DeleteFile ModuleName='Leads', AttachmentId='1'",
        "One of the required inputs (ModuleName, RecordId, AttachmentId) is missing.");
    assertFails("EXEC DelinkRelatedRecords Module='Leads', RecordId='1', RelatedModule='Contacts'",
        "One of the required inputs (Module, RecordId, RelatedModule, RelatedRecordIds) is missing.");
    assertFails("EXEC TransferAndDeletePipeline FromPipelineId='1', ToPipelineId='2'",
        "One of the required inputs (LayoutId, FromPipelineId, ToPipelineId) is missing.");
    assertFails("EXEC DeleteRecordsFromRecycleBin", "At least one value is required in the RecordIds parameter.");
    // An empty RecordIds counts as missing, the same as leaving the parameter out.
    assertFails("EXEC RestoreRecordsFromRecycleBin RecordIds=''", "At least one value is required in the RecordIds parameter.");
    assertFails("EXEC CreateCustomModule SingularLabel='Project', PluralLabel='Projects'",
        "One of the required inputs (SingularLabel, PluralLabel, ProfileIds) is missing.");
    assertFails("EXEC CreateProfile Name='Field Sales'", "One of the required inputs (Name, CloneProfileId) is missing.");
  }
}
