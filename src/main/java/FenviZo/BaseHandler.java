/*
 * Declares an empty, package-private abstract base type with no members.
 */
package FenviZo;

abstract class BaseHandler {
}
