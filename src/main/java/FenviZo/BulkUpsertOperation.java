package FenviZo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Writes rows to a module. A plain main query inserts and a subform query upserts. Rows come
 * either from a row source (bulk) or from a single body built from the where expressions.
 */
public class BulkUpsertOperation extends CrmSqlQueryHandler implements ProgressSink, ChunkReceiver {

    private boolean useBulk = false;

    @Override
    public void execute(RequestConfig config) throws ApiException {

        initSession(config);
        SubformQuery subform = this.queryState.getSubform();
        MainQuery main = this.queryState.getMain();
        boolean hasSubform = (subform != null);
        ExprList whereExprs = this.queryState.getCriteria().getExprs();

        // Bulk mode depends only on whether the active query, subform or main, has a source.
        if (hasSubform) {
            useBulk = this.queryState.getSubform().getSource() != null;
        } else {
            useBulk = this.queryState.getMain().getSource() != null;
        }
        // The bulk write API needs a source, a write API of "Bulk" in any case, and the module
        // flag, which defaults to false.
        boolean supportsBulkInsert = this.useBulk
                && PropertyHelper.equalsIgnoreCase(writeApi, "Bulk")
                && PropertyHelper.getBoolean(this.moduleMeta.getSetting("other:supportsbulkwriteapi"), false);

        if (supportsBulkInsert) {
            Iterator iterator = (hasSubform ? this.queryState.getSubform().getExprs()
                    : this.queryState.getMain().getExprs()).iterator();
            while (iterator.hasNext()) {
                ExprNode expr = (ExprNode) iterator.next();
                FieldMeta mapping = this.columnMap.lookup(expr.getName());
                // A column with an aggregate mapping turns the bulk API off, unless it is a
                // subform column or a duplicate-check field.
                if (!PropertyHelper.isNullOrEmpty(mapping.getProperty("other:aggregate"))
                        && !PropertyHelper.equalsIgnoreCase(mapping.getProperty("data_type"), "subform")
                        && !PropertyHelper.equalsIgnoreCase(mapping.getGroup(), "DuplicateCheckFields")) {
                    supportsBulkInsert = false;
                    break;
                }
            }

        }

        // Inserts need the creatable flag and upserts need the upsertable flag. Both default to
        // true when the setting is absent.
        if (!hasSubform) {
            if (!PropertyHelper.getBoolean(this.moduleMeta.getSetting("other:creatable"), true)) {
                throw BulkException.create(393220, ErrorCategory.SQL,
                        "Cannot {0} records in table '{1}'.", new Object[]{"insert", this.tableName});
            }
        } else if (!PropertyHelper.getBoolean(this.moduleMeta.getSetting("other:upsertable"), true)) {
            throw BulkException.create(393220, ErrorCategory.SQL,
                    "Cannot {0} records in table '{1}'.", new Object[]{"upsert", this.tableName});
        }
        // Required columns are checked only for plain inserts.
        if (!hasSubform) {
            checkRequiredColumns(this.columnMap, whereExprs);
        }
        if (!PropertyHelper.isNullOrEmpty(this.moduleMeta.getSetting(("other:moduleapiname")))) {
            this.selectQuery.setModuleName(this.moduleMeta.getSetting(("other:moduleapiname")));
        }
        // When set, rows are grouped into per-parent request batches instead of one list of
        // bodies.
        if (!PropertyHelper.isNullOrEmpty(this.moduleMeta.getSetting(("other:splitBulkPostBodyBy")))) {
            this.parentField = this.moduleMeta.getSetting(("other:splitBulkPostBodyBy"));
        }
        ArrayList<String> bodies = new java.util.ArrayList<String>();
        if (useBulk) {
            if (supportsBulkInsert) {
                // The bulk job leaves bodies empty, so the per-body send loop below posts nothing
                // here.
                this.context.submit(new BulkWriteJob(), this.requestParams, this);
            }

            else {
                RecordSet records = toRecordSet(
                        hasSubform ? subform.getSource().getRecords() : main.getSource().getRecords());
                RecordBinding columnMap = null;

                if (hasSubform) {
                    columnMap = new RecordBinding(records, this.queryState.getSubform().getSource().getFields(),
                            this.queryState.getSubform().getExprs(), this.queryState.getSubform().getFilter(),
                            this.connection);
                } else {
                    columnMap = new RecordBinding(records, this.queryState.getMain().getSource().getFields(),
                            this.queryState.getMain().getExprs(), this.queryState.getMain().getFilter(),
                            this.connection);
                }
                if (!PropertyHelper.isNullOrEmpty(this.parentField)) {
                    this.aggregateGroups = new Hashtable<>();
                    // This consumes the record set, so batched bodies are not also built from it.
                    while (records.hasNext()) {
                        writeRequestBatch(readRowFields(records, false));
                    }
                } else {
                    bodies = buildBatchedBodies(records, columnMap, false);
                }
                this.requestParams.put("isbulkoperation", "true");
            }
        } else {
            // Without a source, exactly one body is posted, built from the where expressions.
            bodies.add(buildSelectBody(this.selectQuery.buildFor(whereExprs)));
        }

        String xpath = this.moduleMeta.getSetting("other:repeatelementxpath");
        // Falls back to "/json/data" when the module defines no repeat element path.
        if (PropertyHelper.isNullOrEmpty(xpath)) {
            this.requestParams.put("repeatelementxpath", "/" + "json" + "/" + "data");
        } else {
            this.requestParams.put("repeatelementxpath", xpath);
        }

        this.requestParams.put("requesttype", "post");

        this.requestParams.put("parseErrorWithRepeatElementXPath",
                PropertyHelper.getOrDefault(this.moduleMeta.getSetting("parseErrorWithRepeatElementXPath"), "false"));
        // In batched mode, each group's bodies are posted to that group's own url.
        if (!PropertyHelper.isNullOrEmpty(this.parentField) && useBulk) {
            for (String key : PropertyHelper.keys(this.aggregateGroups)) {
                RequestBatch item = (RequestBatch) this.aggregateGroups.get(key);
                this.requestParams.put("url", item.getUrl());

                for (String itemBody : PropertyHelper.asIterable(item.getBodies())) {
                    this.requestParams.put("postdata", itemBody);
                    sendRequest(config);
                }
            }
        } else {
            // Subform writes go to the same endpoint with "/upsert" appended.
            String endpoint = this.selectQuery.getEndpoint() + (hasSubform ? "/" + "upsert" : "");
            this.requestParams.put("url", endpoint);
            for (String body : bodies) {
                this.requestParams.put("postdata", body);
                sendRequest(config);
            }
        }

        // Bulk mode reports the collected response rows. Otherwise only the affected-row count is
        // written.
        if (useBulk) {
            ConfigReader.process(null, this.recordFactory, this.responseRows);
        } else {
            writeAffectedRows();
        }
    }

    /**
     * Sends synchronously, then waits 300 ms, so consecutive requests are at least that far apart.
     * An interrupted wait is logged and rethrown wrapped.
     */
    private void sendRequest(RequestConfig config) throws ApiException {
        new AccessTokenHandler(config, new HttpFileTransferHandler(), this.requestParams, this).startSync();
        try {
            Thread.sleep(300);
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw ExceptionUtil.wrap(e);
        }
    }

    @Override
    public String getBodyContent() {

        return null;
    }

    /**
     * A non-empty details_id is always collected. A result row, with the details suffix appended
     * to the message, is added only in bulk mode. The listener is detached afterwards.
     */
    @Override
    public void onRecord(JsonRecord record) throws ApiException {

        String detailsId = record.getValue("details_id");
        String status = record.getValue("status");
        String code = record.getValue("code");
        String message = record.getValue("message");
        if (!PropertyHelper.isNullOrEmpty(detailsId)) {
            this.pendingIds.add(detailsId);
        }
        if (this.useBulk) {
            addUpdateResult(this.responseRows, detailsId, status, code, message + buildDetailsSuffix(record));
        }
        record.setListener(null);
    }
}
