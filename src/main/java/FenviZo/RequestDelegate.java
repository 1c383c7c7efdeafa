/*
 * Wraps a MarkupProcessor: it feeds the processor text or commands and relays its MarkupEvents
 * callbacks to an optional MarkupListener. The processor receives this delegate as its event sink
 * and as its bridging object unless one is supplied. While initializing is true, the constructor
 * disables the processor and sets its text, prefix, suffix, separator, encoding and other values
 * to empty strings. It sets offsets, format and maximum length to zero and the timeout to 60, then
 * clears initializing. sendText, sendCommand and readProperty rethrow ProcessException unchecked.
 * Callbacks that arrive while no listener is set are dropped.
 */
package FenviZo;

public class RequestDelegate implements MarkupEvents
{
	private MarkupProcessor client = null;
	private MarkupListener listener = null;
	/**
	 * With no listener, every event callback does nothing.
	 */
	public RequestDelegate() { this(null); }
	public RequestDelegate(MarkupListener listener) { this(listener, null); }
	public RequestDelegate(MarkupListener listener, Object userBridgingObj)
	{
		this.listener = listener;
		try
		{
			this.client = new MarkupProcessor(this, userBridgingObj == null ? this : userBridgingObj);
			this.client.initializing = true;
			this.client.setEnabled(false);
			this.client.setInputText("");
			this.client.setOutputText("");
			this.client.setInputOffset(0);
			this.client.setOutputOffset(0);
			this.client.setPrefix("");
			this.client.setSuffix("");
			this.client.setSeparator("");
			this.client.setFormat(0);
			this.client.setTimeout(60);
			this.client.setMaxLength(0L);
			this.client.setEncoding("");
			this.client.setOther("");
		}
		catch(ProcessException e) {}
		this.client.initializing = false;
	}
	public void sendText(String text)
	{
		try
		{
			// The whole text goes to the processor as a single MarkupEvent.
			this.client.process(new MarkupEvent(text));
		}
		catch(ProcessException e)
		{
			throw new UncheckedMarkupException(e);
		}
	}
	public void sendCommand(int commandType, String command, String niceLabel, String technicalLabel)
	{
		try
		{
			// The four arguments are passed to the MarkupEvent constructor in the order received.
			this.client.process(new MarkupEvent(commandType, command, niceLabel, technicalLabel));
		}
		catch(ProcessException e)
		{
			throw new UncheckedMarkupException(e);
		}
	}
	public String readProperty(String name)
	{
		try
		{
			return this.client.getProperty(name);
		}
		catch(ProcessException e)
		{
			throw new UncheckedMarkupException(e);
		}
	}
	// Implementation of MarkupEvents: These methods simply call through to corresponding methods of the handler specified in the ctor...
	@Override public void onStatus(int stamp, String markupBuffer) { if (this.listener != null) this.listener.onStatus(stamp, markupBuffer); }
	@Override public void onRecord(String placeholders, int stampId, String rawText) { if (this.listener != null) this.listener.onRecord(placeholders, stampId, rawText); }
	@Override public void onWarning(int warningCode, String warningText) { if (this.listener != null) this.listener.onWarning(warningCode, warningText); }
	@Override public void onCode(int code) { if (this.listener != null) this.listener.onCode(code); }
	@Override public void onMessage(int stamp, String message) { if (this.listener != null) this.listener.onMessage(stamp, message); }
	@Override public void onPair(String name, String value) { if (this.listener != null) this.listener.onPair(name, value); }
	@Override public void onDetail(int context, String content, String auxContent) { if (this.listener != null) this.listener.onDetail(context, content, auxContent); }
	@Override public void onFlags(String label, boolean[] flags) { if (this.listener != null) this.listener.onFlags(label, flags); }
	@Override public void onEntry(String filename, String fileType, String extra, String meta, String fullpath, boolean directory) { if (this.listener != null) this.listener.onEntry(filename, fileType, extra, meta, fullpath, directory); }
	@Override public void onBlock(byte[] content, String filename, String url, String xmlTag, boolean[] flags) { if (this.listener != null) this.listener.onBlock(content, filename, url, xmlTag, flags); }
	@Override public void onText(String text) { if (this.listener != null) this.listener.onText(text); }
	@Override public void onIndex(int index) { if (this.listener != null) this.listener.onIndex(index); }
	@Override public void onNamed(String name, int index, String value) { if (this.listener != null) this.listener.onNamed(name, index, value); }
	@Override public void onBinary(int size, long modifiedTime, int binaryLen, byte[] data) { if (this.listener != null) this.listener.onBinary(size, modifiedTime, binaryLen, data); }
}
