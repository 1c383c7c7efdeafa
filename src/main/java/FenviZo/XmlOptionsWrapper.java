/*
 * Exposes an XmlOptionsEngine through named getters and setters and relays the engine's event
 * callbacks to an optional XmlOptionsListener. Each call that can throw the engine's checked
 * MarkupException rethrows it as UncheckedMarkupException. The constructor creates the engine with
 * this wrapper as event sink, and also as owner when none is passed, and then applies defaults.
 * Named lookups all go through the map returned by ab(), and getPrefixModeName turns the int from
 * getPrefixMode into a name.
 */
package FenviZo;

public class XmlOptionsWrapper implements XmlOptionsEvents
{
  private XmlOptionsEngine options = null;
  private XmlOptionsListener listener = null;

  public XmlOptionsWrapper()
  {
    this(null);
  }

  public XmlOptionsWrapper(XmlOptionsListener listener)
  {
    this(listener, null);
  }

  public XmlOptionsWrapper(XmlOptionsListener listener, Object owner)
  {
    this.listener = listener;

    try {
      options = new XmlOptionsEngine(this, owner == null ? this : owner);
      // initializing is true only while defaults are applied and is reset even if a setter throws.
      options.initializing = true;
      // Defaults are applied in this order; a MarkupException from any setter skips the rest with
      // no error reported.
      options.e(false);
      options.b(new byte[0]);
      options.h(0);
      options.q(2048);
      options.j(false);
      options.o_(0);
      options.s(false);
      options.Y(true);
      options.h_(0);
      options.c_(false);
      options.G(0);
      options.c(3);
    } catch (MarkupException ignored) {
    }
    options.initializing = false;
  }

  public Object[] getKeys()
  {
    // toArray returns a new array, so a caller can change it without touching the map behind ab().
    return options.ab().keySet().toArray();
  }

  public boolean containsProperty(String name)
  {
    return options.ab().containsKey(name);
  }

  public int getIntProperty(Object name)
  {
    // An unknown name gives null from the map, which casts without error, so the method call then
    // throws NullPointerException; the getters below behave the same way.
    return ((XmlOption)options.ab().get(name)).cZ();
  }

  public boolean getBooleanProperty(Object name)
  {
    return ((XmlOption)options.ab().get(name)).C();
  }

  public boolean isPropertySet(Object name)
  {
    return ((XmlOption)options.ab().get(name)).da();
  }

  public String getStringProperty(Object name)
  {
    return ((XmlOption)options.ab().get(name)).F();
  }

  public int getIntOption(Object name)
  {
    return ((XmlOption)options.ab().get(name)).G();
  }

  public int getLimit()
  {
    return options.Z();
  }

  public void setBufferSize(int size)
  {
    try {
      // Wrapping the engine's checked exception lets callers use this setter without a throws
      // clause, as all setters below do.
      options.q(size);
    } catch (MarkupException e) {
      throw new UncheckedMarkupException(e);
    }
  }

  public void setIndenting(boolean indenting)
  {
    try {
      options.j(indenting);
    } catch (MarkupException e) {
      throw new UncheckedMarkupException(e);
    }
  }

  public void setSkipWhitespace(boolean skip)
  {
    try {
      options.s(skip);
    } catch (MarkupException e) {
      throw new UncheckedMarkupException(e);
    }
  }

  public boolean isEnabled()
  {
    return options.N();
  }

  public String getEncoding()
  {
    return options.u_();
  }

  public void setEncoding(String encoding)
  {
    try {
      // setEncoding and setMode both call h_, the String overload here and the int overload in
      // setMode.
      options.h_(encoding);
    } catch (MarkupException e) {
      throw new UncheckedMarkupException(e);
    }
  }

  public int getMode()
  {
    return options.v_();
  }

  public void setMode(int modeListIndex)
  {
    try {
      options.h_(modeListIndex);
    } catch (MarkupException e) {
      throw new UncheckedMarkupException(e);
    }
  }

  public void setStrict(boolean strict)
  {
    try {
      options.c_(strict);
    } catch (MarkupException e) {
      throw new UncheckedMarkupException(e);
    }
  }

  public void addReference(int eventCode, String messageText, String key, String description)
  {
    try {
      // The text is passed as given; only the byte-array overload below copies its data.
      options.b(new MarkupEvent(eventCode, messageText, key, description));
    } catch (MarkupException e) {
      throw new UncheckedMarkupException(e);
    }
  }

