/* Stand-in for the recognition engine's Java API: only the members that the converters call. */
package com.evtatec.math;

public final class MathTableData {
    private final int rowCount;
    private final int columnCount;

    public MathTableData(int rowCount, int columnCount) {
        this.rowCount = rowCount;
        this.columnCount = columnCount;
    }

    public int getRowCount() {
        return this.rowCount;
    }

    public int getColumnCount() {
        return this.columnCount;
    }
}
