/*
 * Holds two integer id constants.
 */
package app.res;

/**
 * Raw resource ids.
 */
public final class IconIds {
  public static final int iconId = 2131230833;

  public static final int id = 2131230834;
}
