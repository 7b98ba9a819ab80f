package effects;

/** Removes its range from the timeline. */
public class CutSegment extends Segment {
    public CutSegment(int start, int end) {
        super(start, end);
    }

    @Override
    public int type() {
        return 4;
    }
}
