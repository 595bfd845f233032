/*
 * Converts a recognized math parse tree into a LaTeX string. format acquires the root and walks it
 * recursively through the overloaded formatNode methods, which dispatch on node type and then on
 * rule name, and appends all output to one OutputState. Every child fetched with getChildAt or
 * getCandidateAt is disposed by the method that fetched it, once it has been formatted or probed;
 * getChildRule returns an acquired rule that its caller must also dispose. OutputState also
 * carries two mode flags. isColumnarOperation is set while a columnar table is being written, and
 * isInsideCases is set while a cases body is being written; each changes how nested rules are
 * rendered.
 */
package com.evtatec.edk.java.math;

import com.evtatec.math.MathBorderData;
import com.evtatec.math.MathBorderNode;
import com.evtatec.math.MathBorderType;
import com.evtatec.math.MathCellData;
import com.evtatec.math.MathCellNode;
import com.evtatec.math.MathNode;
import com.evtatec.math.MathNonTerminalNode;
import com.evtatec.math.MathRuleNode;
import com.evtatec.math.MathTableData;
import com.evtatec.math.MathTableNode;
import com.evtatec.math.MathTerminalNode;

/**
 * Stateless holder of static methods; all per-call state lives in the OutputState passed down the
 * recursion.
 */
public final class ParseTreeToLaTeX {
    /**
     * Accumulates LaTeX text and the two mode flags that rule formatters read. The overscript and
     * overlap formatters also create scratch instances, so they can render one child on its own
     * and compare the exact text it produces.
     */
    private static final class OutputState {
        private final StringBuffer destination = new StringBuffer();
        /**
         * True only while formatColumnarOperationRule runs. It switches horizontal pair,
         * underscript and overscript to their columnar variants, and makes the script formatters
         * add \! negative spaces so digits stay packed into the fixed-width columns.
         */
        private boolean isColumnarOperation = false;
        /**
         * Set by formatLeftFenceRule around the body of a cases environment.
         * formatVerticalListRule and formatTableRule then skip their own environment wrappers,
         * because cases already supplies the rows.
         */
        private boolean isInsideCases = false;

        public final String toString() {
            return this.destination.toString();
        }

        /**
         * Appends raw markup with no escaping; only already-formed LaTeX or text already passed
         * through toLaTeX should go here.
         */
        final void append(String data) {
            this.destination.append(data);
        }

