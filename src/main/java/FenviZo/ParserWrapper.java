package FenviZo;

public class ParserWrapper implements ParseEvents {
  private ParserEngine engine = null;
  private ParseEventHandler listener = null;

  public ParserWrapper() {
    this((ParseEventHandler)null);
  }

  public ParserWrapper(ParseEventHandler parseeventhandler) {
    this(parseeventhandler, null);
  }

  /**
   * When no object is given, the wrapper itself is passed to the engine.
   */
  public ParserWrapper(ParseEventHandler parseeventhandler, Object obj) {
    listener = parseeventhandler;
    try {
      engine = new ParserEngine(this, (obj != null) ? obj : this);
      // bW stays true only while the engine is configured. It is cleared even when a configuration
      // call fails.
      engine.bW = true;
      engine.e(false);
      engine.c("");
      engine.a(88);
      engine.e("");
      engine.a("");
      engine.d("");
      engine.i(60);
      engine.b("");
      engine.b(false);
    } catch(MarkupException markupexception) {
      // configuration errors are ignored
    }
    engine.bW = false;
  }

  public String process(String s) {
    try {
      return engine.aU(s);
    } catch(MarkupException parseexception) {
      // Parse errors are rethrown unchecked.
      throw new UncheckedMarkupException(parseexception);
    }
  }

  @Override
  public void onEvent(int i, String s) {
    // Events are dropped when there is no listener.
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
