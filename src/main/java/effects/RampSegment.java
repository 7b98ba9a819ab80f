/*
 * Type 3 segment: both ends sit at edgeLevel and ease to middleLevel.
 */
package effects;

/** Gain at edgeLevel on both ends, eased to middleLevel in between. */
public class RampSegment extends Segment {
    public float middleLevel, edgeLevel;

    public RampSegment(int start, int end, float middleLevel, float edgeLevel) {
        super(start, end);
        this.middleLevel = middleLevel;
        this.edgeLevel = edgeLevel;
    }

    @Override
    public int type() {
        return 3;
    }

    @Override
    public boolean hasSameValues(Segment s) {
        // Compared only after super has confirmed s is a RampSegment with the same range.
        return super.hasSameValues(s) && ((RampSegment) s).middleLevel == middleLevel
                && ((RampSegment) s).edgeLevel == edgeLevel;
    }
}
