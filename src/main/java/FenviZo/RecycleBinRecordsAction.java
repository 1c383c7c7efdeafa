package FenviZo;

/**
 * EXEC DeleteRecordsFromRecycleBin RecordIds='a,b' and EXEC RestoreRecordsFromRecycleBin
 * RecordIds='a,b' (one class, chosen by "operation"): DELETE settings/recycle_bin?ids=a,b purges
 * the records, POST settings/recycle_bin/actions/restore?ids=a,b brings them back. Output: Status
 * and Id per result.
 */
public class RecycleBinRecordsAction extends StatusAction {

  @Override
  public void execute(RequestConfig config) throws ApiException {
    initSession(config);
    boolean restore = PropertyHelper.equalsIgnoreCase(config.getValue("operation"), "restorerecordsfromrecyclebin");
    String ids = PropertyHelper.replace(config.getValue("RecordIds"), " ", "");
    if (PropertyHelper.isNullOrEmpty(ids)) {
      throw ApiErrors.create(393220, "At least one value is required in the {0} parameter.", "RecordIds");
    }
    String url = settingsUrl + "recycle_bin" + (restore ? "/actions/restore" : "") + "?ids=" + PropertyHelper.urlEncode(ids);
    send(config, url, restore ? "POST" : "DELETE", "", "/json/data");
  }
}
