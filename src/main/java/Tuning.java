/**
 * Supplies scaled sizes and counts, each one made by passing a literal to Scaler.scale.
 */
interface Tuning {

	/**
	 * These are not compile-time constants, so each is computed once, when the interface is
	 * initialized on first access to one of its fields; one and unitOne, and padTwelve and
	 * twelveAlt, get the same argument.
	 */
	int limit = Scaler.scale(225),
			stepFive = Scaler.scale(5),
			spacingEighty = Scaler.scale(80),
			spanOneTwenty = Scaler.scale(120),
			timeoutFiveHundred = Scaler.scale(500),
			padTwelve = Scaler.scale(12),
			countSix = Scaler.scale(6),
			zero = Scaler.scale(0),
			countThree = Scaler.scale(3),
			one = Scaler.scale(1),
			unitOne = Scaler.scale(1),
			offsetEightyNine = Scaler.scale(89),
			fiftyFour = Scaler.scale(54),
			nineteen = Scaler.scale(19),
			eight = Scaler.scale(8),
			fifteen = Scaler.scale(15),
			sixty = Scaler.scale(60),
			twentyThree = Scaler.scale(23),
			hundred = Scaler.scale(100),
			thirtySix = Scaler.scale(36),
			ten = Scaler.scale(10),
			forty = Scaler.scale(40),
			twelveAlt = Scaler.scale(12);

}
