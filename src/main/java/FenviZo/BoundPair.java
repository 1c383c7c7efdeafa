package FenviZo;

/**
 * Utility class that holds a pair of objects.
 */
public class BoundPair extends PairBase
{
	// Constructors.
	/**
	 * Creates a new instance of the BoundPair class.
	 * @param first An object in the pair.
	 * @param second Another object in the pair.
	 */
	
	public BoundPair(Object first, Object second)
	{
		// Both objects are passed on as given, with 0 as the third PairBase argument.
		super(first, second, 0);
	}
}
