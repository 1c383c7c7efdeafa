package RendaZa;

import java.sql.ResultSetMetaData;

/**
 * One column of a result: its name, java.sql.Types type and type name, size, scale, nullability,
 * whether it is read-only, and its table.
 */
public class ResultColumn {

  public String name;
  public int sqlType;
  public String typeName;
  public int size;
  public int scale;
  public int nullable = ResultSetMetaData.columnNullable;
  public boolean readOnly;
  public String table;

  public ResultColumn(String name, int sqlType, String typeName, int size) {
    this.name = name;
    this.sqlType = sqlType;
    this.typeName = typeName;
    this.size = size;
  }
}
