/*
 * Posts insert or upsert requests for one module by one of four routes: a bulk write job, batched
 * bodies built from a source query's rows, per-group batches keyed by a split field, or one body
 * built from the statement's column values. execute reads the statement from queryState and checks
 * module properties that can block the write. It then fills the shared requestParams with url,
 * postdata and parsing options before each sendRequest. Responses come back through receiveRecord,
 * which fills pendingIds and, in bulk mode, responseRows. The bulk route publishes responseRows at
 * the end, and the single-body route reports affected rows instead.
 */
package FenviZo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Writes rows to a module. An INSERT inserts and an UPSERT upserts. Rows come either from a row
 * source (bulk) or from a single body built from the column values.
 */
public class BulkUpsertOperation extends CrmSqlQueryHandler implements OperationHandler, RecordReceiver {

    /**
     * Set at the start of each execute call and read again by receiveRecord, so result rows are
     * gathered only while the current statement has a source.
     */
    private boolean useBulk = false;

    @Override
    public void execute(RequestConfig config) throws ApiException {

        // Runs before the statement, module metadata and column map are read below.
        initSession(config);
        // Null unless the operation is UPSERT, so isUpsert below is true exactly for upserts.
        QueryCriteria upsertStatement = this.queryState.getOperation() == SqlOperation.UPSERT ? this.queryState.getStatement() : null;
        QueryCriteria statement = this.queryState.getStatement();
        boolean isUpsert = (upsertStatement != null);
        ExprList columns = this.queryState.getStatement().getColumns();

        // Bulk mode depends only on whether the statement, upsert or not, has a source.
        if (isUpsert) {
            useBulk = this.queryState.getStatement().getSource() != null;
        } else {
            useBulk = this.queryState.getStatement().getSource() != null;
        }
        // The bulk write job is considered only when a source exists, writeApi equals "Bulk"
        // ignoring case, and the module's supportsbulkwriteapi property parses as true; a missing
        // property counts as false.
        boolean supportsBulkInsert = this.useBulk
                && PropertyHelper.equalsIgnoreCase(writeApi, "Bulk")
                && PropertyHelper.toBoolean(this.moduleMeta.getProperty("other:supportsbulkwriteapi"), false);

        if (supportsBulkInsert) {
            Iterator iterator = (isUpsert ? this.queryState.getStatement().getColumns()
                    : this.queryState.getStatement().getColumns()).iterator();
            while (iterator.hasNext()) {
                ExprNode expr = (ExprNode) iterator.next();
                FieldMeta mapping = this.columnMap.getField(expr.getName());
                // Any target column whose field has a non-empty aggregate property turns the bulk
                // job off, unless that field is a subform or the column is DuplicateCheckFields;
                // the write then falls back to the batched path below.
                if (!PropertyHelper.isNullOrEmpty(mapping.getProperty("other:aggregate"))
                        && !PropertyHelper.equalsIgnoreCase(mapping.getProperty("data_type"), "subform")
                        && !PropertyHelper.equalsIgnoreCase(mapping.getName(), "DuplicateCheckFields")) {
                    supportsBulkInsert = false;
                    break;
                }
            }

        }

        // Missing creatable or upsertable properties default to true, so a write is refused only
        // when the module explicitly says false.
        if (!isUpsert) {
            if (!PropertyHelper.toBoolean(this.moduleMeta.getProperty("other:creatable"), true)) {
                throw ApiErrors.create(393220, ErrorCategory.SQL,
                        "Cannot {0} records in table '{1}'.", new Object[]{"insert", this.tableName});
            }
        } else if (!PropertyHelper.toBoolean(this.moduleMeta.getProperty("other:upsertable"), true)) {
            throw ApiErrors.create(393220, ErrorCategory.SQL,
                    "Cannot {0} records in table '{1}'.", new Object[]{"upsert", this.tableName});
        }
        // Required-column checks apply to inserts only.
        if (!isUpsert) {
            checkRequiredColumns(this.columnMap, columns);
        }
        // A module API name, when present, becomes the sub-path on queryBuilder, which also builds
        // the endpoint used further down.
        if (!PropertyHelper.isNullOrEmpty(this.moduleMeta.getProperty("other:moduleapiname"))) {
            this.queryBuilder.setSubPath(this.moduleMeta.getProperty("other:moduleapiname"));
        }
        // A non-empty splitBulkPostBodyBy property switches the batched path to per-group requests
        // sent through aggregateGroups.
        if (!PropertyHelper.isNullOrEmpty(this.moduleMeta.getProperty("other:splitBulkPostBodyBy"))) {
            this.parentField = this.moduleMeta.getProperty("other:splitBulkPostBodyBy");
        }
        ArrayList<String> bodies = new ArrayList<String>();
        if (useBulk) {
            if (supportsBulkInsert) {
                // The bulk job is given this object as its receiver; bodies stays empty on this
                // path.
                this.context.execute(new BulkWriteJob(), this.requestParams, this);
            }

            else {
                // Otherwise the source query runs here and its rows are turned into post bodies.
                RecordSet records = executeQuery(
                        isUpsert ? upsertStatement.getSource().getQueryText() : statement.getSource().getQueryText());
                RecordBinding recordBinding = null;

                if (isUpsert) {
                    recordBinding = new RecordBinding(records, this.queryState.getStatement().getSource().getColumns(),
                            this.queryState.getStatement().getColumns());
                } else {
                    recordBinding = new RecordBinding(records, this.queryState.getStatement().getSource().getColumns(),
                            this.queryState.getStatement().getColumns());
                }
                if (!PropertyHelper.isNullOrEmpty(this.parentField)) {
                    // Reset for this call and read back later as WriteBatch entries, one per group
                    // key, each with its own url and bodies.
                    this.aggregateGroups = new Hashtable<>();
                    while (records.next()) {
                        writeRequestBatch(readRowFields(records, false));
                    }
                } else {
                    // Without a split field, all rows become a list of bodies through the binding
                    // of source columns to target columns.
                    bodies = buildBatchedBodies(records, recordBinding, false);
                }
                // Flags the request params as a bulk operation before any send.
                this.requestParams.set("isbulkoperation", "true");
            }
        } else {
            // Without a source, exactly one body is posted, built from the column values.
            bodies.add(buildInsertBody(this.queryBuilder.toFieldList(columns)));
        }

        String xpath = this.moduleMeta.getProperty("other:repeatelementxpath");
        // Response records are located at /json/data unless the module supplies its own path.
        if (PropertyHelper.isNullOrEmpty(xpath)) {
            this.requestParams.set("repeatelementxpath", "/json/data");
        } else {
            this.requestParams.set("repeatelementxpath", xpath);
        }

        this.requestParams.set("requesttype", "post");

        this.requestParams.set("parseErrorWithRepeatElementXPath",
                PropertyHelper.defaultIfEmpty(this.moduleMeta.getProperty("parseErrorWithRepeatElementXPath"), "false"));
        if (!PropertyHelper.isNullOrEmpty(this.parentField) && useBulk) {
            // Groups are sent in sorted key order, each with its own url and one request per
            // stored body.
            for (String key : PropertyHelper.sortedKeys(this.aggregateGroups)) {
                WriteBatch item = (WriteBatch) this.aggregateGroups.get(key);
                this.requestParams.set("url", item.getUrl());

                for (String itemBody : item.getBodies()) {
                    this.requestParams.set("postdata", itemBody);
                    sendRequest(config);
                }
            }
        } else {
            // Upserts go to the same endpoint with "/upsert" appended.
            String endpoint = this.queryBuilder.buildQuery() + (isUpsert ? "/upsert" : "");
            this.requestParams.set("url", endpoint);
            for (String body : bodies) {
                this.requestParams.set("postdata", body);
                sendRequest(config);
            }
        }

        // Bulk writes publish the collected result rows; single-body writes report through
        // writeAffectedRows instead.
        if (useBulk) {
            ConfigReader.publishResults(this.context, this.recordProvider, this.responseRows);
        } else {
            writeAffectedRows();
        }
    }

