package FenviZo;

/**
 * The categories log lines are written under.
 */
public enum LogCategory {
  LICENSING
}
