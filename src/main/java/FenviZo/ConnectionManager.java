package FenviZo;

import java.util.Hashtable;

/**
 * Makes the settings component of each new connection. The driver keeps no named connection
 * configurations, so find never returns one.
 */
public class ConnectionManager {

  private static final ConnectionManager instance = new ConnectionManager();

  public static ConnectionManager getInstance() {
    return instance;
  }

  public Object find(String configName) {
    return null;
  }

  /**
   * Builds the component from the values the driver merged: defs first, then setters over them.
   */
  public Object create(String kind, String configText, Hashtable setters, Hashtable defs) {
    Hashtable<String, Object> values = new Hashtable<String, Object>(defs);
    values.putAll(setters);
    return new ComponentBase(values);
  }
}
