/* Stand-in for the recognition engine's Java API: only the members that the converters call. */
package com.evtatec.math;

/**
 * A node of the parse tree. The stand-in holds no native resource: acquire hands back the node
 * itself and dispose frees nothing.
 */
public abstract class MathNode {
    public Object acquire() {
        return this;
    }

    public void dispose() {
    }
}
