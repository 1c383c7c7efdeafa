/*
 * Picks how to fetch a table's rows from module metadata: a GET built by the query builder when
 * neither COQL nor bulk applies, a POST carrying a COQL SELECT when COQL is supported, and
 * otherwise a bulk CSV download. Each path hands requestParams and this object to the context,
 * which calls receiveRecord for each row. Fields set in execute, such as totalRecords, the
 * count-alias settings and the COQL state store, are read later by receiveRecord, so execute must
 * run first.
 */
package FenviZo;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Runs a SELECT against a CRM table by one of three paths: the REST list request, COQL, or the
 * bulk CSV download. Rows come back through receiveRecord, which also stores where the next page
 * starts in "rows@next".
 */
public class PagedRecordQuery extends CrmSqlQueryHandler implements OperationHandler, RecordReceiver {

    /**
     * Maps appended column positions to the values that buildMirrorMap copies into every row for
     * mirror columns.
     */
    private Hashtable mirrorMap = new Hashtable();
    /**
     * Null until the first counted row arrives; once set, the one-time column setup in
     * receiveRecord is skipped.
     */
    private HashMap columnIndexes = null;
    private String requestUrl;
    /**
     * Rows seen so far, compared with the page size to detect a full page.
     */
    private int recordCount = 0;
    private boolean moreRecords = false;
    /**
     * Passed to paginateUrl at the first full page, then cleared.
     */
    private boolean firstPage = true;
    private boolean childView = false;
    private boolean historyTracking = false;
    private boolean inventoryTemplates = false;
    private boolean attachmentModule = false;
    private boolean coqlSupported;
    private int totalRecords = 0;
    /**
     * Set when the LIMIT fits in one page, so no next-page URL is ever stored.
     */
    private boolean allFetched = false;
    private ExtendedCriteria select;
    private JsonRecord coqlPaginationInfo;
    private String countAlias;
    private boolean copyCountToAlias;
    /**
     * Highest offset COQL OFFSET paging may reach; set only on the COQL path.
     */
    private int maxCoqlOffset;

