/*
 * Owns a CommandProcessor set up in mode 2 with an empty key, IV, salt and key password and hex
 * output off, and exposes its invoke result through decrypt. Error callbacks from the processor
 * are forwarded to an optional CryptoEventSink. The initializing flag brackets the setup calls,
 * and a MarkupException raised during setup is swallowed.
 */
package FenviZo;

public class RequestHandler implements CryptoListener {
   private CommandProcessor client = null;
   private CryptoEventSink handler = null;

   public RequestHandler() {
      this(null);
   }

   public RequestHandler(CryptoEventSink handler) {
      this(handler, null);
   }

   public RequestHandler(CryptoEventSink handler, Object owner) {
      this.handler = handler;

      try {
         this.client = new CommandProcessor(this, owner == null? this : owner);
         this.client.initializing = true;
         this.client.setEnabled(false);
         this.client.setMode(2);
         this.client.setKey(new byte[0]);
         this.client.setIv(new byte[0]);
         this.client.setKeyPassword("");
         this.client.setSalt(new byte[0]);
         this.client.setUseHex(false);
      } catch (MarkupException e) {
      }

      this.client.initializing = false;
   }

   public String decrypt(String text) {
      try {
         // The checked MarkupException is rethrown as UncheckedMarkupException, so callers need
         // not declare it.
         return this.client.invoke(text);
      } catch (MarkupException e) {
         throw new UncheckedMarkupException(e);
      }
   }

   @Override
   public void onError(int code, String message) {
      if(this.handler != null) {
         this.handler.onError(code, message);
      }

   }
}
