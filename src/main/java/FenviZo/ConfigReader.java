package FenviZo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Reads the connection string of a URL ("Key=Value;Key2=Value2"; a value may be put in double
 * quotes; entries without "=" are skipped), and the CRM's tables and their columns for the
 * handlers.
 */
public final class ConfigReader {

  private ConfigReader() {
  }

  public static Hashtable<String, String> parse(String text) {
    Hashtable<String, String> values = new Hashtable<String, String>();
    if (text == null) return values;
    for (String entry : text.split(";")) {
      int eq = entry.indexOf('=');
      if (eq <= 0) continue;
      String value = entry.substring(eq + 1).trim();
      if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
        value = value.substring(1, value.length() - 1);
      }
      values.put(entry.substring(0, eq).trim(), value);
    }
    return values;
  }

  public static String operationName(SqlOperation operation) {
    return String.valueOf(operation);
  }

  /**
   * The tables of the connection: the static tables of its Schema version (CrmMetadata) and the
   * modules the CRM lists in settings/modules that its API supports. The list is read once per
   * request and its sub-requests (the shared object "modules").
   */
  @SuppressWarnings("unchecked")
  public static List<ModuleMeta> listModules(RequestConfig context) throws ApiException {
    List<ModuleMeta> known = (List<ModuleMeta>)context.getObject("modules");
    if (known != null) return known;
    ComponentBase connection = (ComponentBase)context.getObject("connection");
    String schema = connection.getProperty("Schema");
    List<ModuleMeta> modules = new ArrayList<ModuleMeta>();
    for (String[] row : CrmMetadata.forVersion(schema).getRows()) {
      HashMap<String, String> options = new HashMap<String, String>();
      for (int i = 1; i + 1 < row.length; i += 2) options.put(row[i], row[i + 1]);
      modules.add(new ModuleMeta(row[2], row[0], options));
      // The same users are the Users table, whose columns CrmModuleFieldsLoader describes.
      if ("UsersInternal".equals(row[2])) modules.add(new ModuleMeta("Users", row[0], options));
    }
    JsonRecord params = context.newRecord();
    new ConnectionConfigurer().configure(context, connection, params);
    params.set("url", "https://www.zohoapis." + RegionResolver.domainFor(params.get("region")) + "/crm/" + schema.toLowerCase() + "/settings/modules");
    params.set("requesttype", "get");
    params.set("repeatelementxpath", "/json/modules");
    for (JsonRecord module : context.fetchRecords(new HttpFileTransferHandler(), params)) {
      if (!"true".equalsIgnoreCase(module.get("api_supported"))) continue;
      HashMap<String, String> options = new HashMap<String, String>();
      for (String key : module.getKeys()) options.put(key, module.get(key));
      options.put("other:moduleapiname", module.get("api_name"));
      options.put("label", module.get("api_name"));
      options.put("other:modulename", module.get("module_name"));
      options.put("other:isstatictable", "false");
      if (!"REST".equalsIgnoreCase(connection.getProperty("ReadAPI"))) options.put("other:iscoqlsupported", "true");
      options.put("other:isbulksupported", "true");
      options.put("other:supportsbulkwriteapi", "true");
      modules.add(new ModuleMeta(module.get("api_name"), "TABLE", options));
    }
    context.setAttribute("modules", modules);
    return modules;
  }

  /** The table of that name (ignoring case); an unknown table is an error when required. */
  public static ModuleMeta loadModuleMeta(RequestConfig context, String table, boolean required) throws ApiException {
    for (ModuleMeta module : listModules(context)) {
      if (module.getName().equalsIgnoreCase(table)) return module;
    }
    if (!required) return null;
    throw ApiErrors.create(393220, ErrorCategory.SQL, "The table {0} does not exist.", new Object[]{table});
  }

  /**
   * The columns of a table, as its column loader describes them: modules through
   * CrmModuleFieldsLoader, static tables through ModuleFieldLoader. They are read once per request
   * and its sub-requests (the shared object "fields:" + table), so the pages of a statement share
   * them.
   */
  public static FieldList loadFields(RequestConfig context, String table) throws ApiException {
    ModuleMeta module = loadModuleMeta(context, table, true);
    String key = "fields:" + module.getName().toLowerCase();
    if (context.getObject(key) == null) context.setAttribute(key, readFields(context, module));
    return (FieldList)context.getObject(key);
  }

  private static FieldList readFields(RequestConfig context, ModuleMeta module) throws ApiException {
    JsonRecord params = context.newRecord();
    params.set("tablename", module.getName());
    boolean staticTable = PropertyHelper.toBoolean(module.getProperty("other:isstatictable"), true);
    FieldList fields = new FieldList();
    // A static table with a schema resource of its own takes its columns from it.
    if (staticTable && RsdReader.class.getResource(module.getName().toLowerCase() + ".rsd") != null) {
      try {
        RsdReader reader = new RsdReader((ComponentBase)context.getObject("connection"), null);
        for (JsonRecord column : reader.readColumns(reader.readResource(module.getName().toLowerCase() + ".rsd"))) {
          HashMap<String, String> properties = new HashMap<String, String>();
          for (String key : column.findKeys("other:*")) properties.put(key, column.get(key));
          properties.put("ColumnName", column.get("info:name"));
          properties.put("DataTypeName", PropertyHelper.defaultIfEmpty(column.get("info:datatype"), "string"));
          properties.put("IsReadOnly", PropertyHelper.defaultIfEmpty(column.get("info:isreadonly"), "false"));
          properties.put("IsKey", PropertyHelper.defaultIfEmpty(column.get("info:iskey"), "false"));
          properties.put("IsRequired", PropertyHelper.defaultIfEmpty(column.get("info:required"), "false"));
          properties.put("IsPseudoColumn", PropertyHelper.boolToString("input".equals(column.get("info:type"))));
          properties.put("Description", column.get("info:description"));
          fields.add(new FieldMeta(column.get("info:name"), properties));
        }
      } catch (java.io.IOException e) {
        throw ErrorUtil.wrap(e);
      }
      return fields;
    }
    boolean users = "Users".equalsIgnoreCase(module.getName());
    OperationHandler loader = staticTable && !users ? new ModuleFieldLoader() : new CrmModuleFieldsLoader();
    // The loader runs in a request of its own, apart from the statement that asks for the columns;
    // it shares the table list already read.
    RequestConfig request = new RequestConfig((ComponentBase)context.getObject("connection"), params);
    request.setAttribute("modules", listModules(context));
    for (JsonRecord row : request.fetchRecords(loader, params)) {
      HashMap<String, String> properties = new HashMap<String, String>();
      for (String key : row.getKeys()) properties.put(key, row.get(key));
      fields.add(new FieldMeta(row.get("ColumnName"), properties));
    }
    return fields;
  }

  /** The JSON type a value of that SQL type is written as in a request body. */
  public static int toJsonValueType(int sqlType, int defaultType) {
    switch (sqlType) {
      case Types.BOOLEAN: case Types.BIT: return JsonValueType.BOOLEAN;
      case Types.INTEGER: case Types.BIGINT: case Types.SMALLINT: case Types.TINYINT:
      case Types.DOUBLE: case Types.FLOAT: case Types.REAL: case Types.DECIMAL: case Types.NUMERIC:
        return JsonValueType.NUMBER;
      default: return defaultType;
    }
  }

  /**
   * Splits a comparison into its column (lhs: the field, and as value its name or the field's
   * attr property) and its literal (rhs.value, or rhs.values for IN lists). False when the left
   * side is no known column or the right side no literal.
   */
  public static boolean extractComparison(SimpleCriterion criterion, ConditionInfo lhs, ConditionInfo rhs, FieldList fields, ComparisonOperator operator, String attr) {
    if (!(criterion.getLeft() instanceof ColumnRef)) return false;
    FieldMeta field = fields.getField(criterion.getLeft().getName());
    if (field == null) return false;
    lhs.setColumn(field);
    lhs.value = attr == null || field.getProperty(attr) == null ? field.getName() : field.getProperty(attr);
    rhs.setColumn(field);
    if (criterion.getValues() != null) {
      for (ExprNode value : criterion.getValues()) {
        if (!(value instanceof FieldRef)) return false;
        rhs.values.add(((FieldRef)value).toText(null));
      }
      rhs.value = PropertyHelper.join(",", rhs.values);
      return true;
    }
    if (criterion.getRight() == null) return operator == ComparisonOperator.IS || operator == ComparisonOperator.IS_NOT;
    if (!(criterion.getRight() instanceof FieldRef)) return false;
    rhs.value = ((FieldRef)criterion.getRight()).toText(null);
    return true;
  }

  /** buildUrlWithFlags(params, endpoints, encode, true, false, connection). */
  public static String buildUrl(List<QueryParam> params, String[] endpoints, boolean encode, ComponentBase connection) throws ApiException {
    return buildUrlWithFlags(params, endpoints, encode, true, false, connection);
  }

  /**
   * The request URL from one of the endpoints (full URLs that may hold placeholders such as
   * "{id}"): the endpoint whose placeholders the params can all fill, the one with the most
   * placeholders first, the earlier one on a tie. A placeholder is filled by the first param of its
   * name (ignoring case) with a non-empty value, URL-encoded when encode. When no endpoint can be
   * filled, required makes that an error naming the missing values; otherwise the first endpoint is
   * returned as it is. With appendUnused the params that filled no placeholder follow as query
   * parameters, in the order they were added.
   */
  public static String buildUrlWithFlags(List<QueryParam> params, String[] endpoints, boolean encode, boolean required,
      boolean appendUnused, ComponentBase connection) throws ApiException {
    if (endpoints == null || endpoints.length == 0) {
      throw ApiErrors.create(393220, ErrorCategory.SQL, "The table has no request URL for this statement.", new Object[0]);
    }
    java.util.regex.Pattern placeholder = java.util.regex.Pattern.compile("\\{([^{}/]+)\\}");
    String best = null;
    List<String> bestUsed = null;
    int bestCount = -1;
    List<String> missing = new ArrayList<String>();
    for (String endpoint : endpoints) {
      java.util.regex.Matcher m = placeholder.matcher(endpoint);
      StringBuilder url = new StringBuilder();
      List<String> used = new ArrayList<String>();
      int count = 0;
      boolean filled = true;
      while (m.find()) {
        String value = null;
        for (QueryParam param : params) {
          if (param.name != null && param.name.equalsIgnoreCase(m.group(1)) && !PropertyHelper.isNullOrEmpty(param.value)) {
            value = param.value;
            used.add(param.name.toLowerCase());
            break;
          }
        }
        if (value == null) {
          filled = false;
          if (!missing.contains(m.group(1))) missing.add(m.group(1));
          break;
        }
        m.appendReplacement(url, java.util.regex.Matcher.quoteReplacement(encode ? PropertyHelper.urlEncode(value) : value));
        count++;
      }
      if (!filled || count <= bestCount) continue;
      m.appendTail(url);
      best = url.toString();
      bestUsed = used;
      bestCount = count;
    }
    if (best == null) {
      if (required) {
        String names = PropertyHelper.join(", ", missing);
        throw ApiErrors.create(names, "The following values are required in the WHERE clause (Column = value) and were not specified: {0}.", new Object[]{names});
      }
      best = endpoints[0];
      bestUsed = new ArrayList<String>();
    }
    StringBuilder url = new StringBuilder(best);
    if (appendUnused) {
      for (QueryParam param : params) {
        if (param.name == null || bestUsed.contains(param.name.toLowerCase())) continue;
        url.append(url.indexOf("?") < 0 ? '?' : '&').append(PropertyHelper.urlEncode(param.name)).append('=').append(PropertyHelper.urlEncode(param.value));
      }
    }
    if (connection != null) connection.log(3, LogCategory.EXECUTION, "Request URL: {0}", url.toString());
    return url.toString();
  }

  /**
   * Whether a column's operator list (other:supportedoperators: comma-separated operators as
   * SimpleCriterion.operatorSymbol writes them, e.g. "=,!=,LIKE,IN,NOT_IN,IS,IS_NOT") allows the
   * operator. An empty or missing list, or "None", allows none.
   */
  public static boolean isOperatorSupported(String supportedOperators, ComparisonOperator operator) {
    if (PropertyHelper.isNullOrEmpty(supportedOperators) || operator == null) return false;
    String symbol = SimpleCriterion.operatorSymbol(operator);
    for (String item : supportedOperators.split(",")) {
      if (item.trim().equalsIgnoreCase(symbol)) return true;
    }
    return false;
  }

  /** Sets the value of a condition side from a literal or bound parameter (its text; null for NULL). */
  public static ConditionInfo fillConditionInfo(FieldRef ref, ConditionInfo info) {
    info.value = ref == null ? null : ref.toText(null);
    return info;
  }

  /**
   * Emits result rows of a write (id, Success, ErrorMessage, ErrorStatusCode) as output rows of
   * context, one row each, in order. target is the connection's record provider the rows belong to;
   * nothing is stored there.
   */
  public static void publishResults(RequestConfig context, RecordProvider target, List<JsonRecord> rows) {
    if (context == null || rows == null) return;
    for (JsonRecord row : rows) {
      for (String key : row.getKeys()) context.setValue(key, row.get(key));
      context.emitRow();
    }
  }

  /**
   * For a column with an attr path (other:aggregate, e.g. "/Tag"), adds the element's absolute
   * xpath under the repeat xpath ("/json/data/Tag") as a value of xpathKey and the column name as a
   * value of nameKey (keys ending in "#" append), so the response keeps that element as JSON text
   * under the column name. A column without the property adds nothing.
   */
  public static void addAggregate(FieldMeta column, JsonRecord params, String attr, String xpathKey, String nameKey, String repeatXpath) {
    String path = column.getProperty(attr);
    if (PropertyHelper.isNullOrEmpty(path)) return;
    String base = repeatXpath == null ? "" : repeatXpath.trim();
    while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
    params.set(xpathKey, base + (path.startsWith("/") ? path : "/" + path));
    params.set(nameKey, column.getName());
  }

  /**
   * The key/value store of the running statement (for example where COQL paging resumes). It is
   * the context object "statestore", shared by the request that started the statement and all its
   * sub-requests, so every page of one statement sees it and the next statement starts empty.
   */
  public static JsonRecord getStateStore(RequestConfig context) {
    JsonRecord store = (JsonRecord)context.getObject("statestore");
    if (store == null) {
      store = new JsonRecord();
      context.setAttribute("statestore", store);
    }
    return store;
  }

  /** A value of the statement's store, or null. */
  public static String getState(JsonRecord store, String key) {
    return store == null ? null : store.get(key);
  }

  public static void setState(JsonRecord store, String key, String value) {
    store.set(key, value);
  }

  /**
   * Adds each column's name to a record layout (name to position) at the position of the value
   * its attr property (other:apiname) names. Nested JSON objects come out with "_" joined names, so
   * "Owner/id" (REST) and "Owner.id" (COQL) are found as they are or as "Owner_id". Columns the
   * layout already names (ignoring case) and api names the response lacks are left out.
   */
  public static void remapColumns(HashMap layout, FieldList fields, String attr) {
    for (FieldMeta field : fields.getFields()) {
      String apiName = field.getProperty(attr);
      if (PropertyHelper.isNullOrEmpty(apiName) || findLayoutKey(layout, field.getName()) != null) continue;
      String key = findLayoutKey(layout, apiName);
      if (key == null) key = findLayoutKey(layout, apiName.replace('/', '_').replace('.', '_'));
      if (key != null) layout.put(field.getName(), layout.get(key));
    }
  }

  /** The name a layout holds: the same, else the same ignoring case; null when it has none. */
  static String findLayoutKey(HashMap layout, String name) {
    if (layout.containsKey(name)) return name;
    for (Object key : layout.keySet()) {
      if (String.valueOf(key).equalsIgnoreCase(name)) return String.valueOf(key);
    }
    return null;
  }

  /**
   * Sets the mirror values (position to value, for the positions the mirror columns were given in
   * the layout) in a record's value list, growing the list to reach them.
   */
  public static void applyMirrorValues(HashMap layout, java.util.Vector values, Hashtable mirrorMap) {
    for (Object item : mirrorMap.entrySet()) {
      java.util.Map.Entry entry = (java.util.Map.Entry)item;
      int position = ((Number)entry.getKey()).intValue();
      if (values.size() <= position) values.setSize(position + 1);
      values.set(position, entry.getValue());
    }
  }
}
