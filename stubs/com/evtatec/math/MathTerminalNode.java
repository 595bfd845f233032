/* Stand-in for the recognition engine's Java API: only the members that the converters call. */
package com.evtatec.math;

import com.evtatec.engine.Charset;
import com.evtatec.engine.Engine;

import java.nio.ByteOrder;

public final class MathTerminalNode extends MathNode {
    private static final Engine ENGINE = new Engine();

    private final String name;
    private final String[] candidateLabels;
    private final int selectedCandidateIndex;

    public MathTerminalNode(String name, String[] candidateLabels, int selectedCandidateIndex) {
        this.name = name;
        this.candidateLabels = candidateLabels;
        this.selectedCandidateIndex = selectedCandidateIndex;
    }

    public String getName() {
        return this.name;
    }

    public int getSelectedCandidateIndex() {
        return this.selectedCandidateIndex;
    }

    public String getCandidateLabelAt(int index) {
        return this.candidateLabels[index];
    }

    /**
     * Returns the label as UTF-32 in the platform's byte order, led by the byte order mark U+FEFF.
     */
    public byte[] getCandidateLabelAt(int index, Charset charset) {
        String encoding = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? "UTF-32BE" : "UTF-32LE";
        return ("\uFEFF" + this.candidateLabels[index]).getBytes(java.nio.charset.Charset.forName(encoding));
    }

    public Engine getEngine() {
        return ENGINE;
    }
}
