package RendaZa;

/**
 * One statement parameter: its name ("?" markers are named by position), value and
 * java.sql.Types type.
 */
public class StatementParameter {

  public String name;
  public Object value;
  public int sqlType;

  public StatementParameter(String name, Object value, int sqlType) {
    this.name = name;
    this.value = value;
    this.sqlType = sqlType;
  }
}
