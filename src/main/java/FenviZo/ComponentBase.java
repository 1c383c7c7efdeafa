package FenviZo;

import RendaZa.ResultData;
import RendaZa.ResultColumn;
import RendaZa.StatementParameter;

import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Driver;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * The component behind one connection: its settings, its log and the engine that runs SQL on it.
 * Keys are stored normalized (no spaces, lower-case) and read ignoring case; a property that was
 * not set reads as its definition's default, or "" when it has none.
 */
public class ComponentBase implements RecordProvider {

  private static Hashtable<String, String> defaults;

  private final Hashtable<String, Object> properties = new Hashtable<String, Object>();
  private String url;
  private final Hashtable<String, String[]> tempColumns = new Hashtable<String, String[]>();
  private final Hashtable<String, List<String[]>> tempRows = new Hashtable<String, List<String[]>>();
  public int rowsLimit = 0;

  public ComponentBase(Map<String, Object> values) {
    for (Map.Entry<String, Object> e : values.entrySet()) {
      properties.put(PropertyHelper.toPropertyKey(e.getKey()), e.getValue());
    }
  }

  private static synchronized Hashtable<String, String> getDefaults() {
    if (defaults == null) {
      Hashtable<String, String> values = new Hashtable<String, String>();
      PropertyDefinitions pdefs = ProductDefinitions.getDefinitions("jdbc");
      while (pdefs != null && pdefs.hasNext()) {
        if (pdefs.get(3) != null) values.put(PropertyHelper.toPropertyKey(pdefs.get(0)), pdefs.get(3));
      }
      defaults = values;
    }
    return defaults;
  }

  public String getProperty(String name) {
    String key = PropertyHelper.toPropertyKey(name);
    Object value = properties.get(key);
    if (value == null) value = getDefaults().get(key);
    return value == null ? "" : value.toString();
  }

