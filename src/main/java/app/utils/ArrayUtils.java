/*
 * Static array helpers: in-place partitioning of boxed chars by inclusive ranges, a Fisher-Yates
 * shuffle, and element swaps.
 */
package app.utils;

import java.util.Random;

public final class ArrayUtils {
	/**
	 * Moves each element from offset onward that falls in range to the front of that tail, and
	 * returns the first index past them; e.g. ['a','1','b'] with a-z from 0 becomes ['a','b','1']
	 * and returns 2. Elements must not be null, since they are unboxed.
	 */
	public static int partitionChars(char[] range, Character[] array, int offset) {
		int free = offset;

		for (int i = offset; i < array.length; i++) {
			char c = array[i];
			if (inRange(c, range)) {
				swapChars(array, free, i);
				free++;
			}
		}

		return free;
	}
	
	public static int partitionCharRanges(char[][] ranges, Character[] array, int offset) {
		int free = offset;

		for (int i = offset; i < array.length; i++) {
			char c = array[i];
			if (inAnyRange(c, ranges)) {
				swapChars(array, free, i);
				free++;
			}
		}

		return free;
	}
	
	private static boolean inRange(char c, char[] range) {
		return c >= range[0] && c <= range[1];
	}
	
	private static boolean inAnyRange(char c, char[]... ranges) {
		for (char[] range : ranges) {
			if (inRange(c, range)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Fisher-Yates shuffle of the array in place, using the provided Random instance.
	 */
	public static void shuffle(int[] array, Random random) {
		// j ranges over 0..i-1 inclusive, so an element may stay where it is.
		for (int i = array.length; i > 1; i--) {
			int j = random.nextInt(i);
			swapInts(array, i - 1, j);
		}
	}
	
	public static void swapInts(int[] array, int i1, int i2) {
		int temp = array[i1];
		array[i1] = array[i2];
		array[i2] = temp;
	}
	
	public static void swapChars(Character[] array, int i1, int i2) {
		Character temp = array[i1];
		array[i1] = array[i2];
		array[i2] = temp;
	}
}
