/**
 * Holds one offset, the negative of BaseCanvas.scale(10).
 */
interface Offsets
{
	static final int negativeTen = -BaseCanvas.scale(10);
}
