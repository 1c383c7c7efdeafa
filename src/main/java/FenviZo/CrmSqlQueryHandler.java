/*
 * Turns a parsed SQL statement against a CRM module into REST request pieces, and reports the
 * module's fields as schema rows. initSession reads connection properties into fields and then
 * calls initQuery, which checks the operation and page size and builds the RequestQueryBuilder
 * that the write and pagination helpers rely on. Write paths turn lists of ConditionInfo into JSON
 * bodies through writeRecordFields: one body for an insert, or batched bodies for many rows, with
 * #TEMP values expanded from temp tables. Schema discovery runs addColumnMetadata, then
 * addColumnDetails or addLookupColumns, building rows on the shared RequestConfig that
 * addCommonFlags emits. The nested AccessTokenHandler runs an OAuth flow and re-executes a handler
 * with the token it gets.
 */
package FenviZo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class CrmSqlQueryHandler {
   /**
    * JSON paths where an error response carries its message, code and detail. initSession passes
    * them, with the rate-limit text, to configureErrorPaths.
    */
   private static final String[] messagePaths = new String[]{"/json/message"};
   private static final String[] codePaths = new String[]{"/json/code"};
   private static final String[] detailPaths = new String[]{"/json/message"};
   private static final String[] rateLimitMessage = new String[]{"Many requests fired than the allowed limit for a minute. Please check the header X-RATELIMIT-RESET for the reset time"};
   /**
    * Parameters for the current request. initSession creates it anew, and later steps store
    * operationtype, tablename and externalHeaderValue in it.
    */
   protected JsonRecord requestParams;
   protected RequestConfig context;
   protected RequestQueryBuilder queryBuilder;
   protected FieldList columnMap;
   protected String tableName;
   protected SqlOperation operationType;
   /**
    * Null or empty when the context holds no query. initQuery then leaves operationType,
    * tableName, columnMap, moduleMeta and queryBuilder unassigned.
    */
   protected QueryInfo queryState;
   protected ComponentBase connection;
   protected RecordProvider recordProvider;
   protected Vector<JsonRecord> responseRows = new Vector<>();
   protected String schemaName;
   protected String crmBaseUrl;
   protected String settingsUrl;
   protected String instanceType;
   protected ArrayList<String> pendingIds = new ArrayList<>();
   /**
    * Filled by collectCriteria. Keys are lower-cased column names and values are the right-hand
    * side of simple comparisons. buildWriteColumns reads it to copy some WHERE values into write
    * bodies.
    */
   protected Hashtable<String, String> whereValues = new Hashtable<>();
   protected int pageSize;
   /**
    * Columns named here get "None" as their supported operators in addColumnDetails, so they
    * cannot be used in filters.
    */
   protected String[] skipFields;
   /**
    * Owner-like lookups that get dotted first name, last name and email sub-columns when reading
    * through COQL at the root level.
    */
   protected String[] ownerFieldNames = new String[]{"Owner", "Modified_By"};
   protected String[] ownerAuditFieldNames = new String[]{"Owner", "Modified_By", "Created_By"};
   /**
    * addColumnMetadata drops fields with these data types entirely, so they never become columns.
    */
   protected String[] unsupportedDataTypes = new String[]{"multiselectlookup", "imageupload", "territory"};
   protected static final String[] fileUploadTypes = new String[]{"fileupload"};
   /**
    * Both flags come from readApi in initSession. At most one of them is true, and both are false
    * for any value other than COQL or BULK.
    */
   protected boolean readCoql;
   protected boolean readBulk;
   protected String writeApi;
   protected String readApi;
   /**
    * Names already emitted by addColumnDetails. A second field that resolves to the same name is
    * silently skipped.
    */
   protected ArrayList<String> addedColumns = new ArrayList<>();
   private boolean useSimpleNames;
   private boolean useDisplayNames;
   /**
    * "-1" means ColumnSize comes from the field's own length. Any other value overrides the size
    * of aggregate string columns.
    */
   private String aggregateColumnSize;
   /**
    * Upper limit on rows per body in buildBatchedBodies, also passed to each WriteBatch. Defaults
    * to 100.
    */
   private int batchSize;
   protected boolean isStandardTable;
   protected int jobPollingInterval = 5;
   protected boolean useBulkApi;
   protected Hashtable subformDefaults = new Hashtable();
   /**
    * Lower-case table name mapped to the field treated as the duplicate key.
    * initDuplicateKeyFields fills it.
    */
   protected Hashtable duplicateKeyFields = new Hashtable();
   protected ModuleMeta moduleMeta;
   /**
    * Stays null until a read-only, non-Id column is met while writing row 0. It then holds "Name,
    * " entries with a trailing ", " that callers cut off before logging.
    */
   protected StringBuilder readOnlyColumns = null;
   protected String parentField;
   /**
    * Maps a parent-field value to the WriteBatch shared by its rows. It is not created here, and
    * readRowFields calls containsKey on it, so it must be assigned before readRowFields runs.
    */
   protected Hashtable aggregateGroups;

   /**
    * Null passes through. Types.TIMESTAMP gets a date-time with zone, Types.DATE a date only, and
    * other types are returned unchanged.
    */
   public static String formatDateValue(String value, int columnType) throws ApiException {
      if (value == null) {
         return null;
      } else if (columnType == Types.TIMESTAMP) {
         return DateUtil.parse(value).format("yyyy-MM-dd'T'HH:mm:sszzzz", false);
      } else {
         return columnType == Types.DATE ? DateUtil.parse(value).format("yyyy-MM-dd") : value;
      }
   }

   /**
    * Collects every non-empty value stored under keys matching details_*api_name and wraps them as
    * " [ a, b ] ", with spaces on both sides. It returns "" when nothing is found. For example,
    * two matching keys holding "Last_Name" and "Email" give " [ Last_Name, Email ] ".
    */
   public static String buildDetailsSuffix(JsonRecord row) throws ApiException {
      List details = new ArrayList();
      String[] prefixes = row.findKeys("details_*api_name");
      int prefixCount = prefixes.length;
      int prefixIndex = 0;

      // The exit test sits at the top of the loop, so an empty key array returns at once without
      // touching row values.
      while(true) {
         if (prefixIndex >= prefixCount) {
            return details.isEmpty() ? "" : " [ " + PropertyHelper.join(", ", details) + " ] ";
         }

         String prefix = prefixes[prefixIndex];
         int valueIndex = 0;

         // A key can hold several values, and each is read by position. Null or empty ones are
         // dropped, so they add no empty entries to the list.
         while(valueIndex < row.getCount(prefix)) {
            String value = row.getAt(prefix, valueIndex);
            if (!PropertyHelper.isNullOrEmpty(value)) {
               details.add(value);
            }

            ++valueIndex;
         }

         ++prefixIndex;
      }
   }

   /**
    * This is the entry point of a session and must run before any builder or metadata method. The
    * order matters: requestParams must exist before error paths and settings are applied to it,
    * and schemaName is read before initQuery because buildBaseUrl puts it into the URLs.
    */
   protected void initSession(RequestConfig context) throws ApiException {
      this.context = context;
      this.connection = (ComponentBase)this.context.getObject("connection");
      this.requestParams = context.newRecord();
      this.pendingIds.clear();
      this.useSimpleNames = PropertyHelper.toBoolean(this.connection.getProperty("UseSimpleNames"), false);
      this.useDisplayNames = PropertyHelper.toBoolean(this.connection.getProperty("usedisplaynames"), false);
      this.aggregateColumnSize = PropertyHelper.defaultIfEmpty(this.connection.getProperty("AggregateColumnSize"), "-1");
      // With no ReadAPI setting, COQL is used. An unknown value leaves readCoql and readBulk both
      // false.
      this.readApi = PropertyHelper.defaultIfEmpty(this.connection.getProperty("ReadAPI"), "COQL");
      this.readCoql = PropertyHelper.equalsIgnoreCase(this.readApi, "COQL");
      this.readBulk = PropertyHelper.equalsIgnoreCase(this.readApi, "BULK");
      this.writeApi = PropertyHelper.defaultIfEmpty(this.connection.getProperty("WriteAPI"), "BULK");
      // Tells the response layer where to find error text in JSON replies, and which message marks
      // rate limiting.
      PropertyHelper.configureErrorPaths(this.requestParams, messagePaths, codePaths, detailPaths, rateLimitMessage, null, null, null, "json");
      PropertyHelper.applySettings(context.getSettings(), this.requestParams, false);
      (new ConnectionConfigurer()).configure(context, this.connection, this.requestParams);
      this.schemaName = this.connection.getProperty("Schema");
      // A missing BatchSize falls back to 100 rows per write body.
      this.batchSize = PropertyHelper.toInt(this.connection.getProperty("BatchSize"), 100);
      this.initQuery();
   }

   /**
    * Always sets the record provider and both base URLs. The remaining steps, such as table
    * lookup, field list, module metadata, page size and query builder, run only when a non-empty
    * query is present.
    */
   private void initQuery() throws ApiException {
      this.queryState = (QueryInfo)this.context.getObject("query");
      this.recordProvider = this.connection.getRecordProvider();
      this.instanceType = this.connection.getProperty("InstanceType");
      this.crmBaseUrl = this.buildBaseUrl("/crm/{0}/");
      this.settingsUrl = this.buildBaseUrl("/crm/{0}/settings/");
      if (this.queryState != null && !this.queryState.isEmpty()) {
         this.operationType = this.queryState.getOperation();
         this.requestParams.set("operationtype", PropertyHelper.operationLabel(this.operationType));
         // Only SELECT, INSERT, DELETE, UPDATE, GETDELETED and UPSERT pass this check. Any other
         // operation throws, so the rest of the handler never sees it.
         if (this.operationType != SqlOperation.SELECT && this.operationType != SqlOperation.INSERT && this.operationType != SqlOperation.DELETE && this.operationType != SqlOperation.UPDATE && this.operationType != SqlOperation.GETDELETED && this.operationType != SqlOperation.UPSERT) {
            throw ApiErrors.create(393220, ErrorCategory.SQL, "The SQL statement '{0}' is not supported.", new Object[]{ConfigReader.operationName(this.operationType)});
         } else {
            this.tableName = this.queryState.getStatement().getTableName();
            this.columnMap = ConfigReader.loadFields(this.context, this.tableName);
            this.moduleMeta = ConfigReader.loadModuleMeta(this.context, this.tableName, true);
            this.requestParams.set("tablename", this.tableName);
            int maxPageSize;
            // The page ceiling is 2000 only when the schema is v8 and the module reports COQL
            // support. Otherwise it is 200.
            if (PropertyHelper.equalsIgnoreCase(this.schemaName, "v8") && PropertyHelper.toBoolean(this.moduleMeta.getProperty("other:iscoqlsupported"), false)) {
               maxPageSize = 2000;
            } else {
               maxPageSize = 200;
            }

            // PageSize must lie between 1 and the ceiling. The module's other:maxPageSize can then
            // lower it further. For example, with ceiling 200, PageSize 150 and module maximum
            // 100, pageSize becomes 100. With no module maximum, the default equals pageSize and
            // nothing changes.
            this.pageSize = PropertyHelper.toInt(this.connection.getProperty("PageSize"), maxPageSize);
            if (this.pageSize >= 1 && this.pageSize <= maxPageSize) {
               // maxPageSize is reused here to hold the module limit. The original ceiling is no
               // longer needed after the range check above.
               maxPageSize = PropertyHelper.toInt(this.moduleMeta.getProperty("other:maxPageSize"), this.pageSize);
               if (maxPageSize < this.pageSize) {
                  this.pageSize = maxPageSize;
               }

               // A module whose field list has one field or none is treated as not enabled, and
               // querying it fails.
               if (this.columnMap.getFields().length <= 1) {
                  throw ApiErrors.create(393220, ErrorCategory.SQL, "Table {0} cannot be queried until [{1}] module is enabled from the UI. See advanced settings for more information.", new Object[]{this.tableName, this.moduleMeta.getProperty("api_name")});
               } else {
                  // The builder gets the same URLs, metadata and page size computed above. Methods
                  // such as writeRecordFields and readRowFields later add parameters to it.
                  this.queryBuilder = new RequestQueryBuilder(this.queryState.getStatement(), this.columnMap, this.operationType);
                  this.queryBuilder.setConnection(this.connection);
                  this.queryBuilder.setBaseUrl(this.crmBaseUrl);
                  this.queryBuilder.setSettingsBaseUrl(this.settingsUrl);
                  this.queryBuilder.setMetadata(this.moduleMeta);
                  this.queryBuilder.setPageSize(this.pageSize);
               }
            } else {
               // The message reports the ceiling that applied, so it shows 2000 or 200 depending
               // on the schema and the module.
               throw ApiErrors.create(327683, "PageSize must be between 1 and {0}.", new Object[]{Integer.valueOf(maxPageSize)});
            }
         }
      }
   }

   /**
    * useBulkAPI is read from requestParams and defaults to true. The polling interval comes from
    * the connection and defaults to 5, the same as the field's initial value.
    */
   protected void loadBulkSettings() throws ApiException {
      this.useBulkApi = PropertyHelper.toBoolean(this.requestParams.get("useBulkAPI"), true);
      this.jobPollingInterval = PropertyHelper.toInt(this.connection.getProperty("JobPollingInterval"), 5);
   }

   /**
    * Builds the host from the region's domain, fills {0} in the suffix with the lower-cased
    * schema, and switches the host prefix for sandbox or developer instances. For example, schema
    * "V8" with suffix "/crm/{0}/" gives "/crm/v8/". With no schema, the {0} placeholder is left in
    * place.
    */
   private String buildBaseUrl(String suffix) throws ApiException {
      String baseUrl = PropertyHelper.format("https://www.zohoapis.{0}", RegionResolver.domainFor(this.requestParams.get("region")));
      if (!PropertyHelper.isNullOrEmpty(this.schemaName)) {
         suffix = PropertyHelper.replace(suffix, "{0}", PropertyHelper.toLower(this.schemaName));
      }

      // Only the host part is rewritten, because the suffix is appended after the replacement.
      if (PropertyHelper.equalsIgnoreCase(this.instanceType, "Sandbox")) {
         baseUrl = PropertyHelper.replace(baseUrl, "www", "sandbox");
      } else if (PropertyHelper.equalsIgnoreCase(this.instanceType, "Developer")) {
         baseUrl = PropertyHelper.replace(baseUrl, "www", "developer");
      }

      return baseUrl + suffix;
   }

   /**
    * Writes the batch's current columns into its own builder, at its current row index.
    */
   protected void writeRequestBatch(WriteBatch batch) throws ApiException {
      this.writeRecordFields(batch.getBuilder(), batch.getColumns(), batch.getRowIndex());
   }

   /**
    * Writes one record's conditions into the builder under that row's path. Read-only non-Id
    * columns are collected rather than written. Columns flagged excludefrompostdata become URL or
    * request parameters instead. Null values of lookup (parent object) columns are turned into
    * empty parent objects after the loop.
    */
   private void writeRecordFields(JsonBodyBuilder builder, ArrayList<ConditionInfo> conditions, int rowIndex) throws ApiException {
      Hashtable nullFields = new Hashtable();
      String postDataPrefix = this.moduleMeta.getProperty("other:postDataXPathPrefix");
      String xPathPrefix;
      if (!PropertyHelper.isNullOrEmpty(postDataPrefix)) {
         // A module-specific prefix is a format pattern whose placeholder receives "[n]". Without
         // one, row 2 is written under "/json/data[2]/".
         xPathPrefix = PropertyHelper.format(postDataPrefix, "[" + PropertyHelper.intToString(rowIndex) + "]");
      } else {
         xPathPrefix = "/json/data[" + rowIndex + "]/";
      }

      for (ConditionInfo condition : conditions) {
         // Id is exempt from the read-only check so it can still be sent, for example to identify
         // the record being updated.
         if (condition.column.isReadOnly() && !PropertyHelper.equalsIgnoreCase(condition.column.getName(), "Id")) {
            // read-only columns are only collected for row index 0
            if (rowIndex == 0) {
               if (this.readOnlyColumns == null) {
                  this.readOnlyColumns = new StringBuilder();
               }

               this.readOnlyColumns.append(condition.column.getName()).append(", ");
            }
         } else if (!PropertyHelper.toBoolean(condition.column.getProperty("other:excludefrompostdata"), false)) {
            FieldMeta meta = condition.getColumn();
            // The write name prefers other:writeapiname, then other:apiname, and finally the
            // lower-cased column name.
            String writeApiName = PropertyHelper.defaultIfEmpty(meta.getProperty("other:writeapiname"), meta.getProperty("other:apiname"));
            boolean parentIsObject = PropertyHelper.toBoolean(meta.getProperty("other:parentisobject"), false);
            if (PropertyHelper.isNullOrEmpty(writeApiName)) {
               writeApiName = condition.column.getName().toLowerCase();
            }

            int type = ConfigReader.toJsonValueType(resolveWriteOpType(meta), JsonValueType.TEXT);
            String jsonType = meta.getProperty("other:jsontype");
            String value;
            // For boolean columns, numeric text maps zero to "false" and any other number to
            // "true", so "1" gives "true". Text that toInt rejects is parsed as a boolean instead.
            if (resolveWriteOpType(meta) == Types.BOOLEAN) {
               try {
                  value = PropertyHelper.toInt(condition.getValue(), 0) == 0 ? "false" : "true";
               } catch (ValueFormatException formatError) {
                  value = PropertyHelper.toBoolean(condition.getValue(), false) + "";
               }
            } else {
               value = condition.getValue();
            }

            // A value starting with #TEMP names a temp table. Its rows are turned into a JSON
            // array and inserted raw under the field name.
            if (PropertyHelper.startsWith(value, "#TEMP", true)) {
               value = this.buildRecordJson(value, writeApiName);
               builder.put(xPathPrefix + writeApiName, value, JsonValueType.RAW_JSON);
            } else if (value != null || !parentIsObject) {
               if (!"jsonobject".equals(jsonType) && !"jsonarray".equals(jsonType)) {
                  // Aggregate columns are not written under the row prefix. Their comma-separated
                  // value becomes a JSON array at "/json" plus the aggregate path; for example,
                  // aggregate "/Tag" writes to "/json/Tag". An empty conversion writes nothing.
                  if (!PropertyHelper.isNullOrEmpty(meta.getProperty("other:aggregate"))) {
                     String json = PropertyHelper.listToJson(value, ",");
                     if (!PropertyHelper.isNullOrEmpty(json)) {
                        builder.put("/json" + meta.getProperty("other:aggregate"), json, JsonValueType.ARRAY);
                     }
                  } else {
                     // Dates and timestamps are reformatted before they are written. Other types
                     // pass through unchanged.
                     value = formatDateValue(value, resolveWriteOpType(meta));
                     builder.put(xPathPrefix + writeApiName, value, type);
                  }
               } else {
                  // JSON object and array values are inserted raw. They can first be pruned of one
                  // sub-field by removeAggregateField.
                  String subFieldName = condition.column.getProperty("other:removeFieldFromAggregate");
                  if (!PropertyHelper.isNullOrEmpty(subFieldName)) {
                     value = removeAggregateField(value, subFieldName);
                  }

                  builder.put(xPathPrefix + writeApiName, value, JsonValueType.RAW_JSON);
               }
            } else {
               nullFields.put(writeApiName, writeApiName);
            }

            // If another condition later supplies a value for the same write name, its pending
            // empty-parent entry is dropped.
            if (value != null && parentIsObject && nullFields.containsKey(writeApiName)) {
               nullFields.remove(writeApiName);
            }
         } else if (!PropertyHelper.isNullOrEmpty(condition.getValue())) {
            // The parameter name prefers other:filtername and falls back to the column name. Empty
            // values add no parameter.
            String paramName = PropertyHelper.defaultIfEmpty(condition.column.getProperty("other:filtername"), condition.column.getName());
            QueryParam param = new QueryParam(paramName, condition.getValue());
            if (PropertyHelper.toBoolean(condition.column.getProperty("other:addAsPathParam"), false)) {
               this.queryBuilder.addRequestParam(param);
            } else {
               this.queryBuilder.setUrlParam(param);
            }
         }
      }

      // Each null lookup becomes an empty raw entry at its parent path. For example, "Owner/id" is
      // cut back to "Owner/", which writes under "/json/data[0]/Owner/". A name with no slash
      // gives an empty path, because lastIndexOf returns -1 and adding 1 makes it 0.
      if (nullFields.size() > 0) {
         Enumeration keys = nullFields.keys();

         while(keys.hasMoreElements()) {
            String nullField = (String)keys.nextElement();
            String parentPath = nullField.substring(0, nullField.lastIndexOf('/') + 1);
            builder.putRaw(xPathPrefix + parentPath, "");
         }
      }
   }

   /**
    * other:writeOpType, when present, overrides the field's own data type for write conversion.
    */
   private static int resolveWriteOpType(FieldMeta meta) {
      String writeOpType = meta.getProperty("other:writeOpType");
      return PropertyHelper.isNullOrEmpty(writeOpType) ? meta.getDataType() : TypeNames.typeCode(writeOpType);
   }

   /**
    * Parses the JSON array text, then removes the named child from each top-level element unless
    * that child's value is "true". For example, [{"x":"false"},{"x":"true"}] with fieldPath "x"
    * keeps only the second element's x.
    */
   private static String removeAggregateField(String jsonData, String fieldPath) throws ApiException {
      JsonTreeParser jsonParser = new JsonTreeParser();
      Vector rootNodes = jsonParser.parse("/json", "json", jsonData, false);
      Vector topLevel = ((JsonNode)rootNodes.get(0)).children;
      int size = topLevel.size();

      for(int i = 0; i < size; ++i) {
         Vector children = ((JsonNode)topLevel.get(i)).children;

         for(int j = 0; j < children.size(); ++j) {
            JsonNode child = (JsonNode)children.get(j);
            if (PropertyHelper.equalsIgnoreCase(fieldPath, child.name) && !PropertyHelper.equalsIgnoreCase("true", child.value)) {
               // The removal path is built from the element's index i, so it targets the matching
               // child in the i-th element only.
               JsonTreeWriter.removePath(children, "/json/[" + i + "]/" + fieldPath);
            }
         }
      }

      return JsonTreeWriter.serialize(rootNodes);
   }

   /**
    * The temp table is released in the finally block, so it is freed whether or not reading its
    * rows succeeds.
    */
   private JsonRecord[] fetchRecords(String tempTable, String paramName) throws Exception {
      JsonRecord[] records;
      try {
         records = TempTableStore.readRows(this.connection.getRecordProvider(), tempTable, paramName, "", false, true);
      } finally {
         TempTableStore.release(this.connection.getRecordProvider(), tempTable);
      }

      return records;
   }

   /**
    * Loads field metadata for the table named without "#temp" (matched case-insensitively). Each
    * temp row i becomes an object at "/json[i]/", keyed by each field's internal name when one is
    * defined. An empty result yields "[]". Any failure is wrapped into an ApiException.
    */
   protected String buildRecordJson(String tempTable, String writeApiName) throws ApiException {
      JsonBodyBuilder builder = new JsonBodyBuilder();

      String result;
      try {
         FieldList fields = ConfigReader.loadFields(this.context, PropertyHelper.replaceIgnoreCase(tempTable, "#Temp".toLowerCase(), ""));
         JsonRecord[] records = this.fetchRecords(tempTable, writeApiName);

         for(int i = 0; i < records.length; ++i) {
            JsonRecord row = records[i];
            String[] columns = row.getKeys();
            int columnCount = columns.length;

            for(int columnIndex = 0; columnIndex < columnCount; ++columnIndex) {
               String column = columns[columnIndex];
               String fieldName = PropertyHelper.defaultIfEmpty(fields.getFieldProperty(column, "other:internalname"), column);
               String fieldValue = row.get(column);
               // For the usergroups table, a _delete field is written only when its value is
               // "true". Every other field is always written.
               if (!PropertyHelper.equalsIgnoreCase("usergroups", this.tableName) || !PropertyHelper.equalsIgnoreCase("_delete", fieldName) || PropertyHelper.equalsIgnoreCase(fieldValue, "true")) {
                  // Each value is typed by its field's SQL type, falling back to STRING.
                  builder.put("/json[" + i + "]/" + fieldName, fieldValue, ConfigReader.toJsonValueType(fields.getFieldType(column), JsonValueType.STRING));
               }
            }
         }

         String json = builder.toString();
         result = json.length() == 0 ? "[]" : json;
      } catch (Exception error) {
         throw ErrorUtil.wrap(error);
      } finally {
         // The builder is cleared in finally, after its text has been captured into result.
         builder.clear();
      }

      return result;
   }

   /**
    * Compares column names case-insensitively. It throws when any column marked IsRequired is
    * missing from the SET list. For example, missing Last_Name and Email gives "Last_Name, Email",
    * once the trailing ", " is cut.
    */
   protected static void checkRequiredColumns(FieldList fields, ExprList<ExprNode> setClause) throws ApiException {
      HashMap setFields = new HashMap();
      Iterator iterator = setClause.iterator();

      while(iterator.hasNext()) {
         ExprNode expr = (ExprNode)iterator.next();
         setFields.put(expr.getName().toLowerCase(), expr.getName());
      }

      StringBuilder missingCols = new StringBuilder();
      FieldMeta[] colDefs = fields.getFields();
      int colCount = colDefs.length;

      for(int colIndex = 0; colIndex < colCount; ++colIndex) {
         FieldMeta colDef = colDefs[colIndex];
         if (PropertyHelper.toBoolean(colDef.getProperty("IsRequired"), false) && !setFields.containsKey(colDef.getName().toLowerCase())) {
            missingCols.append(colDef.getName()).append(", ");
         }
      }

      if (missingCols.length() > 0) {
         missingCols.setLength(missingCols.length() - 2);
         throw ApiErrors.create(missingCols.toString(), "Following columns are required for insert and were not specified: {0}.", new Object[]{missingCols.toString()});
      }
   }

   /**
    * Writes the conditions as row 0. If any read-only column was met, the insert is logged and
    * rejected instead of sending a partial body.
    */
   protected String buildInsertBody(ArrayList<ConditionInfo> conditions) throws ApiException {
      JsonBodyBuilder builder = new JsonBodyBuilder();
      this.writeRecordFields(builder, conditions, 0);
      if (this.readOnlyColumns != null) {
         // Removes the trailing ", " left by the last append in writeRecordFields.
         this.readOnlyColumns.delete(this.readOnlyColumns.length() - 2, this.readOnlyColumns.length());
         this.connection.log(2, LogCategory.EXECUTION, PropertyHelper.formatMessage("Skipped the following read-only columns from the {0} operation: {1}", new String[]{this.operationType.toString(), this.readOnlyColumns.toString()}));
         throw ApiErrors.create(393220, "Operation {0} is not supported for column(s) [{1}]. These are read-only.", new Object[]{this.operationType.toString(), this.readOnlyColumns.toString()});
      } else {
         return builder.toString();
      }
   }

   /**
    * Wraps the COQL text as the select_query string in a one-field JSON object.
    */
   protected String buildSelectBody(String coqlQuery) throws ApiException {
      JsonBodyBuilder builder = new JsonBodyBuilder();
      builder.put("/json/select_query", coqlQuery, JsonValueType.STRING);
      return builder.toString();
   }

   /**
    * Builds one body per group of rows, and row indices restart at 0 in each body. A body is
    * flushed when the running row count hits a multiple of 100 or when rowIdx reaches batchSize.
    * For example, with batchSize 30, bodies hold 30, 30, 30, then 10 rows at row 100, then 30
    * again.
    */
   protected ArrayList<String> buildBatchedBodies(RecordSet resultSet, RecordBinding columnBindings, boolean includeNullFields) throws ApiException {
      JsonBodyBuilder builder = new JsonBodyBuilder();
      ArrayList results = new ArrayList();
      int rowIdx = 0;

      int totalRows;
      for(totalRows = 0; resultSet.next(); ++totalRows) {
         ArrayList conditions = this.readRowColumns(resultSet, columnBindings, includeNullFields);
         this.writeRecordFields(builder, conditions, rowIdx);
         ++rowIdx;
         if ((totalRows + 1) % 100 == 0 || rowIdx == this.batchSize) {
            results.add(builder.toString());
            builder.clear();
            rowIdx = 0;
         }
      }

      // Unlike buildInsertBody, batched writes only log the skipped read-only columns and keep
      // going.
      if (this.readOnlyColumns != null) {
         this.readOnlyColumns.delete(this.readOnlyColumns.length() - 2, this.readOnlyColumns.length());
         this.connection.log(2, LogCategory.EXECUTION, PropertyHelper.formatMessage("Skipped the following read-only columns from the {0} operation: {1}", new String[]{this.operationType.toString(), this.readOnlyColumns.toString()}));
      }

      // Flushes the last partial body. When the row count ended exactly on a flush, the builder is
      // empty and nothing is added.
      if (!"".equals(builder.toString())) {
         results.add(builder.toString());
         builder.clear();
      }

      return results;
   }

   /**
    * Parses and runs the query on the record provider. For an UPDATE that lacks a bulk id flag, it
    * also looks for an external-field header. Any exception is wrapped into an ApiException.
    */
   protected RecordSet executeQuery(String query) throws ApiException {
      RecordSet rs;
      try {
         QueryStatement statement = QueryStatement.parse(query).build();
         rs = this.recordProvider.executeQuery(statement);
         if (PropertyHelper.equalsIgnoreCase(this.requestParams.get("operationtype"), "UPDATE") && !PropertyHelper.toBoolean(this.requestParams.get("bulkupdateoperationhasid"), false)) {
            this.checkExternalHeader();
         }
      } catch (Exception error) {
         throw ErrorUtil.wrap(error);
      }

      return rs;
   }

   /**
    * The first external column found among the statement's columns sets externalHeaderValue to
    * "table.apiname", for example "Leads.Ext_Id". Later external columns are ignored.
    */
   protected void checkExternalHeader() throws ApiException {
      Iterator iterator = this.queryState.getStatement().getColumns().iterator();

      while(iterator.hasNext()) {
         ExprNode expr = (ExprNode)iterator.next();
         FieldMeta col = this.columnMap.getField(expr.getName());
         if (PropertyHelper.toBoolean(col.getProperty("other:isexternalfield"), false)) {
            this.requestParams.set("externalHeaderValue", this.tableName + "." + col.getProperty("other:apiname"));
            break;
         }
      }
   }

   /**
    * Rewrites the page parameter and keeps every other parameter in its original order. The URL
    * must contain "?". For example, "x?page=2&per_page=200" with advance set and schema v2 gives
    * page=3. With schema v4 or v8 and a non-empty token, it is replaced by page_token=token.
    */
   protected String paginateUrl(String baseUrl, boolean advance, String cursorToken) {
      String[] urlParts = PropertyHelper.split(baseUrl, "?");
      StringBuilder builder = new StringBuilder(urlParts[0] + "?");
      String[] params = PropertyHelper.split(urlParts[1], "&");

      for(int i = 0; i < params.length; ++i) {
         String pair = params[i];
         String[] pairParts = PropertyHelper.split(pair, "=");
         if (i != 0) {
            builder.append("&");
         }

         if ("page".equals(pairParts[0])) {
            int pageNum = Integer.parseInt(pairParts[1]);
            if ((PropertyHelper.equalsIgnoreCase(this.schemaName, "v4") || PropertyHelper.equalsIgnoreCase(this.schemaName, "v8")) && !PropertyHelper.isNullOrEmpty(cursorToken)) {
               builder.append("page_token=").append(cursorToken);
            } else {
               builder.append("page=").append(advance ? pageNum + 1 : pageNum);
            }
         } else if ("page_token".equals(pairParts[0])) {
            builder.append("page_token=").append(cursorToken);
         } else {
            builder.append(pair);
         }
      }

      return builder.toString();
   }

   /**
    * Success is reported only when the status equals "success", ignoring case. Error fields are
    * set only on failure.
    */
   protected void addUpdateResult(Vector<JsonRecord> results, String recordId, String status, String errorCode, String errorMessage) throws ApiException {
      JsonRecord row = this.context.newRecord();
      boolean success = PropertyHelper.equalsIgnoreCase(status, "success");
      row.set("id", recordId);
      row.set("Success", "" + success);
      if (!success) {
         row.set("ErrorMessage", errorMessage);
         row.set("ErrorStatusCode", errorCode);
      }

      results.add(row);
   }

   /**
    * Insert and upsert results count "added" and "updated" as success.
    */
   protected void addInsertResult(Vector<JsonRecord> results, String recordId, String status, String errorCode, String errorMessage) throws ApiException {
      JsonRecord row = this.context.newRecord();
      boolean success = PropertyHelper.equalsIgnoreCase(status, "added") || PropertyHelper.equalsIgnoreCase(status, "updated");
      row.set("id", recordId);
      row.set("Success", "" + success);
      if (!success) {
         row.set("ErrorMessage", errorMessage);
         row.set("ErrorStatusCode", errorCode);
      }

      results.add(row);
   }

   /**
    * First emits a row holding the affected count, then emits one row per pending id, in list
    * order.
    */
   protected void writeAffectedRows() throws ApiException {
      this.context.setValue("@affectedrows", this.pendingIds.size() + "");
      this.context.emitRow();
      Iterator iterator = this.pendingIds.iterator();

      while(iterator.hasNext()) {
         String id = (String)iterator.next();
         this.context.setValue("Id", id);
         this.context.emitRow();
      }

   }

   /**
    * targetColumns and sourceColumns are parallel arrays: each target field takes its value from
    * the source column at the same position. Null values are dropped unless includeNullFields is
    * set.
    */
   private ArrayList<ConditionInfo> readRowColumns(RecordSet resultSet, RecordBinding columnBindings, boolean includeNullFields) throws ApiException {
      ArrayList conditions = new ArrayList();
      String[] fieldNames = columnBindings.targetColumns;

      for(int i = 0; i < fieldNames.length; ++i) {
         String fieldName = fieldNames[i];
         String value = resultSet.getString(resultSet.findColumn(columnBindings.sourceColumns[i]));
         if (value != null || includeNullFields) {
            ConditionInfo info = new ConditionInfo();
            info.value = value;
            info.setColumn(this.columnMap.getField(fieldName));
            conditions.add(info);
         }
      }

      return conditions;
   }

   /**
    * Groups rows by the value of the parentField column. The first row of a parent value builds a
    * URL filtered on that value and creates a new WriteBatch. Later rows of the same parent
    * advance that batch's row index.
    */
   protected WriteBatch readRowFields(RecordSet resultSet, boolean includeNullFields) throws ApiException {
      ArrayList conditions = new ArrayList();
      String groupKey = null;
      String[] fieldNames = resultSet.getColumnNames();

      for(int i = 0; i < fieldNames.length; ++i) {
         String fieldName = fieldNames[i];
         int rowColIndex = resultSet.findColumn(fieldName);
         String value = resultSet.getString(rowColIndex);
         if (value != null || includeNullFields) {
            ConditionInfo info = new ConditionInfo();
            info.value = value;
            info.setColumn(this.columnMap.getField(fieldName));
            conditions.add(info);
            if (PropertyHelper.equalsIgnoreCase(fieldName, this.parentField)) {
               groupKey = value;
               if (!this.aggregateGroups.containsKey(value)) {
                  // Clears earlier parameters so the stored URL filters on this parent value
                  // alone.
                  this.queryBuilder.clearUrlParams();
                  this.queryBuilder.addUrlParam(new QueryParam(this.columnMap.getFieldProperty(this.parentField, "other:filtername"), value));
                  String url = this.queryBuilder.buildQuery();
                  this.aggregateGroups.put(value, new WriteBatch(url, this.batchSize));
               } else {
                  ((WriteBatch)this.aggregateGroups.get(value)).nextRow();
               }
            }
         }
      }

      // The returned batch is shared by all rows of the group. setColumns replaces its columns with
      // this row's conditions.
      WriteBatch batch = (WriteBatch)this.aggregateGroups.get(groupKey);
      batch.setColumns(conditions);
      return batch;
   }

   /**
    * Walks only AND branches, so anything under OR is ignored. Each simple comparison that yields
    * both a column and a value is stored, and a later comparison on the same column overwrites the
    * earlier one.
    */
   protected void collectCriteria(Criterion criterion) throws ApiException {
      if (criterion instanceof CompositeCriterion) {
         CompositeCriterion composite = (CompositeCriterion)criterion;
         if (composite.getOperator() == LogicalOperator.And) {
            this.collectCriteria(composite.getLeft());
            this.collectCriteria(composite.getRight());
         }
      } else if (criterion instanceof SimpleCriterion) {
         ConditionInfo leftInfo = new ConditionInfo();
         ConditionInfo rightInfo = new ConditionInfo();
         boolean assigned = ConfigReader.extractComparison((SimpleCriterion)criterion, leftInfo, rightInfo, this.columnMap, ((SimpleCriterion)criterion).getOperator(), null);
         if (assigned && rightInfo.value != null && leftInfo.value != null) {
            this.whereValues.put(leftInfo.value.toLowerCase(), rightInfo.value);
         }
      }

   }

   /**
    * Lists the SET columns that are not read-only, keeping NULL as a null value. It then appends
    * WHERE values whose columns are external fields or flagged addInPostBodyForUpdates.
    */
   public ArrayList<ConditionInfo> buildWriteColumns() throws ApiException {
      ArrayList conditions = new ArrayList();
      Iterator iterator = this.queryState.getStatement().getColumns().iterator();

      ConditionInfo info;
      while(iterator.hasNext()) {
         ExprNode clause = (ExprNode)iterator.next();
         String fieldName = clause.getName();
         FieldMeta colDef = this.columnMap.getField(fieldName);
         if (!colDef.isReadOnly()) {
            String value = null;
            if (!clause.isNullValue()) {
               value = clause.getExpression().evaluate().toText("");
            }

            info = new ConditionInfo();
            info.column = colDef;
            info.value = value;
            conditions.add(info);
         }
      }

      if (this.whereValues != null) {
         Enumeration columnEnum = this.whereValues.keys();

         while(true) {
            String fieldName;
            String value;
            FieldMeta colDef;
            // The inner loop skips WHERE columns that carry neither flag. It returns the list once
            // the keys run out.
            do {
               if (!columnEnum.hasMoreElements()) {
                  return conditions;
               }

               fieldName = (String)columnEnum.nextElement();
               colDef = this.columnMap.getField(fieldName);
            } while(!PropertyHelper.toBoolean(colDef.getProperty("other:isexternalfield"), false) && !PropertyHelper.toBoolean(colDef.getProperty("other:addInPostBodyForUpdates"), false));

            value = this.whereValues.get(fieldName);
            info = new ConditionInfo();
            info.column = colDef;
            info.value = value;
            conditions.add(info);
         }
      } else {
         return conditions;
      }
   }

   /**
    * Builds one column (or several for lookups) from a field description. Fields with unsupported
    * data types are dropped. Virtual fields are dropped only when reading through COQL at root
    * level or through bulk on a bulk-capable module, and subform fields are always kept.
    */
   public void addColumnMetadata(JsonRecord json, boolean useAggregateColumns, boolean displaySimple, boolean isRoot) throws ApiException {
      String displayName = PropertyHelper.replace(json.get("field_label"), " ", "");
      String columnType = json.get("data_type");
      if (!PropertyHelper.arrayContains(this.unsupportedDataTypes, columnType, true)) {
         if ((!this.readCoql || !isRoot) && (!this.readBulk || !PropertyHelper.toBoolean(this.moduleMeta.getProperty("other:isbulksupported"), false)) || !PropertyHelper.toBoolean(json.get("virtual_field"), false) || PropertyHelper.equalsIgnoreCase(columnType, "subform")) {
            String columnName;
            // The column name is api_name by default. With display names on, it is the label with
            // spaces removed, so "Last Name" becomes "LastName", and it is further simplified when
            // simple names are on.
            if (!this.useDisplayNames) {
               columnName = json.get("api_name");
            } else if (this.useSimpleNames) {
               columnName = PropertyHelper.toSimpleName(displayName);
            } else {
               columnName = displayName;
            }

            // With aggregate columns on, CreatedTime and ModifiedTime are renamed to CreatedAt and
            // ModifiedAt.
            if (useAggregateColumns) {
               if (PropertyHelper.equalsIgnoreCase(columnName, "CreatedTime")) {
                  columnName = "CreatedAt";
               } else if (PropertyHelper.equalsIgnoreCase(columnName, "ModifiedTime")) {
                  columnName = "ModifiedAt";
               }
            }

            String jsonType = json.get("json_type");
            // JSON objects, layout, user lookups and parentid are routed to addLookupColumns. Note
            // that asAggregate there is the inverse of useAggregateColumns.
            if (!"jsonobject".equals(jsonType) && !PropertyHelper.equalsIgnoreCase(columnName, "layout") && !"userlookup".equals(columnType) && !PropertyHelper.equalsIgnoreCase(columnName, "parentid")) {
               if ("jsonarray".equals(jsonType)) {
                  // JSON arrays become string aggregate columns, except multi-select picklists,
                  // which keep their own type.
                  this.addColumnDetails(columnName, json, !columnType.equalsIgnoreCase("multiselectpicklist"), columnType);
               } else {
                  if (PropertyHelper.equalsIgnoreCase(columnType, "ALARM")) {
                     // Alarm fields get "/ALARM" added to api_name in the caller's record, so
                     // later reads of that record see the changed name.
                     json.set("api_name", json.get("api_name") + "/ALARM");
                  }

                  this.addColumnDetails(columnName, json, false, columnType);
               }
            } else {
               this.addLookupColumns(columnName, json, !useAggregateColumns, displaySimple, isRoot);
            }

         }
      }
   }

   /**
    * Uses the same naming rules as addColumnMetadata but without the data-type and virtual-field
    * filters or the time renames. Lookups here are always non-aggregate with simple names.
    */
   public void addColumnMetadataSimple(JsonRecord json, boolean isRoot) throws ApiException {
      String displayName = PropertyHelper.replace(json.get("field_label"), " ", "");
      String columnType = json.get("data_type");
      String columnName;
      if (!this.useDisplayNames) {
         columnName = json.get("api_name");
      } else if (this.useSimpleNames) {
         columnName = PropertyHelper.toSimpleName(displayName);
      } else {
         columnName = displayName;
      }

      String jsonType = json.get("json_type");
      if (!"jsonobject".equals(jsonType) && !PropertyHelper.equalsIgnoreCase(columnName, "layout") && !"userlookup".equals(columnType)) {
         if ("jsonarray".equals(jsonType)) {
            this.addColumnDetails(columnName, json, !columnType.equalsIgnoreCase("multiselectpicklist"), columnType);
         } else {
            if (PropertyHelper.equalsIgnoreCase(columnType, "ALARM")) {
               json.set("api_name", json.get("api_name") + "/ALARM");
            }

            this.addColumnDetails(columnName, json, false, columnType);
         }
      } else {
         this.addLookupColumns(columnName, json, false, true, isRoot);
      }

   }

   /**
    * Sets the insert, update and required flags on the current row. Schema v8 reads
    * operation_type_api_create/update; other schemas read view_type_create/edit. View modules, and
    * modules whose creatable or editable flag is "false", always report false.
    */
   private void addWriteFlags(JsonRecord column) throws ApiException {
      boolean isViewModule = PropertyHelper.isEqual("VIEW", this.moduleMeta.getType());
      int isFieldReadOnly = !PropertyHelper.toBoolean(column.get("field_read_only"), false) && !PropertyHelper.toBoolean(column.get("read_only"), false) ? 0 : 1;
      String createCheckType = PropertyHelper.equalsIgnoreCase(this.schemaName, "v8") ? "operation_type_api_create" : "view_type_create";
      String updateCheckType = PropertyHelper.equalsIgnoreCase(this.schemaName, "v8") ? "operation_type_api_update" : "view_type_edit";
      int isCreatable = !PropertyHelper.equalsIgnoreCase(this.moduleMeta.getProperty("other:creatable"), "false") ? 1 : 0;
      int isUpdatable = !PropertyHelper.equalsIgnoreCase(this.moduleMeta.getProperty("other:editable"), "false") ? 1 : 0;
      this.context.setValue("IsInsertable", !isViewModule && isCreatable != 0 ? PropertyHelper.boolToString(isFieldReadOnly == 0 && PropertyHelper.toBoolean(column.get(createCheckType), false)) : "false");
      this.context.setValue("IsUpdateable", !isViewModule && isUpdatable != 0 ? PropertyHelper.boolToString(isFieldReadOnly == 0 && PropertyHelper.toBoolean(column.get(updateCheckType), false)) : "false");
      this.context.setValue("IsRequired", !isViewModule && isCreatable != 0 ? PropertyHelper.defaultIfEmpty(column.get("system_mandatory"), "false") : "false");
   }

   /**
    * Adds one field as a column unless a column with that name was already added. Operators, type,
    * size, metadata and write flags are set on the context, and addCommonFlags then emits the row.
    */
   private void addColumnDetails(String columnName, JsonRecord json, boolean asAggregate, String columnType) throws ApiException {
      // A column named "id" is renamed to its api_name. If that is also "id", it becomes
      // "Id_CustomModule", so it cannot clash with the record Id column.
      if (PropertyHelper.equalsIgnoreCase(columnName, "id")) {
         columnName = json.get("api_name");
         if (PropertyHelper.equalsIgnoreCase(columnName, "id")) {
            columnName = "Id_CustomModule";
         }
      }

      if (this.readCoql && PropertyHelper.equalsIgnoreCase(columnType, "subform")) {
         this.context.setValue("IsPseudoColumn", "true");
      }

      if (!this.addedColumns.contains(columnName)) {
         this.context.setValue("BaseCatalogName", this.connection.getCatalogName());
         this.context.setValue("BaseSchemaName", this.connection.getSchemaName());
         this.context.setValue("ColumnName", columnName);
         this.context.setValue("Description", columnName);
         String dataTypeName;
         // Skipped fields and text areas get no filter operators, for COQL or for bulk.
         if (PropertyHelper.arrayContains(this.skipFields, columnName, true) || PropertyHelper.equalsIgnoreCase(json.get("data_type"), "textarea")) {
            if (this.readCoql) {
               this.context.setValue("other:supportedoperators", "None");
            }

            this.context.setValue("other:supportedoperatorsforbulk", "None");
         } else {
            if (this.readCoql) {
               this.context.setValue("other:supportedoperators", this.getSupportedOperators(json));
            }

            // The Events "From" field and "Modified Time" on linking-module tables allow only >, <
            // and != in bulk filters.
            if (PropertyHelper.equalsIgnoreCase(this.moduleMeta.getProperty("other:moduleapiname"), "Events") && PropertyHelper.equalsIgnoreCase(json.get("field_label"), "From") || PropertyHelper.contains(this.tableName, "linkingmodule", true) && PropertyHelper.equalsIgnoreCase(json.get("field_label"), "Modified Time")) {
               this.context.setValue("other:supportedoperatorsforbulk", ">,<,!=");
            } else {
               this.context.setValue("other:supportedoperatorsforbulk", this.getBulkOperators(json));
            }
         }

         if (asAggregate) {
            dataTypeName = "string";
         } else {
            dataTypeName = toDataTypeName(columnType);
         }

         this.context.setValue("DataTypeName", dataTypeName);
         // DECIMAL gets precision and scale. DATETIME, INT, LONG and DOUBLE get no ColumnSize at
         // all. Other types use the configured aggregate size for aggregate columns, and the field
         // length otherwise.
         if (dataTypeName.equalsIgnoreCase("DECIMAL")) {
            this.addNumericInfo(json);
         } else if (!PropertyHelper.equalsIgnoreCase(dataTypeName, "DATETIME") && !dataTypeName.equalsIgnoreCase("INT") && !dataTypeName.equalsIgnoreCase("LONG") && !dataTypeName.equalsIgnoreCase("DOUBLE")) {
            if (!PropertyHelper.equalsIgnoreCase(this.aggregateColumnSize, "-1") && asAggregate) {
               this.context.setValue("ColumnSize", this.aggregateColumnSize);
            } else {
               this.context.setValue("ColumnSize", json.get("length"));
            }
         }

         boolean isReadOnly = PropertyHelper.isEqual("VIEW", this.moduleMeta.getType()) || PropertyHelper.toBoolean(json.get("field_read_only"), false) || PropertyHelper.toBoolean(json.get("read_only"), false);
         this.context.setValue("IsReadOnly", PropertyHelper.boolToString(isReadOnly));
         this.context.setValue("other:apiname", json.get("api_name"));
         this.context.setValue("label", json.get("api_name"));
         this.context.setValue("other:customfield", json.get("custom_field"));
         this.context.setValue("other:jsontype", json.get("json_type"));
         this.context.setValue("other:fieldtype", columnType);
         if (!PropertyHelper.isNullOrEmpty(json.get("external_type"))) {
            this.context.setValue("other:isexternalfield", "true");
         }

         if (json.getCount("pick_list_values_actual_value") != 0) {
            this.context.setValue("other:ispicklist", "true");
         }

         if (asAggregate) {
            this.context.setValue("other:aggregate", "/" + json.get("api_name"));
         }

         // addCommonFlags emits the row, so it must come after every setValue for this column.
         this.addWriteFlags(json);
         this.addCommonFlags(json);
         this.addedColumns.add(columnName);
      }
   }

   /**
    * Maps a field data type to the COQL operators it allows. Text and picklist allow LIKE. Any
    * type ending in "lookup" allows only equality and IN. Dates and numbers allow ranges, boolean
    * allows only "=", and every other type gets "".
    */
   private String getSupportedOperators(JsonRecord column) throws ApiException {
      String type = column.get("data_type");
      if (!PropertyHelper.equalsIgnoreCase("text", type) && !PropertyHelper.equalsIgnoreCase("picklist", type)) {
         if (PropertyHelper.endsWith(type, "lookup", true)) {
            return "=,!=,IN,NOT_IN,IS,IS_NOT";
         } else if (!PropertyHelper.equalsIgnoreCase("date", type) && !PropertyHelper.equalsIgnoreCase("datetime", type) && !PropertyHelper.equalsIgnoreCase("integer", type) && !PropertyHelper.equalsIgnoreCase("number", type) && !PropertyHelper.equalsIgnoreCase("currency", type)) {
            return PropertyHelper.equalsIgnoreCase("boolean", type) ? "=" : "";
         } else {
            return "=,!=,>=,>,<=,<,IN,NOT_IN,IS,IS_NOT";
         }
      } else {
         return "=,!=,LIKE,NOT_LIKE,IN,NOT_IN,IS,IS_NOT";
      }
   }

   /**
    * Unlike the COQL map, types not listed here fall back to the text set, including CONTAINS,
    * rather than to "". Booleans still get only "=".
    */
   private String getBulkOperators(JsonRecord column) throws ApiException {
      String type = column.get("data_type");
      if (!PropertyHelper.endsWith(type, "lookup", true)) {
         return !PropertyHelper.equalsIgnoreCase("date", type) && !PropertyHelper.equalsIgnoreCase("datetime", type) && !PropertyHelper.equalsIgnoreCase("integer", type) && !PropertyHelper.equalsIgnoreCase("number", type) && !PropertyHelper.equalsIgnoreCase("currency", type) ? (PropertyHelper.equalsIgnoreCase("boolean", type) ? "=" : "=,!=,LIKE,NOT_LIKE,IN,NOT_IN,CONTAINS") : "=,!=,>=,>,<=,<,IN,NOT_IN";
      } else {
         return "=,!=,IN,NOT_IN";
      }
   }

   /**
    * Copies length as precision and decimal_place as scale, leaving out either one when it is
    * empty.
    */
   private void addNumericInfo(JsonRecord column) throws ApiException {
      String length = column.get("length");
      if (!PropertyHelper.isNullOrEmpty(length)) {
         this.context.setValue("NumericPrecision", length);
      }

      String scale = column.get("decimal_place");
      if (!PropertyHelper.isNullOrEmpty(scale)) {
         this.context.setValue("NumericScale", scale);
      }

   }

   /**
    * Always begins with an "_Id" column. Owner and Modified_By under COQL at root level, in
    * aggregate mode, also get FirstName, LastName and Email rows with dotted api names. Otherwise
    * the id path uses "/id" (except for a layout object), non-COQL owner and audit fields get the
    * same three rows, and a "_Name" row is added depending on the read mode.
    */
   private void addLookupColumns(String columnName, JsonRecord column, boolean asAggregate, boolean simpleNames, boolean isRoot) throws ApiException {
      this.addSimpleColumn(columnName + "_Id", "STRING");
      if (asAggregate) {
         if (this.readCoql) {
            this.context.setValue("other:supportedoperators", this.getSupportedOperators(column));
         }

         this.context.setValue("other:supportedoperatorsforbulk", this.getBulkOperators(column));
      } else {
         this.context.setValue("other:supportedoperators", "None");
         this.context.setValue("other:supportedoperatorsforbulk", "None");
      }

      this.context.setValue("other:parentisobject", "true");
      if (PropertyHelper.equalsIgnoreCase(this.moduleMeta.getType(), "VIEW")) {
         this.context.setValue("IsReadOnly", "true");
      }

      // Each setValue below adds to the current row until addCommonFlags emits it. After that, the
      // next addSimpleColumn starts a new row.
      if (this.readCoql && isRoot && PropertyHelper.arrayContains(this.ownerFieldNames, column.get("api_name"), true) && !simpleNames && asAggregate) {
         this.context.setValue("other:apiname", column.get("api_name") + ".id");
         this.context.setValue("other:writeapiname", column.get("api_name") + "/id");
         this.addWriteFlags(column);
         this.addCommonFlags(column);
         this.addSimpleColumn(columnName + "_FirstName", "STRING");
         // Derived name and email columns are read-only and never insertable, updatable or
         // required.
         this.context.setValue("IsReadOnly", "true");
         this.context.setValue("other:apiname", column.get("api_name") + ".first_name");
         this.context.setValue("other:supportedoperators", this.getSupportedOperators(column));
         this.context.setValue("other:parentisobject", "true");
         this.context.setValue("IsInsertable", "false");
         this.context.setValue("IsUpdateable", "false");
         this.context.setValue("IsRequired", "false");
         this.addCommonFlags(column);
         this.addSimpleColumn(columnName + "_LastName", "STRING");
         this.context.setValue("IsReadOnly", "true");
         this.context.setValue("other:apiname", column.get("api_name") + ".last_name");
         this.context.setValue("other:supportedoperators", this.getSupportedOperators(column));
         this.context.setValue("other:parentisobject", "true");
         this.context.setValue("IsInsertable", "false");
         this.context.setValue("IsUpdateable", "false");
         this.context.setValue("IsRequired", "false");
         this.addCommonFlags(column);
         this.addSimpleColumn(columnName + "_Email", "STRING");
         this.context.setValue("IsReadOnly", "true");
         this.context.setValue("other:apiname", column.get("api_name") + ".email");
         this.context.setValue("other:supportedoperators", this.getSupportedOperators(column));
         this.context.setValue("other:parentisobject", "true");
         this.context.setValue("IsInsertable", "false");
         this.context.setValue("IsUpdateable", "false");
         this.context.setValue("IsRequired", "false");
         this.addCommonFlags(column);
      } else {
         boolean isLayoutObject = PropertyHelper.equalsIgnoreCase(column.get("json_type"), "jsonobject") && PropertyHelper.equalsIgnoreCase(columnName, "layout");
         this.context.setValue("other:apiname", isLayoutObject ? column.get("api_name") : column.get("api_name") + "/id");
         this.addWriteFlags(column);
         this.addCommonFlags(column);
         if (!this.readCoql && PropertyHelper.arrayContains(this.ownerAuditFieldNames, column.get("api_name"), true)) {
            this.addSimpleColumn(columnName + "_FirstName", "STRING");
            this.context.setValue("IsReadOnly", "true");
            this.context.setValue("other:apiname", column.get("api_name") + ".first_name");
            this.context.setValue("other:supportedoperators", this.getBulkOperators(column));
            this.context.setValue("other:parentisobject", "true");
            this.context.setValue("IsInsertable", "false");
            this.context.setValue("IsUpdateable", "false");
            this.context.setValue("IsRequired", "false");
            this.addCommonFlags(column);
            this.addSimpleColumn(columnName + "_LastName", "STRING");
            this.context.setValue("IsReadOnly", "true");
            this.context.setValue("other:apiname", column.get("api_name") + ".last_name");
            this.context.setValue("other:supportedoperators", this.getBulkOperators(column));
            this.context.setValue("other:parentisobject", "true");
            this.context.setValue("IsInsertable", "false");
            this.context.setValue("IsUpdateable", "false");
            this.context.setValue("IsRequired", "false");
            this.addCommonFlags(column);
            this.addSimpleColumn(columnName + "_Email", "STRING");
            this.context.setValue("IsReadOnly", "true");
            this.context.setValue("other:parentisobject", "true");
            // The email path uses a slash unless the read goes through bulk on a module that
            // supports it, in which case it uses a dotted name.
            if (!this.readBulk || !PropertyHelper.toBoolean(this.moduleMeta.getProperty("isbulksupported"), false)) {
               this.context.setValue("other:apiname", column.get("api_name") + "/email");
            } else {
               this.context.setValue("other:apiname", column.get("api_name") + ".email");
               this.context.setValue("other:supportedoperators", this.getBulkOperators(column));
            }

            this.context.setValue("IsInsertable", "false");
            this.context.setValue("IsUpdateable", "false");
            this.context.setValue("IsRequired", "false");
            this.addCommonFlags(column);
         }

         boolean bulkSupported = this.readBulk && PropertyHelper.toBoolean(this.moduleMeta.getProperty("isbulksupported"), false);
         // The "_Name" column is added when simple names are on. Otherwise it is added only when
         // the read is not bulk-capable and either COQL is off or the schema is v8.
         if (simpleNames || !bulkSupported && (!this.readCoql || PropertyHelper.equalsIgnoreCase(this.schemaName, "v8"))) {
            this.addSimpleColumn(columnName + "_Name", "STRING");
            this.context.setValue("IsReadOnly", "true");
            this.context.setValue("other:apiname", column.get("api_name") + "/name");
            this.context.setValue("other:parentisobject", "true");
            this.context.setValue("IsInsertable", "false");
            this.context.setValue("IsUpdateable", "false");
            this.context.setValue("IsRequired", "false");
            this.addCommonFlags(column);
         }
      }

   }

   /**
    * Starts a new column row. The description replaces underscores with spaces, so "Owner_Id"
    * becomes "Owner Id".
    */
   private void addSimpleColumn(String columnName, String datatypeName) throws ApiException {
      this.context.setValue("ColumnName", columnName);
      this.context.setValue("DataTypeName", datatypeName);
      this.context.setValue("Description", PropertyHelper.replace(columnName, "_", " "));
   }

   /**
    * Sets flags shared by all columns and then emits the row, so it must be the last call for each
    * column. The duplicate key is the mapped field for known standard tables. For other tables it
    * is Name, and only when the module was generated as custom.
    */
   protected void addCommonFlags(JsonRecord column) throws ApiException {
      boolean isExternal = !PropertyHelper.isNullOrEmpty(column.get("external_type"));
      this.context.setValue("isexternalid", isExternal + "");
      boolean isNullable = !PropertyHelper.toBoolean(column.get("system_mandatory"), false);
      this.context.setValue("IsNullable", isNullable + "");
      String tableContext = PropertyHelper.toLower(this.tableName);
      // Rebuilds the fixed map on every call. Putting the same pairs again leaves it unchanged.
      this.initDuplicateKeyFields();
      boolean duplicateKey = false;
      if (this.duplicateKeyFields.containsKey(tableContext)) {
         duplicateKey = PropertyHelper.equalsIgnoreCase((String)this.duplicateKeyFields.get(tableContext), column.get("api_name"));
      } else {
         duplicateKey = PropertyHelper.equalsIgnoreCase(this.moduleMeta.getProperty("generated_type"), "custom") && PropertyHelper.equalsIgnoreCase("Name", column.get("api_name"));
      }

      this.context.setValue("isduplicatekey", duplicateKey + "");
      // The uniqueness key name differs between schema v8 and other schemas.
      boolean userUnique = !PropertyHelper.isNullOrEmpty(column.get(PropertyHelper.equalsIgnoreCase(this.schemaName, "v8") ? "unique_case_sensitive" : "unique_casesensitive"));
      this.context.setValue("isuserdefinedunique", userUnique + "");
      // IsStandardColumn is set to false for custom fields and, when isStandardTable is off, for
      // every column.
      if (PropertyHelper.toBoolean(column.get("custom_field"), false) || !this.isStandardTable) {
         this.context.setValue("IsStandardColumn", "false");
      }

      this.context.emitRow();
   }

   /**
    * Maps field data types to column type names. Currency and decimal become DECIMAL, bigint and
    * lookup become LONG, and any unlisted type stays STRING.
    */
   private String toDataTypeName(String crmType) {
      String datatype = "STRING";
      if ("date".equals(crmType)) {
         datatype = "DATE";
      } else if ("datetime".equals(crmType)) {
         datatype = "DATETIME";
      } else if (!"currency".equals(crmType) && !"decimal".equals(crmType)) {
         if ("integer".equals(crmType)) {
            datatype = "INT";
         } else if (!"bigint".equals(crmType) && !"lookup".equals(crmType)) {
            if ("boolean".equals(crmType)) {
               datatype = "BOOLEAN";
            } else if ("double".equals(crmType)) {
               datatype = "DOUBLE";
            }
         } else {
            datatype = "LONG";
         }
      } else {
         datatype = "DECIMAL";
      }

      return datatype;
   }

   /**
    * Keys are lower-case table names, matching the lower-cased tableName lookup in addCommonFlags.
    */
   public void initDuplicateKeyFields() {
      this.duplicateKeyFields.put("leads", "Email");
      this.duplicateKeyFields.put("accounts", "Account_Name");
      this.duplicateKeyFields.put("contacts", "Email");
      this.duplicateKeyFields.put("deals", "Deal_Name");
      this.duplicateKeyFields.put("campaigns", "Campaign_Name");
      this.duplicateKeyFields.put("cases", "Subject");
      this.duplicateKeyFields.put("solutions", "Solution_Title");
      this.duplicateKeyFields.put("products", "Product_Name");
      this.duplicateKeyFields.put("vendors", "Vendor_Name");
      this.duplicateKeyFields.put("pricebooks", "Price_Book_Name");
      this.duplicateKeyFields.put("quotes", "Subject");
      this.duplicateKeyFields.put("salesorders", "Subject");
      this.duplicateKeyFields.put("purchaseorders", "Subject");
      this.duplicateKeyFields.put("invoices", "Subject");
   }

   public void initSubformDefaults() {
      this.subformDefaults.put("cases", "Comments");
      this.subformDefaults.put("calls", "CTI_Entry");
      this.subformDefaults.put("pricebooks", "Pricing_Details");
      this.subformDefaults.put("salesorders", "Product_Details");
      this.subformDefaults.put("solutions", "Comments");
      this.subformDefaults.put("meetings", "Participants");
      this.subformDefaults.put("tasks", "BEST_TIME");
      this.subformDefaults.put("events", "Participants");
      this.subformDefaults.put("attachments", "$se_module");
      this.subformDefaults.put("quotes", "Product_Details");
      this.subformDefaults.put("purchaseorders", "Product_Details");
      this.subformDefaults.put("accounts", "Attachment");
      this.subformDefaults.put("invoices", "Product_Details");
   }

   /**
    * Removes at most one trailing slash, so "a//" becomes "a/". The url must not be null.
    */
   public static String stripTrailingSlash(String url) {
      return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
   }

   /**
    * Any operator not listed maps to null.
    */
   protected static String toOperatorName(ComparisonOperator compOp) {
      if (ComparisonOperator.EQUAL == compOp) {
         return "equal";
      } else if (ComparisonOperator.BIGGER_EQUAL == compOp) {
         return "greater_equal";
      } else if (ComparisonOperator.BIGGER == compOp) {
         return "greater_than";
      } else if (ComparisonOperator.SMALLER_EQUAL == compOp) {
         return "less_equal";
      } else if (ComparisonOperator.SMALLER == compOp) {
         return "less_than";
      } else if (ComparisonOperator.NOT_EQUAL == compOp) {
         return "not_equal";
      } else if (ComparisonOperator.FALSE == compOp) {
         return "false";
      } else if (ComparisonOperator.TRUE == compOp) {
         return "true";
      } else if (ComparisonOperator.IN == compOp) {
         return "in";
      } else {
         return ComparisonOperator.NOT_IN == compOp ? "not_in" : null;
      }
   }

   /**
    * True only when both the error code and the exact message text match.
    */
   public static boolean isOAuthError(ApiException ex) {
      return PropertyHelper.isEqual(ErrorUtil.codeOf(ex), PropertyHelper.intToString(196611)) && PropertyHelper.isEqual(ErrorUtil.messageOf(ex), "You must provide the OAuth access token. Refer to the help documentation to obtain the access token.");
   }

   /**
    * Runs the OAuth flow with itself as the callback. When the token is applied, it stores the
    * token in the saved params and re-executes the saved handler with them. All of its state is
    * fixed at construction.
    */
   public class AccessTokenHandler implements AuthCallback {
      private final RequestConfig context;
      private final OperationHandler handler;
      private final JsonRecord params;
      private final RecordReceiver receiver;
      private final ComponentBase connection;

      public AccessTokenHandler(RequestConfig context, OperationHandler handler, JsonRecord params, RecordReceiver receiver) throws ApiException {
         this.context = context;
         this.handler = handler;
         this.params = params;
         this.receiver = receiver;
         this.connection = (ComponentBase)context.getObject("connection");
      }

      /**
       * Passes false to run. Any failure in the flow is wrapped into an ApiException.
       */
      public void startSync() throws ApiException {
         try {
            (new OAuthFlow(this.connection, this)).run(false);
         } catch (Exception error) {
            throw ErrorUtil.wrap(error);
         }
      }

      /**
       * Copies the connection's current access token into params before the request is executed,
       * so the handler runs with that token.
       */
      @Override
      public void applyAccessToken() throws ApiException {
         this.params.set("token", this.connection.getProperty("oauthaccesstoken"));
         JsonRecord config = this.context.newRecord();
         this.context.execute(this.handler, this.params, this.receiver, config);
      }

      @Override
      public List<JsonRecord> fetchRows() throws Exception {
         return null;
      }
   }
}