    @Override
    public void execute(RequestConfig requestConfig)
            throws ApiException {
        initSession(requestConfig);
        boolean isStaticTable = PropertyHelper.toBoolean(moduleMeta.getProperty("other:isstatictable"), false);

        if (isStaticTable) {
            requestParams.set("repeatelementxpath", moduleMeta.getProperty("other:repeatelementxpath"));
            requestParams.set("subrepeatelement", moduleMeta.getProperty("other:subrepeatelement"));
        }

        // COQL is never used for GETDELETED operations, even when the module supports it.
        coqlSupported = PropertyHelper.toBoolean(moduleMeta.getProperty("other:iscoqlsupported"), false) && operationType != SqlOperation.GETDELETED;
        // Bulk is used only when the caller asked for it and the module also supports it.
        useBulkApi = readBulk && PropertyHelper.toBoolean(moduleMeta.getProperty("other:isbulksupported"), false);
        childView = PropertyHelper.toBoolean(moduleMeta.getProperty("other:ischildview"), false);
        inventoryTemplates = PropertyHelper.equalsIgnoreCase(tableName, "InventoryTemplates");
        select = (ExtendedCriteria)queryState.getStatement();

        // viewable defaults to true, so only an explicit false blocks the query.
        if (!PropertyHelper.toBoolean(moduleMeta.getProperty("other:viewable"), true)) {
            throw ApiErrors.create(393220, ErrorCategory.SQL, "Table {0} cannot be queried.", new Object[]{
                tableName
            });
        }

        if (!coqlSupported && !useBulkApi) {
            // Only the first select column is checked for COUNT.
            ExprNode expressionNode = select.getColumns().get(0);

            if (expressionNode instanceof FunctionCall && PropertyHelper.equalsIgnoreCase("COUNT", expressionNode.getName())) {
                queryBuilder.setCountOnly(true);
                String columnAlias = expressionNode.getAlias();

                // With an alias other than "count", receiveRecord copies the returned "count"
                // value into that alias.
                if (!PropertyHelper.equalsIgnoreCase("count", columnAlias)) {
                    copyCountToAlias = true;
                    countAlias = columnAlias;
                }
            }

            // Without a stored next-page URL the request URL is built here; otherwise the stored
            // URL is reused unchanged.
            if (PropertyHelper.isNullOrEmpty(requestParams.get("rows@next"))) {
                if (select.getLimit() != null) {
                    try {
                        // A nonzero totalRecords is kept, so the LIMIT is evaluated only while it
                        // is still 0.
                        totalRecords = totalRecords == 0 ? select.getLimit().getExpression().evaluateInt(0) : totalRecords;
                    }
                    catch (Exception ex) {
                        throw ErrorUtil.wrap(ex);
                    }

                    // Example: LIMIT 50 with pageSize 200 asks for one page of 50 and sets
                    // allFetched, so receiveRecord never stores a next URL.
                    if (totalRecords <= pageSize) {
                        // Limit the number of records
                        allFetched = true;
                        queryBuilder.setPageSize(totalRecords);
                    }
                }

                if (isStaticTable) {
                    if ((PropertyHelper.equalsIgnoreCase(tableName, "StageHistories") || PropertyHelper.equalsIgnoreCase(tableName, "ModuleAttachedFiles") || PropertyHelper.equalsIgnoreCase(tableName, "CustomFieldHistoryTracking")) && PropertyHelper.toBoolean(moduleMeta.getProperty("other:isFieldsSupported"), false)) {
                        queryBuilder.setSelectFields(true);
                    }

                    if (select.getOrderBy() != null && select.getOrderBy().size() > 0) {
                        queryBuilder.applySortOrder(select.getOrderBy());
                    }

                    requestUrl = queryBuilder.buildQuery();
                } else {
                    queryBuilder.setSelectFields(true);
                    queryBuilder.setSubPath(moduleMeta.getProperty("other:moduleapiname"));
                    queryBuilder.setCustomViewId(moduleMeta.getProperty("other:id"));

                    // ORDER BY is applied only when the module's other:id is empty.
                    if (PropertyHelper.isNullOrEmpty(moduleMeta.getProperty("other:id"))) {
                        queryBuilder.applySortOrder(select.getOrderBy());
                    }

                    requestUrl = queryBuilder.buildQuery();
                }
            } else {
                requestUrl = requestParams.get("rows@next");
            }

            // Count-only results are read at /json; static tables otherwise keep the repeat path
            // read from metadata above.
            if (queryBuilder.isCountOnly()) {
                requestParams.set("repeatelementxpath", "/json");
            } else if (!isStaticTable) {
                requestParams.set("repeatelementxpath", "/json/data");
            }

            for (FieldMeta selectedColumn: columnMap.getFields()) {
                ConfigReader.addAggregate(selectedColumn, requestParams, "other:aggregate", "aggregatexpaths#", "aggregatenames#", PropertyHelper.defaultIfEmpty(requestParams.get("repeatelementxpath"), "/json/data"));
            }

            collectCriteria(queryState.getStatement().getWhereCondition());

            if (PropertyHelper.equalsIgnoreCase(tableName, "customfieldhistorytracking")) {
                historyTracking = true;
                requestParams.set("avoidinvaliddataerrors", "true");
            } else if (PropertyHelper.equalsIgnoreCase(tableName, "moduleattachedfiles")) {
                attachmentModule = true;
                // Each fileupload field of the module named by the modulename value adds its own
                // repeat path, numbered from 0.
                FieldList fieldList = ConfigReader.loadFields(requestConfig, whereValues.get("modulename"));
                int counter = 0;

                for (FieldMeta fieldMeta: fieldList.getFields()) {
                    if (PropertyHelper.equalsIgnoreCase(fieldMeta.getProperty("other:fieldtype"), "fileupload")) {
                        requestParams.setAt("repeatelementxpath", "/json/data/" + fieldMeta.getName(), counter);
                        counter++;
                    }
                }
            }

            requestParams.set("parseErrorWithRepeatElementXPath", PropertyHelper.defaultIfEmpty(moduleMeta.getProperty("parseErrorWithRepeatElementXPath"), "false"));
            requestParams.set("ignorePermissionError", PropertyHelper.defaultIfEmpty(moduleMeta.getProperty("ignorePermissionError"), "false"));
            requestParams.set("requesttype", "get");
            requestParams.set("url", requestUrl);
            context.execute(new HttpFileTransferHandler(), requestParams, this);
        } else if (!useBulkApi) {
            // OFFSET paging reaches 100000 on schema "v8" and 10000 otherwise. Beyond that,
            // receiveRecord switches to Id paging.
            maxCoqlOffset = PropertyHelper.equalsIgnoreCase(schemaName, "v8") ? 100000 : 10000;
            checkFileUploadColumns("COQL");
            queryBuilder.setSelectFields(true);
            queryBuilder.setSubPath(moduleMeta.getProperty("other:moduleapiname"));
            coqlPaginationInfo = ConfigReader.getStateStore(requestConfig);
            // An Id saved by receiveRecord once OFFSET paging ran out makes this request continue
            // after that Id.
            String lastIdValue = JsonRecord.asText(ConfigReader.getState(coqlPaginationInfo, "coqlIdPaginationValue"));

            if (!PropertyHelper.isNullOrEmpty(lastIdValue)) {
                queryBuilder.setLastId(lastIdValue);
            }

            int limitValue = pageSize;
            int offsetValue;

            // The query's own OFFSET applies only to the first request; later requests use the
            // offset stored in rows@next, which is 0 after a switch to Id paging.
            if (PropertyHelper.isNullOrEmpty(requestParams.get("rows@next")) && select.getOffsetClause() != null) {
                offsetValue = select.getOffsetValue();
            } else {
                offsetValue = PropertyHelper.toInt(requestParams.get("rows@next"), 0);
            }

            if (select.getLimit() != null) {
                try {
                    // Unlike the REST path, the LIMIT is evaluated again on every request.
                    totalRecords = select.getLimit().getExpression().evaluateInt(0);
                }
                catch (Exception ex) {
                    throw ErrorUtil.wrap(ex);
                }

                // Trims the page to what the LIMIT still allows after the query's own OFFSET.
                // Example: LIMIT 450, pageSize 200 and offset 400 give limit 50, while LIMIT 150
                // gives 150 at any offset; with OFFSET 100, offset 400 gives limit 150.
                int limitEnd = totalRecords + select.getOffsetValue();
                if (totalRecords <= pageSize || limitEnd - offsetValue <= pageSize) {
                    limitValue = totalRecords <= pageSize ? totalRecords : limitEnd - offsetValue;
                }
            }

            queryBuilder.setLimit(limitValue);
            queryBuilder.setOffset(offsetValue);
            requestUrl = queryBuilder.buildQuery();

            requestParams.set("requesttype", "post");
            requestParams.set("repeatelementxpath", "/json/data");
            for (FieldMeta selectedColumn: columnMap.getFields()) {
                ConfigReader.addAggregate(selectedColumn, requestParams, "other:aggregate", "aggregatexpaths#", "aggregatenames#", PropertyHelper.defaultIfEmpty(requestParams.get("repeatelementxpath"), "/json/data"));
            }

            requestParams.set("url", requestUrl);
            // The SQL from the builder is wrapped by buildSelectBody and sent as the POST body.
            requestParams.set("postdata", buildSelectBody(queryBuilder.buildSql()));
            context.execute(new HttpFileTransferHandler(), requestParams, this);
        } else {
            // Bulk reads reject file upload columns too, then hand the download to
            // BulkCsvDownloader with the table name.
            checkFileUploadColumns("BULK");
            requestParams.set("useBulkAPI", "true");
            requestParams.set("tableName", tableName);
            requestParams.set("action", "Create");
            context.execute(new BulkCsvDownloader(), requestParams, this);
        }
    }

