package FenviZo;

/**
 * Receives what a BatchArchive writes to its progress events: the bytes of each file it extracts
 * or the archive it compresses, and the notices of a bulk job's result.
 */
public interface ArchiveListener {
  void writeChunk(byte[] chunk, String fileName, long expectedSize, int index);

  void onPrompt(int code, boolean[] flags);

  void onRow(int code);

  void onParseFailure(String label, int id, int line, String text, boolean[] flags);

  void onKeyStatus(String[] keys, boolean[] flags);

  void onRowErrors(int tableId, String[] columnNames);
}
