/*
 * Forwards each transfer event (start, end, data, progress, logs, headers, errors, prompts) to an
 * optional EventHandler, and drops events silently when there is none. It also owns a
 * MarkupWriter, configured in the constructor with this object as its event sink and as its
 * document provider unless another is given. writeComment, writeEntry and translate pass work to
 * that writer and turn its MarkupException into UncheckedMarkupException, so callers need not
 * catch checked errors.
 */
package FenviZo;

public class StreamEventForwarder implements EventSink {
   private MarkupWriter writer = null;
   private EventHandler listener = null;
   
   public StreamEventForwarder() {
      this(null);
   }
   
   public StreamEventForwarder(EventHandler listener) {
      this(listener, null);
   }
   
   /**
    * initializing stays true only while the writer is configured and is reset afterwards; a
    * MarkupException during setup is swallowed, so construction itself never throws it.
    */
   public StreamEventForwarder(EventHandler listener, Object documentProvider) {
      this.listener = listener;
      try {
         this.writer = new MarkupWriter(this, (documentProvider != null ? documentProvider : this));
         this.writer.initializing = true;
         this.writer.setValidating(false);
         this.writer.setPrefix("");
         this.writer.setIndent(0);
         this.writer.setSuffix("");
         this.writer.setEscaping(false);
         this.writer.setMode(0);
         this.writer.setTimeout(60);
      } catch (MarkupException ex) {}
      this.writer.initializing = false;
   }
   
   /**
    * Appends a comment event to the writer.
    */
   public void writeComment(String comment) {
      try {
         this.writer.append(new MarkupEvent(comment));
      } catch (MarkupException ex) {
         throw new UncheckedMarkupException(ex);
      }
   }
   
   /**
    * Appends an entry event built from the name, the data value, the attributes and the
    * separate-line flag.
    */
   public void writeEntry(int onSeparateLine, String entryName, String dataValue, String attrs) {
      try {
         this.writer.append(new MarkupEvent(onSeparateLine, entryName, dataValue, attrs));
      } catch (MarkupException ex) {
         throw new UncheckedMarkupException(ex);
      }
   }
   
   /**
    * Returns the writer's conversion of the source text.
    */
   public String translate(String source) {
      try {
         return this.writer.convert(source);
      } catch (MarkupException ex) {
         throw new UncheckedMarkupException(ex);
      }
   }
   
   /**
    * Each on-method calls the matching handle-method with the same arguments; the accept arrays in
    * onConfirm and onVerify let the listener answer by setting them.
    */
   @Override
   public void onEnd(int code) {
      if (this.listener != null) {
         this.listener.handleEnd(code);
      }
   }
   
   @Override
   public void onError(int code, String message) {
      if (this.listener != null) {
         this.listener.handleError(code, message);
      }
   }
   
   @Override
   public void onConfirm(int code, int value, boolean[] accept) {
      if (this.listener != null) {
         this.listener.handleConfirm(code, value, accept);
      }
   }
   
   @Override
   public void onHeader(String name, String value) {
      if (this.listener != null) {
         this.listener.handleHeader(name, value);
      }
   }
   
   @Override
   public void onLog(int level, String message, String type) {
      if (this.listener != null) {
         this.listener.handleLog(level, message, type);
      }
   }
   
   @Override
   public void onProgress(int direction, long current, long total, int percent) {
      if (this.listener != null) {
         this.listener.handleProgress(direction, current, total, percent);
      }
   }
   
   @Override
   public void onVerify(byte[] data, String name, String source, String state, boolean[] accept) {
      if (this.listener != null) {
         this.listener.handleVerify(data, name, source, state, accept);
      }
   }
   
   @Override
   public void onStatus(String message) {
      if (this.listener != null) {
         this.listener.handleStatus(message);
      }
   }
   
   @Override
   public void onStart(int code) {
      if (this.listener != null) {
         this.listener.handleStart(code);
      }
   }
   
   @Override
   public void onData(int direction, long position, int length, byte[] data) {
      if (this.listener != null) {
         this.listener.handleData(direction, position, length, data);
      }
   }
}
