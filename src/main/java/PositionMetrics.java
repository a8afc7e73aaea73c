/**
 * Defines anchor points around the screen centre, 300 pixels wide and 270 tall, with the slot
 * constants reusing those values.
 */
interface PositionMetrics
{
	static final int centerX = BaseCanvas.getScreenWidth() >> 1;
	/**
	 * Subtraction binds tighter than the shift, so this is (height - 270) / 2, which is 25 on a
	 * 320-pixel height.
	 */
	static final int topY270 = BaseCanvas.getScreenHeight()-270 >> 1;
	static final int leftX300 = BaseCanvas.getScreenWidth()-300 >> 1;
	static final int slotAX = topY270;
	static final int rightX300 = BaseCanvas.getScreenWidth()+300 >> 1;
	static final int slotBX = topY270;
	static final int bottomY270 = BaseCanvas.getScreenHeight()+270 >> 1;
	static final int slotCX = leftX300;
	static final int slotDX = bottomY270;
	static final int slotEX = rightX300;
	static final int slotFX = bottomY270;
	static final int slotGX = leftX300;
	static final int centerY = BaseCanvas.getScreenHeight() >> 1;
	static final int slotHX = rightX300;
	
}
