/**
 * Holds one global thread count, set to 3 when the class initializes.
 */
final class Config
{
	public static int threadCount;
	
	static 
	{
		threadCount = 3;
	}
}
