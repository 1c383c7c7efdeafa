/*
 * Declares an empty abstract base class with no fields or methods.
 */
package FenviZo;

public abstract class AbstractBase {
}
