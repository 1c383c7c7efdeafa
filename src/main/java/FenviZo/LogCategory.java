package FenviZo;

/**
 * The categories log lines are written under.
 */
public enum LogCategory {
  LICENSING,
  /** Requests sent to the CRM and their answers. */
  HTTP,
  /** The running of a statement by its handlers. */
  EXECUTION
}
