package FenviZo;

/**
 * The kind of a parsed SQL statement. EXEC is a stored-procedure call.
 */
public enum SqlOperation {
  SELECT, INSERT, DELETE, UPDATE, GETDELETED, UPSERT, EXEC
}
