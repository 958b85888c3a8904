/*
 * Generates random passwords with SecureRandom from up to four character classes (A-Z, a-z, 0-9
 * and four ASCII punctuation ranges), minus any omitted characters. generate first builds the
 * combined pool. It then places one character of each selected class at a random free slot and
 * fills the remaining slots from the combined pool. For smart passwords it also groups the
 * characters by class in a random class order. Pools are cached in fields on first use and reused
 * until reset(), so a new set of flags or exclusions needs reset() first.
 */
package app.utils;

import android.annotation.SuppressLint;

import java.security.SecureRandom;
import java.util.Arrays;

public class PasswordGenerator {
  static final char[] UPPER_RANGE = {'A', 'Z'};
  static final char[] LOWER_RANGE = {'a', 'z'};
  static final char[] DIGIT_RANGE = {'0', '9'};
  
  /**
   * Inclusive code-point ranges that cover the printable ASCII characters other than space,
   * letters and digits.
   */
  static final char[][] SYMBOL_RANGES = 
  {
    {33, 47}, // ! to / 
    {58, 64}, // : to @
    {91, 96}, // [ to `
    {123, 126}, // { to ~
  };

  private char[] upperChars;
  private char[] lowerChars;
  private char[] digitChars;
  private char[] symbolChars;
  private char[] allChars;
  private final SecureRandom random = new SecureRandom();

  /**
   * Returns without change when the pool is empty or no slot is free; otherwise it probes forward
   * from a random index, wrapping at the end, until it finds a null slot.
   */
  private void placeRandomly(char[] chars, Character[] buffer) {
    if (chars.length == 0 || !Arrays.asList(buffer).contains(null)) return;
    int bufferLength = buffer.length;
    int pos = random.nextInt(bufferLength);
    while (buffer[pos] != null) {
      pos++;
      pos = pos%bufferLength;
    }
    
    buffer[pos] = randomChar(chars);
  }

  /**
   * Includes both bounds; e.g. DIGIT_RANGE with "01" excluded yields "23456789".
   */
  char[] charsInRange(char[] range, String excludedChars) {
    char lowerBound = range[0];
    char upperBound = range[1];
    boolean hasExclusions = (excludedChars.length() > 0); 
    
    StringBuilder buffer = new StringBuilder();
    for (char i = lowerBound; i <= upperBound; i++) {
      if (hasExclusions == true) {
        if (excludedChars.indexOf(i) == -1) {
          buffer.append(i);
        }
      }
      else {
        buffer.append(i);
      }
    }
    
    return buffer.toString().toCharArray();
  }

  private char randomChar(char[] pool) {
    return pool[random.nextInt(pool.length)];
  }

  private char[] getUpperChars(String excludeChars) {
    if (this.upperChars == null) {
      this.upperChars = charsInRange(UPPER_RANGE, excludeChars);
    }

    return this.upperChars;
  }

  private char[] getLowerChars(String excludeChars) {
    if (this.lowerChars == null) {
      this.lowerChars = charsInRange(LOWER_RANGE, excludeChars);
    }

    return this.lowerChars;
  }

  private char[] getDigitChars(String excludeChars) {
    if (this.digitChars == null) {
      this.digitChars = charsInRange(DIGIT_RANGE, excludeChars);
    }

    return this.digitChars;
  }

  private char[] getSymbolChars(String excludeChars) {
    if (this.symbolChars == null) {
      StringBuilder sb = new StringBuilder();
      for (char[] symbolRange : SYMBOL_RANGES) {
        sb.append(charsInRange(symbolRange, excludeChars));
      }
      this.symbolChars = sb.toString().toCharArray();
    }

    return this.symbolChars;
  }