        // Replaces each symbol by its LaTeX command; the first matching entry wins.
        final void toLaTeX(String data) {
            // Order matters because matching is by prefix. "cosh", "coth", "sinh" and "tanh" come
            // before "cos", "cot", "sin" and "tan", and "liminf" and "limsup" come before "lim",
            // so "sinh" becomes "\sinh " rather than "\sin h". Each replacement ends in a space so
            // the letters that follow cannot merge into the command name. "<" and "/" only gain
            // surrounding spaces.
            String[][] replacements = {{"#", "\\# "}, {"$", "\\$ "}, {"%", "\\% "}, {"&", "\\& "}, {"_", "\\_ "}, {"{", "\\{ "}, {"}", "\\} "}, {"\\", "\\backslash "}, {"*", "\\ast "}, {"∩", "\\cap "}, {"·", "\\cdot "}, {"∘", "\\circ "}, {"∪", "\\cup "}, {"÷", "\\div "}, {"±", "\\pm "}, {"×", "\\times "}, {"∧", "\\wedge "}, {"∨", "\\vee "}, {"⊕", "\\oplus "}, {"⊗", "\\otimes "}, {"⊖", "\\ominus "}, {"⊙", "\\odot "}, {"⋉", "\\ltimes "}, {"⋊", "\\rtimes "}, {"∓", "\\mp "}, {"∫", "\\int "}, {"∮", "\\oint "}, {"∏", "\\prod "}, {"∑", "\\sum "}, {"∬", "\\iint "}, {"∭", "\\iiint "}, {"∐", "\\coprod "}, {"≡", "\\equiv "}, {"≢", "\\not\\equiv "}, {"∼", "\\sim "}, {"≃", "\\simeq "}, {"∥", "\\parallel "}, {"∝", "\\propto "}, {"≒", "\\fallingdotseq "}, {"≄", "\\not\\simeq "}, {"≅", "\\cong "}, {"≇", "\\not\\cong "}, {"≈", "\\approx "}, {"≉", "\\not\\approx "}, {"≊", "\\approxeq "}, {"∦", "\\nparallel "}, {"∴", "\\therefore "}, {"∵", "\\because "}, {"⊆", "\\subseteq "}, {"⊈", "\\not\\subseteq "}, {"⊇", "\\supseteq "}, {"⊉", "\\not\\supseteq "}, {"⊂", "\\subset "}, {"⊃", "\\supset "}, {"⊄", "\\not\\subset "}, {"⊅", "\\not\\supset "}, {"≥", "\\geq "}, {"≫", "\\gg "}, {"≤", "\\leq "}, {"≪", "\\ll "}, {"≠", "\\neq "}, {"≮", "\\nless "}, {"≯", "\\ngtr "}, {"≰", "\\nleq "}, {"≱", "\\ngeq "}, {"≦", "\\leqq "}, {"≧", "\\geqq "}, {"←", "\\leftarrow "}, {"↑", "\\uparrow "}, {"→", "\\rightarrow "}, {"↓", "\\downarrow "}, {"↔", "\\leftrightarrow "}, {"↕", "\\updownarrow "}, {"↖", "\\nwarrow "}, {"↗", "\\nearrow "}, {"↘", "\\searrow "}, {"↙", "\\swarrow "}, {"⇐", "\\Leftarrow "}, {"⇑", "\\Uparrow "}, {"⇒", "\\Rightarrow "}, {"⇓", "\\Downarrow "}, {"⇔", "\\Leftrightarrow "}, {"⇕", "\\Updownarrow "}, {"↼", "\\leftharpoonup "}, {"⇀", "\\rightharpoonup "}, {"↽", "\\leftharpoondown "}, {"⇁", "\\rightharpoondown "}, {"⇋", "\\leftrightharpoons "}, {"⇌", "\\rightleftharpoons "}, {"arccos", "\\arccos "}, {"arcsin", "\\arcsin "}, {"arctan", "\\arctan "}, {"arg", "\\arg "}, {"cosh", "\\cosh "}, {"cos", "\\cos "}, {"coth", "\\coth "}, {"cot", "\\cot "}, {"csc", "\\csc "}, {"deg", "\\deg "}, {"det", "\\det "}, {"dim", "\\dim "}, {"exp", "\\exp "}, {"gcd", "\\gcd "}, {"hom", "\\hom "}, {"inf", "\\inf "}, {"ker", "\\ker "}, {"lg", "\\lg "}, {"liminf", "\\liminf "}, {"limsup", "\\limsup "}, {"lim", "\\lim "}, {"ln", "\\ln "}, {"log", "\\log "}, {"max", "\\max "}, {"min", "\\min "}, {"Pr", "\\Pr "}, {"sec", "\\sec "}, {"sinh", "\\sinh "}, {"sin", "\\sin "}, {"sup", "\\sup "}, {"tanh", "\\tanh "}, {"tan", "\\tan "}, {"α", "\\alpha "}, {"β", "\\beta "}, {"γ", "\\gamma "}, {"δ", "\\delta "}, {"ε", "\\varepsilon "}, {"η", "\\eta "}, {"ζ", "\\zeta "}, {"θ", "\\theta "}, {"ι", "\\iota "}, {"κ", "\\kappa "}, {"λ", "\\lambda "}, {"µ", "\\mu "}, {"ν", "\\nu "}, {"ξ", "\\xi "}, {"π", "\\pi "}, {"ρ", "\\rho "}, {"σ", "\\sigma "}, {"τ", "\\tau "}, {"υ", "\\upsilon "}, {"ϕ", "\\phi "}, {"φ", "\\varphi "}, {"χ", "\\chi "}, {"ψ", "\\psi "}, {"ω", "\\omega "}, {"Γ", "\\Gamma "}, {"Δ", "\\Delta "}, {"Θ", "\\Theta "}, {"Λ", "\\Lambda "}, {"Ξ", "\\Xi "}, {"Π", "\\Pi "}, {"Σ", "\\Sigma "}, {"Υ", "\\Upsilon "}, {"Φ", "\\Phi "}, {"Ω", "\\Omega "}, {"Ψ", "\\Psi "}, {"∃", "\\exists "}, {"∄", "\\nexists "}, {"∀", "\\forall "}, {"∈", "\\in "}, {"∉", "\\not\\in "}, {"∋", "\\ni "}, {"∌", "\\not\\ni "}, {"∂", "\\partial "}, {"ℏ", "\\hbar "}, {"⊥", "\\bot "}, {"ℑ", "\\Im "}, {"ℜ", "\\Re "}, {"ℓ", "\\ell "}, {"⟨", "\\langle "}, {"⟩", "\\rangle "}, {"⟩", "\\rangle "}, {"⟦", "\\llbracket "}, {"⟧", "\\rrbracket "}, {"⌈", "\\lceil "}, {"⌉", "\\rceil "}, {"⌊", "\\lfloor "}, {"⌋", "\\rfloor "}, {"ℂ", "\\mathbb{C} "}, {"ℕ", "\\mathbb{N} "}, {"ℚ", "\\mathbb{Q} "}, {"ℝ", "\\mathbb{R} "}, {"ℤ", "\\mathbb{Z} "}, {"𝔻", "\\mathbb{D} "}, {"ℱ", "\\mathcal{F} "}, {"ℒ", "\\mathcal{L} "}, {"∠", "\\angle "}, {"∞", "\\infty "}, {"∇", "\\nabla "}, {"∅", "\\emptyset "}, {"¬", "\\neg "}, {"⌒", "\\frown "}, {"<", " < "}, {"/", " / "}, {"…", "\\ldots "}, {"⋮", "\\vdots "}, {"⋰", "\\iddots "}, {"⋱", "\\ddots "}, {"□", "\\square "}, {"△", "\\triangle "}};
            StringBuffer transformed = new StringBuffer();
            int index = 0;
            // At each position every entry is tried in order. On a match the replacement is
            // emitted and the index skips the matched length; otherwise one char is copied
            // unchanged. Example: "sin2x" gives "\sin 2x", and "a_b" gives "a\_ b".
            while (index < data.length()) {
                String remaining = data.substring(index);
                boolean matched = false;
                for (int i = 0; i < replacements.length; i++) {
                    if (remaining.startsWith(replacements[i][0])) {
                        transformed.append(replacements[i][1]);
                        index += replacements[i][0].length();
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    transformed.append(data.charAt(index));
                    index++;
                }
            }
            // Conversion is done into a local buffer and appended in one step once the whole input
            // has been scanned.
            this.destination.append(transformed);
        }
    }

    /**
     * Entry point. The root is acquired so the tree stays valid while it is walked. The finally
     * block disposes it even if a formatter throws an AssertionError for an unknown node or rule,
     * or a ClassCastException from a table or terminal cast.
     */
    public static final String format(MathNode node) {
        OutputState output = new OutputState();
        MathNode acquiredNode = (MathNode) node.acquire();
        try {
            formatNode(acquiredNode, output);
            return output.toString();
        } finally {
            acquiredNode.dispose();
        }
    }

    /**
     * Checks the runtime type, then casts so the compiler picks the matching overload. Any other
     * MathNode subtype is rejected with an explicit AssertionError, which is thrown whether or not
     * assertions are enabled.
     */
    private static final void formatNode(MathNode node, OutputState destination) {
        if (node instanceof MathTerminalNode) {
            formatNode((MathTerminalNode) node, destination);
        } else if (node instanceof MathNonTerminalNode) {
            formatNode((MathNonTerminalNode) node, destination);
        } else if (node instanceof MathRuleNode) {
            formatNode((MathRuleNode) node, destination);
        } else {
            throw new AssertionError("unknown node type");
        }
    }

