/* Stand-in for the recognition engine's Java API: only the members that the converters call. */
package com.evtatec.math;

public final class MathBorderNode extends MathNode {
    private final MathBorderData data;

    public MathBorderNode(MathBorderData data) {
        this.data = data;
    }

    public MathBorderData getData() {
        return this.data;
    }
}