    /**
     * Throws for the first explicitly selected column whose type is listed in fileUploadTypes;
     * select-all queries, and runs with no statement object, are not checked. It reads select, so
     * it must run after execute has assigned it.
     */
    private void checkFileUploadColumns(String apiName) throws ApiException {
        QueryStatement statement = (QueryStatement)context.getObject("statement");
        if( statement != null ){
            Map states = statement.getProperties().getValues();
            String state = (String)states.get("isSelectAllQuery");
            if( !PropertyHelper.toBoolean(state, false) ){
                for( ExprNode column : select.getColumns() ){
                    FieldMeta fieldMeta = columnMap.getField(column.getName());
                    String fieldType = fieldMeta.getProperty("other:fieldtype");
                    if( PropertyHelper.arrayContains(fileUploadTypes, fieldType, true)){
                        throw ApiErrors.create(393220, "The column '{0}' is unsupported when using the {1} API. Please use the REST API to retrieve its value.", new Object[]{fieldMeta.getName(), apiName});
                    }
                }
            }
        }

    }

    @Override
    public void receiveRecord(JsonRecord jsonRecord) throws ApiException {
        // For a COUNT with its own alias the row only gets the count copied into that alias and is
        // emitted without paging checks; count-only rows aliased count are emitted unchanged.
        if (copyCountToAlias) {
            jsonRecord.set(countAlias, jsonRecord.get("count"));
        } else if (!queryBuilder.isCountOnly()) {
            recordCount++;

            // On the first counted row, mirror columns are appended after the existing positions,
            // then columns are renamed by their apiname property.
            if (columnIndexes == null) {
                columnIndexes = jsonRecord.getColumnIndexes();
                buildMirrorMap(columnIndexes, columnMap, whereValues, mirrorMap);
                ConfigReader.remapColumns(columnIndexes, columnMap, "other:apiname");

                if (historyTracking) {
                    // The name comes from fieldname, falling back to historyname, with spaces
                    // turned into underscores; a trailing _history is removed and a matching
                    // layout key replaces it when one exists.
                    String historyName = PropertyHelper.replace(PropertyHelper.normalizeKey(PropertyHelper.defaultIfEmpty(whereValues.get("fieldname"), whereValues.get("historyname"))), " ", "_");

                    if (PropertyHelper.endsWith(historyName, "history", true)) {
                        historyName = PropertyHelper.replace(historyName, "_history", "");
                    }

                    historyName = PropertyHelper.defaultIfEmpty(ConfigReader.findLayoutKey(columnIndexes, historyName), historyName);
                    if (columnIndexes.containsKey(historyName)) {
                        // The matching column is exposed again as fieldvalue; when neither branch
                        // matches, every row is dropped just below.
                        columnIndexes.put("fieldvalue", columnIndexes.get(historyName));
                    } else if (PropertyHelper.equalsIgnoreCase("status", historyName) && columnIndexes.containsKey("name")) {
                        columnIndexes.put("fieldvalue", columnIndexes.get("name"));
                    }
                }

                if (inventoryTemplates) {
                    // InventoryTemplates signals more rows by a reccount of 199, its page size
                    // here, rather than a morerecords flag.
                    if (PropertyHelper.toInt(jsonRecord.get("reccount"), 0) == 199) {
                        moreRecords = true;
                    }
                } else {
                    // moreRecords is read only from the first row and kept for the rest of the
                    // rows.
                    moreRecords = PropertyHelper.toBoolean(jsonRecord.get("morerecords"), false);
                }
            }

            if (historyTracking && !columnIndexes.containsKey("fieldvalue")) {
                return;
            }

            // Dropped rows were already counted in recordCount, so they still count toward a full
            // page.
            if (attachmentModule && PropertyHelper.isNullOrEmpty(jsonRecord.get("attachmentid"))) {
                return;
            }

            Vector values = jsonRecord.getValues();
            ConfigReader.applyMirrorValues(columnIndexes, values, mirrorMap);
            int rowCountForPagination = inventoryTemplates ? 199 : pageSize;

            // Paging is checked when recordCount reaches the page size, or on every row for a
            // child view, and only while more records exist.
            if ((recordCount == rowCountForPagination || childView) && moreRecords) {
                if (!coqlSupported) {
                    // A next URL is stored only if the LIMIT did not fit in one page and
                    // recordCount is still below it; totalRecords 0 is treated as no LIMIT.
                    if (!allFetched && (totalRecords == 0 || totalRecords > recordCount)) {
                        context.setValue("rows@next", paginateUrl(requestUrl, firstPage, jsonRecord.get("nextpagetoken")));
                    }

                    firstPage = false;
                } else if (recordCount < totalRecords && queryBuilder.getOffset() + pageSize - totalRecords - select.getOffsetValue() < 0 || totalRecords == 0) {
                    // COQL cannot page beyond maxCoqlOffset using OFFSET.
                    // Instead, we need to use Id to page beyond the limit.

                    if (queryBuilder.getOffset() + 2 * pageSize > maxCoqlOffset) {
                        // We have to use Id-based paging
                        if (select.getOrderBy().size() == 0 || select.getOrderBy().size() == 1 && PropertyHelper.equalsIgnoreCase(select.getOrderBy().get(0).getColumnName(), "Id")) {
                            // rows@next goes back to 0 and this row's id is saved, so the next
                            // request restarts at offset 0 after that Id.
                            context.setValue("rows@next", "0");
                            ConfigReader.setState(coqlPaginationInfo, "coqlIdPaginationValue", jsonRecord.get("id"));
                        } else {
                            throw ApiErrors.create(327683, "Through the COQL API, only 10,000 records are available when using ORDER BY on columns other than the Id. Please use the BULK API in this case.", new Object[]{});
                        }
                    } else {
                        context.setValue("rows@next", "" + (queryBuilder.getOffset() + pageSize));
                    }
                }
            }
        }

        context.emitRow();
    }

    /**
     * For each mirror field with a non-empty value in inputParams, looked up by lowercase name,
     * adds a column position after the existing ones and records the value there; with 5 columns,
     * two such fields get positions 5 and 6.
     */
    private static void buildMirrorMap(HashMap columnIndexes, FieldList fieldList, Hashtable<String, String> inputParams, Hashtable mirrorMap)
            throws ApiException {
        Integer counter = columnIndexes.size();

        for (FieldMeta fieldMeta: fieldList.getFields()) {
            String fieldName = fieldMeta.getName();
            String currentValue = inputParams.get(fieldName.toLowerCase());

            if (PropertyHelper.toBoolean(fieldMeta.getProperty("other:mirror"), false) && !PropertyHelper.isNullOrEmpty(currentValue)) {
                columnIndexes.put(fieldName.toLowerCase(), counter);
                mirrorMap.put(counter, currentValue);
                counter++;
            }
        }
    }

    @Override
    public String getDescription() {
        return null;
    }
}
