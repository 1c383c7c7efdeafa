/*
 * Provides a concrete, package-private subclass of ExtensionBase with no added members.
 */
package FenviZo;

class ExtensionStub extends ExtensionBase {
}
