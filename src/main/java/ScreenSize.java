/**
 * Screen dimensions, cached when the interface is initialized.
 */
interface ScreenSize
{
	/**
	 * Read once, so later screen changes do not reach these fields.
	 */
	static int screenWidth  = GameCanvas.screenWidth ();
	static int screenHeight = GameCanvas.screenHeight ();
}
