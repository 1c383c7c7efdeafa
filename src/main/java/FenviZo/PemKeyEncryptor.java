/*
 * Wraps a PemKeyEngine: the constructor applies a fixed set of defaults, and the event callbacks
 * the engine makes on this object are forwarded to an optional listener. The engine gets this
 * wrapper as its event sink, and also as owner when none is passed.
 */
package FenviZo;

public class PemKeyEncryptor implements PemKeyEncryptorEvents
{
  private PemKeyEngine engine = null;
  private PemKeyEncryptorListener listener = null;

  public PemKeyEncryptor()
  {
    this(null);
  }

  public PemKeyEncryptor(PemKeyEncryptorListener listener)
  {
    this(listener, null);
  }

  public PemKeyEncryptor(PemKeyEncryptorListener listener, Object owner)
  {
    this.listener = listener;

    try {
      engine = new PemKeyEngine(this, owner == null ? this : owner);
      // initializing stays true only while the defaults are applied. It is set back to false even
      // when a setter throws.
      engine.initializing = true;
      engine.e(false);
      engine.a(false);
      engine.a(new byte[0]);
      engine.f(false);
      engine.a("3DES");
      engine.a(1);
      engine.g("");
      engine.b(new byte[0]);
      engine.h("");
      engine.f("PEM");
      engine.b("SHA256");
      engine.c(false);
      engine.b(false);
    } catch (MarkupException ignored) {
    }
    // A MarkupException from any default setter is swallowed, so the defaults after the failing
    // one are not applied.
    engine.initializing = false;
  }

  public String getStringValue(String name)
  {
    try {
      // The checked MarkupException is rethrown as UncheckedMarkupException, so callers need no
      // throws clause.
      return engine.aU(name);
    } catch (MarkupException e) {
      throw new UncheckedMarkupException(e);
    }
  }

  @Override
  public void a(int code, String value)
  {
    // Events are dropped when no listener was supplied; the other callbacks below follow the same
    // rule.
    if(listener != null)
    	listener.a(code, value);
  }

  @Override
  public void a(int code, String value, String description)
  {
    if(listener != null)
    	listener.a(code, value, description);
  }

  @Override
  public void a(String messageType, String xmlData, String name, String description)
  {
    if(listener != null)
    	listener.a(messageType, xmlData, name, description);
  }

  @Override
  public void a(String messageType, String xmlData, String dictionaryName, byte[] body)
  {
    if(listener != null)
    	listener.a(messageType, xmlData, dictionaryName, body);
  }
}
