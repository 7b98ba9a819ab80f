package effects;

/**
 * An edit on the timeline, in frames. start/end are positions on the edited timeline; the trims
 * hide its ends while a neighbour is being edited. Segments sort by start.
 */
public abstract class Segment implements Comparable<Segment>, Cloneable {
    public int start, end;
    public int trimStart, trimEnd;
    public int originalStart, originalEnd;
    /** Undo group; -1 when the segment is undone on its own. */
    public int group = -1;
    public int center;
    /** The segment this one edits a copy of, the copy replacing this one, the one covering it. */
    public Segment original, replacement, coveredBy;
    public boolean collapsed;

    protected Segment(int start, int end) {
        this.originalStart = this.start = start;
        this.originalEnd = this.end = end;
    }

    /** 0 fade-in, 1 volume, 2 fade-out, 3 ramp, 4 cut. */
    public abstract int type();

    public int length() {
        return end - start;
    }

    public void setRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public void setTrim(int trimStart, int trimEnd) {
        this.trimStart = trimStart;
        this.trimEnd = trimEnd;
    }

    public int trimmedStart() {
        return start + trimStart;
    }

    public int trimmedEnd() {
        return end - trimEnd;
    }

    public int trimmedLength() {
        return trimmedEnd() - trimmedStart();
    }

    public int lowerBound() {
        return start;
    }

    public int upperBound() {
        return end;
    }

    public Segment copy() {
        try {
            return (Segment) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** Takes over the base fields of another segment, whatever its type. */
    public void copyFrom(Segment s) {
        start = s.start;
        end = s.end;
        trimStart = s.trimStart;
        trimEnd = s.trimEnd;
        originalStart = s.originalStart;
        originalEnd = s.originalEnd;
        group = s.group;
        center = s.center;
        original = s.original;
        replacement = s.replacement;
        coveredBy = s.coveredBy;
        collapsed = s.collapsed;
    }

    /** Same type and range; subclasses also compare their levels. */
    public boolean hasSameValues(Segment s) {
        return s != null && s.getClass() == getClass() && s.start == start && s.end == end;
    }

    @Override
    public int compareTo(Segment s) {
        return Integer.compare(start, s.start);
    }
}
