/**
 * Gathers layout sizes as interface constants, most passed through BaseCanvas.scale and others
 * taken from the screen size. Every value is computed once, when the interface is first
 * initialized, so each one reflects the screen size reported at that moment. Implementing classes
 * such as BattleField use these names directly, without qualification.
 */
interface LayoutMetrics
{
	static final int midHeight = BaseCanvas.getScreenHeight() >> 1;
	
	/**
	 * The 90 is added in raw pixels, not through scale, like the 40 in midHeightPlus40.
	 */
	static final int midHeightPlus90 = (BaseCanvas.getScreenHeight() >> 1) + 90;
	        
	static final int width375 = BaseCanvas.scale(375);
	static final int width525 = BaseCanvas.scale(525);
	static final int width90 = BaseCanvas.scale(90);
	static final int width120 = BaseCanvas.scale(120);
	static final int width180 = BaseCanvas.scale(180);
	
	static final int screenWidth = BaseCanvas.getScreenWidth();
	static final int screenHeight = BaseCanvas.getScreenHeight();
	
	// screen size in 24-pixel tiles, plus a margin
	static final int columnCount = (screenWidth + 24 - 1) / 24 + 2;
	/**
	 * Ceiling division: a 320-pixel height gives (320 + 23) / 24 = 14 rows, and adding 4 makes 18.
	 */
	static final int rowCount = (screenHeight + 24 - 1) / 24 + 4;
	
	
	static final int size24 = BaseCanvas.scale(24);
	static final int size30 = BaseCanvas.scale(30);
	
	static final int bottomY = BaseCanvas.getScreenWidth() - 20;
	 
	static final int midHeightPlus40 = (BaseCanvas.getScreenHeight() >> 1) + 40;
	
	static final int size52 = BaseCanvas.scale(52);
	static final int size30b = BaseCanvas.scale(30);
	
	static final int size22 = BaseCanvas.scale(22);
	
	static final int size15 = BaseCanvas.scale(15);
	static final int zeroOffset = BaseCanvas.scale(0);
	
	static final int minusThree = BaseCanvas.scale(-3);
	
	static final int size7 = BaseCanvas.scale(7);
	static final int size3 = BaseCanvas.scale(3);

	
	static final int size127 = BaseCanvas.scale(127);
	static final int size9 = BaseCanvas.scale(9);
	static final int size300 = BaseCanvas.scale(300);
	static final int size70 = BaseCanvas.scale(70);
	
	static final int size22b = BaseCanvas.scale(22);
	
	static final int size48 = BaseCanvas.scale(48);
	static final int size150 = BaseCanvas.scale(150);
	static final int size1200 = BaseCanvas.scale(1200);
	static final int size1050 = BaseCanvas.scale(1050);
	
	static final int size75 = BaseCanvas.scale(75);
	
	static final int size75b = BaseCanvas.scale(75);
	
	static final int size150b = BaseCanvas.scale(150);

	static final int size375b = BaseCanvas.scale(375);

	static final int size22c = BaseCanvas.scale(22);
	static final int size60 = BaseCanvas.scale(60);
	static final int size45= BaseCanvas.scale(45);
	
	/**
	 * The scaled 10 is negated after scaling, so this equals the negative of scale(10).
	 */
	static final int negativeTen = -BaseCanvas.scale(10);
	
	static final int size60b = BaseCanvas.scale(60);
	
	static final int size15b = BaseCanvas.scale(15);
	
	static final int size60c = BaseCanvas.scale(60);

	static final int size30c = BaseCanvas.scale(30);

	static final int size225 = BaseCanvas.scale(225);

	static final int size112 = BaseCanvas.scale(112);

	static final int size52b = BaseCanvas.scale(52);

}
