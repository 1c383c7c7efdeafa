/*
 * Content source with no backing content: it passes null to its parent, does nothing on release
 * and has no known length.
 */
package FenviZo;

final class EmptyContentSource extends ContentSource {
  public EmptyContentSource() {
    super(null);
  }

  @Override
  public void release() throws RuntimeException {
  }

  // -1 marks an unknown length.
  @Override
  public long getLength() {
    return -1L;
  }
}
