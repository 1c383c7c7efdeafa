package FenviZo;

/**
 * What a connection offers the handlers for rows kept or computed locally: it runs a source
 * SELECT and holds the temporary tables (Table#TEMP) filled by INSERT INTO Table#TEMP.
 */
public interface RecordProvider {

  /** Runs a SELECT (for example over a temporary table) and returns all its rows. */
  RecordSet executeQuery(QueryStatement statement) throws ApiException;

  /** True if name is a temporary table of this connection. */
  boolean isTempTable(String name);

  /** The rows of a temporary table, or null if there is none of that name. */
  RecordSet readTempTable(String name);

  /** Drops a temporary table; nothing happens if there is none of that name. */
  void dropTempTable(String name);
}
