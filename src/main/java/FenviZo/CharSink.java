package FenviZo;

/**
 * Receives decoded text: len characters of buf starting at off.
 */
public interface CharSink {
  void writeChars(char[] buf, int off, int len) throws Exception;
}
