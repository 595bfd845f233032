/*
 * Pins the MathML that ParseTreeToMathML.format writes for trees built with the ParseTrees
 * helpers. Only the first test compares the whole indented document. The other tests go through
 * mathML, which strips line breaks with their indentation, checks the opening math and mstyle tags
 * and cuts off the closing ones, so they compare just the body. Columnar additions and divisions
 * are expected as mstack and mlongdiv layouts.
 */
package com.evtatec.edk.java.math;

import static com.evtatec.edk.java.math.ParseTrees.*;
import static org.junit.Assert.assertEquals;

import com.evtatec.math.MathNode;
import org.junit.Test;

public class ParseTreeToMathMLTest {
    private static final String MATH = "<math xmlns=\"http://www.w3.org/1998/Math/MathML\"><mstyle displaystyle=\"true\">";

    /** The compacted MathML inside the math and mstyle elements. */
    private static String mathML(MathNode node) {
        String mathML = compact(ParseTreeToMathML.format(node));
        assertEquals(MATH, mathML.substring(0, MATH.length()));
        return mathML.substring(MATH.length(), mathML.length() - "</mstyle></math>".length());
    }

    @Test
    public void formatsParseTree() {
        // Each nesting level adds two spaces and every token sits between single blanks. The
        // top-level horizontal pairs are flattened with no mrow, while each script and fraction
        // part gets one, and the fraction's bar terminal is not written.
        assertEquals("<math xmlns=\"http://www.w3.org/1998/Math/MathML\">\n"
                + "  <mstyle displaystyle=\"true\">\n"
                + "    <msqrt>\n"
                + "      <msup>\n"
                + "        <mrow>\n"
                + "          <mi> x </mi>\n"
                + "        </mrow>\n"
                + "        <mrow>\n"
                + "          <mn> 2 </mn>\n"
                + "        </mrow>\n"
                + "      </msup>\n"
                + "      <mo> + </mo>\n"
                + "      <mn> 1 </mn>\n"
                + "    </msqrt>\n"
                + "    <mo> = </mo>\n"
                + "    <mfrac>\n"
                + "      <mrow>\n"
                + "        <msub>\n"
                + "          <mrow>\n"
                + "            <mi> a </mi>\n"
                + "          </mrow>\n"
                + "          <mrow>\n"
                + "            <mi> i </mi>\n"
                + "          </mrow>\n"
                + "        </msub>\n"
                + "      </mrow>\n"
                + "      <mrow>\n"
                + "        <mn> 2 </mn>\n"
                + "      </mrow>\n"
                + "    </mfrac>\n"
                + "  </mstyle>\n"
                + "</math>", ParseTreeToMathML.format(formula()));
    }

    @Test
    public void tokenClasses() {
        // A number takes one decimal point at most: 3.14.1 splits into the number 3.14, the
        // operator . and the number 1.
        assertEquals("<mn> 3.14 </mn><mo> . </mo><mn> 1 </mn>", mathML(t("3.14.1")));
        // Non-ASCII symbols become hex references followed by their lower-cased Unicode name in a
        // comment. 𝔻 is two Java chars but a single reference, &#x1D53B;. ± is an operator, α an
        // identifier, and the euro sign and 𝔻 are text.
        assertEquals("<mo> &#x00B1;<!--plus-minus sign--> </mo><mi> &#x03B1;<!--greek small letter alpha--> </mi>"
                + "<mtext> &#x20AC;<!--euro sign--> </mtext><mtext> &#x1D53B;<!--mathematical double-struck capital d--> </mtext>",
                mathML(t("±α€𝔻")));
        // <, & and > are escaped as entities, and the letters run together into one mi, where é
        // gets a reference without a name comment.
        assertEquals("<mo> &lt; </mo><mo> &amp; </mo><mo> &gt; </mo><mi> ab&#x00E9; </mi>", mathML(t("<&>abé")));
    }

    @Test
    public void lettersBeforeDigitsKeepTheirOrder() {
        assertEquals("<mi> x </mi><mn> 2 </mn>", mathML(t("x2")));
        assertEquals("<mn> 2 </mn><mi> x </mi>", mathML(t("2x")));
        assertEquals("<mo> - </mo><mn> 4 </mn><mi> ac </mi>", mathML(t("-4ac")));
        assertEquals("<mi> x </mi><mo> = </mo><mn> 1 </mn>", mathML(t("x=1")));
    }

    @Test
    public void writesOnlySelectedCandidate() {
        assertEquals("<mi> b </mi>", mathML(choice(1, t("a"), t("b"))));
    }

