/*
 * Holds an attribute id array and named positions into it.
 */
package app.res;

/**
 * Attribute ids of a styleable and indexes into it.
 */
public final class StyleableIds {
  /**
   * Order matters: attrIndex8 through attrIndex13 pick positions 8 to 13 of this array, so
   * reordering it changes what each index selects.
   */
  public static final int[] attrIds =
          new int[] { 16842766, 2130968649, 2130968650, 2130968669, 2130968889,
                  2130968904, 2130968932, 2130968933, 2130968934, 2130968935, 2130968936, 2130968937,
                  2130968938, 2130968939, 2130968994, 2130969010, 2130969197, 2130969307, 2130969324,
                  2130969342, 2130969345, 2130969353, 2130969537 };

  public static final int attrIndex8 = 8;

  public static final int attrIndex9 = 9;

  public static final int attrIndex10 = 10;

  public static final int attrIndex11 = 11;

  public static final int attrIndex12 = 12;

  public static final int attrIndex13 = 13;
}