    /**
     * Leaf case: the label of the selected recognition candidate is escaped and converted through
     * toLaTeX.
     */
    private static final void formatNode(MathTerminalNode node, OutputState destination) {
        destination.toLaTeX(node.getCandidateLabelAt(node.getSelectedCandidateIndex()));
    }

    /**
     * Ambiguous node: only the selected candidate is formatted. It is disposed afterwards because
     * getCandidateAt hands back a reference this method owns.
     */
    private static final void formatNode(MathNonTerminalNode node, OutputState destination) {
        MathNode startSymbol = node.getCandidateAt(node.getSelectedCandidateIndex());
        formatNode(startSymbol, destination);
        startSymbol.dispose();
    }

    /**
     * Dispatches on the rule name. Exact names are tested first, then substring tests for
     * "columnar", "vertical list" and "table" in that order. A name containing both "columnar" and
     * "table" therefore goes to the columnar formatter. The names that reach the two table
     * formatters are cast to MathTableNode, so those rules must be table nodes.
     */
    private static final void formatNode(MathRuleNode node, OutputState destination) {
        String name = node.getName();
        assert name != null;
        if ("identity".equals(name)) {
            formatIdentityRule(node, destination);
        } else if ("horizontal pair".equals(name)) {
            if (destination.isColumnarOperation) {
                formatColumnarOperationHorizontalPairRule(node, destination);
            } else {
                formatHorizontalPairRule(node, destination);
            }
        } else if ("fence".equals(name)) {
            formatFenceRule(node, destination);
        } else if ("fraction".equals(name)) {
            formatFractionRule(node, destination);
        } else if ("sqrt".equals(name)) {
            formatSqrtRule(node, destination);
        } else if ("subscript".equals(name)) {
            formatSubscriptRule(node, destination);
        } else if ("superscript".equals(name)) {
            formatSuperscriptRule(node, destination);
        } else if ("subsuperscript".equals(name)) {
            formatSubsuperscriptRule(node, destination);
        } else if ("underscript".equals(name)) {
            if (destination.isColumnarOperation) {
                formatColumnarOperationUnderscriptRule(node, destination);
            } else {
                formatUnderscriptRule(node, destination);
            }
        } else if ("overscript".equals(name)) {
            if (destination.isColumnarOperation) {
                formatColumnarOperationOverscriptRule(node, destination);
            } else {
                formatOverscriptRule(node, destination);
            }
        } else if ("underoverscript".equals(name)) {
            formatUnderoverscriptRule(node, destination);
        } else if ("presuperscript".equals(name)) {
            formatPresuperscriptRule(node, destination);
        } else if ("vertical pair".equals(name)) {
            formatVerticalPairRule(node, destination);
        } else if ("left fence".equals(name)) {
            formatLeftFenceRule(node, destination);
        } else if ("presubscript".equals(name)) {
            formatPresubscriptRule(node, destination);
        } else if ("overlap".equals(name)) {
            formatOverlapRule(node, destination);
        } else if (name.contains("columnar")) {
            formatColumnarOperationRule((MathTableNode) node, destination);
        } else if (name.contains("vertical list")) {
            formatVerticalListRule(node, destination);
        } else if (name.contains("table")) {
            formatTableRule((MathTableNode) node, destination);
        } else {
            throw new AssertionError("unknown rule");
        }
    }

    /**
     * Transparent wrapper: its single child is formatted in place.
     */
    private static final void formatIdentityRule(MathRuleNode node, OutputState destination) {
        assert node.getChildCount() == 1;
        MathNode child = node.getChildAt(0);
        formatNode(child, destination);
        child.dispose();
    }

    /**
     * Concatenates the two children with no separator; spacing comes only from the trailing spaces
     * that toLaTeX puts after commands.
     */
    private static final void formatHorizontalPairRule(MathRuleNode node, OutputState destination) {
        assert node.getChildCount() == 2;
        MathNode left = node.getChildAt(0);
        formatNode(left, destination);
        left.dispose();
        MathNode right = node.getChildAt(1);
        formatNode(right, destination);
        right.dispose();
    }

