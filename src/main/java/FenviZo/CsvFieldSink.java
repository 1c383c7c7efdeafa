package FenviZo;

/**
 * Receives the fields of CSV text as CsvParser reads them: each field, then the end of each
 * record.
 */
public interface CsvFieldSink {
  void addField(String field);

  void endRecord();
}
