package FenviZo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keeps bytes of a response (its start) for reading again as text.
 */
public class ResponseBuffer {
  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

  public int size() {
    return bytes.size();
  }

  public void append(byte[] chunk) {
    bytes.write(chunk, 0, chunk.length);
  }

  /** The bytes as UTF-8 text, or null when nothing was kept. */
  public String asString() {
    return bytes.size() == 0 ? null : new String(bytes.toByteArray(), StandardCharsets.UTF_8);
  }
}