    /**
     * Child 1 is the left delimiter, child 0 the body and child 2 the right delimiter. Each side
     * is mapped to a \left or \right command. A label missing from a chain emits nothing for that
     * side. "]" on the left and "[" on the right are accepted so reversed intervals such as ]a, b[
     * render.
     */
    private static final void formatFenceRule(MathRuleNode node, OutputState destination) {
        assert node.getChildCount() == 3;
        MathTerminalNode leftFence = (MathTerminalNode) node.getChildAt(1);
        String leftTerminal = leftFence.getCandidateLabelAt(leftFence.getSelectedCandidateIndex());
        leftFence.dispose();
        if ("(".equals(leftTerminal)) {
            destination.append("\\left( ");
        } else if ("[".equals(leftTerminal)) {
            destination.append("\\left[ ");
        } else if ("{".equals(leftTerminal)) {
            destination.append("\\left\\{ ");
        } else if ("|".equals(leftTerminal)) {
            destination.append("\\left| ");
        } else if ("∥".equals(leftTerminal)) {
            destination.append("\\left\\| ");
        } else if ("⟨".equals(leftTerminal)) {
            destination.append("\\left\\langle ");
        } else if ("⟦".equals(leftTerminal)) {
            destination.append("\\left\\llbracket ");
        } else if ("⌈".equals(leftTerminal)) {
            destination.append("\\left\\lceil ");
        } else if ("⌊".equals(leftTerminal)) {
            destination.append("\\left\\lfloor ");
        } else if ("]".equals(leftTerminal)) {
            destination.append("\\left] ");
        }
        MathNode body = node.getChildAt(0);
        // If the body, seen through identity and nonterminal wrappers, is a vertical pair, it is
        // wrapped in a matrix. The "\\" row breaks written by formatVerticalPairRule then fall
        // inside an environment, so a fenced vertical pair renders as a bracketed column vector.
        MathRuleNode matrix = getChildRule(body, "vertical pair");
        if (matrix != null) {
            destination.append("\\begin{matrix} ");
            formatNode(body, destination);
            destination.append("\\end{matrix} ");
            matrix.dispose();
        } else {
            formatNode(body, destination);
        }
        body.dispose();
        MathTerminalNode rightFence = (MathTerminalNode) node.getChildAt(2);
        String rightTerminal = rightFence.getCandidateLabelAt(rightFence.getSelectedCandidateIndex());
        rightFence.dispose();
        if (")".equals(rightTerminal)) {
            destination.append("\\right) ");
        } else if ("]".equals(rightTerminal)) {
            destination.append("\\right] ");
        } else if ("}".equals(rightTerminal)) {
            destination.append("\\right\\} ");
        } else if ("|".equals(rightTerminal)) {
            destination.append("\\right| ");
        } else if ("∥".equals(rightTerminal)) {
            destination.append("\\right\\| ");
        } else if ("⟩".equals(rightTerminal)) {
            destination.append("\\right\\rangle ");
        } else if ("⟧".equals(rightTerminal)) {
            destination.append("\\right\\rrbracket ");
        } else if ("⌉".equals(rightTerminal)) {
            destination.append("\\right\\rceil ");
        } else if ("⌋".equals(rightTerminal)) {
            destination.append("\\right\\rfloor ");
        } else if ("[".equals(rightTerminal)) {
            destination.append("\\right[ ");
        }
    }

    /**
     * Child 0 is not output; child 1 becomes the numerator and child 2 the denominator. Example:
     * "\dfrac {a} {b}".
     */
    private static final void formatFractionRule(MathRuleNode node, OutputState destination) {
        assert node.getChildCount() == 3;
        destination.append("\\dfrac {");
        MathNode numerator = node.getChildAt(1);
        formatNode(numerator, destination);
        numerator.dispose();
        destination.append("} {");
        MathNode denominator = node.getChildAt(2);
        formatNode(denominator, destination);
        denominator.dispose();
        destination.append("}");
    }

    /**
     * Child 0 is not output; only child 1, the radicand, is written inside the braces.
     */
    private static final void formatSqrtRule(MathRuleNode node, OutputState destination) {
        assert node.getChildCount() == 2;
        destination.append("\\sqrt {");
        MathNode child = node.getChildAt(1);
        formatNode(child, destination);
        child.dispose();
        destination.append("}");
    }

    /**
     * Base, then "_{" and the script. In columnar mode a leading \! pulls the script back toward
     * the base, so "x" with script "1" gives "x_{\!1}".
     */
    private static final void formatSubscriptRule(MathRuleNode node, OutputState destination) {
        assert node.getChildCount() == 2;
        MathNode left = node.getChildAt(0);
        formatNode(left, destination);
        left.dispose();
        destination.append("_{");
        if (destination.isColumnarOperation) {
            destination.append("\\!");
        }
        MathNode right = node.getChildAt(1);
        formatNode(right, destination);
        right.dispose();
        destination.append("}");
    }

    /**
     * Same layout as formatSubscriptRule with "^{", including the \! added in columnar mode.
     */
    private static final void formatSuperscriptRule(MathRuleNode node, OutputState destination) {
        assert node.getChildCount() == 2;
        MathNode left = node.getChildAt(0);
        formatNode(left, destination);
        left.dispose();
        destination.append("^{");
        if (destination.isColumnarOperation) {
            destination.append("\\!");
        }
        MathNode right = node.getChildAt(1);
        formatNode(right, destination);
        right.dispose();
        destination.append("}");
    }

    /**
     * Child 1 is written as the subscript and child 2 as the superscript. No \! is added here,
     * even in columnar mode.
     */
    private static final void formatSubsuperscriptRule(MathRuleNode node, OutputState destination) {
        assert node.getChildCount() == 3;
        MathNode left = node.getChildAt(0);
        formatNode(left, destination);
        left.dispose();
        destination.append("_{");
        MathNode subscript = node.getChildAt(1);
        formatNode(subscript, destination);
        subscript.dispose();
        destination.append("}^{");
        MathNode superscript = node.getChildAt(2);
        formatNode(superscript, destination);
        superscript.dispose();
        destination.append("}");
    }

    /**
     * Outside columnar mode an underscript is rendered as an ordinary subscript, so it follows the
     * same \! rule in columnar mode.
     */
    private static final void formatUnderscriptRule(MathRuleNode node, OutputState destination) {
        formatSubscriptRule(node, destination);
    }

    /**
     * The mark (child 1) is rendered into a scratch OutputState, so its final toLaTeX text can be
     * compared exactly, trailing space included. A recognized mark opens an accent command that
     * wraps the base. Any other mark becomes a superscript after the base. Both paths share the
     * closing brace. Example: "→" over v gives "\overrightarrow {v}", and "2" over x gives
     * "x^{2}".
     */
    private static final void formatOverscriptRule(MathRuleNode node, OutputState destination) {
        assert node.getChildCount() == 2;
        boolean isAccent = true;
        MathNode mark = node.getChildAt(1);
        OutputState markOutput = new OutputState();
        formatNode(mark, markOutput);
        String markText = markOutput.toString();
        mark.dispose();
        // "-" is compared without a trailing space because toLaTeX has no entry for it and copies
        // it unchanged.
        if ("-".equals(markText)) {
            destination.append("\\overline {");
        } else if ("\\wedge ".equals(markText)) {
            destination.append("\\widehat {");
        } else if ("\\leftarrow ".equals(markText)) {
            destination.append("\\overleftarrow {");
        } else if ("\\rightarrow ".equals(markText)) {
            destination.append("\\overrightarrow {");
        } else if ("\\leftrightarrow ".equals(markText)) {
            destination.append("\\overleftrightarrow {");
        } else if ("\\frown ".equals(markText)) {
            destination.append("\\widearc {");
        } else {
            isAccent = false;
        }
        MathNode base = node.getChildAt(0);
        formatNode(base, destination);
        base.dispose();
        // markText is appended raw because it has already been converted once in the scratch
        // output.
        if (!isAccent) {
            destination.append("^{");
            destination.append(markText);
        }
        destination.append("}");
    }

