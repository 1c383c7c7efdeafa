package FenviZo;

import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The property definitions of each product. Entry 0 of productNames is the generic "jdbc" set:
 * the driver's own connection properties, read from its getPropertyInfo list.
 */
public final class ProductDefinitions {

  public static String[] productNames = { "jdbc" };

  private ProductDefinitions() {
  }

  /**
   * Returns a new cursor over the definitions of the product, or null when the product has none.
   * Each row holds the name (column 0), default (3), choices joined by commas (4), description (5)
   * and whether the property is required (6).
   */
  public static PropertyDefinitions getDefinitions(String product) {
    if (!"jdbc".equalsIgnoreCase(product)) return null;
    List<String[]> rows = new ArrayList<String[]>();
    try {
      for (DriverPropertyInfo p : new ZohoCRMDriver().getPropertyInfo("jdbc:zohocrm:", new Properties())) {
        String choices = p.choices == null ? "" : String.join(",", p.choices);
        rows.add(new String[] { p.name, null, null, p.value, choices, p.description, String.valueOf(p.required) });
      }
    } catch (SQLException e) {
      return null;
    }
    return new PropertyDefinitions(rows);
  }
}
