package FenviZo;

/**
 * The categories log lines are written under.
 */
public enum LogCategory {
  LICENSING,
  /** Requests sent to the CRM and their answers. */
  HTTP,
  /** The running of a statement by its handlers. */
  EXECUTION,
  /** Columns a write left out, such as read-only columns of a bulk write. */
  SKIPPED_COLUMNS
}
