/*
 * Wraps a ParserEngine that is configured once in the constructor and is given this wrapper as its
 * event sink, so the engine's callbacks reach onEvent and onError and are relayed to the optional
 * handler. The owner passed to the engine defaults to the wrapper itself. process hands text to
 * the engine and rethrows any MarkupException unchecked.
 */
package FenviZo;

public class ParserWrapper implements ParseEvents {
  private ParserEngine engine = null;
  private ParseEventHandler listener = null;

  public ParserWrapper() {
    this(null);
  }

  public ParserWrapper(ParseEventHandler handler) {
    this(handler, null);
  }

  public ParserWrapper(ParseEventHandler handler, Object owner) {
    listener = handler;
    try {
      engine = new ParserEngine(this, (owner != null) ? owner : this);
      // initializing stays true only while the engine is configured. It is cleared even when a
      // configuration call fails.
      engine.initializing = true;
      engine.e(false);
      engine.c("");
      engine.a(88);
      engine.e("");
      engine.a("");
      engine.d("");
      engine.i(60);
      engine.b("");
      engine.b(false);
    } catch(MarkupException e) {
      // configuration errors are ignored
    }
    engine.initializing = false;
  }

  public String process(String s) {
    try {
      return engine.aU(s);
    } catch(MarkupException e) {
      throw new UncheckedMarkupException(e);
    }
  }

  @Override
  public void onEvent(int i, String s) {
    // With no handler, events and errors are dropped.
    if(listener != null)
      listener.a(i, s);
  }

  @Override
  public void onEvent(int i, String s, String s1) {
    if(listener != null)
      listener.a(i, s, s1);
  }

  @Override
  public void onError(int i, String s) {
    if(listener != null)
      listener.b(i, s);
  }
}
