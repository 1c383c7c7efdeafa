/*
 * Adds nothing of its own; all behaviour is inherited from FallbackBase.
 */
package FenviZo;

class FallbackHandler extends FallbackBase {
}
