/*
 * Holds a single integer constant.
 */
package app.res;

public final class ColorIds {
  public static final int id = 2131099753;
}
