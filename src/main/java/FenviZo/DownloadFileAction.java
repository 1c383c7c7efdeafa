package FenviZo;

/**
 * EXEC DownloadFile ModuleName='Leads', RecordId='...', AttachmentId='...', LocalPath='...': gets an
 * attachment of a record (GET {Module}/{RecordId}/Attachments/{AttachmentId}) and writes its bytes to
 * the "stream:FileStream" stream when the request carries one, else to LocalPath (diskio
 * permission). Output: Status.
 */
public class DownloadFileAction extends CrmSqlQueryHandler implements OperationHandler {

  @Override
  public void execute(RequestConfig config) throws ApiException {
    initSession(config);
    String moduleName = config.getValue("modulename");
    String recordId = config.getValue("recordid");
    String attachmentId = config.getValue("attachmentid");
    String localPath = config.getValue("localpath");
    // With a stream, HttpFileTransferHandler writes the body to it for the DownloadFile operation.
    boolean toStream = config.getObject("stream:FileStream") != null;
    if (PropertyHelper.isNullOrEmpty(moduleName) || PropertyHelper.isNullOrEmpty(recordId) || PropertyHelper.isNullOrEmpty(attachmentId)) {
      throw ApiErrors.create("ModuleName,RecordId,AttachmentId", "One of the required inputs (ModuleName, RecordId, AttachmentId) is missing.");
    }
    if (!toStream && PropertyHelper.isNullOrEmpty(localPath)) {
      throw ApiErrors.create("LocalPath,FileStream", "One of the following (LocalPath, FileStream) must be provided.");
    }
    if (!toStream) {
      ((ComponentBase) config.getObject("connection")).requirePermission("diskio", "DownloadFile");
    }
    String url = PropertyHelper.formatMessage("{0}/{1}/{2}/Attachments/{3}",
        new String[] { stripTrailingSlash(crmBaseUrl), moduleName, recordId, attachmentId });
    byte[] data = new HttpFileTransferHandler().downloadBytes(config, url);
    if (!toStream) {
      try {
        java.nio.file.Files.write(java.nio.file.Paths.get(localPath), data);
      } catch (java.io.IOException e) {
        throw ErrorUtil.wrap(e);
      }
    }
    // An error status has thrown in downloadBytes.
    config.setValue("Status", "success");
    config.emitRow();
  }

  @Override
  public String getDescription() {
    return "";
  }
}
