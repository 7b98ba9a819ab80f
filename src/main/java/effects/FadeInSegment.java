/*
 * A fade whose gain eases from startLevel to endLevel, reported as type 0.
 */
package effects;

/** Gain eased from startLevel to endLevel (0..1). */
public class FadeInSegment extends Segment {
    public float startLevel, endLevel;

    public FadeInSegment(int start, int end, float startLevel, float endLevel) {
        super(start, end);
        this.startLevel = startLevel;
        this.endLevel = endLevel;
    }

    @Override
    public int type() {
        return 0;
    }

    @Override
    public boolean hasSameValues(Segment s) {
        // The casts cannot fail, because super returns false first unless s has exactly this
        // class.
        return super.hasSameValues(s) && ((FadeInSegment) s).startLevel == startLevel
                && ((FadeInSegment) s).endLevel == endLevel;
    }
}