    /**
     * Child 1 goes below and child 2 above, so a big operator with limits becomes, for example,
     * "\sum _{i=1}^{n}".
     */
    private static final void formatUnderoverscriptRule(MathRuleNode node, OutputState destination) {
        formatSubsuperscriptRule(node, destination);
    }

    /**
     * If the base (child 0) resolves to a sqrt rule, the prescript is a root index, and the output
     * is "\sqrt [n] {radicand}" using the sqrt rule's child 1. Otherwise a left superscript is
     * built. A \vphantom copy of the base supplies the height, then the script, then the base, so
     * base X with script a gives "\vphantom {X}^{a} {X}" and child 0 is formatted twice.
     */
    private static final void formatPresuperscriptRule(MathRuleNode node, OutputState destination) {
        assert node.getChildCount() == 2;
        MathNode bottom = node.getChildAt(0);
        MathRuleNode sqrtRule = getChildRule(bottom, "sqrt");
        // Disposing the probed child here is fine because sqrtRule was acquired separately by
        // getChildRule and is disposed on its own below.
        bottom.dispose();
        if (sqrtRule != null) {
            MathNode top = node.getChildAt(1);
            destination.append("\\sqrt [");
            formatNode(top, destination);
            top.dispose();
            destination.append("] {");
            MathNode radicand = sqrtRule.getChildAt(1);
            formatNode(radicand, destination);
            radicand.dispose();
            destination.append("}");
            sqrtRule.dispose();
            return;
        }
        if (destination.isColumnarOperation) {
            destination.append("\\!");
        }
        destination.append("\\vphantom {");
        MathNode phantom = node.getChildAt(0);
        formatNode(phantom, destination);
        phantom.dispose();
        destination.append("}^{");
        MathNode script = node.getChildAt(1);
        formatNode(script, destination);
        script.dispose();
        destination.append("} {");
        if (destination.isColumnarOperation) {
            destination.append("\\!");
        }
        MathNode base = node.getChildAt(0);
        formatNode(base, destination);
        base.dispose();
        destination.append("}");
    }

    /**
     * Writes the two rows separated by the LaTeX row break "\\" without any environment. Callers
     * such as the fence matrix, cases or \substack must supply one.
     */
    private static final void formatVerticalPairRule(MathRuleNode node, OutputState destination) {
        assert node.getChildCount() == 2;
        MathNode top = node.getChildAt(0);
        formatNode(top, destination);
        top.dispose();
        destination.append("\\\\ ");
        MathNode bottom = node.getChildAt(1);
        formatNode(bottom, destination);
        bottom.dispose();
    }

    /**
     * Child 1 is an opening delimiter with no matching closer, and child 0 is the body. An opening
     * "{" before a table, vertical pair or vertical list becomes a cases environment. Other
     * delimiters become "\left<delim> body \right." with an invisible right side. A label missing
     * from the chain emits only the body and "\right.".
     */
    private static final void formatLeftFenceRule(MathRuleNode node, OutputState destination) {
        assert node.getChildCount() == 2;
        MathTerminalNode fence = (MathTerminalNode) node.getChildAt(1);
        String terminalLabel = fence.getCandidateLabelAt(fence.getSelectedCandidateIndex());
        fence.dispose();
        MathNode child = node.getChildAt(0);
        MathRuleNode rule = getChildRule(child, "table", "vertical pair", "vertical list");
        if ("{".equals(terminalLabel) && rule != null) {
            MathTableData tableData = null;
            if (rule instanceof MathTableNode) {
                tableData = ((MathTableNode) rule).getData();
            }
            // A vertical pair or list, or a table with fewer than 3 columns, uses cases (value &
            // condition). Wider tables instead get a plain \left\{ and keep their own matrix,
            // because isInsideCases stays false for them.
            if (tableData == null || tableData.getColumnCount() < 3) {
                destination.append("\\begin{cases} ");
                // The flag is raised only for the body, so tables and lists nested deeper after
                // this call wrap themselves normally again.
                destination.isInsideCases = true;
                formatNode(child, destination);
                destination.isInsideCases = false;
                destination.append("\\end{cases} ");
            } else {
                destination.append("\\left\\{ ");
                formatNode(child, destination);
                destination.append("\\right. ");
            }
        } else {
            if ("(".equals(terminalLabel)) {
                destination.append("\\left( ");
            } else if ("[".equals(terminalLabel)) {
                destination.append("\\left[ ");
            } else if ("{".equals(terminalLabel)) {
                destination.append("\\left\\{ ");
            } else if ("|".equals(terminalLabel)) {
                destination.append("\\left| ");
            } else if ("∥".equals(terminalLabel)) {
                destination.append("\\left\\| ");
            } else if ("⟨".equals(terminalLabel)) {
                destination.append("\\left\\langle ");
            } else if ("⟦".equals(terminalLabel)) {
                destination.append("\\left\\llbracket ");
            } else if ("⌈".equals(terminalLabel)) {
                destination.append("\\left\\lceil ");
            } else if ("⌊".equals(terminalLabel)) {
                destination.append("\\left\\lfloor ");
            }
            formatNode(child, destination);
            destination.append("\\right. ");
        }
        // The probe returned an acquired rule, which is released here whichever branch was taken.
        if (rule != null) {
            rule.dispose();
        }
        child.dispose();
    }

