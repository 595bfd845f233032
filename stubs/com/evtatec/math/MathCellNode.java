/* Stand-in for the recognition engine's Java API: only the members that the converters call. */
package com.evtatec.math;

/**
 * A table cell: an "identity" rule whose one child is the cell's content.
 */
public final class MathCellNode extends MathRuleNode {
    private final MathCellData data;

    public MathCellNode(MathCellData data, MathNode content) {
        super("identity", new MathNode[] {content});
        this.data = data;
    }

    public MathCellData getData() {
        return this.data;
    }
}
