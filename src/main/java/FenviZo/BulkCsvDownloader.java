/*
 * Runs a CRM bulk read job for the current query and emits its rows. execute loads session,
 * settings and module metadata, then calls pollStatus repeatedly; pollStatus moves through the
 * Create, GetStatus and DownloadCSV steps using the shared "action" request parameter. Create and
 * status responses reach receiveRecord, which updates state, detailsId and the next-page value,
 * and archive bytes reach writeChunk, which fills csvBuffer. writeResult then parses csvBuffer
 * through the addField and endRecord callbacks into a header index and data rows, and emits each
 * row. Errors caught in callbacks that cannot throw are stored in pendingException and rethrown by
 * pollStatus after each request.
 */
package FenviZo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class BulkCsvDownloader extends CrmSqlQueryHandler implements OperationHandler, CsvFieldSink, RecordReceiver, ArchiveListener
{
  /**
   * Job id taken from a successful create response in receiveRecord; the status and result URLs
   * append it after "read/".
   */
  private String detailsId;
  
  /**
   * Last job state reported through receiveRecord, compared case-insensitively by execute's loop.
   */
  private String state;
  
  /**
   * Set by buildCriteria when the WHERE compares a "customviewid" column; pollStatus sends it as
   * cvid instead of as a criterion, and reads it only after buildCriteria has run.
   */
  private String customViewId = "";
  
  /**
   * The RequestConfig passed to execute; receiveRecord writes the next page number into its
   * "rows@next" value.
   */
  private RequestConfig pageProvider;
  
  /**
   * Page read from "rows@next"; when it is empty the create request asks for page 1.
   */
  private String nextPageToken;
  
  /**
   * True until the first parsed record ends; that record is taken as the CSV header.
   */
  private boolean headerPending = true;
  
  /**
   * Fields gathered by addField for the record being parsed; endRecord swaps in a new vector, so
   * each stored row keeps its own vector.
   */
  private Vector<Object> currentRow = new Vector<>();
  
  /**
   * Collects the bytes of every extracted archive entry in arrival order; writeResult decodes the
   * whole buffer as one text.
   */
  private ByteArrayOutputStream csvBuffer = new ByteArrayOutputStream();
  
  private Vector<Vector<Object>> resultRows = new Vector<>();
  
  /**
   * Maps normalized header names to zero-based column positions, and after writeResult also maps
   * field names to those positions.
   */
  private HashMap columnIndex = new HashMap<>();
  
  /**
   * Set by writeChunk when it cannot throw; pollStatus rethrows it after the current request.
   */
  private Exception pendingException;
  
  @Override
  public void execute(RequestConfig rc) throws ApiException {
    initSession(rc);
    loadBulkSettings();
    initSubformDefaults();
    this.pageProvider = rc;
    // Read before the first request so that the create body carries the wanted page number.
    this.nextPageToken = rc.getValue("rows@next");
    // The metadata's "label" property is sent as the module api_name in the create request.
    this.moduleMeta = ConfigReader.loadModuleMeta(this.context, this.tableName, true);
    // pollStatus switches the action from Create to GetStatus, so the first pass creates the job
    // and later passes only poll. Only QUEUED, IN PROGRESS and ADDED wait between polls, for the
    // interval in seconds times 1000 (5 gives 5000 ms). A job in any other state that is not
    // COMPLETED, such as FAILED, ends with its error.
    do {
      pollStatus();
      if (PropertyHelper.equalsIgnoreCase(this.state, "QUEUED") || 
        PropertyHelper.equalsIgnoreCase(this.state, "IN PROGRESS") || 
        PropertyHelper.equalsIgnoreCase(this.state, "ADDED"))
        PropertyHelper.waitFor(this, this.jobPollingInterval * 1000);
      else if (!PropertyHelper.equalsIgnoreCase(this.state, "COMPLETED"))
        throw ApiErrors.create(262146, ErrorCategory.HTTP, "The bulk read job {0} failed.", this.detailsId);
    } while (!PropertyHelper.equalsIgnoreCase(this.state, "COMPLETED"));
    // Once the job is completed, this single pollStatus call downloads and extracts the result
    // archive into csvBuffer, which writeResult then reads.
    this.requestParams.set("action", "DownloadCSV");
    pollStatus();
    writeResult();
  }
  
  /**
   * Parses the buffered CSV, then gives each field an alias to its column's position. For example,
   * a field "Owner_Id" with apiname "Owner/id" gives cn "Owner"; if header "Owner" sits at
   * position 3, columnIndex also maps "Owner_Id" to 3.
   */
  private void writeResult() throws ApiException {
    CsvParser parser = new CsvParser(this);
    try {
      // While parsing, the addField and endRecord callbacks fill columnIndex with the header
      // positions and resultRows with the data rows.
      parser.parse(PropertyHelper.bytesToString(this.csvBuffer.toByteArray(), 0, this.csvBuffer.size()));
    } catch (Exception ex) {
      throw ErrorUtil.wrap(ex);
    } 
    for (FieldMeta field : this.columnMap.getFields()) {
      // Fields whose names end in "_Name" get no alias here.
      if (!PropertyHelper.endsWith(field.getName(), "_Name", false)) {
        String cn = field.getProperty("other:apiname");
        // Only the apiname part before the first "/" is used, matching how buildFieldList names
        // the column in the request.
        if (PropertyHelper.contains(field.getProperty("other:apiname"), "/", false))
          cn = cn.substring(0, cn.indexOf("/")); 
        // The lookup uses the normalized key because endRecord stores header names normalized,
        // while the alias is stored under the field's own name.
        if (!PropertyHelper.isNullOrEmpty(cn))
          if (this.columnIndex.containsKey(PropertyHelper.normalizeKey(cn)))
            this.columnIndex.put(field.getName(), this.columnIndex.get(PropertyHelper.normalizeKey(cn))); 
      } 
    } 
    // The results locate each value by name through columnIndex, so the header order of the CSV
    // needs no match with the field order.
    this.context.getResults().setMapColumnsByName(true);
    this.context.getResults().setColumnIndex(this.columnIndex);
    // Rows are emitted in the order they appeared in the CSV.
    for (int i = 0; i < this.resultRows.size(); i++) {
      this.context.getResults().setRowValues(this.resultRows.get(i));
      this.context.emitRow();
    } 
  }
  
  /**
   * Picks the request by the "action" parameter. Create posts the bulk read JSON and sets action
   * to GetStatus before sending, so later calls only poll. GetStatus fetches the job by detailsId.
   * DownloadCSV fetches the result archive and extracts it. The first two read their records from
   * /json/data and pass them to receiveRecord.
   */
  private void pollStatus() throws ApiException {
    if (PropertyHelper.equalsIgnoreCase(this.requestParams.get("action"), "Create")) {
      JsonBodyBuilder postData = new JsonBodyBuilder();
      String prefix = "/json/query";
      postData.put(prefix + "/module/api_name", this.moduleMeta.getProperty("label"), JsonValueType.STRING);
      // When there is no page value, "1" is sent, as a number.
      postData.put(prefix + "/page", PropertyHelper.defaultIfEmpty(this.nextPageToken, "1"), JsonValueType.NUMBER);
      // With no field left to name, the fields are not listed and the CRM returns them all.
      String fieldList = buildFieldList();
      if (!PropertyHelper.isNullOrEmpty(fieldList))
        postData.putRaw(prefix + "/fields[0]", fieldList);
      // Criteria are sent only when there is a WHERE and it yields a non-empty translation.
      if (this.queryState.getStatement().getWhereCondition() != null) {
        String cr = buildCriteria(this.queryState.getStatement().getWhereCondition());
        if (!PropertyHelper.isNullOrEmpty(cr))
          postData.putRaw(prefix + "/criteria", cr); 
      } 
      // Checked after buildCriteria, which may have just set customViewId from a "customviewid"
      // comparison.
      if (!PropertyHelper.isNullOrEmpty(this.customViewId))
        postData.putRaw(prefix + "/cvid", this.customViewId); 
      postData.put("/json/file_type", "csv", JsonValueType.STRING);
      this.requestParams.set("postdata", postData.toString());
      this.requestParams.set("requesttype", "POST");
      // The bulk endpoint comes from crmBaseUrl with "crm" replaced by "crm/bulk". The status and
      // result URLs add the job id, and the result URL adds "/result" after it.
      this.requestParams.set("url", PropertyHelper.replace(this.crmBaseUrl, "crm", "crm/bulk") + "read");
      this.requestParams.set("repeatelementxpath", "/json/data");
      this.requestParams.set("action", "GetStatus");
      this.context.execute(new HttpFileTransferHandler(), this.requestParams, this);
    } else if (PropertyHelper.equalsIgnoreCase(this.requestParams.get("action"), "GetStatus")) {
      this.requestParams.set("requesttype", "GET");
      this.requestParams.set("url", PropertyHelper.replace(this.crmBaseUrl, "crm", "crm/bulk") + "read/" + this.detailsId);
      this.context.execute(new HttpFileTransferHandler(), this.requestParams, this);
    } else if (PropertyHelper.equalsIgnoreCase(this.requestParams.get("action"), "DownloadCSV")) {
      HttpFileTransferHandler ts = new HttpFileTransferHandler();
      byte[] buffer = ts.downloadBytes(this.context, PropertyHelper.replace(this.crmBaseUrl, "crm", "crm/bulk") + "read/" + this.detailsId + "/result");
      // Only writeChunk ever fills csvBuffer, so the extracted entries must reach it through this
      // listener. When the archive holds several entries, their bytes are concatenated.
      BatchArchive extractor = new BatchArchive(this);
      extractor.setArchiveData(buffer);
      extractor.config("WriteToProgressEvent=true");
      extractor.scan();
      for (int i = 0; i < extractor.getFileCount(); i++)
        extractor.setFileTarget(i, ""); 
      extractor.extract("*");
    } 
    // Rethrows any error stored by a callback during whichever request just ran.
    if (this.pendingException != null)
      throw ErrorUtil.wrap(this.pendingException); 
  }
  
  /**
   * Recursively turns a criterion into the bulk API's JSON. A composite becomes a two-member group
   * with "or" or "and". A simple or negated comparison becomes field, comparator and value, and
   * one that the bulk API can't express becomes "".
   */
  private String buildCriteria(Criterion cr) throws ApiException {
    JsonBodyBuilder apiCriteria = new JsonBodyBuilder();
    if (cr instanceof CompositeCriterion) {
      String left = buildCriteria(((CompositeCriterion)cr).getLeft());
      String right = buildCriteria(((CompositeCriterion)cr).getRight());
      // A side that is not sent leaves an AND to its other side and an OR unsent; the rows that
      // come back are filtered by the whole WHERE.
      if (left.isEmpty() || right.isEmpty())
        return (((CompositeCriterion)cr).getOperator() == LogicalOperator.Or) ? "" : left + right;
      apiCriteria.put("/json/group[0]", left, JsonValueType.OBJECT);
      apiCriteria.put("/json/group[1]", right, JsonValueType.OBJECT);
      apiCriteria.put("/json/group_operator", (((CompositeCriterion)cr).getOperator() == LogicalOperator.Or) ? "or" : "and", JsonValueType.STRING);
    } else if (cr instanceof SimpleCriterion || cr instanceof NegatedCriterion) {
      boolean negated = false;
      // For a NegatedCriterion the inner simple criterion supplies the operator and operands. The
      // negated flag is read only by the LIKE branch.
      SimpleCriterion sc = (SimpleCriterion)((cr instanceof SimpleCriterion) ? cr : ((NegatedCriterion)cr).getInner());
      if (!(cr instanceof SimpleCriterion))
        negated = true; 
      ConditionInfo lhs = new ConditionInfo();
      ConditionInfo rhs = new ConditionInfo();
      ComparisonOperator ct = sc.getOperator();
      String fieldPath = "/json/field/api_name";
      // When extractComparison fails, only the IS / IS NOT form with a Contains call, handled
      // further down, can produce a criterion; anything else returns an empty builder.
      if (ConfigReader.extractComparison(sc, lhs, rhs, this.columnMap, ct, "other:apiname")) {
        // The apiname is preferred over the column name and is cut at the first "/", as in
        // buildFieldList.
        String fieldName = !PropertyHelper.isNullOrEmpty(lhs.getColumn().getProperty("other:apiname")) ? lhs.getColumn().getProperty("other:apiname") : lhs.getColumn().getName();
        if (fieldName.contains("/"))
          fieldName = fieldName.substring(0, fieldName.indexOf("/")); 
        String v = rhs.value;
        // Timestamp values are rewritten with time and zone, and date values as date only. Empty
        // values are left unchanged.
        if (lhs.column.getDataType() == Types.TIMESTAMP && !PropertyHelper.isNullOrEmpty(v)) {
          DateUtil dbUtil = DateUtil.parse(v, false, true);
          v = dbUtil.format("yyyy-MM-dd'T'HH:mm:sszzz");
        } 
        if (lhs.column.getDataType() == Types.DATE && !PropertyHelper.isNullOrEmpty(v)) {
          DateUtil dbUtil = DateUtil.parse(v, false, true);
          v = dbUtil.format("yyyy-MM-dd");
        } 
        // A "customviewid" column produces no criterion; its value is kept for cvid. Other
        // comparisons send field, comparator and value, with the comparator name taken from
        // toOperatorName.
        if (ct == ComparisonOperator.EQUAL || ct == ComparisonOperator.NOT_EQUAL || ct == ComparisonOperator.SMALLER_EQUAL || ct == ComparisonOperator.SMALLER || ct == ComparisonOperator.BIGGER || ct == ComparisonOperator.BIGGER_EQUAL) {
          if (PropertyHelper.equalsIgnoreCase(lhs.getColumn().getName(), "customviewid")) {
            this.customViewId = v;
          } else {
            apiCriteria.put(fieldPath, fieldName, JsonValueType.STRING);
            apiCriteria.put("/json/comparator", toOperatorName(ct), JsonValueType.STRING);
            apiCriteria.put("/json/value", v, ConfigReader.toJsonValueType(lhs.column.getDataType(), JsonValueType.DEFAULT));
          } 
        } else if (ct == ComparisonOperator.LIKE) {
          apiCriteria.put(fieldPath, fieldName, JsonValueType.STRING);
          // For a negated LIKE, only the "%x%" form is translated, to not_contains. Any other
          // pattern is not sent.
          if (negated) {
            // For example, NOT LIKE "%abc%" becomes not_contains "abc". A one-character value such
            // as "%" is rejected.
            if (v != null && v.length() > 1 && PropertyHelper.startsWith(v, "%", true) && PropertyHelper.endsWith(v, "%", true)) {
              apiCriteria.put("/json/comparator", "not_contains", JsonValueType.STRING);
              apiCriteria.put("/json/value", v.substring(1, v.length() - 1), ConfigReader.toJsonValueType(lhs.column.getDataType(), JsonValueType.DEFAULT));
            } else
              apiCriteria.clear();
          } else if (v != null && v.length() > 1 && !PropertyHelper.contains(v.substring(1, v.length() - 1), "%", true) && !PropertyHelper.contains(v, "_", true)) {
            // Only patterns longer than one character, with no "%" between the ends and no "_"
            // anywhere, get here. For example, "%abc%" gives contains "abc", "%abc" gives
            // ends_with "abc" and "abc%" gives starts_with "abc". A pattern with no "%", such as
            // "abc", is cleared.
            if (PropertyHelper.startsWith(v, "%", true) && PropertyHelper.endsWith(v, "%", true)) {
              apiCriteria.put("/json/comparator", "contains", JsonValueType.STRING);
              apiCriteria.put("/json/value", v.substring(1, v.length() - 1), ConfigReader.toJsonValueType(lhs.column.getDataType(), JsonValueType.DEFAULT));
            } else if (PropertyHelper.startsWith(v, "%", true) && !PropertyHelper.endsWith(v, "%", true)) {
              apiCriteria.put("/json/comparator", "ends_with", JsonValueType.STRING);
              apiCriteria.put("/json/value", v.substring(1), ConfigReader.toJsonValueType(lhs.column.getDataType(), JsonValueType.DEFAULT));
            } else if (!PropertyHelper.startsWith(v, "%", true) && PropertyHelper.endsWith(v, "%", true)) {
              apiCriteria.put("/json/comparator", "starts_with", JsonValueType.STRING);
              apiCriteria.put("/json/value", v.substring(0, v.length() - 1), ConfigReader.toJsonValueType(lhs.column.getDataType(), JsonValueType.DEFAULT));
            } else
              apiCriteria.clear();
          } else
            apiCriteria.clear();
        } else if (ct == ComparisonOperator.IN || ct == ComparisonOperator.NOT_IN) {
          apiCriteria.put(fieldPath, fieldName, JsonValueType.STRING);
          StringBuilder ins = new StringBuilder();
          // Each value is formatted like a single comparison value, then quoted and followed by a
          // comma. For example, the values a and b give "a","b" before the last comma is dropped.
          for (String s : rhs.values) {
            String value = "";
            if (lhs.column.getDataType() == Types.TIMESTAMP) {
              DateUtil dbUtil = DateUtil.parse(s, false, true);
              value = dbUtil.format("yyyy-MM-dd'T'HH:mm:sszzz");
            } else if (lhs.column.getDataType() == Types.DATE && !PropertyHelper.isNullOrEmpty(s)) {
              DateUtil dbUtil2 = DateUtil.parse(s, false, true);
              value = dbUtil2.format("yyyy-MM-dd");
            } else {
              value = s;
            } 
            // the list is inserted as raw JSON, so quotes and backslashes must be escaped
            if (value != null)
              value = value.replace("\\", "\\\\").replace("\"", "\\\"");
            ins.append("\"").append(value).append("\"").append(",");
          } 
          // Drops the comma after the last value.
          ins.setLength(ins.length() - 1);
          apiCriteria.put("/json/comparator", toOperatorName(ct), JsonValueType.STRING);
          apiCriteria.put("/json/value[0]", ins.toString(), JsonValueType.ARRAY);
        } 
      } else if (ct == ComparisonOperator.IS || ct == ComparisonOperator.IS_NOT) {
        ExprList el = null;
        // A Contains call on either side supplies the arguments: the first is the column, whose
        // apiname is sent, and the second is the literal to match. IS sends contains and IS NOT
        // sends not_contains.
        if (sc.getLeft() instanceof FunctionCall && PropertyHelper.equalsIgnoreCase(((FunctionCall)sc.getLeft()).getName(), "Contains")) {
          el = ((FunctionCall)sc.getLeft()).getArguments();
        } else if (sc.getRight() instanceof FunctionCall && PropertyHelper.equalsIgnoreCase(((FunctionCall)sc.getRight()).getName(), "Contains")) {
          el = ((FunctionCall)sc.getRight()).getArguments();
        } 
        if (el != null) {
          apiCriteria.put(fieldPath, this.columnMap.getField(((ColumnRef)el.get(0)).getName()).getProperty("other:apiname"), JsonValueType.STRING);
          apiCriteria.put("/json/comparator", (ct == ComparisonOperator.IS) ? "contains" : "not_contains", JsonValueType.STRING);
          apiCriteria.put("/json/value", JsonRecord.asText(((FieldRef)el.get(1)).getValue()), JsonValueType.STRING);
        } 
      } 
    } 
    return apiCriteria.toString();
  }
  
  /**
   * Called for each record of a create or status response. The state normally comes from "state",
   * but a successful create (status "success", code ADDED_SUCCESSFULLY) supplies details_id and
   * details_state instead. When the job is completed and result_more_records is true, rows@next is
   * set to the current page plus one. For example, a page value of "2" gives "3", and an empty
   * value counts as 1 and gives "2".
   */
  @Override
  public void receiveRecord(JsonRecord jr) throws ApiException {
    this.state = jr.get("state");
    if (PropertyHelper.equalsIgnoreCase(jr.get("status"), "success") && 
      PropertyHelper.equalsIgnoreCase(jr.get("code"), "ADDED_SUCCESSFULLY")) {
      this.detailsId = jr.get("details_id");
      this.state = jr.get("details_state");
    } 
    if (PropertyHelper.equalsIgnoreCase(this.state, "Completed") && 
      PropertyHelper.toBoolean(jr.get("result_more_records"), false))
      this.pageProvider.setValue("rows@next", PropertyHelper.intToString(PropertyHelper.toInt(this.nextPageToken, 1) + 1)); 
  }
  
  /**
   * Builds a comma-separated list of quoted apinames for the selected columns. It skips fileupload
   * and subform fields, the table's subform default field, pseudo columns and fields marked not
   * visible. Names are cut at the first "/" and deduplicated, so "Owner/name" and "Owner/id" yield
   * a single "Owner". The result is empty when no column qualifies.
   */
  private String buildFieldList() throws ApiException {
    StringBuilder fieldList = new StringBuilder();
    ExprList<ExprNode> el = this.queryState.getStatement().getColumns();
    ArrayList<String> fields = new ArrayList();
    for (ExprNode en : el) {
      String fieldName = !PropertyHelper.isNullOrEmpty(this.columnMap.getField(en.getName()).getProperty("other:apiname")) ? this.columnMap.getField(en.getName()).getProperty("other:apiname") : en.getName();
      if (!PropertyHelper.equalsIgnoreCase(this.columnMap.getField(en.getName()).getProperty("other:fieldtype"), "fileupload") && !PropertyHelper.equalsIgnoreCase(this.columnMap.getField(en.getName()).getProperty("other:fieldtype"), "subform") && (!this.subformDefaults.containsKey(PropertyHelper.normalizeKey(this.tableName)) || 
        !PropertyHelper.equalsIgnoreCase(JsonRecord.asText(this.subformDefaults.get(PropertyHelper.normalizeKey(this.tableName))), fieldName)) && 
        !PropertyHelper.toBoolean(this.columnMap.getField(en.getName()).getProperty("IsPseudoColumn"), false) && 
        PropertyHelper.toBoolean(this.columnMap.getField(en.getName()).getProperty("visible"), true)) {
        if (!PropertyHelper.isNullOrEmpty(fieldName)) {
          if (fieldName.contains("/"))
            fieldName = fieldName.substring(0, fieldName.indexOf("/")); 
          if (!fields.contains(fieldName))
            fields.add(fieldName); 
        } 
      } 
    } 
    for (String fn : fields)
      fieldList.append("\"").append(fn).append("\"").append(","); 
    if (fieldList.length() > 0)
      fieldList.setLength(fieldList.length() - 1);
    return fieldList.toString();
  }
  
  @Override
  public String getDescription() {
    return null;
  }
  
  /**
   * Callbacks of the implemented interfaces that this downloader does not use are left empty.
   */
  @Override
  public void onPrompt(int code, boolean[] flags) {}
  
  @Override
  public void onRow(int code) {}
  
  @Override
  public void onParseFailure(String label, int id, int line, String text, boolean[] flags) {}
  
  @Override
  public void onKeyStatus(String[] keys, boolean[] flags) {}
  
  @Override
  public void onRowErrors(int tableId, String[] columnNames) {}
  
  /**
   * Appends every chunk to csvBuffer, ignoring the file name, size and index. A write failure is
   * stored because this callback cannot throw.
   */
  @Override
  public void writeChunk(byte[] chunk, String fileName, long expectedSize, int index) {
    try {
      this.csvBuffer.write(chunk);
    } catch (IOException ex) {
      this.pendingException = ex;
    } 
  }
  
  @Override
  public void addField(String field) {
    // Empty fields are stored as null.
    this.currentRow.add(PropertyHelper.defaultIfEmpty(field, null));
  }
  
  @Override
  public void endRecord() {
    // Each header name is stored normalized, at the current map size as its position. For example,
    // headers Id and Name map to 0 and 1.
    if (this.headerPending) {
      for (Object name : this.currentRow)
        this.columnIndex.put(PropertyHelper.normalizeKey(JsonRecord.asText(name)), Integer.valueOf(this.columnIndex.size())); 
      this.headerPending = false;
    } else {
      this.resultRows.add(this.currentRow);
    } 
    this.currentRow = new Vector<>();
  }
}
