/*
 * Constant-gain segment, reported as type 1.
 */
package effects;

/** Constant gain (0..1) over its range. */
public class VolumeSegment extends Segment {
    public float level;

    public VolumeSegment(int start, int end, float level) {
        super(start, end);
        this.level = level;
    }

    @Override
    public int type() {
        return 1;
    }

    @Override
    public boolean hasSameValues(Segment s) {
        // The cast is reached only after super has confirmed the class.
        return super.hasSameValues(s) && ((VolumeSegment) s).level == level;
    }
}