  /**
   * Reorders slots in place so each class forms one contiguous block, with the block order
   * shuffled; e.g. the order digit, upper, lower, symbol turns "aB3!" into "3Ba!".
   */
  private Character[] shuffleSlots(Character[] slots) {
    final int TOTAL_INDICES = 4;
    final int UPPER_IND = 0;
    final int LOWER_IND = 1;
    final int DIGIT_IND = 2;
    final int SYMBOL_IND = 3;

    int[] shuffledIndices = new int[TOTAL_INDICES];
    shuffledIndices[0] = UPPER_IND;
    shuffledIndices[1] = LOWER_IND;
    shuffledIndices[2] = DIGIT_IND;
    shuffledIndices[3] = SYMBOL_IND;
    
    ArrayUtils.shuffle(shuffledIndices, random);
    int offset = 0;
    for (int i = 0; i < TOTAL_INDICES; i++) {
      int toDo = shuffledIndices[i];
      switch (toDo) {
        case UPPER_IND: offset = ArrayUtils.partitionChars(UPPER_RANGE, slots, offset); break;
        case LOWER_IND: offset = ArrayUtils.partitionChars(LOWER_RANGE, slots, offset); break;
        case DIGIT_IND: offset = ArrayUtils.partitionChars(DIGIT_RANGE, slots, offset); break;
        case SYMBOL_IND: offset = ArrayUtils.partitionCharRanges(SYMBOL_RANGES, slots, offset); break;
        default:
          throw new IllegalStateException("Invalid index");
      }
    }

    return slots;
  }

  @SuppressLint("TrulyRandom")
  public PasswordGenerator() {}

  public CharSequence generate(int length, boolean useUpper, boolean useLower, boolean useDigits, boolean useSymbols, boolean smartPassword, String omittedChars) {
    String excludeChars = null == omittedChars ? "" : omittedChars;
    
    char[] selectedChars = getAllChars(useUpper, useLower, useDigits, useSymbols, excludeChars);
    // Empty when no class is selected or when exclusions remove every candidate.
    if (selectedChars.length == 0) return "";
    
    // Slots start null, and null marks a free slot for placeRandomly and the fill loop; a length
    // of 0 yields an empty result.
    Character[] resultBuffer = new Character[length];

    // Guarantees one character per selected class when length allows; with length 2 and all four
    // classes on, only the first two classes placed get a slot.
    if (useUpper) {
      placeRandomly(getUpperChars(excludeChars), resultBuffer);
    }

    if (useLower) {
      placeRandomly(getLowerChars(excludeChars), resultBuffer);
    }

    if (useDigits) {
      placeRandomly(getDigitChars(excludeChars), resultBuffer);
    }

    if (useSymbols) {
      placeRandomly(getSymbolChars(excludeChars), resultBuffer);
    }

    for (int i = 0; i < length; i++) {
      if (resultBuffer[i] == null) {
        resultBuffer[i] = randomChar(selectedChars);
      }
    }

    if (smartPassword) {
      resultBuffer = shuffleSlots(resultBuffer);
    }

    StringBuilder finalResultBuffer = new StringBuilder();
    for (Character c : resultBuffer) {
      finalResultBuffer.append(c);
    }

    return finalResultBuffer.toString();
  }

  private char[] getAllChars(boolean useUpper, boolean useLower, boolean useDigits, boolean useSymbols, String excludeChars) {
    // Built once from the flags of the first call; later calls get the cached pool whatever flags
    // they pass.
    if (this.allChars == null) {
      StringBuilder allChars = new StringBuilder();
      if (useUpper) allChars.append(getUpperChars(excludeChars));
      if (useLower) allChars.append(getLowerChars(excludeChars));
      if (useDigits) allChars.append(getDigitChars(excludeChars));
      if (useSymbols) allChars.append(getSymbolChars(excludeChars));
      this.allChars = allChars.toString().toCharArray();
    }

    return this.allChars;
  }

  /**
   * Clears every cached pool so the next generate rebuilds them from its own flags and exclusions.
   */
  public void reset() {
    this.upperChars = null;
    this.lowerChars = null;
    this.digitChars = null;
    this.symbolChars = null;
    this.allChars = null;
  }
}
