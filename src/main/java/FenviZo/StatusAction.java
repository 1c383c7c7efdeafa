package FenviZo;

/**
 * The base of the procedures that send one request and give back, per result, its Status and the
 * Id the CRM reports for it.
 */
public abstract class StatusAction extends CrmSqlQueryHandler implements OperationHandler, RecordReceiver {

  /** The output column the result's id is given under. */
  protected String idColumn = "Id";

  /** Sends the procedure's request; each result the CRM gives at repeatXpath becomes a row. */
  protected void send(RequestConfig config, String url, String method, String postData, String repeatXpath) throws ApiException {
    requestParams.set("url", url);
    requestParams.set("requesttype", method);
    requestParams.set("postdata", postData);
    requestParams.set("repeatelementxpath", repeatXpath);
    requestParams.set("isstoredprocedure", "true");
    config.execute(new HttpFileTransferHandler(), requestParams, this);
  }

  @Override
  public void receiveRecord(JsonRecord record) throws ApiException {
    context.setValue("Status", record.get("status"));
    context.setValue(idColumn, record.get("details_id"));
    context.emitRow();
  }

  @Override
  public String getDescription() {
    return "";
  }
}
