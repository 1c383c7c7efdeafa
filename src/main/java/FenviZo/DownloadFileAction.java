package FenviZo;

/**
 * EXEC DownloadFile ModuleName='Leads', RecordId='...', AttachmentId='...' [, LocalPath='...']:
 * gets an attachment (GET {Module}/{RecordId}/Attachments/{AttachmentId}) or, with UploadType='photo',
 * the record's photo. The body goes to the "stream:FileStream" stream when one is given, else to
 * LocalPath (diskio permission), else it comes back Base64-encoded in FileData. Output: Status.
 */
public class DownloadFileAction extends CrmSqlQueryHandler implements ProgressSink {

  @Override
  public void execute(RequestConfig config) throws ApiException {
    initSession(config);
    String moduleName = config.getValue("modulename");
    String recordId = config.getValue("recordid");
    String attachmentId = config.getValue("attachmentid");
    String localPath = config.getValue("localpath");
    boolean photo = PropertyHelper.equalsIgnoreCase(config.getValue("uploadtype"), "photo");
    if (PropertyHelper.isNullOrEmpty(moduleName) || PropertyHelper.isNullOrEmpty(recordId) || (!photo && PropertyHelper.isNullOrEmpty(attachmentId))) {
      throw BulkException.create("ModuleName,RecordId,AttachmentId", "One of the required inputs (ModuleName, RecordId, AttachmentId) is missing.");
    }
    if (!PropertyHelper.isNullOrEmpty(localPath)) {
      ((ComponentBase) config.getObject("connection")).requirePermission("diskio", "DownloadFile");
    }
    String url = PropertyHelper.formatMessage("{0}/{1}/{2}/", new String[] { stripTrailingSlash(crmBaseUrl), moduleName, recordId })
        + (photo ? "photo" : "Attachments/" + attachmentId);
    byte[] data = new HttpFileTransferHandler().downloadBytes(context, url);
    if (config.getObject("stream:FileStream") == null && !PropertyHelper.isNullOrEmpty(localPath)) {
      try {
        java.nio.file.Files.write(java.nio.file.Paths.get(localPath), data);
      } catch (java.io.IOException e) {
        throw ErrorUtil.wrap(e);
      }
    } else if (config.getObject("stream:FileStream") == null) {
      context.setValue("FileData", java.util.Base64.getEncoder().encodeToString(data));
    }
    context.setValue("Status", PropertyHelper.toInt(context.getOutput("downloadResponseStatusCode"), 0) / 100 == 2 ? "success" : "failed");
    context.emitRow();
  }

  @Override
  public String getDescription() {
    return "";
  }
}
