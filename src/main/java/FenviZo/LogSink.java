package FenviZo;

/**
 * Receives the fields of CSV text as ProgressParser reads them: each field, then the end of each
 * record.
 */
public interface LogSink {
  void addField(String field);

  void endRecord();
}
