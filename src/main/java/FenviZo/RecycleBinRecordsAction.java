package FenviZo;

/**
 * EXEC DeleteRecordsFromRecycleBin Ids='a,b' and EXEC RestoreRecordsFromRecycleBin Ids='a,b' (one
 * class, chosen by "operation"): DELETE settings/recycle_bin?ids=a,b purges the records, POST
 * settings/recycle_bin/actions/restore?ids=a,b restores them. Output: Status and Id per result.
 */
public class RecycleBinRecordsAction extends CrmSqlQueryHandler implements ProgressSink, ChunkReceiver {

  @Override
  public void execute(RequestConfig config) throws ApiException {
    initSession(config);
    boolean restore = PropertyHelper.equalsIgnoreCase(config.getValue("operation"), "restorerecordsfromrecyclebin");
    String ids = PropertyHelper.defaultIfEmpty(config.getValue("Ids"), config.getValue("RecordIds"));
    if (PropertyHelper.isNullOrEmpty(ids)) {
      throw BulkException.create(393220, "At least one value is required in the {0} parameter.", "Ids");
    }
    String url = settingsUrl + "recycle_bin" + (restore ? "/actions/restore" : "") + "?ids=" + PropertyHelper.urlEncode(PropertyHelper.replace(ids, " ", ""));
    requestParams.set("url", url);
    requestParams.set("requesttype", restore ? "POST" : "DELETE");
    requestParams.set("postdata", "");
    requestParams.set("repeatelementxpath", "/json/data");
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