    /**
     * Left subscript built the same way as the non-root case of formatPresuperscriptRule. Base X
     * with script a gives "\vphantom {X}_{a} {X}". In columnar mode \! is added before the phantom
     * and at the start of the script.
     */
    private static final void formatPresubscriptRule(MathRuleNode node, OutputState destination) {
        assert node.getChildCount() == 2;
        if (destination.isColumnarOperation) {
            destination.append("\\!");
        }
        destination.append("\\vphantom {");
        MathNode phantom = node.getChildAt(0);
        formatNode(phantom, destination);
        phantom.dispose();
        destination.append("}_{");
        if (destination.isColumnarOperation) {
            destination.append("\\!");
        }
        MathNode script = node.getChildAt(1);
        formatNode(script, destination);
        script.dispose();
        destination.append("} {");
        MathNode base = node.getChildAt(0);
        formatNode(base, destination);
        base.dispose();
        destination.append("}");
    }

    /**
     * The stroke (child 1) is rendered into a scratch output and compared with the toLaTeX forms.
     * "\" gives \bcancel, "/" (converted to " / ") gives \cancel, "-" gives \text{\sout{...}}
     * which needs a second closing brace, and "×" or a plain "X" gives \xcancel. An unrecognized
     * stroke is not treated as a cancel, and both children are written one after the other.
     */
    private static final void formatOverlapRule(MathRuleNode node, OutputState destination) {
        assert node.getChildCount() == 2;
        boolean isCancel = false;
        boolean isSoutCancel = false;
        MathNode stroke = node.getChildAt(1);
        OutputState strokeOutput = new OutputState();
        formatNode(stroke, strokeOutput);
        String strokeText = strokeOutput.toString();
        stroke.dispose();
        if ("\\backslash ".equals(strokeText)) {
            destination.append("\\bcancel{");
            isCancel = true;
        } else if (" / ".equals(strokeText)) {
            destination.append("\\cancel{");
            isCancel = true;
        } else if ("-".equals(strokeText)) {
            destination.append("\\text{\\sout{");
            isCancel = true;
            isSoutCancel = true;
        } else if ("\\times ".equals(strokeText)) {
            destination.append("\\xcancel{");
            isCancel = true;
        } else if ("X".equals(strokeText)) {
            destination.append("\\xcancel{");
            isCancel = true;
        }
        if (isCancel) {
            MathNode content = node.getChildAt(0);
            formatNode(content, destination);
            content.dispose();
            destination.append("}");
            if (isSoutCancel) {
                destination.append("}");
            }
            return;
        }
        MathNode first = node.getChildAt(0);
        formatNode(first, destination);
        first.dispose();
        MathNode second = node.getChildAt(1);
        formatNode(second, destination);
        second.dispose();
    }

    /**
     * Columnar spacing between two adjacent items. \! is written before the left item when it
     * carries a prescript. After it comes \! when it carries a superscript or subscript, or a thin
     * space \, otherwise. Example: left "x" with superscript 2 gives "x^{\!2}\!" followed by the
     * right item.
     */
    private static final void formatColumnarOperationHorizontalPairRule(MathRuleNode node, OutputState destination) {
        assert node.getChildCount() == 2;
        boolean hasPrescript = false;
        boolean hasPostscript = false;
        MathNode left = node.getChildAt(0);
        // The probes only test which script rules are present; each returned rule is disposed at
        // once.
        MathRuleNode superscript = getChildRule(left, "superscript");
        if (superscript != null) {
            hasPostscript = true;
            superscript.dispose();
        } else {
            MathRuleNode subscript = getChildRule(left, "subscript");
            if (subscript != null) {
                hasPostscript = true;
                subscript.dispose();
            }
        }
        MathRuleNode presuperscript = getChildRule(left, "presuperscript");
        if (presuperscript != null) {
            hasPrescript = true;
            presuperscript.dispose();
        } else {
            MathRuleNode presubscript = getChildRule(left, "presubscript");
            if (presubscript != null) {
                hasPrescript = true;
                presubscript.dispose();
            }
        }
        if (hasPrescript) {
            destination.append("\\!");
        }
        formatNode(left, destination);
        left.dispose();
        if (hasPostscript) {
            destination.append("\\!");
        } else {
            destination.append("\\,");
        }
        MathNode right = node.getChildAt(1);
        formatNode(right, destination);
        right.dispose();
    }

    /**
     * Writes "\overset{upper}{base}". An upper part that is a vertical pair is wrapped in
     * \substack so its rows stack, for example several carry digits above one column. With a null
     * base the text becomes "\overset{upper}{}{\vphantom{x}}", an empty base group followed by a
     * braced strut.
     */
    private static final void formatColumnarOperationOverscriptRule(MathRuleNode node, OutputState destination) {
        assert node.getChildCount() == 2;
        boolean isSubstack = false;
        destination.append("\\overset{");
        MathNode upper = node.getChildAt(1);
        MathRuleNode substack = getChildRule(upper, "vertical pair");
        if (substack != null) {
            isSubstack = true;
            destination.append("\\substack{");
            substack.dispose();
        }
        formatNode(upper, destination);
        upper.dispose();
        if (isSubstack) {
            destination.append("}");
        }
        destination.append("}{");
        MathNode base = node.getChildAt(0);
        if (base == null) {
            destination.append("}{\\vphantom{x}");
        } else {
            formatNode(base, destination);
            base.dispose();
        }
        destination.append("}");
    }

    private static final void formatColumnarOperationUnderscriptRule(MathRuleNode node, OutputState destination) {
        assert node.getChildCount() == 2;
        boolean isBase = false;
        MathNode child = node.getChildAt(0);
        if (child == null) {
            destination.append("{\\vphantom{x}}_{");
            isBase = true;
        } else {
            destination.append("\\underset{");
            child.dispose();
        }
        MathNode child2 = node.getChildAt(1);
        formatNode(child2, destination);
        child2.dispose();
        if (!isBase) {
            destination.append("}{");
        }
        MathNode child3 = node.getChildAt(0);
        if (child3 != null) {
            formatNode(child3, destination);
            child3.dispose();
        }
        destination.append("}");
    }

