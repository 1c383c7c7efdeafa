package FenviZo;

import java.util.List;

/**
 * A forward cursor over property definition rows. hasNext moves to the next row; get and
 * isRequired read the current one.
 */
public class PropertyDefinitions {

  private final List<String[]> rows;
  private int current = -1;

  PropertyDefinitions(List<String[]> rows) {
    this.rows = rows;
  }

  public boolean hasNext() {
    return ++current < rows.size();
  }

  public String get(int column) {
    return rows.get(current)[column];
  }

  public boolean isRequired() {
    return "true".equalsIgnoreCase(get(6));
  }
}
