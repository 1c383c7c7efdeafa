package FenviZo;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Reads the rows that an input gives a handler, either from a temporary table of the connection
 * (Table#TEMP, filled by INSERT INTO Table#TEMP) or, where allowed, from a JSON aggregate text.
 */
public final class TempTableStore {

  private TempTableStore() {
  }

  /**
   * The rows of source as records, one name per column. source is a temporary table's name, or,
   * when allowJson is set, a JSON object or array of objects (nested objects and arrays are kept
   * as JSON text). Column names get keyPrefix in front (none for null or ""). paramName names the
   * input in errors; with requireRows an empty result is an error too. Null values are left out.
   */
  public static JsonRecord[] readRows(RecordProvider provider, String source, String paramName, String keyPrefix,
      boolean requireRows, boolean allowJson) throws ApiException {
    String prefix = keyPrefix == null ? "" : keyPrefix;
    ArrayList<JsonRecord> records = new ArrayList<JsonRecord>();
    if (provider != null && source != null && provider.isTempTable(source)) {
      RecordSet rows = provider.readTempTable(source);
      String[] columns = rows == null ? new String[0] : rows.getColumnNames();
      while (rows != null && rows.next()) {
        JsonRecord record = new JsonRecord();
        for (int i = 0; i < columns.length; i++) {
          String value = rows.getString(i + 1);
          if (value != null) {
            record.set(prefix + columns[i], value);
          }
        }
        records.add(record);
      }
    } else if (allowJson) {
      if (source != null && !source.trim().isEmpty()) {
        readJson(source, paramName, prefix, records);
      }
    } else {
      throw ApiErrors.create(393220, ErrorCategory.SQL, "The {0} parameter must be the name of a temporary table.",
          paramName);
    }
    if (requireRows && records.isEmpty()) {
      throw ApiErrors.create(393220, ErrorCategory.SQL, "At least one value is required in the {0} parameter.",
          paramName);
    }
    return records.toArray(new JsonRecord[0]);
  }

  /** Drops a temporary table of the connection; nothing happens if there is none. */
  public static void release(RecordProvider provider, String tempTable) {
    if (provider != null && tempTable != null) {
      provider.dropTempTable(tempTable);
    }
  }

  private static void readJson(String json, String paramName, String prefix, ArrayList<JsonRecord> records)
      throws ApiException {
    JsonNode root;
    try {
      root = (JsonNode) new JsonTreeParser().parse("/json", "json", json, false).get(0);
    } catch (IllegalArgumentException notJson) {
      throw ApiErrors.create(393220, ErrorCategory.SQL,
          "The {0} parameter must be a valid JSON aggregate or a temporary table's name.", paramName);
    }
    if (root.type == JsonValueType.OBJECT) {
      records.add(toRecord(root, prefix));
      return;
    }
    if (root.type == JsonValueType.ARRAY) {
      for (Object element : root.children) {
        JsonNode node = (JsonNode) element;
        if (node.type == JsonValueType.OBJECT) {
          records.add(toRecord(node, prefix));
          continue;
        }
        throw ApiErrors.create(393220, ErrorCategory.SQL,
            "The {0} parameter must be a JSON object or an array of JSON objects.", paramName);
      }
      return;
    }
    throw ApiErrors.create(393220, ErrorCategory.SQL,
        "The {0} parameter must be a JSON object or an array of JSON objects.", paramName);
  }

  private static JsonRecord toRecord(JsonNode object, String prefix) {
    JsonRecord record = new JsonRecord();
    for (Object child : object.children) {
      JsonNode member = (JsonNode) child;
      if (member.type == JsonValueType.OBJECT || member.type == JsonValueType.ARRAY) {
        Vector single = new Vector();
        single.add(member);
        record.set(prefix + member.name, JsonTreeWriter.serialize(single));
      } else if (member.value != null) {
        record.set(prefix + member.name, member.value);
      }
    }
    return record;
  }
}