    /**
     * A border spanning every column (start 0, stop columnCount-1) becomes \hline. Any other span
     * becomes \cline with 1-based column numbers. Example with 4 columns, start 1 and stop 2:
     * "\cline{2-3}".
     */
    private static final void addHorizontalLine(MathTableData tableData, MathBorderData borderData, OutputState destination) {
        if (borderData.getStart() != 0 || borderData.getStop() != tableData.getColumnCount() - 1) {
            destination.append("\\cline{");
            destination.append(String.valueOf(borderData.getStart() + 1));
            destination.append("-");
            destination.append(String.valueOf(borderData.getStop() + 1));
            destination.append("}");
            return;
        }
        destination.append("\\hline ");
    }

    /**
     * First pass: border children are sorted into horizontal and vertical arrays in child order,
     * and every child is disposed. The arrays hold rowCount+1 and columnCount+1 entries, so more
     * borders of one kind than that throws ArrayIndexOutOfBoundsException.
     */
    private static final void formatColumnarOperationRule(MathTableNode node, OutputState destination) {
        destination.isColumnarOperation = true;
        MathTableData tableData = node.getData();
        MathBorderData[] rowLinesData = new MathBorderData[tableData.getRowCount() + 1];
        MathBorderData[] columnLinesData = new MathBorderData[tableData.getColumnCount() + 1];
        int columnBorderCount = 0;
        int rowBorderCount = 0;
        int childCount = node.getChildCount();
        for (int childIndex = 0; childIndex < childCount; childIndex++) {
            MathNode child = node.getChildAt(childIndex);
            if (child instanceof MathBorderNode) {
                MathBorderData borderData = ((MathBorderNode) child).getData();
                if (borderData.getType() == MathBorderType.HORIZONTAL) {
                    rowLinesData[rowBorderCount] = borderData;
                    rowBorderCount++;
                } else {
                    columnLinesData[columnBorderCount] = borderData;
                    columnBorderCount++;
                }
            }
            child.dispose();
        }
        // Each column is a math-mode p column 0.35cm wide (>{$} and <{$} come from the LaTeX array
        // package), and @{} removes inter-column padding, so each cell is one fixed grid slot. A
        // column that starts at a vertical border is led by "|" and gets a \: gap after the bar.
        destination.append("\\begin{array}{");
        int columnIndex = 0;
        // Vertical borders must come in ascending position order, because the padding loop only
        // moves forward and columnIndex counts the columns already written. Example with 3 columns
        // and one border at position 1: one plain column, then one column led by "|", then one
        // plain column from the loop below.
        for (int lineIndex = 0; lineIndex < columnBorderCount; lineIndex++) {
            MathBorderData lineData = columnLinesData[lineIndex];
            if (lineData.getPosition() <= tableData.getColumnCount()) {
                while (columnIndex < lineData.getPosition()) {
                    destination.append("@{}>{$}p{0.35cm}<{$}@{}");
                    columnIndex++;
                }
            }
            // A border at or past the last column position is written as a bare "|" on the right
            // edge. When there are no columns, "|c" supplies one column so the bar has something
            // to border.
            if (lineData.getPosition() < tableData.getColumnCount()) {
                destination.append("|@{}>{$\\:}p{0.35cm}<{$}@{}");
                columnIndex++;
            } else if (tableData.getColumnCount() > 0) {
                destination.append("|");
            } else {
                destination.append("|c");
            }
        }
        while (columnIndex < tableData.getColumnCount()) {
            destination.append("@{}>{$}p{0.35cm}<{$}@{}");
            columnIndex++;
        }
        destination.append("}");
        // Horizontal borders are consumed through rowBorderIndex and only the next one is ever
        // checked, so they too must come in ascending row position.
        int cursorColumnIndex = 0;
        int cursorRowIndex = 0;
        int rowBorderIndex = 0;
        // Cells are written in child order, with cursorRowIndex and cursorColumnIndex as the
        // cursor. Cells must come in row-major order: a cell whose row start is above the cursor
        // row is disposed without being written.
        for (int childIndex = 0; childIndex < childCount; childIndex++) {
            MathNode cell = node.getChildAt(childIndex);
            if (cell instanceof MathCellNode) {
                MathCellData cellData = ((MathCellNode) cell).getData();
                // Advances the cursor row until it reaches the cell's row. On each row, a
                // horizontal border at that position is written first. Leaving a row pads it to
                // columnCount-1 "& " separators and writes "\\". On the target row the cursor pads
                // "& " up to the cell's column and writes the cell. Example with 3 columns and
                // cells a at (0,0) and b at (1,2): "a& & \\ & & b".
                while (cursorRowIndex <= cellData.getRowStart()) {
                    if (rowBorderIndex < rowBorderCount) {
                        MathBorderData lineData = rowLinesData[rowBorderIndex];
                        if (lineData.getPosition() == cursorRowIndex) {
                            addHorizontalLine(tableData, lineData, destination);
                            rowBorderIndex++;
                        }
                    }
                    if (cursorRowIndex < cellData.getRowStart()) {
                        while (cursorColumnIndex < tableData.getColumnCount() - 1) {
                            destination.append("& ");
                            cursorColumnIndex++;
                        }
                        destination.append("\\\\ ");
                        cursorRowIndex++;
                        cursorColumnIndex = 0;
                    } else {
                        while (cursorColumnIndex < cellData.getColumnStart()) {
                            destination.append("& ");
                            cursorColumnIndex++;
                        }
                        formatNode(cell, destination);
                        break;
                    }
                }
            }
            cell.dispose();
        }
        // Pads the last row with separators so it has as many columns as the others.
        while (cursorColumnIndex < tableData.getColumnCount() - 1) {
            destination.append("& ");
            cursorColumnIndex++;
        }
        // Borders not yet written, such as a rule below the last row, are each placed after one
        // more row break.
        while (rowBorderIndex < rowBorderCount) {
            destination.append("\\\\ ");
            addHorizontalLine(tableData, rowLinesData[rowBorderIndex], destination);
            rowBorderIndex++;
        }
        destination.append("\\end{array}");
        // Cleared on exit, so rules formatted after the table render in normal mode.
        destination.isColumnarOperation = false;
    }

