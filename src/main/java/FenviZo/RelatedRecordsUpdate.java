package FenviZo;

import java.util.HashMap;

/**
 * Sends a PUT that links records of RelatedModule to one record of Module. Result rows are
 * reported through addWriteFlags.
 */
public class RelatedRecordsUpdate extends CrmSqlQueryHandler implements ProgressSink, ChunkReceiver {
    private RecordFactory moduleContext;
    private HashMap details;

    @Override
    public void execute(RequestConfig config) throws ApiException {
        String module = config.getInput("Module");
        String relatedModule = config.getInput("RelatedModule");
        String recordId = config.getInput("RecordId");
        this.initSession(config);
        this.moduleContext = this.recordFactory;
        String payload = this.buildPayload();
        // No separator is inserted before module. For example, Leads, 42 and Campaigns give
        // crmBaseUrl + "Leads/42/Campaigns".
        String url = PropertyHelper.format(this.crmBaseUrl + "{0}/{1}/{2}", new String[]{module, recordId, relatedModule});
        JsonRecord request = config.newRecord();
        PropertyHelper.copyInputs(config.getInputs(), request, false);
        request.set("postdata", payload);
        request.set("requesttype", "PUT");
        request.set("url", url);
        request.set("repeatelementxpath", "/json/data");
        request.set("isstoredprocedure", "true");
        config.process(new HttpFileTransferHandler(), request, this);
        // Strips code and details_id from the attribute map that addWriteFlags captured from the
        // first result row.
        if(this.details != null) {
            this.details.remove("code");
            this.details.remove("details_id");
        }

    }

    /**
     * Builds the request body from RelatedRecordsAggregate. A temporary table name is expanded row
     * by row, and anything else is sent as a JSON array. An empty or null parse result throws, and
     * every exception passes through ErrorTranslator.wrap.
     */
    private String buildPayload() throws ApiException {
        try {
            String aggregate = this.context.getInput("RelatedRecordsAggregate");
            JsonBodyBuilder body = new JsonBodyBuilder();
            JsonRecord[] records = AggregateParser.parse(this.moduleContext, aggregate, "RelatedRecordsAggregate", "", false, true);
            if(records != null && records.length != 0) {
                if(this.recordFactory.isTempTable(aggregate)) {
                    HashMap attributes = records[0].getAttributes();
                    JsonRecord[] rows = records;
                    int count = records.length;

                    // The first row's attribute count bounds the column loop for every row.
                    // data[i] is indexed by column position, not by row.
                    for(int index = 0; index < count; ++index) {
                        JsonRecord row = rows[index];

                        for(int i = 0; i < attributes.size(); ++i) {
                            // Column 0 reads the unsuffixed RelatedRecordId and MemberStatus, then
                            // advances i. For example, data[0] is written, i becomes 1, and suffix
                            // "#2" fills data[1].
                            if(i == 0 && !PropertyHelper.isNullOrEmpty(row.get("RelatedRecordId"))) {
                                body.set("json/data[" + i + "]/id", row.get("RelatedRecordId"), JsonOperator.STRING);
                                if(!PropertyHelper.isNullOrEmpty(row.get("MemberStatus"))) {
                                    body.set("json/data[" + i + "]/Member_Status", row.get("MemberStatus"), JsonOperator.STRING);
                                }

                                ++i;
                            }

                            String suffix = "#" + (i + 1);
                            if(!PropertyHelper.isNullOrEmpty(row.get("RelatedRecordId" + suffix))) {
                                body.set("json/data[" + i + "]/id", row.get("RelatedRecordId" + suffix), JsonOperator.STRING);
                                if(!PropertyHelper.isNullOrEmpty(row.get("MemberStatus" + suffix))) {
                                    body.set("json/data[" + i + "]/Member_Status", row.get("MemberStatus" + suffix), JsonOperator.STRING);
                                }
                            }
                        }
                    }
                } else {
                    String json = PropertyHelper.normalize(aggregate);
                    // The value is wrapped only when it has neither bracket. For example,
                    // {"id":"1"} becomes [{"id":"1"}].
                    if(!PropertyHelper.startsWith(json, "[", false) && !PropertyHelper.endsWith(json, "]", false)) {
                        json = "[" + json + "]";
                    }

                    body.set("/json/data", json, JsonOperator.JSON);
                }

                return body.toString();
            } else {
                throw BulkException.create(393220, ErrorCategory.SQL, "The RelatedRecordsAggregate parameter must be set as a valid JSON aggregate or a temporary table\'s name.", new Object[0]);
            }
        } catch (Exception e) {
            throw ErrorTranslator.wrap(e);
        }
    }

    /**
     * Outputs Status and RelatedRecordId for each row. Only the first row's attribute map is kept.
     */
    @Override
    public void addWriteFlags(JsonRecord record) throws ApiException {
        JsonRecord row = this.context.getResultRecord();
        this.context.setOutput("Status", row.get("status"));
        this.context.setOutput("RelatedRecordId", row.get("details_id"));
        if(this.details == null) {
            this.details = row.getAttributes();
        }

        this.context.flushRow();
    }

    @Override
    public String getResultType() {
        return "";
    }

}
