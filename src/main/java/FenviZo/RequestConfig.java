package FenviZo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The context of one request given to a handler: its input parameters, the objects shared with
 * the request that started it ("connection", "query", "statement", streams ...), and the output
 * rows. Handlers set values of the current row with setValue and publish it with emitRow; while a
 * parsed record is being handed to a receiver, that record is part of the current row too.
 * execute runs a handler as a sub-request that shares objects and rows with this one.
 */
public class RequestConfig {

  /** What a request and its sub-requests write to. */
  private static class Output {
    final List<JsonRecord> rows = new ArrayList<JsonRecord>();
    final LinkedHashMap<String, String> rowValues = new LinkedHashMap<String, String>();
    final HashMap<String, String> outputs = new HashMap<String, String>();
    final RowWriter results = new RowWriter();
    JsonRecord current;
  }

  private final ComponentBase settings;
  private final HashMap<String, Object> attributes;
  private final JsonRecord params;
  private final Output output;
  private final RecordReceiver receiver;

  /** A top request on a connection; the connection is also the "connection" object. */
  public RequestConfig(ComponentBase connection, JsonRecord params) {
    this(connection, new HashMap<String, Object>(), params, new Output(), null);
    attributes.put("connection", connection);
  }

  private RequestConfig(ComponentBase settings, HashMap<String, Object> attributes, JsonRecord params, Output output,
      RecordReceiver receiver) {
    this.settings = settings;
    this.attributes = attributes;
    this.params = params == null ? new JsonRecord() : params;
    this.output = output;
    this.receiver = receiver;
  }

  /** A shared object, or null. */
  public Object getObject(String name) {
    return attributes.get(name);
  }

  /** Shares an object with this request and its sub-requests; null removes it. */
  public void setAttribute(String name, Object value) {
    if (value == null)
      attributes.remove(name);
    else
      attributes.put(name, value);
  }

  /** The first value of an input parameter, or null. */
  public String getValue(String name) {
    return params.get(name);
  }

  public String getValueAt(String name, int index) {
    return params.getAt(name, index);
  }

  public int getCount(String name) {
    return params.getCount(name);
  }

  /** Sets a value of the current output row; the last value set under each name stays readable by getOutput. */
  public void setValue(String name, String value) {
    output.rowValues.put(name, value);
    output.outputs.put(name, value);
  }

  /** A new record holding a copy of this request's input parameters. */
  public JsonRecord newRecord() {
    return params.copy();
  }

  /** The connection whose properties configure the request. */
  public ComponentBase getSettings() {
    return settings;
  }

  /** The component the request runs for (the connection). */
  public Object getOwner() {
    return settings;
  }

  /**
   * Publishes the current row: the record being handed to a receiver (or the values pending in
   * getResults()), with the values set by setValue over it. The set values are then cleared.
   */
  public void emitRow() {
    JsonRecord row = output.current != null ? output.current.copy() : output.results.takeRow();
    if (row == null) row = new JsonRecord();
    for (Map.Entry<String, String> e : output.rowValues.entrySet()) row.set(e.getKey(), e.getValue());
    output.rowValues.clear();
    output.rows.add(row);
  }

  /** Where rows that do not come from a JSON record are put before emitRow. */
  public RowWriter getResults() {
    return output.results;
  }

  /** The record a ResponseHandler is being given, or the record handed to a receiver. */
  public JsonRecord getResultRecord() {
    return output.current;
  }

  /**
   * Runs a handler as a sub-request with the given parameters; it shares the objects and output
   * of this request. Each record the sub-request parses goes to the receiver, or becomes a row
   * when the receiver is null.
   */
  public void execute(OperationHandler handler, JsonRecord params, RecordReceiver receiver) throws ApiException {
    handler.execute(new RequestConfig(settings, attributes, params, output, receiver));
  }

  /** The same, with extra parameters added where params lacks them (a retry with new settings). */
  public void execute(OperationHandler handler, JsonRecord params, RecordReceiver receiver, JsonRecord config) throws ApiException {
    if (config != null) {
      for (String key : config.getKeys()) {
        for (int i = 0; params.getCount(key) == 0 && i < config.getCount(key); i++) {
          params.setAt(key, config.getAt(key, i), i);
        }
      }
    }
    execute(handler, params, receiver);
  }

  /** Runs a handler as a sub-request with output of its own and returns the rows it emitted. */
  public JsonRecord[] fetchRecords(OperationHandler handler, JsonRecord params) throws ApiException {
    RequestConfig child = new RequestConfig(settings, attributes, params, new Output(), null);
    handler.execute(child);
    return child.output.rows.toArray(new JsonRecord[0]);
  }

  /** The rows emitted so far by this request and its sub-requests. */
  public List<JsonRecord> getRows() {
    return output.rows;
  }

  /** The last value set under a name by setValue, for example the paging marker "rows@next". */
  public String getOutput(String name) {
    return output.outputs.get(name);
  }

  /** Hands a parsed record to the receiver, or emits it as a row when there is none. */
  void addRecord(JsonRecord record) throws ApiException {
    output.current = record;
    try {
      if (receiver != null)
        receiver.receiveRecord(record);
      else
        emitRow();
    } finally {
      output.current = null;
    }
  }

  /** Makes a record the current one while a ResponseHandler looks at it (null ends that). */
  void setResultRecord(JsonRecord record) {
    output.current = record;
  }
}
