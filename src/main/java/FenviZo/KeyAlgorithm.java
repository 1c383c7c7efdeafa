package FenviZo;

/**
 * The algorithm an encoded key belongs to.
 */
interface KeyAlgorithm {
  String getAlgorithm();
}
