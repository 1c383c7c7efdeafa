package FenviZo;

/**
 * Where a driver error comes from.
 */
public enum ErrorCategory {
  SQL,
  OAUTH,
  HTTP,
  DATA_SOURCE
}
