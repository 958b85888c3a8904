/*
 * Two int constants, each set once in a static initializer.
 */
package app.res2;

public final class ViewIds {

    public static final int viewIdFirst;
    public static final int viewIdSecond;

    static {
        viewIdFirst = 2131361794;
        viewIdSecond = 2131361813;
    }
}
