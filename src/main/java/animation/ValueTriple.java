/*
 * Immutable holder pairing an int type tag with a start and an end float.
 */
package animation;

public class ValueTriple {
    public final int type;

    public final float start;
    public final float end;

    public ValueTriple(int type, float start, float end) {
        this.type = type;
        this.start = start;
        this.end = end;
    }
}
