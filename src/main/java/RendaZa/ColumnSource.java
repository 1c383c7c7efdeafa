package RendaZa;

/**
 * Where the columns of a result come from: the catalog and schema names reported for them.
 */
public class ColumnSource {

  public final String catalog;
  public final String schema;

  public ColumnSource(String catalog, String schema) {
    this.catalog = catalog;
    this.schema = schema;
  }
}
