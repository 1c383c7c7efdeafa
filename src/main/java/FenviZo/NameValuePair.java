/*
 * Holds one mutable name and an untyped value in public fields, with no behavior.
 */
package FenviZo;

final class NameValuePair {
    public String name;
    public Object value;
}
