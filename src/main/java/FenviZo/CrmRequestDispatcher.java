package FenviZo;

/**
 * Picks an action class from the request's "operation" value and hands it to the config along with
 * the context.
 */
public class CrmRequestDispatcher extends CrmSqlQueryHandler implements ProgressSink {
  @Override
  public void execute(RequestConfig config) throws ApiException {
    // prepare runs first. The connection's constraint check then runs before any action is created
    // and can stop the request.
    prepare(config);
    String requestType = config.getValue("operation");
    ((ComponentBase) config.getObject("connection")).checkConstraint(config.getValue("constraintType"), requestType);
    // Names are matched without regard to case. An operation that matches no branch dispatches
    // nothing and raises no error. Recycle-bin delete and restore share one action, as do adding
    // and removing tags.
    if (PropertyHelper.equalsIgnoreCase(requestType, "getoauthaccesstoken"))
      config.dispatch(new GetOAuthAccessTokenAction(), context);
    else if (PropertyHelper.equalsIgnoreCase(requestType, "getoauthauthorizationurl"))
      config.dispatch(new GetOAuthAuthorizationUrlAction(), context);
    else if (PropertyHelper.equalsIgnoreCase(requestType, "refreshoauthaccesstoken"))
      config.dispatch(new RefreshOAuthAccessTokenAction(), context);
    else if (PropertyHelper.equalsIgnoreCase(requestType, "downloadfile"))
      config.dispatch(new DownloadFileAction(), context);
    else if (PropertyHelper.equalsIgnoreCase(requestType, "deletefile"))
      config.dispatch(new DeleteFileAction(), context);
    else if (PropertyHelper.equalsIgnoreCase(requestType, "uploadfile"))
      config.dispatch(new UploadFileAction(), context);
    else if (PropertyHelper.equalsIgnoreCase(requestType, "convertlead"))
      config.dispatch(new LeadConvertAction(), context);
    else if (PropertyHelper.equalsIgnoreCase(requestType, "linkrelatedrecords"))
      config.dispatch(new RelatedRecordsUpdate(), context);
    else if (PropertyHelper.equalsIgnoreCase(requestType, "delinkrelatedrecords"))
      config.dispatch(new DelinkRelatedRecordsAction(), context);
    else if (PropertyHelper.equalsIgnoreCase(requestType, "transferanddeletepipeline"))
      config.dispatch(new TransferAndDeletePipelineAction(), context);
    else if (PropertyHelper.equalsIgnoreCase(requestType, "deleterecordsfromrecyclebin") || PropertyHelper.equalsIgnoreCase(requestType, "restorerecordsfromrecyclebin"))
      config.dispatch(new RecycleBinRecordsAction(), context);
    else if (PropertyHelper.equalsIgnoreCase(requestType, "addtagstorecords") || PropertyHelper.equalsIgnoreCase(requestType, "removetagsfromrecords"))
      config.dispatch(new TagRecordsOperation(), context);
    else if (PropertyHelper.equalsIgnoreCase(requestType, "createcustommodule"))
      config.dispatch(new CreateCustomModuleAction(), context);
    else if (PropertyHelper.equalsIgnoreCase(requestType, "createprofile"))
      config.dispatch(new CreateProfileAction(), context);
  }

  @Override
  public String getDescription() {
    return null;
  }
}
