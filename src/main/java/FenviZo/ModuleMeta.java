package FenviZo;

import java.util.Hashtable;
import java.util.Map;

/**
 * A CRM table: a module from settings/modules or a static system table of CrmMetadata. Its
 * properties are read ignoring case, and an "other:" option is also found by its bare name
 * ("iscoqlsupported" finds "other:iscoqlsupported").
 */
public class ModuleMeta {

  private final String name;
  private final String type;
  private final Hashtable<String, String> properties = new Hashtable<String, String>();

  public ModuleMeta(String name, String type, Map<String, String> properties) {
    this.name = name;
    this.type = type;
    for (Map.Entry<String, String> e : properties.entrySet()) {
      if (e.getValue() != null) this.properties.put(e.getKey().toLowerCase(), e.getValue());
    }
  }

  /** The table name. */
  public String getName() {
    return name;
  }

  /** "TABLE" or "VIEW". */
  public String getType() {
    return type;
  }

  /** The property's value, or null. */
  public String getProperty(String property) {
    String key = property.toLowerCase();
    return properties.containsKey(key) ? properties.get(key) : properties.get("other:" + key);
  }
}