  public void addReference(int eventCode, byte[] causeData, String key, String description)
  {
    try {
      // The array is cloned, so later changes to the caller's array don't reach the event; a null
      // array stays null.
      options.b(new MarkupEvent(eventCode, causeData != null ? causeData.clone() : null, key, description));
    } catch (MarkupException e) {
      throw new UncheckedMarkupException(e);
    }
  }

  public int getPrefixMode()
  {
    return options.J();
  }

  public String getPrefixModeName()
  {
    try {
      int mode = getPrefixMode();
      // Maps 0 to 3 onto names, for example 2 gives EXPLICIT; any other value throws a
      // MarkupException, which the surrounding try rethrows unchecked like the setters.
      switch (mode) {
        case 0:
          return "AUTOMATIC";
        case 1:
          return "IMPLICIT";
        case 2:
          return "EXPLICIT";
        case 3:
          return "NONE";
        default:
          throw new MarkupException("The Enum value '" + mode + "' is invalid.");
      }
    } catch (MarkupException e) {
      throw new UncheckedMarkupException(e);
    }
  }

  public void setPrefixMode(int mode)
  {
    try {
      // The constructor passes 3 to this same setter as its default.
      options.c(mode);
    } catch (MarkupException e) {
      throw new UncheckedMarkupException(e);
    }
  }

  public String getStringValue(String attributeUrl)
  {
    try {
      return options.aU(attributeUrl);
    } catch (MarkupException e) {
      throw new UncheckedMarkupException(e);
    }
  }

  public void setStringValue(String data)
  {
    try {
      options.c(data);
    } catch (MarkupException e) {
      throw new UncheckedMarkupException(e);
    }
  }

  public void reset()
  {
    try {
      // Any engine failure while resetting surfaces as UncheckedMarkupException.
      options.x();
    } catch (MarkupException e) {
      throw new UncheckedMarkupException(e);
    }
  }

  public void setBinaryValue(String name, byte[] value, int offset, int length)
  {
    try {
      options.a(name, value, offset, length);
    } catch (MarkupException e) {
      throw new UncheckedMarkupException(e);
    }
  }

  public void setOption(String localName, String namespaceUri)
  {
    try {
      options.a(localName, namespaceUri);
    } catch (MarkupException e) {
      throw new UncheckedMarkupException(e);
    }
  }

  public void begin()
  {
    try {
      // begin and end call Q and R on the engine; this wrapper keeps no state to check that they
      // are paired.
      options.Q();
    } catch (MarkupException e) {
      throw new UncheckedMarkupException(e);
    }
  }

  public void end()
  {
    try {
      options.R();
    } catch (MarkupException e) {
      throw new UncheckedMarkupException(e);
    }
  }

  @Override
  public void a(String name, int index, String value)
  {
    // Callbacks are forwarded only when a listener was given, otherwise they are dropped; the
    // callbacks below follow the same rule.
    if(listener != null)
    	listener.a(name, index, value);
  }

  @Override
  public void a(String name, int index, boolean[] value)
  {
    if(listener!=null)
    	listener.a(name, index, value);
  }

  @Override
  public void a(String name, byte[] binaryValue, boolean writeAsAttribute)
  {
    if(listener!=null)
    	listener.a(name, binaryValue, writeAsAttribute);
  }

  @Override
  public void b(String name, int index, String modificationType)
  {
    if(listener!=null)
    	listener.b(name, index, modificationType);
  }

  @Override
  public void c(String name, int index, String value)
  {
    if(listener!=null)
    	listener.c(name, index, value);
  }

  @Override
  public void a(String enumMemberList)
  {
    if(listener!=null)
    	listener.a(enumMemberList);
  }

  @Override
  public void a(String xmlData, byte[] binaryValue, String description, String description2, String input, boolean[] flags)
  {
    if(listener!=null)
    	listener.a(xmlData, binaryValue, description, description2, input, flags);
  }

  @Override
  public void a(String input, String encoding, String modeDescription, int[] indexes, String[] names, String[] values, String[] descriptions)
  {
    if(listener!=null)
    	listener.a(input, encoding, modeDescription, indexes, names, values, descriptions);
  }

  @Override
  public void a(String name, String symbolName)
  {
    if(listener!=null)
    	listener.a(name, symbolName);
  }

}
