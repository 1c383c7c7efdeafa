package FenviZo;

import java.sql.SQLException;
import java.util.HashSet;

/**
 * Common base of the product drivers: checks connection property names against the names a driver
 * accepts.
 */
public abstract class BaseDriver {

  /**
   * Refuses a normalized property name (lower-case, no spaces or underscores) that validNames does
   * not hold, naming it in the error.
   */
  protected void checkPropertyName(HashSet<String> validNames, String key) throws SQLException {
    if (!validNames.contains(key)) {
      throw new SQLException("The connection property '" + key + "' is not valid.");
    }
  }
}
