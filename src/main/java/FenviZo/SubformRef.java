package FenviZo;

/**
 * The subform cell of one written row in a bulk write: the 0-based row number that links the
 * subform's batch rows to the main batch (its Parent_Id_ column), the cell's JSON text (the
 * subform records), the subform's API name and the table column it came from.
 */
public class SubformRef {

  private final int rowIndex;
  private final String value;
  private final String apiName;
  private final String columnName;

  public SubformRef(int rowIndex, String value, String apiName, String columnName) {
    this.rowIndex = rowIndex;
    this.value = value;
    this.apiName = apiName;
    this.columnName = columnName;
  }

  public int getRowIndex() {
    return rowIndex;
  }

  /** The JSON text of the cell, for example [{"Product_Name":{"id":"1"},"Quantity":"2"}]; may be null. */
  public String getValue() {
    return value;
  }

  public String getApiName() {
    return apiName;
  }

  public String getColumnName() {
    return columnName;
  }
}
