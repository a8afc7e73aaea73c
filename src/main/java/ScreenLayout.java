/**
 * Holds fixed base coordinates as interface constants, so they are implicitly public, static and
 * final: named x and y values, a table of point groups built partly from them, and a short list of
 * extra points, each point being an {x, y} pair.
 */
interface ScreenLayout {

	// unscaled base coordinates
	int originX = 160,
			rightEdge = 220,
			midY = 210,
			lowerY = 214,
			farRight = 265,
			centerX = 225,
			bottomEdge = 292,
			topY = 212;

	/**
	 * Thirteen groups of {x, y} pairs holding two to six points each; the offsets are resolved at
	 * compile time, for example rightEdge - 87 = 133, midY - 103 = 107 and centerX - 200 = 25.
	 */
	int[][][] layoutPoints = {
			{ { 159, 116 }, { 44, 116 }, { 274, 116 }, { originX, lowerY }, { 26, 26 } },
			{ { originX, 50 }, { originX, 80 }, { originX, 110 }, { originX, 140 }, { originX, 170 } },
			{ { originX, 70 }, { originX, 112 }, { originX, 154 }, { originX, 196 } },
			{ { originX, 70 }, { originX, 112 } },
			{ { originX, 70 }, { originX, 112 }, { originX, 154 }, { originX, 196 } },
			{ { originX, 50 }, { originX, 80 }, { originX, 110 }, { originX, 140 }, { originX, 170 } },
			{ { rightEdge + 25, 75 }, { rightEdge - 87, midY - 103 } },
			{ { originX, 100 }, { originX, 160 } },
			{ { originX, 50 }, { originX, 80 }, { originX, 110 }, { originX, 140 }, { originX, 170 } },
			{ { originX, 50 }, { originX, 80 }, { originX, 110 }, { originX, 140 }, { originX, 170 }, { originX, 200 } },
			{ { originX, 50 }, { originX, 80 }, { originX, 110 }, { originX, 140 }, { originX, 170 } },
			{ { originX - 80, 118 }, { originX + 80, 118 } },
			{ { originX + 60, 150 }, { originX - 60, 150 }, { centerX - 200, lowerY } }
	};

	/**
	 * Four literal {x, y} pairs that depend on none of the named values; final fixes only the
	 * array reference, not its elements.
	 */
	int[][] cornerPoints = { { 46, 194 }, { 288, 161 }, { 260, 212 }, { 305, 15 } };
}
