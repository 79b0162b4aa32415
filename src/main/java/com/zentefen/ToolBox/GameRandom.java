/*
 * One shared Random serves every call; max must be positive or nextInt throws.
 */
package com.zentefen.ToolBox;

import java.util.Random;

public class GameRandom {
	private static final Random RAND = new Random();

	/** A random int from 0 up to, not including, max. */
	public static int getIntRandomZeroTo(int max) {
		return RAND.nextInt(max);
	}
}