    @Test
    public void fences() {
        // Delimiters other than ( and ) become open and close attributes, and the default round
        // pair gets none. A left fence gets an empty close and a left-aligned table.
        assertEquals("<mfenced open=\"⟨\" close=\"⟩\"><mrow><mi> x </mi></mrow></mfenced>",
                mathML(rule("fence", t("x"), t("⟨"), t("⟩"))));
        assertEquals("<mfenced><mrow><mtable><mtr><mtd><mi> a </mi></mtd></mtr><mtr><mtd><mi> b </mi></mtd></mtr></mtable></mrow></mfenced>",
                mathML(rule("fence", rule("vertical pair", t("a"), t("b")), t("("), t(")"))));
        assertEquals("<mfenced open=\"{\" close=\"\"><mrow><mtable columnalign=\"left\"><mtr><mtd><mi> a </mi></mtd></mtr>"
                + "<mtr><mtd><mi> b </mi></mtd></mtr></mtable></mrow></mfenced>",
                mathML(rule("left fence", rule("vertical pair", t("a"), t("b")), t("{"))));
    }

    @Test
    public void prescripts() {
        assertEquals("<mroot><mrow><mi> x </mi></mrow><mrow><mn> 3 </mn></mrow></mroot>",
                mathML(rule("presuperscript", rule("sqrt", t("√"), t("x")), t("3"))));
        // Outside a root a prescript follows mprescripts as a subscript and superscript pair, with
        // none filling the empty post-scripts and the unused half.
        assertEquals("<mmultiscripts><mrow><mi> x </mi></mrow><none/><none/><mprescripts/><none/><mrow><mn> 2 </mn></mrow></mmultiscripts>",
                mathML(rule("presuperscript", t("x"), t("2"))));
        assertEquals("<mmultiscripts><mrow><mi> x </mi></mrow><none/><none/><mprescripts/><mrow><mn> 2 </mn></mrow><none/></mmultiscripts>",
                mathML(rule("presubscript", t("x"), t("2"))));
    }

    @Test
    public void overscriptAccents() {
        assertEquals("<mover><mrow><mi> x </mi></mrow><mrow><mo> &#x203E;<!--overline--> </mo></mrow></mover>",
                mathML(rule("overscript", t("x"), t("-"))));
        assertEquals("<mover><mrow><mi> x </mi></mrow><mrow><mo> &#x005E;<!--circumflex accent--> </mo></mrow></mover>",
                mathML(rule("overscript", t("x"), t("∧"))));
    }

    @Test
    public void overlap() {
        // Each row pairs a strike character with the menclose notation expected for it; × and X
        // both give the two diagonal strikes together.
        String[][] strikes = {{"\\", "updiagonalstrike"}, {"/", "downdiagonalstrike"}, {"-", "horizontalstrike"},
                {"×", "updiagonalstrike downdiagonalstrike"}, {"X", "updiagonalstrike downdiagonalstrike"}};
        for (int i = 0; i < strikes.length; i++) {
            assertEquals("<menclose notation=\"" + strikes[i][1] + "\"><mi> x </mi></menclose>",
                    mathML(rule("overlap", t("x"), t(strikes[i][0]))));
        }
    }

    @Test(expected = AssertionError.class)
    public void unknownStrikeThrows() {
        // The LaTeX converter writes xo for this tree, but here an o over x is expected to end in
        // an AssertionError.
        mathML(rule("overlap", t("x"), t("o")));
    }

    @Test
    public void verticalListAndTable() {
        assertEquals("<mtable columnalign=\"left\"><mtr><mtd><mi> a </mi></mtd></mtr><mtr><mtd><mi> b </mi></mtd></mtr></mtable>",
                mathML(rule("vertical list", t("a"), t("b"))));
        assertEquals("<mtable><mtr><mtd><mi> a </mi></mtd><mtd><none/></mtd></mtr><mtr><mtd><none/></mtd><mtd><mi> d </mi></mtd></mtr></mtable>",
                mathML(table("table", 2, 2, cell(0, 0, t("a")), cell(1, 1, t("d")))));
    }

    @Test
    public void columnarOperationLines() {
        // The cells of a row run together into one mn, so 2, its comma and 5 read 2,5. The
        // vertical borders leave no trace, and the empty first column of row 0 adds nothing.
        String rows = "<msrow><mn> 2,5 </mn></msrow><msrow><mo> + </mo><mn> 1,5 </mn></msrow>";
        // A border over all columns is a bare msline. One over columns 1 to 2, which hold the
        // three characters of 4,0, is expected with position 0 and length 3.
        assertEquals("<mstack stackalign=\"right\">" + rows + "<msline/><msrow><mn> 4,0 </mn></msrow></mstack>",
                mathML(columnarAddition(hline(2, 0, 2))));
        assertEquals("<mstack stackalign=\"right\">" + rows + "<msline position=\"0\" length=\"3\"/><msrow><mn> 4,0 </mn></msrow></mstack>",
                mathML(columnarAddition(hline(2, 1, 2))));
        // The border sits between the two cells in the children list, but as a line above row 2 it
        // comes out after row 0; row 1 has no cells and gives no msrow.
        assertEquals("<mstack stackalign=\"right\"><msrow><mn> 1 </mn></msrow><msline/><msrow><mn> 2 </mn></msrow></mstack>",
                mathML(table("columnar addition", 3, 1, cell(0, 0, t("1")), hline(2, 0, 0), cell(2, 0, t("2")))));
    }

