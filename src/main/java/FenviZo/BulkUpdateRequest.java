/*
 * Carries out an UPDATE against a remote module by sending one or more request bodies and
 * collecting the responses. execute first chooses between a single-record update and a bulk update
 * driven by the statement's source query, and for bulk, whether a separate bulk write job can run
 * it. Before each runRequest call it sets url and postdata in requestParams, after the request
 * type and repeat element path. receiveRecord is called back for each response record; it gathers
 * updated ids and, in bulk mode, result rows that execute publishes at the end.
 */
package FenviZo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class BulkUpdateRequest extends CrmSqlQueryHandler implements OperationHandler, RecordReceiver {

    /**
     * True when the UPDATE reads its rows from a source query; it decides most branches in execute
     * and the key that receiveRecord reads.
     */
    private boolean useBulk = false;
    private boolean isPipeline = false;
    private boolean isContactRoles = false;
    private boolean isUsers = false;
    private boolean keyInDetailsObject;

    @Override
    public void execute(RequestConfig context) throws ApiException {
        initSession(context);

        // A module is editable unless its other:editable property says otherwise, and a missing
        // value counts as true.
        if (!PropertyHelper.toBoolean(moduleMeta.getProperty("other:editable"), true)) {
            throw ApiErrors.create(393220, ErrorCategory.SQL, "Cannot {0} records in table '{1}'.", new Object[]{"update", tableName});
        }

        useBulk = this.queryState.getStatement().getSource() != null;

        isPipeline = PropertyHelper.equalsIgnoreCase(tableName, "pipeline");
        isContactRoles = PropertyHelper.equalsIgnoreCase(tableName, "contactroles");
        isUsers = PropertyHelper.equalsIgnoreCase(tableName, "users");
        keyInDetailsObject = PropertyHelper.toBoolean(moduleMeta.getProperty("other:updatekeyindetailsobject"), false);

        boolean bCanUseBulkWrite = true;
        // The bulk write job needs a source query, a write API set to Bulk and module support for
        // it.
        if (useBulk) {
            bCanUseBulkWrite = PropertyHelper.equalsIgnoreCase(writeApi, "Bulk") && PropertyHelper.toBoolean(moduleMeta.getProperty("other:supportsbulkwriteapi"), false);
        } else {
            bCanUseBulkWrite = false;
        }

        if (bCanUseBulkWrite) {
            for (ExprNode column : this.queryState.getStatement().getColumns()) {
                FieldMeta field = columnMap.getField(column.getName());
                // A column whose field has an aggregate property, other than a subform or the
                // DuplicateCheckFields field, rules out the bulk write job; the loop keeps going
                // so the id check still sees every column.
                if (bCanUseBulkWrite && !PropertyHelper.isNullOrEmpty(field.getProperty("other:aggregate")) && !PropertyHelper.equalsIgnoreCase(field.getProperty("data_type"), "subform")
                        && !PropertyHelper.equalsIgnoreCase(field.getName(), "DuplicateCheckFields")) {
                    bCanUseBulkWrite = false;
                }

                if (PropertyHelper.equalsIgnoreCase(field.getName(), "id")) {
                    requestParams.set("bulkupdateoperationhasid", "true");
                }
            }
        }

        if (!PropertyHelper.isNullOrEmpty(moduleMeta.getProperty("other:splitBulkPostBodyBy"))) {
            parentField = moduleMeta.getProperty("other:splitBulkPostBodyBy");
        }

        // Fills whereValues from the WHERE clause for the checks below.
        collectCriteria(this.queryState.getStatement().getWhereCondition());

        // validations
        if (!useBulk && whereValues.get("id") == null) {
            for (Enumeration<String> e = whereValues.keys(); e.hasMoreElements(); ) {
                String currentColumn = e.nextElement();
                FieldMeta currentField = columnMap.getField(currentColumn);

                if (!PropertyHelper.toBoolean(currentField.getProperty("other:isexternalfield"), false)) {
                    throw ApiErrors.create("Id or an external field", "Column '{0}' is required.", new Object[]{"Id or an external field"});
                } else {
                    requestParams.set("externalHeaderValue", tableName + "." + currentField.getProperty("other:apiname"));
                }
            }
        }
        if (!PropertyHelper.isNullOrEmpty(moduleMeta.getProperty("other:moduleapiname"))) {
            queryBuilder.setSubPath(moduleMeta.getProperty("other:moduleapiname"));
        }

        ArrayList<String> requestsData = new ArrayList<String>();
        if (useBulk) {
            if (bCanUseBulkWrite) {
                // The bulk write job runs through the context with this object as its receiver,
                // and requestsData stays empty on this path.
                context.execute(new BulkWriteJob(), requestParams, this);
            } else {

                // Without the bulk write job, the source query is run here and its columns are
                // bound to the UPDATE columns.
                RecordSet rs = executeQuery(this.queryState.getStatement().getSource().getQueryText());

                RecordBinding recordBinding = new RecordBinding(rs, this.queryState.getStatement().getSource().getColumns(), this.queryState.getStatement().getColumns());
                if (!PropertyHelper.isNullOrEmpty(parentField)) {
                    // With a split field set, each row goes into aggregateGroups through
                    // writeRequestBatch instead of into requestsData.
                    aggregateGroups = new Hashtable<>();
                    while (rs.next()) {
                        writeRequestBatch(readRowFields(rs, true));
                    }
                } else {
                    requestsData = buildBatchedBodies(rs, recordBinding, true);
                }
                requestParams.set("isbulkoperation", "true");
            }
        } else {
            requestsData.add(buildInsertBody(buildWriteColumns()));
        }

        String overriddenRepeatElementXPath = moduleMeta.getProperty("other:repeatelementxpath");
        if (PropertyHelper.isNullOrEmpty(overriddenRepeatElementXPath)) {
            // Bulk responses repeat on /json/data and single-record ones on /json/data/details,
            // unless the module overrides the path.
            requestParams.set("repeatelementxpath", useBulk ? "/json/data" : "/json/data/details");
        } else {
            requestParams.set("repeatelementxpath", overriddenRepeatElementXPath);
        }

        requestParams.set("requesttype", PropertyHelper.defaultIfEmpty(moduleMeta.getProperty("other:updaterequesttype"), "put"));
        requestParams.set("parseErrorWithRepeatElementXPath", PropertyHelper.defaultIfEmpty(moduleMeta.getProperty("parseErrorWithRepeatElementXPath"), "false"));

        if (!PropertyHelper.isNullOrEmpty(parentField) && useBulk) {
            // Groups are sent in sorted key order, each with its own URL, and all of a group's
            // bodies are posted one after another.
            for (String currentKey : PropertyHelper.sortedKeys(aggregateGroups)) {
                WriteBatch currentGroup = (WriteBatch) aggregateGroups.get(currentKey);

                String currentRequestUrl = currentGroup.getUrl();
                requestParams.set("url", currentRequestUrl);
                for (String currentRequest : currentGroup.getBodies()) {
                    requestParams.set("postdata", currentRequest);
                    runRequest(context);
                }
            }
        } else {
            String currentRequestUrl = queryBuilder.buildQuery();
            requestParams.set("url", currentRequestUrl);
            for (String currentRequest : requestsData) {
                requestParams.set("postdata", currentRequest);
                runRequest(context);
            }
        }

        // Bulk runs publish the gathered result rows, while a single update reports affected rows
        // instead.
        if (useBulk) {
            ConfigReader.publishResults(context, recordProvider, responseRows);
        } else {
            writeAffectedRows();
        }
    }

    /**
     * Sends synchronously with whatever url and postdata are in requestParams at the time of the
     * call.
     */
    private void runRequest(RequestConfig context) throws ApiException {
        new CrmSqlQueryHandler.AccessTokenHandler(context, new HttpFileTransferHandler(), requestParams, this).startSync();
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public void receiveRecord(JsonRecord currentRecord) throws ApiException {
        // The key is id only for a single update on a module other than pipeline, contactroles or
        // users, and without the details-object setting; every other case reads details_id.
        String id = currentRecord.get(!useBulk && !isPipeline && !isContactRoles && !keyInDetailsObject && !isUsers ? "id" : "details_id");
        String status = currentRecord.get("status");
        String code = currentRecord.get("code");
        String message = currentRecord.get("message");
        if (!PropertyHelper.isNullOrEmpty(id)) {
            pendingIds.add(id);
        }

        if (useBulk) {
            addUpdateResult(responseRows, id, status, code, message + buildDetailsSuffix(currentRecord));
        }
        currentRecord.remove("*");
    }
}
