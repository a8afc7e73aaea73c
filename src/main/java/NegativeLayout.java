/**
 * Negative (inset) offset constant.
 */
interface NegativeLayout
{
	/**
	 * Scaled first, then negated, so it is an inset of the scaled 10.
	 */
	static int negativeOffset = -GameCanvas.scale (10);
}
