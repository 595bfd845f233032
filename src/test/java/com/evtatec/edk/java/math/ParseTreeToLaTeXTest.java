/*
 * Pins the exact LaTeX that ParseTreeToLaTeX.format writes for trees built with the ParseTrees
 * helpers, one rule or symbol case per test. The expected strings keep every blank the output has,
 * as in \dfrac {a_{i}} {2}, so any change in spacing breaks them.
 */
package com.evtatec.edk.java.math;

import static com.evtatec.edk.java.math.ParseTrees.*;
import static org.junit.Assert.assertEquals;

import com.evtatec.math.MathNode;
import org.junit.Test;

public class ParseTreeToLaTeXTest {
    private static String latex(MathNode node) {
        return ParseTreeToLaTeX.format(node);
    }

    @Test
    public void formatsParseTree() {
        assertEquals("\\sqrt {x^{2}+1}=\\dfrac {a_{i}} {2}", latex(formula()));
    }

    @Test
    public void replacesSymbolsLongestNameFirst() {
        // The single label is split into symbols: cosh is matched before its prefix cos, α turns
        // into \alpha plus a space that keeps it apart from what follows, and é passes through
        // unchanged.
        assertEquals("\\cosh x\\alpha é", latex(t("coshxαé")));
        // The longer name arccos wins over the cos at its end, so the output is not arc\cos x.
        assertEquals("\\arccos x", latex(t("arccosx")));
    }

    @Test
    public void writesOnlySelectedCandidate() {
        assertEquals("b", latex(choice(1, t("a"), t("b"))));
    }

    @Test
    public void fence() {
        assertEquals("\\left\\langle x\\right\\rangle ", latex(rule("fence", t("x"), t("⟨"), t("⟩"))));
        assertEquals("\\left( \\begin{matrix} a\\\\ b\\end{matrix} \\right] ",
                latex(rule("fence", rule("vertical pair", t("a"), t("b")), t("("), t("]"))));
    }

    @Test
    public void leftFence() {
        // With { a vertical pair or a table of up to two columns becomes a cases environment,
        // which takes two columns at most; the three-column table falls back to \left\{ … \right.
        // around a matrix.
        assertEquals("\\begin{cases} a\\\\ b\\end{cases} ",
                latex(rule("left fence", rule("vertical pair", t("a"), t("b")), t("{"))));
        assertEquals("\\begin{cases} a& b\\end{cases} ",
                latex(rule("left fence", table("table", 1, 2, cell(0, 0, t("a")), cell(0, 1, t("b"))), t("{"))));
        assertEquals("\\left\\{ \\begin{matrix} a& b& c\\end{matrix} \\right. ",
                latex(rule("left fence", table("table", 1, 3, cell(0, 0, t("a")), cell(0, 1, t("b")), cell(0, 2, t("c"))), t("{"))));
        assertEquals("\\left[ x\\right. ", latex(rule("left fence", t("x"), t("["))));
    }

    @Test
    public void prescripts() {
        // On a square root a presuperscript becomes the root's index; on any other base the script
        // hangs on \vphantom {x}, which has the base's height but no width, before the base
        // itself.
        assertEquals("\\sqrt [3] {x}", latex(rule("presuperscript", rule("sqrt", t("√"), t("x")), t("3"))));
        assertEquals("\\vphantom {x}^{2} {x}", latex(rule("presuperscript", t("x"), t("2"))));
        assertEquals("\\vphantom {x}_{2} {x}", latex(rule("presubscript", t("x"), t("2"))));
    }

    @Test
    public void overscriptIsAccentOrSuperscript() {
        assertEquals("\\overrightarrow {x}", latex(rule("overscript", t("x"), t("→"))));
        assertEquals("x^{2}", latex(rule("overscript", t("x"), t("2"))));
    }

    @Test
    public void overlap() {
        // The struck character picks the cancel command, and × and X both cross the base out; o is
        // no strike, so both nodes are written side by side.
        assertEquals("\\bcancel{x}", latex(rule("overlap", t("x"), t("\\"))));
        assertEquals("\\cancel{x}", latex(rule("overlap", t("x"), t("/"))));
        assertEquals("\\text{\\sout{x}}", latex(rule("overlap", t("x"), t("-"))));
        assertEquals("\\xcancel{x}", latex(rule("overlap", t("x"), t("×"))));
        assertEquals("\\xcancel{x}", latex(rule("overlap", t("x"), t("X"))));
        assertEquals("xo", latex(rule("overlap", t("x"), t("o"))));
    }

    @Test
    public void verticalListAndTable() {
        assertEquals("\\begin{align*} & a\\\\ & b\\end{align*} ", latex(rule("vertical list", t("a"), t("b"))));
        assertEquals("\\begin{cases} a\\\\ b\\end{cases} ",
                latex(rule("left fence", rule("vertical list", t("a"), t("b")), t("{"))));
        // Absent cells still get their & separators, so positions (0,1) and (1,0) come out empty.
        assertEquals("\\begin{matrix} a& \\\\ & d\\end{matrix} ",
                latex(table("table", 2, 2, cell(0, 0, t("a")), cell(1, 1, t("d")))));
    }

    @Test
    public void columnarOperation() {
        String columns = "{@{}>{$}p{0.35cm}<{$}@{}|@{}>{$\\:}p{0.35cm}<{$}@{}@{}>{$}p{0.35cm}<{$}@{}|}";
        // A border over all three columns is \hline; one over zero-based columns 1 to 2 is
        // \cline{2-3}, because \cline counts columns from one.
        assertEquals("\\begin{array}" + columns + "& 2\\,,& 5\\\\ +& 1\\,,& 5\\\\ \\hline & 4\\,,& 0\\end{array}",
                latex(columnarAddition(hline(2, 0, 2))));
        assertEquals("\\begin{array}" + columns + "& 2\\,,& 5\\\\ +& 1\\,,& 5\\\\ \\cline{2-3}& 4\\,,& 0\\end{array}",
                latex(columnarAddition(hline(2, 1, 2))));
    }

    @Test(expected = AssertionError.class)
    public void unknownRuleThrows() {
        latex(rule("bogus", t("x")));
    }
}
