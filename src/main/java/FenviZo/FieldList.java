package FenviZo;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of a CRM table, in order; looked up by name ignoring case.
 */
public class FieldList {

  private final List<FieldMeta> fields = new ArrayList<FieldMeta>();

  public void add(FieldMeta field) {
    fields.add(field);
  }

  public FieldMeta[] getFields() {
    return fields.toArray(new FieldMeta[0]);
  }

  /** The column of that name, or null. */
  public FieldMeta getField(String name) {
    for (FieldMeta field : fields) {
      if (field.getName().equalsIgnoreCase(name)) return field;
    }
    return null;
  }

  public String getFieldProperty(String field, String property) {
    FieldMeta meta = getField(field);
    return meta == null ? null : meta.getProperty(property);
  }

  public int getFieldType(String field) {
    FieldMeta meta = getField(field);
    return meta == null ? java.sql.Types.VARCHAR : meta.getDataType();
  }
}
