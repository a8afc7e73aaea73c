/**
 * Screen positions derived from the screen dimensions,
 * computed once when the interface is initialized.
 */
interface PositionConstants
{
	/**
	 * Edges of a 200-by-180 box centred on the screen, plus half the width and height; several
	 * names share one value, such as leftEdgeA and rightEdgeB. On a 240x320 screen the box spans x
	 * 20 to 220 and y 70 to 250.
	 */
	static int halfWidth     = GameCanvas.screenWidth () >> 1;
	static int topOffsetA    = (GameCanvas.screenHeight () - 180) >> 1;
	static int topOffsetB    = (GameCanvas.screenWidth () - 200) >> 1;
	static int leftEdgeA     = topOffsetA;
	static int rightEdgeA    = (GameCanvas.screenWidth () + 200) >> 1;
	static int rightEdgeB    = topOffsetA;
	static int bottomEdge    = (GameCanvas.screenHeight () + 180) >> 1;
	static int leftEdgeB     = topOffsetB;
	static int leftEdgeC     = bottomEdge;
	static int rightEdgeC    = rightEdgeA;
	static int rightEdgeD    = bottomEdge;
	static int leftEdgeD     = topOffsetB;
	static int halfHeight    = GameCanvas.screenHeight () >> 1;
	static int rightEdgeE    = rightEdgeA;
}
