/*
 * Converts between whole numbers and 16.16 fixed-point values, multiplies and divides through long
 * intermediates, and takes integer square roots bit by bit. The constants are built at class load
 * from fromInt and ratio, and aliases such as SPACING read earlier constants, so declaration order
 * matters.
 */
package unnamed;

// Helpers for 16.16 fixed-point arithmetic.
public class FixedMath {

	public static final int ONE = fromInt(1);
	public static final int TWO = fromInt(2);
	public static final int THREE = fromInt(3);
	public static final int FIVE = fromInt(5);
	public static final int TEN = fromInt(10);
	public static final int HUNDRED = fromInt(100);
	public static final int TWENTY = fromInt(20);
	public static final int MAX_BYTE = fromInt(255);
	public static final int FORTY_FIVE = fromInt(45);
	public static final int FIFTY = fromInt(50);
	public static final int EIGHTY = fromInt(80);
	public static final int NINETY = fromInt(90);
	public static final int ONE_THIRTY_FIVE = fromInt(135);
	public static final int ONE_EIGHTY = fromInt(180);
	public static final int TWO_TWENTY_FIVE = fromInt(225);
	public static final int TWO_SEVENTY = fromInt(270);
	public static final int THREE_FIFTEEN = fromInt(315);
	public static final int THREE_SIXTY = fromInt(360);
	public static final int HALF = ratio(1, 2);
	public static final int THIRD = ratio(1, 3);
	public static final int QUARTER = ratio(1, 4);
	public static final int FOUR_FIFTHS = ratio(8, 10);
	public static final int ONE_TWENTIETH = ratio(1, 20);
	public static final int NINETEEN_TWENTIETHS = ratio(19, 20);
	public static final int FIFTH = ratio(1, 5);
	public static final int TENTH = ratio(1, 10);
	public static final int HUNDREDTH = ratio(1, 100);
	public static final int THOUSANDTH = ratio(1, 1000);
	public static final int TWO_THIRDS = ratio(2, 3);
	public static final int THREE_QUARTERS = ratio(3, 4);
	public static final int THREE_FIFTHS = ratio(3, 5);
	public static final int ONE_AND_HALF = ratio(3, 2);
	public static final int FIVE_QUARTERS = ratio(5, 4);
	public static final int NINE_TENTHS = ratio(9, 10);
	public static final int SPACING = TWENTY;
	public static final int CHASE_RATIO = ONE;
	public static final int RETREAT_RATIO = TWO;
	public static final int BOUNCE_X = HUNDRED;
	public static final int BOUNCE_Y = HUNDRED;
	public static final int MID_SPEED = FORTY_FIVE;
	public static final int SCREEN_SCALE = HALF;
	public static int[] SIN_TABLE = new int[360];
	public static int[] COS_TABLE = new int[360];

	/**
	 * The arithmetic shift rounds toward negative infinity, so -2.5 (-163840) gives -3.
	 */
	public static int getInt(int value) {
		return value >> 16;
	}

	public static int fromInt(int value) {
		return value << 16;
	}

	/**
	 * The numerator is shifted as an int, so it must stay within ±32767; the division truncates,
	 * so THIRD is 21845.
	 */
	public static int ratio(int numerator, int denominator) {
		int shifted = numerator << 16;
		return shifted / denominator;
	}

	/**
	 * Scales value by numerator/denominator: scaleRatio(3, 4, 10) gives 7.5, stored as 491520.
	 */
	public static int scaleRatio(int numerator, int denominator, int value) {
		int converted = fromInt(value);
		int computedRatio = ratio(numerator, denominator);
		return multiplyFixed(computedRatio, converted);
	}

	/**
	 * The product is formed in 64 bits before the 16 fraction bits are dropped: HALF times
	 * fromInt(6) gives 196608, which is 3.0.
	 */
	public static int multiplyFixed(long a, long b) {
		long product = a * b;
		return (int) (product >> 16);
	}

	/**
	 * Widening before the shift keeps the numerator's high bits; a zero denominator throws
	 * ArithmeticException.
	 */
	public static int divideFixed(int numerator, int denominator) {
		long shifted = ((long) numerator) << 16;
		return (int) (shifted / denominator);
	}

	/**
	 * The input's fraction is dropped first, so the result is the whole root of the integer part:
	 * fromInt(10) yields fromInt(3).
	 */
	public static int sqrtFixed(int value) {
		int num = value >> 16;
		long res = 0L;
		long bit = 72057594037927936L;
		while (bit != 0L) {
			long sum = res + bit;
			res >>= 1;
			if (sum <= num) {
				num = (int) (num - sum);
				res += bit;
			}
			bit >>= 2;
		}
		return (int) (res << 16);
	}

	/**
	 * Floor of the square root of a plain int, so 10 gives 3; a negative input leaves res at 0.
	 */
	public static int intSqrt(int value) {
		long res = 0L;
		long bit = 1L << 28;
		int num = value;
		while (bit != 0L) {
			long sum = res + bit;
			res >>= 1;
			if (sum <= num) {
				num = (int) (num - sum);
				res += bit;
			}
			bit >>= 2;
		}
		return (int) Math.abs(res);
	}

	public static int distance(long dx, long dy) {
		// The addition binds before the last shift, so the squares are summed in fixed point and
		// then cut to whole units; dx 3.0 and dy 4.0 give 25, root 5, returned as fromInt(5).
		long sumSquares = (dx * dx >> 16) + (dy * dy >> 16) >> 16;
		long res = 0L;
		long bit = 1L << 28;
		long num = sumSquares;
		while (bit != 0L) {
			long sum = res + bit;
			res >>= 1;
			if (sum <= num) {
				num -= sum;
				res += bit;
			}
			bit >>= 2;
		}
		int rawResult = (int) Math.abs(res);
		return fromInt(rawResult);
	}
}
