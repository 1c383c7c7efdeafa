/*
 * Adds tags to, or removes tags from, a list of records in one module with a single POST. execute
 * reads the operation, module, tags, record ids and overwrite flag from the config and builds the
 * JSON body with buildTagsJson. It then posts the body to the module's add_tags or remove_tags
 * action. Tags come either from a temporary table, one object per row, or as raw JSON array text.
 * Each response record passes through receiveRecord before it is emitted.
 */
package FenviZo;

public class TagRecordsOperation extends CrmSqlQueryHandler implements OperationHandler, RecordReceiver {

    @Override
    public void execute(RequestConfig config) throws ApiException {

        initSession(config);

        // Any operation value other than addtagstorecords, compared ignoring case, is treated as
        // removal.
        boolean addTags = PropertyHelper.equalsIgnoreCase("addtagstorecords", config.getValue("operation"));
        String moduleName = config.getValue("moduleapiname");
        String tags = config.getValue("Tags");
        // Record ids arrive as one string split on commas.
        String[] recordIds = PropertyHelper.split(config.getValue("recordids"), ",");
        boolean overwriteExistingTags = PropertyHelper.toBoolean(config.getValue("overwriteexistingtags"), false);

        // An empty id list is refused before any request is built.
        if (recordIds == null || recordIds.length == 0) {
            throw ApiErrors.create(393220, "At least one value is required in the {0} parameter.",
                    new Object[]{"Record Id"});
        }

        // Nothing is inserted between crmBaseUrl and the module name, or between the module name
        // and "/actions/".
        String endpoint = this.crmBaseUrl + moduleName + "/actions/" + (addTags ? "add_tags" : "remove_tags");
        String postData = buildTagsJson(tags, recordIds, addTags, overwriteExistingTags);
        this.requestParams.set("url", endpoint);
        this.requestParams.set("requesttype", "POST");
        this.requestParams.set("postdata", postData);
        this.requestParams.set("repeatelementxpath", "/json/data");
        config.execute(new HttpFileTransferHandler(), this.requestParams, this);
    }

    private String buildTagsJson(String tags, String[] recordIds, boolean addOperation, boolean overwrite)
            throws ApiException {
        JsonBodyBuilder json = new JsonBodyBuilder();
        String basePath = "/json";

        // A tags value containing #TEMP names a temporary table whose rows supply the tags.
        if (PropertyHelper.contains(tags, "#TEMP", true)) {
            JsonRecord[] tagRecords;
            try {
                tagRecords = TempTableStore.readRows(this.connection.getRecordProvider(), tags, "Tags", null,
                        false, true);
            } catch (Exception ex) {
                throw ErrorUtil.wrap(ex);
            }
            // A missing or empty table is refused.
            if (tagRecords == null || tagRecords.length <= 0) {
                throw ApiErrors.create(393220, "At least one value is required in the {0} parameter.",
                        new Object[]{"Tag"});
            }

            for (int i = 0; i < tagRecords.length; i++) {
                JsonRecord item = tagRecords[i];
                String name = item.get("Name");
                String id = item.get("Id");

                // Each row needs an id or a name, and both are sent when both are present.
                if (PropertyHelper.isNullOrEmpty(id) && PropertyHelper.isNullOrEmpty(name)) {
                    throw ApiErrors.create(393220,
                            "Either the 'Id' or 'Name' must be supplied for every tag.", new Object[0]);
                }

                // Colour codes are sent only when adding tags.
                if (addOperation) {
                    String colorCode = item.get("ColorCode");
                    if (!PropertyHelper.isNullOrEmpty(colorCode)) {
                        // Entries use the row index, so row i fills tags[i]; e.g. the third row
                        // writes /json/tags[2]/name.
                        json.put(basePath + "/tags[" + i + "]/color_code", colorCode, JsonValueType.STRING);
                    }
                }

                if (!PropertyHelper.isNullOrEmpty(id)) {
                    json.put(basePath + "/tags[" + i + "]/id", id, JsonValueType.STRING);
                }
                if (!PropertyHelper.isNullOrEmpty(name)) {
                    json.put(basePath + "/tags[" + i + "]/name", name, JsonValueType.STRING);
                }
            }
        } else {
            String normalizedTags = tags;
            // A value that neither starts with "[" nor contains "]" is wrapped in brackets, e.g.
            // {"name":"x"} becomes [{"name":"x"}]. It is then put in raw, so it must already be
            // valid JSON.
            if (!PropertyHelper.startsWith(tags, "[", false) && !PropertyHelper.contains(normalizedTags, "]", false)) {
                normalizedTags = "[" + normalizedTags + "]";
            }
            json.put(basePath + "/tags", normalizedTags, JsonValueType.RAW);
        }

        for (int i = 0; i < recordIds.length; i++) {
            json.put(basePath + "/ids[" + i + "]", recordIds[i], JsonValueType.STRING);
        }
        // over_write is sent only when adding, as a JSON boolean.
        if (addOperation) {
            json.put(basePath + "/over_write", PropertyHelper.boolToString(overwrite), JsonValueType.BOOLEAN);
        }

        return json.toString();
    }

    @Override
    public String getDescription() {

        return "";
    }

    @Override
    public void receiveRecord(JsonRecord record) throws ApiException {
        // A status of error is reported as failed, and details_id is copied to RecordId before the
        // row is emitted.
        if (PropertyHelper.equalsIgnoreCase("error", record.get("status"))) {
            record.set("status", "failed");
        }
        record.set("RecordId", record.get("details_id"));
        this.context.emitRow();
    }
}
