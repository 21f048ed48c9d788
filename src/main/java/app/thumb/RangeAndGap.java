/*
 * Mutable holder of a range request, equal to another exactly when start, end and gap all match,
 * with a hash code built from the same three fields.
 */
package app.thumb;

/**
 * A requested time range (start, end) and the gap between its thumbs, in microseconds.
 */
final class RangeAndGap {
    long start;
    long end;
    long gap;

    /**
     * Changes the fields in place, so an instance stored as a hash key must not be set again while
     * stored, or lookups miss it.
     */
    void set(long start, long end, long gap) {
        this.start = start;
        this.end = end;
        this.gap = gap;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RangeAndGap that = (RangeAndGap) o;
        return start == that.start && end == that.end && gap == that.gap;
    }

    @Override
    public int hashCode() {
        int result = Long.hashCode(start);
        result = 31 * result + Long.hashCode(end);
        return 31 * result + Long.hashCode(gap);
    }

    @Override
    public String toString() {
        return "RangeAndGap{start=" + start + ", end=" + end + ", gap=" + gap + '}';
    }
}
