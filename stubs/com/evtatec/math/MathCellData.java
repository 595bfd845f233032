/* Stand-in for the recognition engine's Java API: only the members that the converters call. */
package com.evtatec.math;

/**
 * The rows and columns a cell spans, zero-based and inclusive.
 */
public final class MathCellData {
    private final int rowStart;
    private final int rowStop;
    private final int columnStart;
    private final int columnStop;

    public MathCellData(int rowStart, int rowStop, int columnStart, int columnStop) {
        this.rowStart = rowStart;
        this.rowStop = rowStop;
        this.columnStart = columnStart;
        this.columnStop = columnStop;
    }

    public int getRowStart() {
        return this.rowStart;
    }

    public int getRowStop() {
        return this.rowStop;
    }

    public int getColumnStart() {
        return this.columnStart;
    }

    public int getColumnStop() {
        return this.columnStop;
    }
}
