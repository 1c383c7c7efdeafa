package FenviZo;

import java.sql.Types;

/**
 * The driver's column type names (STRING, INT, LONG, DOUBLE, DECIMAL, BOOLEAN, DATE, DATETIME ...)
 * and their java.sql.Types codes.
 */
public final class TypeNames {

  private TypeNames() {
  }

  /** The java.sql.Types code of a type name, ignoring case; VARCHAR for an unknown or null name. */
  public static int typeCode(String typeName) {
    if (typeName == null) {
      return Types.VARCHAR;
    }
    switch (typeName.trim().toUpperCase()) {
      case "INT": case "INTEGER": return Types.INTEGER;
      case "SMALLINT": case "SHORT": return Types.SMALLINT;
      case "TINYINT": return Types.TINYINT;
      case "LONG": case "BIGINT": return Types.BIGINT;
      case "DOUBLE": return Types.DOUBLE;
      case "FLOAT": return Types.FLOAT;
      case "REAL": return Types.REAL;
      case "DECIMAL": case "CURRENCY": return Types.DECIMAL;
      case "NUMERIC": return Types.NUMERIC;
      case "BOOL": case "BOOLEAN": return Types.BOOLEAN;
      case "BIT": return Types.BIT;
      case "DATE": return Types.DATE;
      case "TIME": return Types.TIME;
      case "DATETIME": case "TIMESTAMP": return Types.TIMESTAMP;
      case "BINARY": case "VARBINARY": return Types.VARBINARY;
      default: return Types.VARCHAR;
    }
  }
}
