package FenviZo;

import java.util.Hashtable;

/**
 * A column that CrmModuleFieldsLoader reads from a resource file (usersinternal.rsd) and then emits.
 * It has the role of FieldMeta (a column with a name and properties), but it is filled one attribute
 * at a time. A blank table, schema or catalog is filled in by the loader. A column size of -1 means
 * the size is unset.
 */
public class CustomField {

  public final String name;
  public String tableName;
  public String schemaName;
  public String catalogName;
  public boolean isKey;
  public boolean isReadOnly;
  /** info:required of the resource. */
  public boolean isRequired;
  /** other:isrequired of the resource. */
  public boolean isApiRequired;
  /** True for an input (a pseudo column), false for a data column. */
  public boolean isPseudoColumn;
  public boolean isFilterable;
  public boolean isHidden;
  public String dataType;
  public String internalName;
  public String filterName;
  public String aggregate;
  public String description;
  public String references;
  /** The allowed values joined with commas, or null when there are none. */
  public String values;
  public String precision;
  public String scale;
  public int columnSize = -1;
  private final Hashtable<String, String> properties = new Hashtable<String, String>();

  public CustomField(String name, String tableName, String schemaName, String catalogName) {
    this.name = name;
    this.tableName = tableName;
    this.schemaName = schemaName;
    this.catalogName = catalogName;
  }

  /** Sets an extra property ("other:*", isexternalid...). A null value is not stored. */
  public void setProperty(String key, String value) {
    if (value != null) properties.put(key, value);
  }

  /** The extra property's value, or null. */
  public String getProperty(String key) {
    return properties.get(key);
  }

  /** The extra properties, written after the fixed ones. */
  public Hashtable<String, String> getProperties() {
    return properties;
  }
}
