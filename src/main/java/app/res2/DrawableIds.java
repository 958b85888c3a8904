/*
 * Four int constants, each assigned once in a static initializer and exposed as public static
 * finals.
 */
package app.res2;

public final class DrawableIds {

    public static final int iconFirst;
    public static final int iconSecond;
    public static final int iconThird;
    public static final int iconFourth;

    static {
        iconFirst = 2130837505;
        iconSecond = 2130837506;
        iconThird = 2130837528;
        iconFourth = 2130837529;
    }
}
