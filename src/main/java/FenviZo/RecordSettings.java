/*
 * Typed view over a field message with fields at indices 0 to 6. Getters read fields with defaults
 * (0 for size and offset, false for enabled), isCompressed only tests whether the compressed field
 * exists, and setters store converted values.
 */
package FenviZo;

class RecordSettings extends FieldMessage
{
	public long getSize() 
	{
		return getLong(getField(SIZE),0L);
	}
	
	public long getOffset() 
	{
		return getLong(getField(OFFSET),0L);
	}
	
	public boolean isEnabled() 
	{
		return getBoolean(getField(ENABLED),false);
	}
	
	/**
	 * Builds a new PayloadMessage on each call, filled by readFrom from the stored field.
	 */
	public PayloadMessage getPayload() 
	{
		PayloadMessage payload = new PayloadMessage();		
		payload.readFrom(getField(PAYLOAD));		
		return payload;
	}
	
	public boolean isCompressed()
	{
		return hasField(COMPRESSED);
	}

	public void setActive(boolean value) 
	{
		putField(fromBoolean(value),ACTIVE);
	}	
	public void setSize(long value) 
	{
		putField(fromLong(value),SIZE);
	}
	public void setEnabled(boolean value) {
		putField(fromBoolean(value),ENABLED);
	}
	
	public void setPayload(PayloadMessage value) {
		putField(value,PAYLOAD);
	}
	
	public void setLegacy(boolean value) {
		putField(fromBoolean(value),LEGACY);
	}
	
	/**
	 * Every new instance carries the STARTDATE tag, options 192 and legacy set to true.
	 */
	public RecordSettings() 
	{
		setTag(fromTag(STARTDATE));
		setOptions(192);
		setLegacy(true);
	}
	
	public static final long STARTDATE = 21;
	
	private static final int ACTIVE = 0;
	private static final int SIZE = 1;
	private static final int OFFSET = 2;
	private static final int ENABLED = 3;
	private static final int PAYLOAD = 4;
	private static final int LEGACY = 5;
	private static final int COMPRESSED = 6;
	
}
