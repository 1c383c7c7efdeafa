/*
 * Picks and runs one action for a request, based on its "operation" value matched ignoring case.
 * The session is set up first, and then the connection's permission check runs with
 * "constraintType" and the operation. Each branch passes a new action object and requestParams to
 * config.execute, with a null third argument. Recycle bin delete and restore share one action
 * class, and so do adding and removing tags.
 */
package FenviZo;

public class CrmRequestDispatcher extends CrmSqlQueryHandler implements OperationHandler {
  @Override
  public void execute(RequestConfig config) throws ApiException {
    // initSession runs first. The connection's constraint check then runs before any action is created
    // and can stop the request.
    initSession(config);
    String requestType = config.getValue("operation");
    ((ComponentBase) config.getObject("connection")).requirePermission(config.getValue("constraintType"), requestType);
    // An operation that matches none of the names falls through every branch, and the method
    // returns without running anything or raising an error.
    if (PropertyHelper.equalsIgnoreCase(requestType, "getoauthaccesstoken"))
      config.execute(new GetOAuthAccessTokenAction(), requestParams, null);
    else if (PropertyHelper.equalsIgnoreCase(requestType, "getoauthauthorizationurl"))
      config.execute(new GetOAuthAuthorizationUrlAction(), requestParams, null);
    else if (PropertyHelper.equalsIgnoreCase(requestType, "refreshoauthaccesstoken"))
      config.execute(new RefreshOAuthAccessTokenAction(), requestParams, null);
    else if (PropertyHelper.equalsIgnoreCase(requestType, "downloadfile"))
      config.execute(new DownloadFileAction(), requestParams, null);
    else if (PropertyHelper.equalsIgnoreCase(requestType, "deletefile"))
      config.execute(new DeleteFileAction(), requestParams, null);
    else if (PropertyHelper.equalsIgnoreCase(requestType, "uploadfile"))
      config.execute(new AttachmentUploader(), requestParams, null);
    else if (PropertyHelper.equalsIgnoreCase(requestType, "convertlead"))
      config.execute(new LeadConvertAction(), requestParams, null);
    else if (PropertyHelper.equalsIgnoreCase(requestType, "linkrelatedrecords"))
      config.execute(new RelatedRecordsUpdate(), requestParams, null);
    else if (PropertyHelper.equalsIgnoreCase(requestType, "delinkrelatedrecords"))
      config.execute(new DelinkRelatedRecordsAction(), requestParams, null);
    else if (PropertyHelper.equalsIgnoreCase(requestType, "transferanddeletepipeline"))
      config.execute(new TransferAndDeletePipelineAction(), requestParams, null);
    else if (PropertyHelper.equalsIgnoreCase(requestType, "deleterecordsfromrecyclebin") || PropertyHelper.equalsIgnoreCase(requestType, "restorerecordsfromrecyclebin"))
      config.execute(new RecycleBinRecordsAction(), requestParams, null);
    else if (PropertyHelper.equalsIgnoreCase(requestType, "addtagstorecords") || PropertyHelper.equalsIgnoreCase(requestType, "removetagsfromrecords"))
      config.execute(new TagRecordsOperation(), requestParams, null);
    else if (PropertyHelper.equalsIgnoreCase(requestType, "createcustommodule"))
      config.execute(new CreateCustomModuleAction(), requestParams, null);
    else if (PropertyHelper.equalsIgnoreCase(requestType, "createprofile"))
      config.execute(new CreateProfileAction(), requestParams, null);
  }

  /**
   * Returns null, so this handler gives no description.
   */
  @Override
  public String getDescription() {
    return null;
  }
}
