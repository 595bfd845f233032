/* Stand-in for the recognition engine's Java API: only the members that the converters call. */
package com.evtatec.math;

/**
 * A border: a horizontal one lies above row position and runs over columns start to stop; a
 * vertical one lies left of column position and runs over rows start to stop.
 */
public final class MathBorderData {
    private final MathBorderType type;
    private final int position;
    private final int start;
    private final int stop;

    public MathBorderData(MathBorderType type, int position, int start, int stop) {
        this.type = type;
        this.position = position;
        this.start = start;
        this.stop = stop;
    }

    public MathBorderType getType() {
        return this.type;
    }

    public int getPosition() {
        return this.position;
    }

    public int getStart() {
        return this.start;
    }

    public int getStop() {
        return this.stop;
    }
}
