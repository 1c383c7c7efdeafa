/*
 * Deletes records through HTTP requests in one of three ways: by the id in the WHERE condition, by
 * each id the query builder returns, or in bulk by ids read from a source query. execute checks
 * that the module allows deletes, sets request parameters, builds a URL per request and sends it
 * with this object as the record receiver. receiveRecord then reads each response record and
 * collects ids into pendingIds. bulkMode, usersModule and currentId are written in execute and
 * read in receiveRecord, so they must be set before the matching request goes out.
 */
package FenviZo;

import java.util.ArrayList;

public class DeleteRecordsHandler extends CrmSqlQueryHandler implements OperationHandler,RecordReceiver
{
    /**
     * Reset at the start of each execute call; receiveRecord also reads it to decide whether to
     * add a response row per record.
     */
    private boolean bulkMode = false;
    private boolean usersModule = false;
    /**
     * Fallback id for a Users response that reports success without details_id; it is only
     * assigned when usersModule is true.
     */
    private String currentId = null;

    @Override
    public void execute(RequestConfig requestConfig) throws ApiException
    {
        initSession(requestConfig);
        // Bulk mode applies when queryState.getStatement().getSource() is non-null. Its getQueryText() query is then run, and
        // the first column of each row supplies an id.
        bulkMode = queryState.getStatement().getSource() != null;
        // The comparison ignores case, so a table named users or USERS takes the Users path too.
        usersModule = PropertyHelper.equalsIgnoreCase(tableName, "Users");
        boolean idsEmpty = false;
        ArrayList<String> idsList = new ArrayList<String>();
        // true is passed as the default here, so a module without this property counts as
        // deletable and only a false value reaches the error below.
        if (PropertyHelper.toBoolean(moduleMeta.getProperty("other:deletable"), true))
        {
            if(bulkMode)
            {
                RecordSet subQueryResult = executeQuery(queryState.getStatement().getSource().getQueryText());
                StringBuilder ids = new StringBuilder();
                int count = 0;
                while (subQueryResult.next()) {
                    // Each id is followed by a comma, which is why one trailing character is cut
                    // off when a batch is closed.
                    ids.append(subQueryResult.getString(subQueryResult.findColumn(subQueryResult.getColumnNames()[0]))).append(",");
                    // With 250 rows, batches close after rows 100 and 200, and the last 50 ids are
                    // added after the loop.
                    if ((count + 1) % 100 == 0) {// send the ids in batches of up to 100 per request
                        String commaSeparatedIds = ids.substring(0,ids.length()-1);
                        idsList.add(commaSeparatedIds);
                        ids.setLength(0);
                    }
                    count = count + 1;
                }
                // Adds the last partial batch; when the row count is an exact multiple of 100 the
                // builder is already empty and nothing more is added.
                if (!"".equals(ids.toString())) {
                    String commaSeparatedIds = ids.substring(0,ids.length()-1);
                    idsList.add(commaSeparatedIds);
                }
                if(idsList.size() == 0) {
                    idsEmpty = true;
                }
            }
        }
        else
        {
            throw ApiErrors.create(393220,
              ErrorCategory.SQL, "Cannot {0} records in table '{1}'.", new Object[] { "delete", tableName });
        }
        // Runs before the id check, which reads whereValues.
        collectCriteria(queryState.getStatement().getWhereCondition());
        // Non-bulk deletes need an "id" in whereValues; bulk deletes need at least one id batch.
        if ((bulkMode && idsEmpty) || (!bulkMode && whereValues.get("id") == null))
        {
            throw ApiErrors.create("Id", "Column '{0}' is required.", new Object[] { "Id" });
        }
        String repeatelementxpath = moduleMeta.getProperty("other:repeatelementxpath");
        // Falls back to /json/data when the module sets no repeat xpath.
        if(PropertyHelper.isNullOrEmpty(repeatelementxpath))
        {
            repeatelementxpath = "/json/data";
        }
        requestParams.set("repeatelementxpath", repeatelementxpath);
        requestParams.set("requesttype", "delete");
        requestParams.set("parseErrorWithRepeatElementXPath", PropertyHelper.defaultIfEmpty(moduleMeta.getProperty("parseErrorWithRepeatElementXPath"), "false"));
        if(!PropertyHelper.isNullOrEmpty(moduleMeta.getProperty("other:moduleapiname")))
        {
            queryBuilder.setSubPath(moduleMeta.getProperty("other:moduleapiname"));
        }
        if(bulkMode)
        {
            requestParams.set("isbulkoperation", "true");
            // The ids URL parameter is set again for each batch before the URL is rebuilt, so each
            // request carries only that batch.
            for(String ids: idsList)
            {
                queryBuilder.setUrlParam(new QueryParam("ids", ids));
                String url = queryBuilder.buildQuery();
                requestParams.set("url", url);
                HttpFileTransferHandler fileTransferHandler = new HttpFileTransferHandler();
                // A new transfer handler and AccessTokenHandler are made for each batch and
                // started with startSync before the next batch is handled.
                AccessTokenHandler accessTokenHandler = new  AccessTokenHandler(requestConfig, fileTransferHandler, requestParams, this);
                accessTokenHandler.startSync();
            }
        }
        else {
            String url = queryBuilder.buildQuery();
            ArrayList<String> deleteIds = queryBuilder.getDeleteIds();
            // With no delete ids, one request is sent. For Users, currentId is taken from
            // whereValues.
            if (deleteIds == null || deleteIds.size() < 1) {
                if (usersModule) {
                    currentId = whereValues.get("id");
                }
                requestParams.set("url", url);
                HttpFileTransferHandler fileTransferHandler = new HttpFileTransferHandler();
                // Non-bulk requests go through context.execute with this object as receiver, while
                // bulk requests go through AccessTokenHandler.
                context.execute(fileTransferHandler, requestParams, this);
            } else {
                for (int i=0;i<deleteIds.size();i++) {
                    if (usersModule) {
                        // currentId must be set before each request, because receiveRecord reads
                        // it while handling that request's response.
                        currentId = deleteIds.get(i);
                    }
                    // The id request parameter is replaced for each id, so every rebuilt URL
                    // carries one record id.
                    queryBuilder.setRequestParam(new QueryParam("id", deleteIds.get(i)));
                    url = queryBuilder.buildQuery();
                    requestParams.set("url", url);
                    HttpFileTransferHandler fileTransferHandler = new HttpFileTransferHandler();
                    context.execute(fileTransferHandler, requestParams, this);
                }
            }
        }
        if(bulkMode)
        {
            // In bulk mode the rows that receiveRecord added to responseRows are published, in
            // place of the affected-row count written for single deletes.
            ConfigReader.publishResults(context, recordProvider, responseRows);
        }
        else
        {
            writeAffectedRows();
        }
    }

    @Override
    public String getDescription()
    {
        return null;
    }

    @Override
    public  void receiveRecord(JsonRecord jsonRecord) throws ApiException
    {
        // The fields are read into locals before remove("*") is called on the record.
        String id = jsonRecord.get("details_id");
        String status = jsonRecord.get("status");
        String code = jsonRecord.get("code");
        String message = jsonRecord.get("message");
        jsonRecord.remove("*");
        // For Users, a successful response without details_id is counted for the id that execute
        // set as current when it sent the request.
        if (PropertyHelper.isNullOrEmpty(id) && PropertyHelper.equalsIgnoreCase(status, "success") && usersModule)
        {
          id = currentId;
        }
        // An id is kept unless the table is ContactRoles and the status is error; for every other
        // table an id is added even when the status is error.
        if (!PropertyHelper.isNullOrEmpty(id) && (!PropertyHelper.equalsIgnoreCase("ContactRoles", tableName) || !PropertyHelper.equalsIgnoreCase("error", status)))
        {
          pendingIds.add(id);
        }
        // Only bulk mode records one result row per response, carrying its code and message.
        if(bulkMode)
        {
            addUpdateResult(responseRows, id, status, code, message);
        }
    }
}
