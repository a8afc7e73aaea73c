/**
 * Holds a single scaled size, BaseCanvas.scale(96), for implementing classes.
 */
interface Constants
{
	static final int size96 = BaseCanvas.scale(96);
}
