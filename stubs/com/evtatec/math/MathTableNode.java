/* Stand-in for the recognition engine's Java API: only the members that the converters call. */
package com.evtatec.math;

/**
 * A table rule; its children are MathCellNode and MathBorderNode, in the order given.
 */
public final class MathTableNode extends MathRuleNode {
    private final MathTableData data;

    public MathTableNode(String name, MathTableData data, MathNode[] children) {
        super(name, children);
        this.data = data;
    }

    public MathTableData getData() {
        return this.data;
    }
}
