package FenviZo;

/**
 * EXEC DeleteFile ModuleName='Leads', RecordId='...', AttachmentId='...': deletes an attachment of a
 * record (DELETE {Module}/{RecordId}/Attachments/{AttachmentId}), the counterpart of UploadFile.
 * Output: Status and Id per result.
 */
public class DeleteFileAction extends StatusAction {

  @Override
  public void execute(RequestConfig config) throws ApiException {
    initSession(config);
    String moduleName = config.getValue("modulename");
    String recordId = config.getValue("recordid");
    String attachmentId = config.getValue("attachmentid");
    if (PropertyHelper.isNullOrEmpty(moduleName) || PropertyHelper.isNullOrEmpty(recordId) || PropertyHelper.isNullOrEmpty(attachmentId)) {
      throw ApiErrors.create("ModuleName,RecordId,AttachmentId", "One of the required inputs (ModuleName, RecordId, AttachmentId) is missing.");
    }
    String url = PropertyHelper.formatMessage("{0}/{1}/{2}/Attachments/{3}",
        new String[] { stripTrailingSlash(crmBaseUrl), moduleName, recordId, attachmentId });
    send(config, url, "DELETE", "", "/json/data");
  }
}
