package FenviZo;

/**
 * How a value is written into a JSON body by {@link JsonBodyBuilder}, and the kind of a parsed
 * {@link JsonNode}. Several names share one value because callers use them interchangeably.
 */
public final class JsonValueType {

  /** A JSON string: the value is quoted and escaped. */
  public static final int STRING = 0;
  /** Same as STRING. */
  public static final int TEXT = STRING;
  /** Same as STRING: the fallback when a column type has no JSON form of its own. */
  public static final int DEFAULT = STRING;
  /** A JSON number, written unquoted; text that is not a number is written as a string. */
  public static final int NUMBER = 1;
  /** A JSON boolean, written as true or false; other text is written as a string. */
  public static final int BOOLEAN = 2;
  /** JSON text inserted as it is. */
  public static final int RAW_JSON = 3;
  /** Same as RAW_JSON. */
  public static final int RAW = RAW_JSON;
  /** Same as RAW_JSON. */
  public static final int JSON = RAW_JSON;
  /** A JSON object given as text, inserted as it is; also the kind of an object node. */
  public static final int OBJECT = 4;
  /**
   * A JSON array given as text: "[...]" is inserted as it is, a bare element list ("a","b") is
   * wrapped in brackets, except at an indexed path ("x[0]"), where it fills the array from there.
   */
  public static final int ARRAY = 5;

  private JsonValueType() {
  }
}
