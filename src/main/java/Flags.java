/**
 * Global switch.
 */
final class Flags
{
	/**
	 * Public and mutable, starting at 1; any class can switch it.
	 */
	public static int enabled = 1;
}
