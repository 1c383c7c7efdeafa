package FenviZo;

import RendaZa.tob;
import RendaZa.ymb;
import RendaZa.zpb;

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
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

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
  public tob execute(String sql, List<zpb> params) throws SQLException {
    try {
      return run(QueryStatement.parse(sql).setParameters(params).build());
    } catch (ApiException e) {
      throw DriverSupport.toSqlException(e);
    }
  }

  /** Runs a parsed statement through the handler of its operation. */
  tob run(QueryStatement statement) throws ApiException {
    QueryInfo query = statement.getQueryInfo();
    RequestConfig context = new RequestConfig(this, new JsonRecord());
    context.setAttribute("query", query);
    context.setAttribute("statement", statement);
    switch (query.getOperation()) {
      case SELECT:
      case GETDELETED:
        return select(context, (ExtendedCriteria)query.getStatement());
      default:
        throw BulkException.create(393220, ErrorCategory.SQL, "The SQL statement '{0}' is not supported.", ConfigReader.operationName(query.getOperation()));
    }
  }

  /**
   * Runs a SELECT page by page, a new PagedRecordQuery for each page, until no next page is
   * marked or the LIMIT is reached; the rows become the result's columns.
   */
  private tob select(RequestConfig context, ExtendedCriteria query) throws ApiException {
    FieldList fields = ConfigReader.loadFields(context, query.getTableName());
    // SELECT * reaches the handlers as the list of the table's columns.
    if (!query.getColumns().isEmpty() && query.getColumns().get(0) instanceof ExcludedField) {
      query.getColumns().clear();
      for (FieldMeta field : fields.getFields()) query.getColumns().add(new ColumnRef(field.getName()));
    }
    for (ExprNode item : query.getColumns()) {
      if (item instanceof ColumnRef && fields.getField(item.getName()) == null) {
        throw BulkException.create(393220, ErrorCategory.SQL, "The column {0} does not exist in table {1}.", item.getName(), query.getTableName());
      }
    }
    int limit = query.getLimit() == null ? -1 : query.getLimit().evaluateInt(-1);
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
    } while (!next.isEmpty() && (limit < 0 || rows.size() < limit));
    if (limit >= 0 && rows.size() > limit) rows.subList(limit, rows.size()).clear();

    List<ExprNode> items = query.getColumns();
    ymb[] columns = new ymb[items.size()];
    for (int i = 0; i < columns.length; i++) {
      ExprNode item = items.get(i);
      FieldMeta field = item instanceof ColumnRef ? fields.getField(item.getName()) : null;
      int type = field != null ? field.getDataType() : item instanceof FunctionCall && "COUNT".equals(item.getName()) ? Types.INTEGER : Types.VARCHAR;
      columns[i] = new ymb(item.getAlias(), type, JDBCType.valueOf(type).getName(), field == null ? 255 : PropertyHelper.toInt(field.getProperty("ColumnSize"), 255));
      columns[i].table = query.getTableName();
      columns[i].readOnly = field != null && field.isReadOnly();
    }
    tob data = new tob(columns);
    for (JsonRecord row : rows) {
      Object[] values = new Object[columns.length];
      for (int i = 0; i < columns.length; i++) {
        ExprNode item = items.get(i);
        values[i] = toValue(item instanceof FieldRef ? ((FieldRef)item).toText(null) : value(row, item), columns[i].sqlType);
      }
      data.rows.add(values);
    }
    return data;
  }

  /** The value of a column of a row, found by the column's name or alias ignoring case. */
  private static String value(JsonRecord row, ExprNode item) {
    for (String key : row.getKeys()) {
      if (key.equalsIgnoreCase(item.getName()) || key.equalsIgnoreCase(item.getAlias())) return row.get(key);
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
    tob data = run(statement);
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
}
