package FenviZo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Collects the whole body of a response.
 */
public class ResponseCollector {
  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

  public byte[] toByteArray() {
    return bytes.toByteArray();
  }

  /** Sends the call with the method and returns its body as UTF-8 text. */
  public String readResponse(HttpCall call, String method) throws ApiException {
    call.setCollector(this);
    call.send(method);
    return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
  }

  void append(byte[] chunk) {
    bytes.write(chunk, 0, chunk.length);
  }
}
