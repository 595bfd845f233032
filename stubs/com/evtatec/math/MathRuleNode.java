/* Stand-in for the recognition engine's Java API: only the members that the converters call. */
package com.evtatec.math;

public class MathRuleNode extends MathNode {
    private final String name;
    private final MathNode[] children;

    public MathRuleNode(String name, MathNode[] children) {
        this.name = name;
        this.children = children;
    }

    public String getName() {
        return this.name;
    }

    public int getChildCount() {
        return this.children.length;
    }

    /**
     * Hands back the child as given, null included.
     */
    public MathNode getChildAt(int index) {
        return this.children[index];
    }
}
