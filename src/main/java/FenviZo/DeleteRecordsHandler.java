package FenviZo;

import java.util.ArrayList;

public class DeleteRecordsHandler extends CrmSqlQueryHandler implements ProgressSink,ChunkReceiver
{
    private boolean bulkMode = false;
    private boolean usersModule = false;
    private String currentId = null;

    @Override
    public void a(RequestConfig requestConfig) throws ApiException
    {
        initSession(requestConfig);
        // Bulk mode applies when queryState.q().d() is non-null. Its F() query is then run, and
        // the first column of each row supplies an id.
        bulkMode = queryState.q().d() != null;
        usersModule = PropertyHelper.m(tableName, "Users");
        boolean idsEmpty = false;
        ArrayList<String> idsList = new ArrayList<String>();
        // The "other:deletable" property defaults to true. When it is false, the delete fails with
        // error 393220 before any request.
        if (PropertyHelper.c(I.a("other:deletable"), true))
        {
            if(bulkMode)
            {
                RecordSet subQueryResult = executeQuery(queryState.q().d().F());
                StringBuilder ids = new StringBuilder();
                int count = 0;
                while (subQueryResult.a()) {
                    ids.append(subQueryResult.a(subQueryResult.a(subQueryResult.b()[0]))).append(",");
                    // A batch is flushed after every 100th id. For example, 250 ids give batches
                    // of 100, 100 and 50.
                    if ((count + 1) % 100 == 0) {// send the ids in batches of up to 100 per request
                        // The substring drops the trailing comma.
                        String commaSeparatedIds = ids.substring(0,ids.length()-1);
                        idsList.add(commaSeparatedIds);
                        ids.setLength(0);
                    }
                    count = count + 1;
                }
                // Flushes the last partial batch; an empty builder means the count was an exact
                // multiple of 100.
                if (!"".equals(ids.toString())) {
                    String commaSeparatedIds = ids.substring(0,ids.length()-1);
                    idsList.add(commaSeparatedIds);
                }
                // A subquery with no rows leads to the "Id is required" error below.
                if(idsList.size() == 0) {
                    idsEmpty = true;
                }
            }
        }
        else
        {
            throw BulkException.a(393220,
              ErrorCategory.SQL, "Cannot {0} records in table '{1}'.", new Object[] { "delete", tableName });
        }
        a(queryState.b().ad_());
        // Non-bulk deletes need an "id" in changedFields; bulk deletes need at least one id batch.
        if ((bulkMode && idsEmpty) || (!bulkMode && changedFields.get("id") == null))
        {
            throw BulkException.a("Id", "Column '{0}' is required.", new Object[] { "Id" });
        }
        String repeatelementxpath = I.a(new StringBuilder("other:").append("repeatelementxpath").toString());
        // Falls back to /json/data when PropertyHelper.H holds for the configured value.
        if(PropertyHelper.H(repeatelementxpath))
        {
            repeatelementxpath = "/json/data";
        }
        requestParams.a("repeatelementxpath", repeatelementxpath);
        requestParams.a("requesttype", "delete");
        requestParams.a("parseErrorWithRepeatElementXPath", PropertyHelper.j(I.a(new StringBuilder("parseErrorWithRepeatElementXPath").toString()), "false"));
        if(!PropertyHelper.H(I.a(new StringBuilder("other:").append("moduleapiname").toString())))
        {
            selectQuery.a(I.a(new StringBuilder("other:").append("moduleapiname").toString()));
        }
        if(bulkMode)
        {
            requestParams.a("isbulkoperation", "true");
            for(String ids: idsList)
            {
                // Each batch is sent as its own request with a new transfer handler. Batches run
                // one after another.
                selectQuery.d(new QueryParam(new StringBuilder("ids").toString(), ids));
                String url = selectQuery.a();
                requestParams.a(new StringBuilder("url").toString(), url);
                HttpFileTransferHandler fileTransferHandler = new HttpFileTransferHandler();
                AccessTokenHandler accessTokenHandler = new  AccessTokenHandler(requestConfig, fileTransferHandler, requestParams, this);
                accessTokenHandler.a();
            }
        }
        else {
            String url = selectQuery.a();
            ArrayList qParams = selectQuery.c();
            // With no query parameters, one request is sent. For Users, currentId is taken from
            // changedFields.
            if (qParams == null || qParams.size() < 1) {
                if (usersModule) {
                    currentId = changedFields.get("id");
                }
                requestParams.a(new StringBuilder("url").toString(), url);
                HttpFileTransferHandler fileTransferHandler = new HttpFileTransferHandler();
                context.a(fileTransferHandler, requestParams, this);
            } else {
                for (int i=0;i<qParams.size();i++) {
                    if (usersModule) {
                        // currentId must be set before each request, because addWriteFlags reads
                        // it while handling that request's response.
                        currentId = (String) qParams.get(i);
                    }
                    selectQuery.b(new QueryParam(new StringBuilder("id").toString(), (String) qParams.get(i)));
                    url = selectQuery.a();
                    requestParams.a(new StringBuilder("url").toString(), url);
                    HttpFileTransferHandler fileTransferHandler = new HttpFileTransferHandler();
                    context.a(fileTransferHandler, requestParams, this);
                }
            }
        }
        // Bulk results are collected in responseRows; single deletes report the affected rows
        // instead.
        if(bulkMode)
        {
            ConfigReader.a(null, recordFactory, responseRows);
        }
        else
        {
            writeAffectedRows();
        }
    }

    @Override
    public String au_()
    {
        return null;
    }

    @Override
    public  void addWriteFlags(JsonRecord jsonRecord) throws ApiException
    {
        String id = jsonRecord.a("details_id");
        String status = jsonRecord.a("status");
        String code = jsonRecord.a("code");
        String message = jsonRecord.a("message");
        String flag = "*";
        jsonRecord.d(new StringBuilder(flag).toString());
        // A successful Users response may carry no details_id. The id of the request in progress
        // is used instead.
        if (PropertyHelper.H(id) && PropertyHelper.m(status, "success") && usersModule)
        {
          id = currentId;
        }
        // Error results for ContactRoles are not counted as pending ids.
        if (!PropertyHelper.H(id) && (!PropertyHelper.m("ContactRoles", tableName) || !PropertyHelper.m("error", status)))
        {
          pendingIds.add(id);
        }
        if(bulkMode)
        {
            addUpdateResult(responseRows, id, status, code, message);
        }
    }
}
