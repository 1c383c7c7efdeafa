package FenviZo;

/**
 * EXEC DelinkRelatedRecords Module='Leads', RecordId='...', RelatedModule='Contacts',
 * RelatedRecordIds='a,b': removes the relations (DELETE {Module}/{RecordId}/{RelatedModule}?ids=a,b),
 * the counterpart of LinkRelatedRecords. Output: Status and RelatedRecordId per result.
 */
public class DelinkRelatedRecordsAction extends StatusAction {

  @Override
  public void execute(RequestConfig config) throws ApiException {
    idColumn = "RelatedRecordId";
    initSession(config);
    String module = config.getValue("Module");
    String relatedModule = config.getValue("RelatedModule");
    String recordId = config.getValue("RecordId");
    String ids = PropertyHelper.replace(config.getValue("RelatedRecordIds"), " ", "");
    if (PropertyHelper.isNullOrEmpty(module) || PropertyHelper.isNullOrEmpty(recordId) || PropertyHelper.isNullOrEmpty(relatedModule) || PropertyHelper.isNullOrEmpty(ids)) {
      throw ApiErrors.create("Module,RecordId,RelatedModule,RelatedRecordIds", "One of the required inputs (Module, RecordId, RelatedModule, RelatedRecordIds) is missing.");
    }
    String url = PropertyHelper.formatMessage(crmBaseUrl + "{0}/{1}/{2}?ids={3}",
        new String[] { module, recordId, relatedModule, PropertyHelper.urlEncode(ids) });
    send(config, url, "DELETE", "", "/json/data");
  }
}
