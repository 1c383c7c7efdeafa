package FenviZo;

/**
 * EXEC DeleteFile ModuleName='Leads', RecordId='...', AttachmentId='...': deletes an attachment of a
 * record (DELETE {Module}/{RecordId}/Attachments/{AttachmentId}); with UploadType='photo' and no
 * AttachmentId it deletes the record's photo. Output: one row per result with Status and Id.
 */
public class DeleteFileAction extends CrmSqlQueryHandler implements ProgressSink, ChunkReceiver {

  @Override
  public void execute(RequestConfig config) throws ApiException {
    initSession(config);
    String moduleName = config.getValue("modulename");
    String recordId = config.getValue("recordid");
    String attachmentId = config.getValue("attachmentid");
    boolean photo = PropertyHelper.equalsIgnoreCase(config.getValue("uploadtype"), "photo") && PropertyHelper.isNullOrEmpty(attachmentId);
    if (PropertyHelper.isNullOrEmpty(moduleName) || PropertyHelper.isNullOrEmpty(recordId) || (!photo && PropertyHelper.isNullOrEmpty(attachmentId))) {
      throw BulkException.create("ModuleName,RecordId,AttachmentId", "One of the required inputs (ModuleName, RecordId, AttachmentId) is missing.");
    }
    String url = PropertyHelper.formatMessage("{0}/{1}/{2}/", new String[] { stripTrailingSlash(crmBaseUrl), moduleName, recordId })
        + (photo ? "photo" : "Attachments/" + attachmentId);
    requestParams.set("url", url);
    requestParams.set("requesttype", "DELETE");
    requestParams.set("postdata", "");
    requestParams.set("repeatelementxpath", photo ? "/json" : "/json/data");
    requestParams.set("isstoredprocedure", "true");
    config.execute(new HttpFileTransferHandler(), requestParams, this);
  }

  @Override
  public void addWriteFlags(JsonRecord record) throws ApiException {
    context.setValue("Status", record.get("status"));
    context.setValue("Id", record.get("details_id"));
    context.emitRow();
  }

  @Override
  public String getDescription() {
    return "";
  }
}
