package FenviZo;

import java.util.ArrayList;

/**
 * One side of a column comparison or one column of a row to write: the column, its value (or
 * the list of values of an IN list) and the value's type name.
 */
public class ConditionInfo {

  public FieldMeta column;
  public String value;
  public ArrayList<String> values = new ArrayList<String>();
  public String typeName;

  public ConditionInfo() {
  }

  public FieldMeta getColumn() {
    return column;
  }

  public void setColumn(FieldMeta column) {
    this.column = column;
  }

  public String getValue() {
    return value;
  }

  public ArrayList<String> getValues() {
    return values;
  }

  public void setTypeName(String typeName) {
    this.typeName = typeName;
  }
}
