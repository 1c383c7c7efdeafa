package FenviZo;

import java.sql.Types;
import java.util.Hashtable;
import java.util.Map;

/**
 * One column of a CRM table as the column loaders describe it: its name and its properties
 * (ColumnName, DataTypeName, IsReadOnly, IsRequired, ColumnSize, "other:*" options...). Property
 * names are read ignoring case.
 */
public class FieldMeta {

  private final String name;
  private final Hashtable<String, String> properties = new Hashtable<String, String>();

  public FieldMeta(String name, Map<String, String> properties) {
    this.name = name;
    for (Map.Entry<String, String> e : properties.entrySet()) {
      if (e.getValue() != null) this.properties.put(e.getKey().toLowerCase(), e.getValue());
    }
  }

  public String getName() {
    return name;
  }

  /** The property's value, or null when the column does not have it. */
  public String getProperty(String property) {
    return properties.get(property.toLowerCase());
  }

  public boolean isReadOnly() {
    return "true".equalsIgnoreCase(getProperty("IsReadOnly"));
  }

  /** The java.sql.Types code of the column, from its DataTypeName. */
  public int getDataType() {
    String type = getProperty("DataTypeName");
    if (type == null) return Types.VARCHAR;
    switch (type.toLowerCase()) {
      case "int": case "integer": return Types.INTEGER;
      case "long": case "bigint": return Types.BIGINT;
      case "double": case "float": return Types.DOUBLE;
      case "decimal": case "currency": return Types.DECIMAL;
      case "bool": case "boolean": return Types.BOOLEAN;
      case "date": return Types.DATE;
      case "time": return Types.TIME;
      case "datetime": case "timestamp": return Types.TIMESTAMP;
      default: return Types.VARCHAR;
    }
  }
}
