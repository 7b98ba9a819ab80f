/*
 * A fade whose gain eases from startLevel to endLevel, reported as type 2.
 */
package effects;

/** Gain eased from startLevel to endLevel (0..1). */
public class FadeOutSegment extends Segment {
    public float startLevel, endLevel;

    public FadeOutSegment(int start, int end, float startLevel, float endLevel) {
        super(start, end);
        this.startLevel = startLevel;
        this.endLevel = endLevel;
    }

    @Override
    public int type() {
        return 2;
    }

    @Override
    public boolean hasSameValues(Segment s) {
        // The casts cannot fail, because super returns false first unless s has exactly this
        // class.
        return super.hasSameValues(s) && ((FadeOutSegment) s).startLevel == startLevel
                && ((FadeOutSegment) s).endLevel == endLevel;
    }
}
