package FenviZo;

/**
 * Receives each record a sub-request parsed; it decides whether to emit it as a row.
 */
public interface ChunkReceiver {
  void addWriteFlags(JsonRecord record) throws ApiException;
}
