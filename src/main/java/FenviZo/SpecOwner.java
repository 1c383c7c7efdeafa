package FenviZo;

/**
 * Owner of expression specs; each spec copies its default value when it is made.
 */
class SpecOwner {
  Object defaultValue;
}