    @Test
    public void columnarOperationCarries() {
        // Scripts on digits are read as carries. Column 1 stacks 1 above 2, so two mscarries rows
        // are expected. The first holds only that 1, with location n. The second holds the
        // superscript 1 of the 5 in column 0, then the 2. A column without a carry gets none, and
        // so does the empty cell of row 1, which keeps 5 under 7.
        MathNode carries = rule("overscript", t("2"), rule("vertical pair", t("1"), t("2")));
        assertEquals("<mstack stackalign=\"right\">"
                + "<mscarries location=\"ne\"><none/><mscarry location=\"n\"><mn> 1 </mn></mscarry><none/></mscarries>"
                + "<mscarries location=\"ne\"><mn> 1 </mn><mscarry location=\"n\"><mn> 2 </mn></mscarry><none/></mscarries>"
                + "<msrow><mn> 527 </mn></msrow><msrow><mo> + </mo><none/><mn> 5 </mn></msrow></mstack>",
                mathML(table("columnar addition", 2, 3,
                        cell(0, 0, rule("superscript", t("5"), t("1"))), cell(0, 1, carries), cell(0, 2, t("7")),
                        cell(1, 0, t("+")), cell(1, 2, t("5")))));
    }

    /** 12 divided by 3 in one row, with the fences in columns 1 and 4; the working rows use columns 2 and 3. */
    private static MathNode division(String style, String[] firstRow) {
        // Four children follow the first row: the working digits 1 and 2 in row 1, a line above
        // row 2 over columns 2 and 3, and the remainder 0 in row 2, column 3.
        MathNode[] children = new MathNode[firstRow.length + 4];
        for (int column = 0; column < firstRow.length; column++) {
            children[column] = cell(0, column, t(firstRow[column]));
        }
        children[firstRow.length] = cell(1, 2, t("1"));
        children[firstRow.length + 1] = cell(1, 3, t("2"));
        children[firstRow.length + 2] = hline(2, 2, 3);
        children[firstRow.length + 3] = cell(2, 3, t("0"));
        return table("columnar division " + style, 3, firstRow.length, children);
    }

    private static String longDivision(String style, String rows) {
        return "<mstyle decimalpoint=\"\"><mlongdiv longdivstyle=\"" + style + "\" stackalign=\"right\">"
                + "<msrow><mn> 3 </mn></msrow><msrow><mn> 4 </mn></msrow><msrow><mn> 12 </mn></msrow>" + rows + "</mlongdiv></mstyle>";
    }

    @Test
    public void longDivisionStyles() {
        // For the dutch and indian layouts the working rows form an msgroup whose partial line
        // over the two dividend columns has length 2. The two fence characters decide the
        // longdivstyle.
        String group = "<msgroup position=\"0\"><msrow><mn> 12 </mn></msrow><msline position=\"0\" length=\"2\"/><msrow><mn> 0 </mn></msrow></msgroup>";
        assertEquals(longDivision("left/\\right", group), mathML(division("dutch", new String[] {"3", "/", "1", "2", "\\", "4"})));
        assertEquals(longDivision("left)(right", group), mathML(division("indian", new String[] {"3", ")", "1", "2", "(", "4"})));
        // The german layout writes 12 : 3 = 4 in one row, and with its line starting at column 0 a
        // bare msline is expected inside the group.
        assertEquals(longDivision(":right=right", "<msgroup position=\"0\"><msrow><mn> 12 </mn></msrow><msline/><msrow><mn> 0 </mn></msrow></msgroup>"),
                mathML(table("columnar division german", 3, 6,
                        cell(0, 0, t("1")), cell(0, 1, t("2")), cell(0, 2, t(":")), cell(0, 3, t("3")), cell(0, 4, t("=")), cell(0, 5, t("4")),
                        cell(1, 0, t("1")), cell(1, 1, t("2")), hline(2, 0, 1), cell(2, 1, t("0")))));
        String stack = "<msrow><mn> 12 </mn></msrow><msline/><msrow><mn> 0 </mn></msrow>";
        // The english layout puts the quotient above the dividend with a line between them and the
        // divisor before a ) in row 1. Its working rows are expected without an msgroup, and so
        // are the french ones.
        assertEquals(longDivision("lefttop", stack), mathML(table("columnar division english", 4, 4,
                cell(0, 3, t("4")), hline(1, 2, 3),
                cell(1, 0, t("3")), cell(1, 1, t(")")), cell(1, 2, t("1")), cell(1, 3, t("2")),
                cell(2, 2, t("1")), cell(2, 3, t("2")), hline(3, 2, 3), cell(3, 3, t("0")))));
        assertEquals(longDivision("stackedrightright", stack), mathML(table("columnar division french", 3, 3, vline(2, 0, 1),
                cell(0, 0, t("1")), cell(0, 1, t("2")), cell(0, 2, t("3")), hline(1, 2, 2),
                cell(1, 0, t("1")), cell(1, 1, t("2")), cell(1, 2, t("4")), hline(2, 0, 1), cell(2, 1, t("0")))));
    }

    @Test(expected = AssertionError.class)
    public void unknownRuleThrows() {
        mathML(rule("bogus", t("x")));
    }
}
