/*
 * Supplies a fixed pair of strings through ValuePairSource; the constructor sets both and the
 * final fields keep them unchanged.
 */
package FenviZo;

public class DefaultValuePair implements ValuePairSource
{
	private final String first;
	private final String second;
	
	public DefaultValuePair()
	{
		first = "ghp8qb0sBl7I1OqA6CmlCv5KNhdF2N5jdn7anlWALJLBPTGfzIFRsYqBOpS0vEDZ";
		second = "niEb99cVZq5T7hlbMH42jmmLPO2AHnL3FaX8SO6uXdkqO1CPwRKG2O4gGXfkLakX";
	}
	@Override
	public String getFirst()
	{
		return first;
	}
	@Override
	public String getSecond()
	{
		return second;
	}
}
