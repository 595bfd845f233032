/* Stand-in for the recognition engine's Java API: only the members that the converters call. */
package com.evtatec.math;

public final class MathNonTerminalNode extends MathNode {
    private final MathNode[] candidates;
    private final int selectedCandidateIndex;

    public MathNonTerminalNode(MathNode[] candidates, int selectedCandidateIndex) {
        this.candidates = candidates;
        this.selectedCandidateIndex = selectedCandidateIndex;
    }

    public int getSelectedCandidateIndex() {
        return this.selectedCandidateIndex;
    }

    public MathNode getCandidateAt(int index) {
        return this.candidates[index];
    }
}
