package FenviZo;

import java.util.HashMap;

/**
 * Sends a PUT that links records of RelatedModule to one record of Module. Result rows are
 * reported through receiveRecord.
 */
public class RelatedRecordsUpdate extends CrmSqlQueryHandler implements OperationHandler, RecordReceiver {
    private RecordProvider moduleContext;
    private HashMap details;

    @Override
    public void execute(RequestConfig config) throws ApiException {
        String module = config.getValue("Module");
        String relatedModule = config.getValue("RelatedModule");
        String recordId = config.getValue("RecordId");
        this.initSession(config);
        this.moduleContext = this.recordProvider;
        String payload = this.buildPayload();
        // No separator is inserted before module. For example, Leads, 42 and Campaigns give
        // crmBaseUrl + "Leads/42/Campaigns".
        String url = PropertyHelper.formatMessage(this.crmBaseUrl + "{0}/{1}/{2}", new String[]{module, recordId, relatedModule});
        JsonRecord request = config.newRecord();
        PropertyHelper.applySettings(config.getSettings(), request, false);
        request.set("postdata", payload);
        request.set("requesttype", "PUT");
        request.set("url", url);
        request.set("repeatelementxpath", "/json/data");
        request.set("isstoredprocedure", "true");
        config.execute(new HttpFileTransferHandler(), request, this);
        // Strips code and details_id from the attribute map that receiveRecord captured from the
        // first result row.
        if(this.details != null) {
            this.details.remove("code");
            this.details.remove("details_id");
        }

    }

    /**
     * Builds the request body from RelatedRecordsAggregate. A temporary table name is expanded row
     * by row, and anything else is sent as a JSON array. An empty or null parse result throws, and
     * every exception passes through ErrorUtil.wrap.
     */
    private String buildPayload() throws ApiException {
        try {
            String aggregate = this.context.getValue("RelatedRecordsAggregate");
            JsonBodyBuilder body = new JsonBodyBuilder();
            JsonRecord[] records = TempTableStore.readRows(this.moduleContext, aggregate, "RelatedRecordsAggregate", "", false, true);
            if(records != null && records.length != 0) {
                if(this.recordProvider.isTempTable(aggregate)) {
                    HashMap attributes = records[0].getColumnIndexes();
                    int item = 0;

                    // The first row's attribute count bounds the column loop for every row.
                    // Every id found, row after row, takes the next data[] element.
                    for(int index = 0; index < records.length; ++index) {
                        JsonRecord row = records[index];

                        for(int i = 0; i < attributes.size(); ++i) {
                            // Column 0 reads the unsuffixed RelatedRecordId and MemberStatus, then
                            // advances i. For example, data[0] is written, i becomes 1, and suffix
                            // "#2" fills the next element.
                            if(i == 0 && !PropertyHelper.isNullOrEmpty(row.get("RelatedRecordId"))) {
                                body.put("/json/data[" + item + "]/id", row.get("RelatedRecordId"), JsonValueType.STRING);
                                if(!PropertyHelper.isNullOrEmpty(row.get("MemberStatus"))) {
                                    body.put("/json/data[" + item + "]/Member_Status", row.get("MemberStatus"), JsonValueType.STRING);
                                }

                                ++item;
                                ++i;
                            }

                            String suffix = "#" + (i + 1);
                            if(!PropertyHelper.isNullOrEmpty(row.get("RelatedRecordId" + suffix))) {
                                body.put("/json/data[" + item + "]/id", row.get("RelatedRecordId" + suffix), JsonValueType.STRING);
                                if(!PropertyHelper.isNullOrEmpty(row.get("MemberStatus" + suffix))) {
                                    body.put("/json/data[" + item + "]/Member_Status", row.get("MemberStatus" + suffix), JsonValueType.STRING);
                                }

                                ++item;
                            }
                        }
                    }
                } else {
                    String json = PropertyHelper.trim(aggregate);
                    // The value is wrapped only when it has neither bracket. For example,
                    // {"id":"1"} becomes [{"id":"1"}].
                    if(!PropertyHelper.startsWith(json, "[", false) && !PropertyHelper.endsWith(json, "]", false)) {
                        json = "[" + json + "]";
                    }

                    body.put("/json/data", json, JsonValueType.JSON);
                }

                return body.toString();
            } else {
                throw ApiErrors.create(393220, ErrorCategory.SQL, "The RelatedRecordsAggregate parameter must be set as a valid JSON aggregate or a temporary table\'s name.", new Object[0]);
            }
        } catch (Exception e) {
            throw ErrorUtil.wrap(e);
        }
    }

    /**
     * Outputs Status and RelatedRecordId for each row. Only the first row's attribute map is kept.
     */
    @Override
    public void receiveRecord(JsonRecord record) throws ApiException {
        JsonRecord row = this.context.getResultRecord();
        this.context.setValue("Status", row.get("status"));
        this.context.setValue("RelatedRecordId", row.get("details_id"));
        if(this.details == null) {
            this.details = row.getColumnIndexes();
        }

        this.context.emitRow();
    }

    @Override
    public String getDescription() {
        return "";
    }

}