    /**
     * Outside cases the lines go in align* and each starts with "& ", which aligns them at their
     * left edge. Inside cases only "\\" separates them, since cases already provides the rows. The
     * assertion expects at least two children.
     */
    private static final void formatVerticalListRule(MathRuleNode node, OutputState destination) {
        int childCount = node.getChildCount();
        assert childCount > 1;
        boolean isInsideCases = destination.isInsideCases;
        if (!isInsideCases) {
            destination.append("\\begin{align*} & ");
        }
        for (int childIndex = 0; childIndex < childCount; childIndex++) {
            MathNode child = node.getChildAt(childIndex);
            formatNode(child, destination);
            child.dispose();
            if (childIndex < childCount - 1) {
                destination.append("\\\\ ");
                if (!isInsideCases) {
                    destination.append("& ");
                }
            }
        }
        if (!isInsideCases) {
            destination.append("\\end{align*} ");
        }
    }

    /**
     * Walks the grid in row-major order while childIndex points at the next unwritten cell. A cell
     * is written only when its single-slot position matches the current grid position; otherwise
     * that slot stays empty and just gets its "& ". Example, 2×2 with cells a at (0,0) and b at
     * (1,1): "a& \\ & b". Children must be cell nodes in row-major order.
     */
    private static final void formatTableRule(MathTableNode node, OutputState destination) {
        boolean isInsideCases = destination.isInsideCases;
        if (!isInsideCases) {
            destination.append("\\begin{matrix} ");
        }
        MathTableData tableData = node.getData();
        int childCount = node.getChildCount();
        int childIndex = 0;
        for (int rowIndex = 0; rowIndex < tableData.getRowCount(); rowIndex++) {
            for (int columnIndex = 0; columnIndex < tableData.getColumnCount(); columnIndex++) {
                // Once every child has been written, the remaining slots only get column
                // separators.
                if (childIndex < childCount) {
                    MathCellNode cell = (MathCellNode) node.getChildAt(childIndex);
                    MathCellData cellData = cell.getData();
                    assert cellData.getColumnStart() == cellData.getColumnStop();
                    assert cellData.getRowStart() == cellData.getRowStop();
                    if (rowIndex == cellData.getRowStart() && columnIndex == cellData.getColumnStart()) {
                        formatNode(cell, destination);
                        childIndex++;
                    }
                    if (columnIndex < tableData.getColumnCount() - 1) {
                        destination.append("& ");
                    }
                    cell.dispose();
                } else if (columnIndex < tableData.getColumnCount() - 1) {
                    destination.append("& ");
                }
            }
            if (rowIndex < tableData.getRowCount() - 1) {
                destination.append("\\\\ ");
            }
        }
        if (!isInsideCases) {
            destination.append("\\end{matrix} ");
        }
    }

    /**
     * Follows the chain of selected candidates and identity rules down to the first real rule,
     * without searching its children. It returns that rule acquired, so the caller must dispose
     * it, when its name equals name, or for any name when name is null. A terminal, a name
     * mismatch or another node type gives null. Example: nonterminal → identity → "sqrt" with name
     * "sqrt" returns the sqrt rule.
     */
    private static final MathRuleNode getChildRule(MathNode node, String name) {
        if (node instanceof MathTerminalNode) {
            return null;
        }
        if (node instanceof MathNonTerminalNode) {
            MathNonTerminalNode nonTerminalNode = (MathNonTerminalNode) node;
            MathNode child = nonTerminalNode.getCandidateAt(nonTerminalNode.getSelectedCandidateIndex());
            MathRuleNode result = getChildRule(child, name);
            child.dispose();
            return result;
        }
        if (node instanceof MathRuleNode) {
            MathRuleNode ruleNode = (MathRuleNode) node;
            if (ruleNode.getName().equals("identity")) {
                MathNode child = ruleNode.getChildAt(0);
                MathRuleNode result = getChildRule(child, name);
                child.dispose();
                return result;
            }
            if (name != null) {
                if (ruleNode.getName().equals(name)) {
                    return (MathRuleNode) ruleNode.acquire();
                }
                return null;
            }
            return (MathRuleNode) ruleNode.acquire();
        }
        return null;
    }

    /**
     * Three-name form of the probe, with the same descent through candidates and identity rules. A
     * rule matches if it equals any non-null name, compared exactly, unlike the substring tests in
     * the rule dispatch. formatLeftFenceRule calls it with "table", "vertical pair" and "vertical
     * list".
     */
    private static final MathRuleNode getChildRule(MathNode node, String name1, String name2, String name3) {
        if (node instanceof MathTerminalNode) {
            return null;
        }
        if (node instanceof MathNonTerminalNode) {
            MathNonTerminalNode nonTerminalNode = (MathNonTerminalNode) node;
            MathNode child = nonTerminalNode.getCandidateAt(nonTerminalNode.getSelectedCandidateIndex());
            MathRuleNode result = getChildRule(child, name1, name2, name3);
            child.dispose();
            return result;
        }
        if (node instanceof MathRuleNode) {
            MathRuleNode ruleNode = (MathRuleNode) node;
            if (ruleNode.getName().equals("identity")) {
                MathNode child = ruleNode.getChildAt(0);
                MathRuleNode result = getChildRule(child, name1, name2, name3);
                child.dispose();
                return result;
            }
            if ((name1 != null && ruleNode.getName().equals(name1)) || ((name2 != null && ruleNode.getName().equals(name2)) || (name3 != null && ruleNode.getName().equals(name3)))) {
                return (MathRuleNode) ruleNode.acquire();
            }
            return null;
        }
        return null;
    }
}
