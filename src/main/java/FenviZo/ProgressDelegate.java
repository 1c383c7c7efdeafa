/*
 * Wraps a ProgressProcessor and relays its ProgressEvents callbacks to an optional
 * ProgressListener. The processor receives this delegate as its event sink. It also receives the
 * delegate as its bridging object unless one is supplied. While initializing is true, the
 * constructor disables the processor and turns off strict and validating modes, then clears the
 * flag. readField reads a processor property. Events arriving while no listener is set are
 * dropped.
 */
package FenviZo;

public class ProgressDelegate implements ProgressEvents
{
	private ProgressProcessor client = null;
	private ProgressListener listener = null;
	/**
	 * With no listener, every event callback does nothing.
	 */
	public ProgressDelegate() { this(null); }
	public ProgressDelegate(ProgressListener listener)
	{
		this(listener, null);
	}
	public ProgressDelegate(ProgressListener listener, Object userBridgingObj)
	{
		this.listener = listener;
		try
		{
			this.client = new ProgressProcessor(this, userBridgingObj == null ? this : userBridgingObj);
			this.client.initializing = true;
			this.client.setEnabled(false);
			this.client.setStrict(false);
			this.client.setValidating(false);
		}
		catch(ProcessException e) {}
		this.client.initializing = false;
	}
	public String readField(String name)
	{
		try
		{
			return this.client.getProperty(name);
		}
		catch(ProcessException e)
		{
			// The checked ProcessException is rethrown as UncheckedMarkupException, so callers
			// need no throws clause.
			throw new UncheckedMarkupException(e);
		}
	}
	// Implementation of ProgressEvents: These methods simply call through to corresponding methods of the handler specified in the ctor...
	@Override public void onRecordEvent(String fields, String names, int events, String stamp) { if (this.listener != null) this.listener.onRecordEvent(fields, names, events, stamp); }
	@Override public void onFieldEvent(String names, String fields, String events) { if (this.listener != null) this.listener.onFieldEvent(names, fields, events); }
	@Override public void onDone() { if (this.listener != null) this.listener.onDone(); }
	@Override public void onSection(String message, String stamp, int errorCode, String cookies) { if (this.listener != null) this.listener.onSection(message, stamp, errorCode, cookies); }
	@Override public void onIndexedMessage(int tableId, String columnName) { if (this.listener != null) this.listener.onIndexedMessage(tableId, columnName); }
	@Override public void onPair(String dumpfile, String moduleName) { if (this.listener != null) this.listener.onPair(dumpfile, moduleName); }
	@Override public void onFullEntry(String fileName, String fileType, String metadata, String maxSize) { if (this.listener != null) this.listener.onFullEntry(fileName, fileType, metadata, maxSize); }
	@Override public void onTriple(String file1, String file2, String editCookie) { if (this.listener != null) this.listener.onTriple(file1, file2, editCookie); }
	@Override public void onMerge(String uploadUrl, String method, String successContent) { if (this.listener != null) this.listener.onMerge(uploadUrl, method, successContent); }
	@Override public void onText(String text) { if (this.listener != null) this.listener.onText(text); }
	@Override public void onRow(String rawData, String headers, String key, String lookup) { if (this.listener != null) this.listener.onRow(rawData, headers, key, lookup); }
	@Override public void onRecordFull(int columnCount, String endTag, int encoding, String indent, String schemaUrl, String schemaSql, String schemaData, int maxIdLength) { if (this.listener != null) this.listener.onRecordFull(columnCount, endTag, encoding, indent, schemaUrl, schemaSql, schemaData, maxIdLength); }
}
