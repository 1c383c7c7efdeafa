/*
 * Holds the delimiter characters of a segmented text syntax and tells which role a given character
 * plays. Each delimiter is a char, and zero means unset; reset sets all seven to zero and isUnset
 * checks that. The role checks build on each other: isSeparator is the base, isDelimiter adds the
 * repetition separator, and isAnyDelimiter adds the component separator. escapeText writes values
 * into a buffer and puts the release character before each special character.
 */
package FenviZo;

public class DelimiterSet extends SyntaxSettings {

  /**
   * Starts with every delimiter unset.
   */
  public DelimiterSet() {
    reset();
  }

  /**
   * Zero in any of these fields means that delimiter is not set.
   */
  private char segmentTerminator;
  private char dataElementSeparator;
  private char repetitionSeparator;
  private char componentSeparator;
  private char decimalMark;
  private char releaseCharacter;
  private char alternateSeparator;

  public void reset() {
    segmentTerminator = (char) 0;
    dataElementSeparator = (char) 0;
    repetitionSeparator = (char) 0;
    componentSeparator = (char) 0;
    decimalMark = (char) 0;
    releaseCharacter = (char) 0;
    alternateSeparator = (char) 0;
  }

  public char getReleaseCharacter() {
    return releaseCharacter;
  }

  public void setReleaseCharacter(char releaseCharacter) {
    this.releaseCharacter = releaseCharacter;
  }

  public char getDecimalMark() {
    return decimalMark;
  }

  public void setDecimalMark(char decimalMark) {
    this.decimalMark = decimalMark;
  }

  public char getRepetitionSeparator() {
    return repetitionSeparator;
  }

  public void setRepetitionSeparator(char repetitionSeparator) {
    this.repetitionSeparator = repetitionSeparator;
  }

  public char getComponentSeparator() {
    return componentSeparator;
  }

  public void setComponentSeparator(char componentSeparator) {
    this.componentSeparator = componentSeparator;
  }

  public char getDataElementSeparator() {
    return dataElementSeparator;
  }

  public void setDataElementSeparator(char elementSeparator) {
    dataElementSeparator = elementSeparator;
  }

  public char getSegmentTerminator() {
    return segmentTerminator;
  }

  public void setSegmentTerminator(char terminator) {
    segmentTerminator = terminator;
  }

  /**
   * When the alternate is unset it falls back to the data element separator, so while unset it
   * adds no new match.
   */
  public char getAlternateSeparator() {
    return alternateSeparator == 0 ? getDataElementSeparator() : alternateSeparator;
  }

  public void setAlternateSeparator(char alternateSeparator) {
    this.alternateSeparator = alternateSeparator;
  }

  /**
   * Repetition, component and release characters are not separators here; isDelimiter and
   * isAnyDelimiter add the first two.
   */
  public boolean isSeparator(char c) {
    return isSegmentTerminator(c) || (c == getDataElementSeparator()) || (c == getDecimalMark()) || (c == getAlternateSeparator());
  }

  public boolean isUnset() {
    return (segmentTerminator == (char) 0) && (dataElementSeparator == (char) 0) && (repetitionSeparator == (char) 0)
        && (componentSeparator == (char) 0) && (decimalMark == (char) 0) && (releaseCharacter == (char) 0)
        && (alternateSeparator == (char) 0);
  }

  public boolean isDelimiter(char c) {
    return isRepetitionSeparator(c) || isSeparator(c);
  }

  public boolean isAnyDelimiter(char c) {
    return isComponentSeparator(c) || isDelimiter(c);
  }

  /**
   * With no terminator set, CR and LF each end a segment; once a terminator is set, only that
   * character does.
   */
  public boolean isSegmentTerminator(char c) {
    return (c == getSegmentTerminator()) || ((getSegmentTerminator() == (char) 0) && ((c == '\r') || (c == '\n')));
  }

  public boolean isReleaseCharacter(char c) {
    return c == getReleaseCharacter();
  }

  public boolean isRepetitionSeparator(char c) {
    return c == getRepetitionSeparator();
  }

  public boolean isComponentSeparator(char c) {
    return c == getComponentSeparator();
  }

  /**
   * Compares the character with each getter, so an unset delimiter matches the zero character, and
   * an unset alternate repeats the data separator test.
   */
  public boolean isSpecialCharacter(char c) {
    return c == getSegmentTerminator() || c == getDataElementSeparator() || c == getDecimalMark() || c == getReleaseCharacter()
        || c == getRepetitionSeparator() || c == getComponentSeparator() || c == getAlternateSeparator();
  }

  /**
   * Appends value to buf and puts the release character before each special character; for
   * example, with release '?' and separator '+', "a+b" becomes "a?+b". A null value appends
   * nothing.
   */
  public void escapeText(String value, StringBuilder buf) {
    if (value == null)
      return;
    int valueLength = value.length();
    for (int i = 0; i < valueLength; i++) {
      char c = value.charAt(i);
      if (isSpecialCharacter(c)) {
        // A special character with no release character set throws error 1099, and any characters
        // before it are already in buf.
        if (getReleaseCharacter() == (char) 0)
          throw new MarkupException(1099, "A delimiter is present in the document (" + c
              + "), but no release character has been set, or this standard does not support it. If the standard allows for a "
              + "release character, define it, or remove the delimiter (" + c + ") from the values to translate this document.");
        buf.append(getReleaseCharacter());
      }
      buf.append(c);
    }
  }

  /**
   * Copies the base class settings first and then all seven delimiter fields, including an unset
   * alternate as zero.
   */
  public void copyFrom(DelimiterSet other) {
    super.copySettingsFrom(other);
    segmentTerminator = other.segmentTerminator;
    dataElementSeparator = other.dataElementSeparator;
    repetitionSeparator = other.repetitionSeparator;
    componentSeparator = other.componentSeparator;
    decimalMark = other.decimalMark;
    releaseCharacter = other.releaseCharacter;
    alternateSeparator = other.alternateSeparator;
  }
}
