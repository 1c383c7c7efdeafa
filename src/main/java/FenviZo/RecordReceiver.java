package FenviZo;

/**
 * Receives each record a sub-request parsed; it decides whether to emit it as a row.
 */
public interface RecordReceiver {
  void receiveRecord(JsonRecord record) throws ApiException;
}