    private void sendRequest(RequestConfig config) throws ApiException {
        // Posts the current requestParams through an access-token handler with this object passed
        // along, then pauses 300 ms, so consecutive requests are at least that far apart.
        new AccessTokenHandler(config, new HttpFileTransferHandler(), this.requestParams, this).startSync();
        try {
            Thread.sleep(300);
        } catch (Exception e) {
            // An interrupted pause is logged and rethrown through ErrorUtil.wrap.
            this.connection.log(1, LogCategory.EXECUTION, PropertyHelper.errorMessage(e));
            throw ErrorUtil.wrap(e);
        }
    }

    @Override
    public String getDescription() {

        return null;
    }

    /**
     * A non-empty details_id is always collected. A result row, with the details suffix appended
     * to the message, is added only in bulk mode. The record's values are cleared afterwards.
     */
    @Override
    public void receiveRecord(JsonRecord record) throws ApiException {

        String detailsId = record.get("details_id");
        String status = record.get("status");
        String code = record.get("code");
        String message = record.get("message");
        if (!PropertyHelper.isNullOrEmpty(detailsId)) {
            this.pendingIds.add(detailsId);
        }
        if (this.useBulk) {
            addUpdateResult(this.responseRows, detailsId, status, code, message + buildDetailsSuffix(record));
        }
        record.remove("*");
    }
}
