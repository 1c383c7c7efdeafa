package FenviZo;

import java.nio.charset.Charset;

/**
 * Encodes a value as bytes in a character set.
 */
public class ByteEncoder {

  /** Text (or a char array) in the charset; bytes as they are; null gives the default. */
  public Object encode(Object value, Charset charset, byte[] defaultValue) {
    if (value == null) return defaultValue;
    if (value instanceof byte[]) return value;
    return ValueConverter.toText(value, "").getBytes(charset);
  }
}
