/**
 * Offset derived from the screen height.
 */
interface BottomLayout
{
	/**
	 * A 320-pixel height gives 320 - 65 - 101 = 154.
	 */
	static int bottomOffset = GameCanvas.screenHeight () - 65 - 101;
}
