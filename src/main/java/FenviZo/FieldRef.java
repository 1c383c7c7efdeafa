package FenviZo;

import java.util.Locale;

/**
 * A constant value: a literal ('text', 12, 1.5, TRUE, NULL) or a parameter (? or @name) that
 * carries the value bound to it (null while unbound).
 */
public class FieldRef extends ExprNode {

  private Object value;
  private FieldType type;
  private final String parameterName;

  public FieldRef(Object value) {
    this(value, FieldType.of(value), null);
  }

  FieldRef(Object value, FieldType type, String parameterName) {
    this.value = value;
    this.type = type;
    this.parameterName = parameterName;
  }

  /** The value: String, Integer, Long, BigDecimal, Double, Boolean, a java.sql date/time, byte[] or null. */
  public Object getValue() {
    return value;
  }

  public FieldType getType() {
    return type;
  }

  /** The value as text (see FieldType.toText), or def when it is null. */
  public String toText(String def) {
    return value == null ? def : type.toText(value, Locale.ROOT);
  }

  /** The parameter's name ("1", "2", ... for ? markers, the name without @ for @name); null for a literal. */
  String getParameterName() {
    return parameterName;
  }

  /** Binds a parameter value; the type follows the Java value (a null value is of type NULL). */
  void bind(Object value) {
    this.value = value;
    this.type = FieldType.of(value);
  }

  @Override
  public String getName() {
    return toText("NULL");
  }

  @Override
  public boolean isNullValue() {
    return value == null;
  }

  @Override
  public FieldRef evaluate() {
    return this;
  }

  /** The value as an SQL literal. */
  @Override
  public String toString() {
    if (value == null) return "NULL";
    switch (type) {
      case INTEGER: case LONG: case DECIMAL: case DOUBLE:
        return toText(null);
      case BOOLEAN:
        return toText(null).toUpperCase(Locale.ROOT);
      default:
        return "'" + toText(null).replace("'", "''") + "'";
    }
  }
}