  public int getIntProperty(String name, int defaultValue) {
    try {
      return Integer.parseInt(getProperty(name).trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /** The component writes its own log. */
  public ComponentBase getLogger() {
    return this;
  }

  /**
   * Appends a line to the Logfile when level is within Verbosity. The message is a MessageFormat
   * pattern when arguments are given.
   */
  public void log(int level, LogCategory category, String message, Object... args) {
    String file = getProperty("Logfile");
    if (file.isEmpty() || level > getIntProperty("Verbosity", 1)) return;
    String text = args.length == 0 ? message : MessageFormat.format(message, args);
    synchronized (ComponentBase.class) {
      try (FileWriter w = new FileWriter(file, true)) {
        w.write(LocalDateTime.now() + " [" + category + "] " + text + System.lineSeparator());
      } catch (IOException e) {
        // A log that cannot be written does not stop the connection.
      }
    }
  }

  /** Starts the component: values the caller passed that the settings lack are kept too. */
  public void initialize(Driver driver, Properties props) {
    for (String key : props.stringPropertyNames()) {
      properties.putIfAbsent(PropertyHelper.toPropertyKey(key), props.get(key));
    }
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getUrl() {
    return url;
  }

  /** The catalog the CRM's tables are reported under. */
  public String getCatalogName() {
    return "ZohoCRM";
  }

  /** The schema the CRM's tables are reported under. */
  public String getSchemaName() {
    return "ZohoCRM";
  }

  /** The connection's source of query results and temp tables: the component itself. */
  public RecordProvider getRecordProvider() {
    return this;
  }

  /** A temp table is named Table#TEMP; its rows live in the connection. */
  @Override
  public boolean isTempTable(String name) {
    return name != null && name.toUpperCase().endsWith("#TEMP");
  }

  @Override
  public RecordSet readTempTable(String name) {
    String key = name.toLowerCase();
    return tempRows.containsKey(key) ? new RecordSet(tempColumns.get(key), tempRows.get(key)) : null;
  }

  @Override
  public void dropTempTable(String name) {
    tempColumns.remove(name.toLowerCase());
    tempRows.remove(name.toLowerCase());
  }

  /** Runs one SQL statement with its parameters on this connection. */
  public ResultData execute(String sql, List<StatementParameter> params) throws SQLException {
    try {
      return run(QueryStatement.parse(sql).setParameters(params).build());
    } catch (ApiException e) {
      throw DriverSupport.toSqlException(e);
    }
  }

  /** Runs a parsed statement through the handler of its operation. */
  ResultData run(QueryStatement statement) throws ApiException {
    return OAuthFlow.withToken(this, () -> runOnce(statement));
  }

  private ResultData runOnce(QueryStatement statement) throws ApiException {
    QueryInfo query = statement.getQueryInfo();
    RequestConfig context = new RequestConfig(this, new JsonRecord());
    context.setAttribute("query", query);
    context.setAttribute("statement", statement);
    QueryCriteria target = query.getStatement();
    if (target != null && isTempTable(target.getTableName())) return temp(query);
    if (query.getOperation() == SqlOperation.SELECT && target.getTableName() == null) {
      return select(null, new FieldList(), target.getColumns(), List.of(new JsonRecord()));
    }
    switch (query.getOperation()) {
      case SELECT:
      case GETDELETED:
        return select(context, (ExtendedCriteria)query.getStatement());
      case INSERT:
      case UPSERT:
        return write(context, target, new BulkUpsertOperation());
      case UPDATE:
        return write(context, target, new BulkUpdateRequest());
      case DELETE:
        return write(context, target, new DeleteRecordsHandler());
      case EXEC:
        return exec(context, target);
      default:
        throw ApiErrors.create(393220, ErrorCategory.SQL, "The SQL statement '{0}' is not supported.", ConfigReader.operationName(query.getOperation()));
    }
  }

  /**
   * Runs a SELECT page by page, a new PagedRecordQuery for each page, until no next page is
   * marked or the LIMIT is reached; the WHERE and ORDER BY are applied to the rows, then OFFSET and
   * LIMIT, and the rows become the result's columns.
   */
  private ResultData select(RequestConfig context, ExtendedCriteria query) throws ApiException {
    FieldList fields = ConfigReader.loadFields(context, query.getTableName());
    // SELECT * reaches the handlers as the list of the table's columns.
    if (!query.getColumns().isEmpty() && query.getColumns().get(0) instanceof AllColumns) {
      query.getColumns().clear();
      for (FieldMeta field : fields.getFields()) query.getColumns().add(new ColumnRef(field.getName()));
    }
    List<ExprNode> items = new ArrayList<ExprNode>(query.getColumns());
    List<ExprNode> refs = new ArrayList<ExprNode>();
    boolean functions = false;
    for (ExprNode item : items) {
      functions |= item instanceof FunctionCall && !"COUNT".equals(item.getName()) || item instanceof FieldRef;
      if (!(item instanceof FunctionCall && "COUNT".equals(item.getName()))) collectColumns(item, refs);
    }
    // The WHERE and ORDER BY are applied here to the rows that come back, so the CRM is asked for
    // the columns they read too, and for all rows: OFFSET and LIMIT come after them. Only a COQL
    // request carries an OFFSET, so on REST and bulk reads, GETDELETED's among them, it is
    // applied here as well.
    Criterion where = query.getWhereCondition();
    ModuleMeta meta = ConfigReader.loadModuleMeta(context, query.getTableName(), true);
    boolean coql = PropertyHelper.toBoolean(meta.getProperty("other:iscoqlsupported"), false)
        && ((QueryInfo)context.getObject("query")).getOperation() != SqlOperation.GETDELETED
        && !(PropertyHelper.equalsIgnoreCase(getProperty("ReadAPI"), "Bulk") && PropertyHelper.toBoolean(meta.getProperty("other:isbulksupported"), false));
    boolean filter = where != null || !query.getOrderBy().isEmpty() || query.getOffsetClause() != null && !coql;
    collectColumns(where, refs);
    for (SortItem sort : query.getOrderBy()) {
      if (findItem(items, sort.getColumnName()) == null) refs.add(new ColumnRef(sort.getColumnName()));
    }
    List<ExprNode> requested = new ArrayList<ExprNode>();
    for (ExprNode ref : refs) {
      checkColumn(fields, query.getTableName(), ref.getName());
      if (findItem(requested, ref.getName()) == null) requested.add(ref);
    }
    // The handlers count on the REST path alone, and without a WHERE; any other COUNT(*) counts
    // the rows that come back.
    boolean count = items.size() == 1 && items.get(0) instanceof FunctionCall && "COUNT".equals(items.get(0).getName())
        && (where != null
            || PropertyHelper.toBoolean(meta.getProperty("other:iscoqlsupported"), false));
    // SQL functions and literals are evaluated here over the rows that come back; the CRM is
    // asked for the columns they read.
    if (functions || count || filter) {
      query.getColumns().clear();
      query.getColumns().addAll(requested.isEmpty() ? List.of(new ColumnRef(fields.getFields()[0].getName())) : requested);
    }
    int limit = query.getLimit() == null ? -1 : query.getLimit().evaluateInt(-1);
    int offset = query.getOffsetValue();
    ExprNode limitClause = query.getLimit(), offsetClause = query.getOffsetClause();
    // The request sorts by the columns behind select-list aliases; by a function, not at all.
    List<SortItem> order = new ArrayList<SortItem>(query.getOrderBy());
    query.getOrderBy().clear();
    for (SortItem sort : order) {
      ExprNode item = findItem(items, sort.getColumnName());
      if (item != null && !(item instanceof ColumnRef)) {
        query.getOrderBy().clear();
        break;
      }
      query.getOrderBy().add(item == null ? sort : new SortItem(item.getName(), sort.getDirection()));
    }
    if (filter) {
      query.setLimit(null);
      query.setOffsetClause(null);
    }
    List<JsonRecord> rows = new ArrayList<JsonRecord>();
    String next = "";
    do {
      JsonRecord params = new JsonRecord();
      if (!next.isEmpty()) params.set("rows@next", next);
      next = "";
      for (JsonRecord row : context.fetchRecords(new PagedRecordQuery(), params)) {
        rows.add(row);
        if (!PropertyHelper.isNullOrEmpty(row.get("rows@next"))) next = row.get("rows@next");
      }
    } while (!next.isEmpty() && (filter || limit < 0 || rows.size() < limit));
    query.getColumns().clear();
    query.getColumns().addAll(items);
    query.getOrderBy().clear();
    query.getOrderBy().addAll(order);
    if (filter) {
      query.setLimit(limitClause);
      query.setOffsetClause(offsetClause);
      rows = filter(query, items, fields, rows);
      rows.subList(0, Math.min(offset, rows.size())).clear();
    }
    if (limit >= 0 && rows.size() > limit) rows.subList(limit, rows.size()).clear();
    if (count) {
      ResultData data = new ResultData(new ResultColumn[] { new ResultColumn(items.get(0).getAlias(), Types.INTEGER, "INTEGER", 10) });
      data.rows.add(new Object[] { rows.size() });
      return data;
    }
    return select(query.getTableName(), fields, items, rows);
  }

  /** Adds the columns an expression or a condition reads to columns. */
  private static void collectColumns(Object node, List<ExprNode> columns) {
    if (node instanceof CompositeCriterion) {
      collectColumns(((CompositeCriterion)node).getLeft(), columns);
      collectColumns(((CompositeCriterion)node).getRight(), columns);
    } else if (node instanceof NegatedCriterion) {
      collectColumns(((NegatedCriterion)node).getInner(), columns);
    } else if (node instanceof SimpleCriterion) {
      SimpleCriterion c = (SimpleCriterion)node;
      collectColumns(c.getLeft(), columns);
      collectColumns(c.getRight(), columns);
      if (c.getValues() != null) for (ExprNode value : c.getValues()) collectColumns(value, columns);
    } else if (node instanceof FunctionCall) {
      for (ExprNode argument : ((FunctionCall)node).getArguments()) collectColumns(argument, columns);
    } else if (node instanceof ColumnRef) {
      columns.add((ExprNode)node);
    }
  }

  /** The item whose alias is name (ignoring case), or null. */
  private static ExprNode findItem(List<ExprNode> items, String name) {
    for (ExprNode item : items) {
      if (item.getAlias().equalsIgnoreCase(name)) return item;
    }
    return null;
  }

  /** Refuses a column that the table does not have. */
  private static void checkColumn(FieldList fields, String table, String name) throws ApiException {
    if (fields.getField(name) == null) {
      throw ApiErrors.create(393220, ErrorCategory.SQL, "The column {0} does not exist in table {1}.", name, table);
    }
  }

  /** The rows for which the WHERE holds, sorted by the ORDER BY (a column or a select-list alias). */
  private static List<JsonRecord> filter(ExtendedCriteria query, List<ExprNode> items, FieldList fields, List<JsonRecord> rows) throws ApiException {
    List<Object[]> keyed = new ArrayList<Object[]>();
    ExprList<SortItem> order = query.getOrderBy();
    for (JsonRecord row : rows) {
      if (!matches(query.getWhereCondition(), row, fields)) continue;
      Object[] keys = new Object[order.size() + 1];
      for (int i = 0; i < order.size(); i++) {
        ExprNode item = findItem(items, order.get(i).getColumnName());
        keys[i] = evaluate(item != null ? item : new ColumnRef(order.get(i).getColumnName()), row, fields);
      }
      keys[order.size()] = row;
      keyed.add(keys);
    }
    keyed.sort((a, b) -> {
      for (int i = 0; i < order.size(); i++) {
        int result = a[i] == null || b[i] == null ? Boolean.compare(a[i] != null, b[i] != null) : compare(a[i], b[i]);
        if (result != 0) return order.get(i).getDirection() == SortDirection.Desc ? -result : result;
      }
      return 0;
    });
    List<JsonRecord> result = new ArrayList<JsonRecord>();
    for (Object[] keys : keyed) result.add((JsonRecord)keys[order.size()]);
    return result;
  }

  /**
   * Whether a WHERE condition holds for a row; a comparison with NULL does not. A condition on an
   * input column was carried by the request and holds.
   */
  private static boolean matches(Criterion where, JsonRecord row, FieldList fields) throws ApiException {
    if (where == null) return true;
    if (where instanceof CompositeCriterion) {
      CompositeCriterion c = (CompositeCriterion)where;
      boolean left = matches(c.getLeft(), row, fields);
      return c.getOperator() == LogicalOperator.And ? left && matches(c.getRight(), row, fields) : left || matches(c.getRight(), row, fields);
    }
    if (where instanceof NegatedCriterion) {
      Criterion inner = ((NegatedCriterion)where).getInner();
      return evaluate(((SimpleCriterion)inner).getLeft(), row, fields) != null && !matches(inner, row, fields);
    }
    SimpleCriterion c = (SimpleCriterion)where;
    FieldMeta field = c.getLeft() instanceof ColumnRef ? fields.getField(c.getLeft().getName()) : null;
    if (field != null && PropertyHelper.toBoolean(field.getProperty("IsPseudoColumn"), false)) return true;
    Object left = evaluate(c.getLeft(), row, fields);
    if (c.getOperator() == ComparisonOperator.IS || c.getOperator() == ComparisonOperator.IS_NOT) {
      return (left == null) == (c.getOperator() == ComparisonOperator.IS);
    }
    if (left == null) return false;
    if (c.getValues() != null) {
      boolean found = false;
      for (ExprNode value : c.getValues()) {
        Object right = evaluate(value, row, fields);
        found |= right != null && compare(left, right) == 0;
      }
      return found == (c.getOperator() == ComparisonOperator.IN);
    }
    Object right = evaluate(c.getRight(), row, fields);
    if (right == null) return false;
    if (c.getOperator() == ComparisonOperator.LIKE) {
      String pattern = Pattern.quote(right.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
      return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(left.toString()).matches();
    }
    int result = compare(left, right);
    switch (c.getOperator()) {
      case EQUAL: return result == 0;
      case NOT_EQUAL: return result != 0;
      case SMALLER: return result < 0;
      case SMALLER_EQUAL: return result <= 0;
      case BIGGER: return result > 0;
      case BIGGER_EQUAL: return result >= 0;
      default: return true;
    }
  }

  /** Orders two values: as numbers when one is a number, as dates when one is a date, else as text ignoring case. */
  private static int compare(Object a, Object b) {
    try {
      if (a instanceof Number || b instanceof Number) return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
      if (a instanceof java.util.Date || b instanceof java.util.Date) return Long.compare(time(a), time(b));
    } catch (RuntimeException e) {
      // A value that does not parse compares as text.
    }
    return a.toString().compareToIgnoreCase(b.toString());
  }

  /** A date, a timestamp or the text of one as milliseconds. */
  private static long time(Object value) {
    if (value instanceof java.util.Date) return ((java.util.Date)value).getTime();
    String text = value.toString().trim();
    return text.length() > 10 ? OffsetDateTime.parse(text).toInstant().toEpochMilli() : Date.valueOf(text).getTime();
  }

  /** The result of a SELECT: its items evaluated over the rows of the table. */
  private ResultData select(String table, FieldList fields, List<ExprNode> items, List<JsonRecord> rows) throws ApiException {
    ResultColumn[] columns = new ResultColumn[items.size()];
    for (int i = 0; i < columns.length; i++) {
      ExprNode item = items.get(i);
      FieldMeta field = item instanceof ColumnRef ? fields.getField(item.getName()) : null;
      int type = field != null ? field.getDataType() : item instanceof FunctionCall && "COUNT".equals(item.getName()) ? Types.INTEGER
          : item instanceof FunctionCall && SqlFunction.find(item.getName()) != null ? SqlFunction.find(item.getName()).getSqlType() : Types.VARCHAR;
      columns[i] = new ResultColumn(item.getAlias(), type, JDBCType.valueOf(type).getName(), field == null ? 255 : PropertyHelper.toInt(field.getProperty("ColumnSize"), 255));
      columns[i].table = table;
      columns[i].readOnly = field != null && field.isReadOnly();
    }
    ResultData data = new ResultData(columns);
    for (JsonRecord row : rows) {
      Object[] values = new Object[columns.length];
      for (int i = 0; i < columns.length; i++) values[i] = evaluate(items.get(i), row, fields);
      data.rows.add(values);
    }
    return data;
  }

  /**
   * Runs a write through its handler. The count of changed rows is the result's update count;
   * the rows the handler emits for each record (its Id, or its status) are the result's rows.
   */
  private ResultData write(RequestConfig context, QueryCriteria target, OperationHandler handler) throws ApiException {
    FieldList fields = ConfigReader.loadFields(context, target.getTableName());
    for (ExprNode column : target.getColumns()) checkColumn(fields, target.getTableName(), column.getName());
    handler.execute(context);
    int affected = 0;
    List<JsonRecord> records = new ArrayList<JsonRecord>();
    for (JsonRecord row : context.getRows()) {
      if (row.get("@affectedrows") != null) {
        affected += PropertyHelper.toInt(row.get("@affectedrows"), 0);
      } else {
        records.add(row);
      }
    }
    ResultData data = rows(records, List.of("Id", "Success", "ErrorMessage", "ErrorStatusCode"));
    data.updateCount = affected > 0 || records.isEmpty() ? affected : records.size();
    return data;
  }

  /** Runs EXEC procedure name=value, ... through the dispatcher; its output rows are the result. */
  private ResultData exec(RequestConfig context, QueryCriteria call) throws ApiException {
    JsonRecord params = new JsonRecord();
    params.set("operation", call.getTableName());
    for (ExprNode input : call.getColumns()) params.set(input.getName(), input.evaluate().toText(null));
    List<String> names = new ArrayList<String>();
    JsonRecord[] rows = context.fetchRecords(new CrmRequestDispatcher(), params);
    for (JsonRecord row : rows) {
      for (String key : row.getKeys()) {
        if (!names.contains(key) && !key.contains("@")) names.add(key);
      }
    }
    return rows(Arrays.asList(rows), names);
  }

  /** Result data of the named values of records (names ignore case; a name no record has is left out). */
  private static ResultData rows(List<JsonRecord> records, List<String> names) {
    List<String> present = new ArrayList<String>();
    for (String name : names) {
      for (JsonRecord row : records) {
        if (value(row, name) != null) {
          present.add(name);
          break;
        }
      }
    }
    ResultColumn[] columns = new ResultColumn[present.size()];
    for (int i = 0; i < columns.length; i++) columns[i] = new ResultColumn(present.get(i), Types.VARCHAR, "VARCHAR", 255);
    ResultData data = new ResultData(columns);
    for (JsonRecord row : records) {
      Object[] values = new Object[columns.length];
      for (int i = 0; i < columns.length; i++) values[i] = value(row, present.get(i));
      data.rows.add(values);
    }
    return data;
  }

  /** INSERT INTO and SELECT FROM a temp table (Table#TEMP): its rows live in this connection. */
  private ResultData temp(QueryInfo query) throws ApiException {
    String key = query.getStatement().getTableName().toLowerCase();
    if (query.getOperation() == SqlOperation.INSERT) {
      List<String[]> rows = tempRows.computeIfAbsent(key, k -> new ArrayList<String[]>());
      List<ExprList<ExprNode>> values = query.getStatement().getRows();
      String[] names = new String[values.get(0).size()];
      for (int i = 0; i < names.length; i++) names[i] = values.get(0).get(i).getName();
      tempColumns.putIfAbsent(key, names);
      for (ExprList<ExprNode> row : values) {
        String[] text = new String[tempColumns.get(key).length];
        for (ExprNode value : row) {
          int index = Arrays.asList(tempColumns.get(key)).indexOf(value.getName());
          if (index < 0) throw ApiErrors.create(393220, ErrorCategory.SQL, "The column {0} does not exist in table {1}.", value.getName(), key);
          text[index] = value.evaluate().toText(null);
        }
        rows.add(text);
      }
      ResultData data = new ResultData(null);
      data.updateCount = values.size();
      return data;
    }
    if (query.getOperation() != SqlOperation.SELECT || !tempRows.containsKey(key)) {
      throw ApiErrors.create(393220, ErrorCategory.SQL, "The temp table {0} does not exist.", key);
    }
    String[] names = tempColumns.get(key);
    ResultColumn[] columns = new ResultColumn[names.length];
    for (int i = 0; i < names.length; i++) columns[i] = new ResultColumn(names[i], Types.VARCHAR, "VARCHAR", 255);
    ResultData data = new ResultData(columns);
    data.rows.addAll(tempRows.get(key));
    return data;
  }

  /** The value of a select item for a row: a literal, a column's value or a SQL function's result. */
  private static Object evaluate(ExprNode item, JsonRecord row, FieldList fields) throws ApiException {
    if (item instanceof FieldRef) return ((FieldRef)item).getValue();
    if (item instanceof FunctionCall && !"COUNT".equals(item.getName())) {
      List<Object> args = new ArrayList<Object>();
      for (ExprNode arg : ((FunctionCall)item).getArguments()) args.add(evaluate(arg, row, fields));
      return SqlFunction.evaluate(item.getName(), args.toArray());
    }
    FieldMeta field = fields.getField(item.getName());
    return toValue(value(row, item), field == null ? Types.INTEGER : field.getDataType());
  }

  /** The value of a column of a row, found by the column's name or alias ignoring case. */
  private static String value(JsonRecord row, ExprNode item) {
    String value = value(row, item.getName());
    return value != null ? value : value(row, item.getAlias());
  }

  private static String value(JsonRecord row, String name) {
    for (String key : row.getKeys()) {
      if (key.equalsIgnoreCase(name)) return row.get(key);
    }
    return null;
  }

  /** Converts the text of a value to the Java type of its column; text that does not parse stays text. */
  private static Object toValue(String text, int type) {
    if (text == null) return null;
    try {
      switch (type) {
        case Types.INTEGER: return Integer.valueOf(text.trim());
        case Types.BIGINT: return Long.valueOf(text.trim());
        case Types.DOUBLE: return Double.valueOf(text.trim());
        case Types.DECIMAL: return new BigDecimal(text.trim());
        case Types.BOOLEAN: return Boolean.valueOf(text.trim());
        case Types.DATE: return Date.valueOf(text.trim().substring(0, 10));
        case Types.TIMESTAMP: return Timestamp.from(OffsetDateTime.parse(text.trim()).toInstant());
        default: return text;
      }
    } catch (RuntimeException e) {
      return text;
    }
  }

  @Override
  public RecordSet executeQuery(QueryStatement statement) throws ApiException {
    ResultData data = run(statement);
    String[] names = new String[data.columns.length];
    for (int i = 0; i < names.length; i++) names[i] = data.columns[i].name;
    List<String[]> rows = new ArrayList<String[]>();
    for (Object[] row : data.rows) {
      String[] text = new String[row.length];
      for (int i = 0; i < row.length; i++) text[i] = row[i] == null ? null : row[i].toString();
      rows.add(text);
    }
    return new RecordSet(names, rows);
  }

  /** Sets a connection property (the name ignores case and spaces); null removes it, so it reads as its default. */
  public void setProperty(String name, Object value) {
    String key = PropertyHelper.toPropertyKey(name);
    if (value == null)
      properties.remove(key);
    else
      properties.put(key, value);
  }

  /**
   * Checks that an operation may do what it needs before it starts: no permission (null or "")
   * passes, and so does "diskio" (reading and writing local files, which the driver does in the
   * client's own process). Any other permission is refused with an error naming it.
   */
  public void requirePermission(String permission, String operation) throws ApiException {
    if (PropertyHelper.isNullOrEmpty(permission) || PropertyHelper.equalsIgnoreCase(permission, "diskio")) return;
    throw ApiErrors.create(393220, ErrorCategory.SQL, "The operation {0} needs the permission {1}, which this connection does not grant.", operation, permission);
  }
}
