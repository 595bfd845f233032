/*
 * Renders a tree of math parse nodes as indented MathML text. format opens the math and mstyle
 * wrappers and hands the root to format_, which follows the selected candidate of non-terminal
 * nodes, turns terminal labels into token elements through OutputState.toMathML, and sends rule
 * nodes by name to a matching formatter. Columnar rules go through formatColumnarOperationRule,
 * which slices the table into regions for formatColumnarRegion; that method groups cells into rows
 * for formatColumnarRow and draws borders with addHorizontalLine. One OutputState is shared by all
 * these calls: it tracks indentation and an open mn element that the next element call closes.
 * Nodes obtained from the tree are released with dispose after use.
 */
package com.evtatec.edk.java.math;

import com.evtatec.engine.Charset;
import com.evtatec.internal.engine.TypeSafeEnum;
import com.evtatec.math.MathBorderData;
import com.evtatec.math.MathBorderNode;
import com.evtatec.math.MathBorderType;
import com.evtatec.math.MathCellData;
import com.evtatec.math.MathCellNode;
import com.evtatec.math.MathNode;
import com.evtatec.math.MathNonTerminalNode;
import com.evtatec.math.MathOperationFlags;
import com.evtatec.math.MathRuleNode;
import com.evtatec.math.MathTableData;
import com.evtatec.math.MathTableNode;
import com.evtatec.math.MathTerminalNode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;

/**
 * Format parse tree to MathML format
 * @see MathNode
 */
public final class ParseTreeToMathML
{
    /**
     * Spaces added per nesting level; OutputState.append writes indent times this value before the
     * first visible character after a newline, so a depth of 3 gives 6 spaces.
     */
    private static final int INDENT_SPACES = 2;

    /**
     * Chooses the displaystyle attribute of the mstyle wrapper written by format; with true the
     * wrapper reads displaystyle="true".
     */
    private static final boolean DISPLAY_STYLE = true;


    /**
     * Positions a carry can take around its column in a columnar stack. formatColumnarRow stores
     * one value per cell, with NONE for cells without a carry, and maps the others to the location
     * attribute of mscarries and mscarry elements; values are compared by identity, as each
     * constant is a distinct instance.
     */
    private static final class CarryLocation extends TypeSafeEnum
    {
        private static final long serialVersionUID = 1L;
        public static final CarryLocation NONE = new CarryLocation();
        public static final CarryLocation W    = new CarryLocation();
        public static final CarryLocation NW   = new CarryLocation();
        public static final CarryLocation N    = new CarryLocation();
        public static final CarryLocation NE   = new CarryLocation();
        public static final CarryLocation E    = new CarryLocation();
        public static final CarryLocation SE   = new CarryLocation();
        public static final CarryLocation S    = new CarryLocation();
        public static final CarryLocation SW   = new CarryLocation();
    }


    /**
     * Output buffer plus the formatting state shared by the formatters during one format call.
     * Element writes go through startElement, endElement and addElement, which keep the indent
     * depth in step with the nesting and close a pending number element first; raw text goes
     * through append. toMathML adds the token elements for one terminal label.
     */
    private static final class OutputState
    {
        private final StringBuffer destination = new StringBuffer();
        /**
         * Set after a newline is written so that the next non-newline character is preceded by
         * indentation; it starts false, so the first line is not indented.
         */
        private boolean startOfLine = false;
        /**
         * Current nesting depth: raised after an opening tag, lowered before a closing tag, and
         * also raised while an mn element is open.
         */
        private int indent = 0;
        /**
         * True while an mn element opened by toMathML has not yet been closed. It survives between
         * toMathML calls, so digits from adjacent terminal labels merge into one number until some
         * element call closes it.
         */
        private boolean number = false;
        /**
         * True once the open number has taken its one '.' or ','; a second separator then ends the
         * number and is matched as an operator instead.
         */
        private boolean dot = false;

        /**
         * Returns everything written so far; format calls this after the closing math tag, and the
         * overscript and overlap formatters compare a scratch state's text with fixed strings.
         */
        public final String toString()
        {
            return destination.toString();
        }

        /**
         * Writes an opening tag and moves following lines one level deeper. The pending-number
         * check comes first so an open mn is closed at its own depth before the new element
         * starts.
         */
        final void startElement(String content)
        {
            if (number)
            {
                number = false;
                dot = false;
                this.append(" </mn>\n");
                indent--;
            }
            this.append(content);
            // Raised after appending, so the opening tag itself stays at the parent depth while
            // its children are indented.
            indent++;
        }


        final void endElement(String content)
        {
            if (number)
            {
                number = false;
                dot = false;
                this.append(" </mn>\n");
                indent--;
            }
            // Lowered before appending, so the closing tag lines up with its opening tag; lowering
            // afterwards would leave closing tags one level too deep.
            indent--;
            this.append(content);
        }


        final void addElement(String content)
        {
            if (number)
            {
                number = false;
                dot = false;
                this.append(" </mn>\n");
                indent--;
            }
            this.append(content);
        }


        /**
         * Copies text character by character so indentation is inserted lazily: a newline only
         * marks the start of a line, and the spaces are written when the next visible character
         * arrives. A trailing newline therefore adds no spaces until more text follows.
         */
        final void append(String text)
        {
            for (int i=0; i<text.length(); i++)
            {
                final char c = text.charAt(i);
                if (c == '\n')
                {
                    destination.append(c);
                    startOfLine = true;
                }
                else
                {
                    if (startOfLine)
                    {
                        for (int j=0; j<indent*INDENT_SPACES; j++) destination.append(' ');
                        startOfLine = false;
                    }
                    destination.append(c);
                }
            }
        }


        /**
         * Turns one terminal label, given as UTF-32 code points, into MathML token elements. It
         * first escapes the label into a string, then scans that string from left to right: digits
         * form mn numbers, table entries become mo, mtext or mi elements with their descriptive
         * name as an XML comment, and other characters gather into a run written as one mi.
         * Example: "x+12" yields <mi> x </mi>, <mo> + </mo>, then "<mn> 12" left open for the next
         * element call.
         */
        final void toMathML(int[] codePoints)
        {
            StringBuffer mathml = new StringBuffer();

            // The first code point is expected to be the byte order mark U+FEFF; the loop below
            // starts at index 1 to skip it.
            assert(codePoints[0] == '\uFEFF');
            for (int i=1; i<codePoints.length; i++)
            {
                final int value = codePoints[i];
                // Escaping happens before matching, so the operator, text and identifier tables
                // must list "&amp;", "&lt;" and "&gt;" in escaped form to match.
                if (value == '&') mathml.append("&amp;");
                else if (value == '<') mathml.append("&lt;");
                else if (value == '>') mathml.append("&gt;");
                else if ((value >= 32) && (value <= 126)) mathml.append((char)value);
                else
                {
                    // Code points outside printable ASCII become hexadecimal character references
                    // padded to at least four digits, e.g. 0xE9 becomes "&#x00E9;" and 0x1D53B
                    // stays "&#x1D53B;".
                    final String hex = Integer.toHexString(value).toUpperCase();
                    mathml.append("&#x");
                    for (int j=0; j<(4-hex.length()); j++) mathml.append('0');
                    mathml.append(hex);
                    mathml.append(';');
                }
            }

            // Operators are tried in table order with startsWith, so the first listed prefix wins.
            // Each entry holds the escaped token and an optional name written after the token as
            // an XML comment; null means no comment. The text and identifier tables are consulted
            // only when no operator matches, so a token listed here becomes an mo, except that '.'
            // or ',' right after digits may join the number.
            final String[][] operators =
            {
                {"(", null},
                {")", null},
                {"[", null},
                {"]", null},
                {"{", null},
                {"|", null},
                {"}", null},
                {";", null},
                {",", null},
                {":", null},
                {"&#x2026;", "horizontal ellipsis"},
                {"&#x220B;", "contains as member"},
                {"&#x2227;", "logical and"},
                {"&#x2228;", "logical or"},
                {"&#x2200;", "for all"},
                {"&#x2203;", "there exists"},
                {"&#x2204;", "there does not exist"},
                {"&#x2208;", "element of"},
                {"&#x2209;", "not an element of"},
                {"&#x220C;", "does not contain as member"},
                {"&#x2282;", "subset of"},
                {"&#x2283;", "superset of"},
                {"&#x2284;", "not a subset of"},
                {"&#x2285;", "not a superset of"},
                {"&#x2286;", "subset of or equal to"},
                {"&#x2287;", "superset of or equal to"},
                {"&#x2288;", "neither a subset of nor equal to"},
                {"&#x2289;", "neither a superset of nor equal to"},
                {"&#x2264;", "less-than or equal to"},
                {"&#x2265;", "greater-than or equal to"},
                {"&gt;", null},
                {"&lt;", null},
                {"&#x223C;", "tilde operator"},
                {"&#x2262;", "not identical to"},
                {"&#x2260;", "not equal to"},
                {"=", null},
                {"&#x221D;", "proportional to"},
                {"&#x2225;", "parallel to"},
                {"&#x2243;", "asymptotically equal to"},
                {"&#x2261;", "identical to"},
                {"&#x226A;", "much less-than"},
                {"&#x226B;", "much greater-than"},
                {"&#x2218;", "ring operator"},
                {"&#x2190;", "leftwards arrow"},
                {"&#x2191;", "upwards arrow"},
                {"&#x2192;", "rightwards arrow"},
                {"&#x2193;", "downwards arrow"},
                {"&#x2194;", "left right arrow"},
                {"&#x2195;", "up down arrow"},
                {"&#x2196;", "north west arrow"},
                {"&#x2197;", "north east arrow"},
                {"&#x2198;", "south east arrow"},
                {"&#x2199;", "south west arrow"},
                {"&#x21D0;", "leftwards double arrow"},
                {"&#x21D1;", "upwards double arrow"},
                {"&#x21D2;", "rightwards double arrow"},
                {"&#x21D3;", "downwards double arrow"},
                {"&#x21D4;", "left right double arrow"},
                {"&#x21D5;", "up down double arrow"},
                {"+", null},
                {"-", null},
                {"&#x00B1;", "plus-minus sign"},
                {"&#x2210;", "n-ary coproduct"},
                {"&#x2211;", "n-ary summation"},
                {"&#x222B;", "integral"},
                {"&#x222C;", "double integral"},
                {"&#x222D;", "triple integral"},
                {"&#x222E;", "contour integral"},
                {"&#x222F;", "surface integral"},
                {"&#x2230;", "volume integral"},
                {"&#x220F;", "n-ary product"},
                {"&#x2229;", "intersection"},
                {"&#x222A;", "union"},
                {"*", null},
                {".", null},
                {"&#x00D7;", "multiplication sign"},
                {"&#x00B7;", "middle dot"},
                {"%", null},
                {"\\", null},
                {"/", null},
                {"&#x00F7;", "division sign"},
                {"&#x2220;", "angle"},
                {"&#x2202;", "partial differential"},
                {"&#x2207;", "nabla"},
                {"!", null},
                {"@", null},
                {"?", null},
                {"&#x221A;", "square root"},
                {"&amp;", null},
                {"'", null},
                {"_", null},
                {"&#x2295;", "circled plus"},
                {"&#x2296;", "circled minus"},
                {"&#x2297;", "circled times"},
                {"&#x2299;", "circled dot operator"},
                {"&#x27E8;", "mathematical left angle bracket"},
                {"&#x27E9;", "mathematical right angle bracket"},
                {"&#x2252;", "approximately equal to or the image of"},
                {"&#x2030;", "per mille sign"},
                {"&#x22A5;", "up tack"},
                {"&#x2205;", "empty set"},
                {"&#x00AC;", "not sign"},
                {"&#x21BC;", "leftwards harpoon with barb upwards"},
                {"&#x21C0;", "rightwards harpoon with barb upwards"},
                {"&#x21BD;", "leftwards harpoon with barb downwards"},
                {"&#x21C1;", "rightwards harpoon with barb downwards"},
                {"&#x21CB;", "leftwards harpoon over rightwards harpoon"},
                {"&#x21CC;", "rightwards harpoon over leftwards harpoon"},
                {"&#x2110;", "n-ary coproduct"},
                {"&#x2226;", "not parallel to"},
                {"&#x2244;", "not asymptotically equal to"},
                {"&#x2245;", "approximately equal to"},
                {"&#x2246;", "approximately but not actually equal to"},
                {"&#x2247;", "neither approximately nor actually equal to"},
                {"&#x2248;", "almost equal to"},
                {"&#x2249;", "not almost equal to"},
                {"&#x224A;", "almost equal or equal to"},
                {"&#x226E;", "not less-than"},
                {"&#x226F;", "not greater-than"},
                {"&#x2270;", "not less-than nor equal to"},
                {"&#x2271;", "not greater-than nor equal to"},
                {"&#x22C9;", "left normal factor semidirect product"},
                {"&#x22CA;", "right normal factor semidirect product"},
                {"&#x22EE;", "vertical ellipsis"},
                {"&#x2308;", "left ceiling"},
                {"&#x2309;", "right ceiling"},
                {"&#x230A;", "left floor"},
                {"&#x230B;", "right floor"},
                {"&#x25A1;", "white square"},
                {"&#x25B3;", "white up-pointing triangle"},
                {"&#x27E6;", "mathematical left white square bracket"},
                {"&#x27E7;", "mathematical right white square bracket"},
                {"&#x299E;", "angle with s inside"},
                {"&#x2AFB;", "triple solidus binary relation"},        
                {"&#x22F0;", "up right diagonal ellipsis"},
                {"&#x22F1;", "down right diagonal ellipsis"},
                {"&#x2213;", "minor-or-plus sign"},
                {"&#x2234;", "therefore"},
                {"&#x2235;", "because"},
                {"&#x2266;", "less-than over equal to"},
                {"&#x2267;", "greater-than over equal to"},
                {"&#x2312;", "arc"}
            };

            // Tokens written as mtext, tried only when no operator prefix matched at the current
            // position. Entries follow the operator table's layout: escaped token, then an
            // optional comment name.
            final String[][] texts =
            {
                {"&#x20AC;", "euro sign"},
                {"&#x00A5;", "yen sign"},
                {"&#x00A2;", "cent sign"},
                {"&#x00A3;", "pound sign"},
                {"&#x20A9;", "won sign"},
                {"#", null},
                {"$", null},
                {"&#x00A9;", "copyright sign"},
                {"&#x2102;", "double-struck capital C"},
                {"&#x2115;", "double-struck capital N"},
                {"&#x211A;", "double-struck capital Q"},
                {"&#x211D;", "double-struck capital R"},
                {"&#x2124;", "double-struck capital Z"},
                {"&#x1D53B;", "mathematical double-struck capital d"},
                {"&#x2111;", "black-letter capital i"},
                {"&#x211C;", "black-letter capital r"},
                {"&#x2113;", "script small l"},
                {"&#x2131;", "script capital F"},
                {"&#x2112;", "script capital L"}
            };

            // Tokens written as mi, tried last. Unlike the pending run of other characters, each
            // match becomes its own mi element, so two adjacent matches give two elements.
            final String[][] identifiers =
            {
                {"&#x221E;",  "infinity"},
                {"&#x210F;", "planck constant over two pi"},                
                {"&#x03B1;", "greek small letter alpha"},
                {"&#x03B2;", "greek small letter beta"},
                {"&#x03B3;", "greek small letter gamma"},
                {"&#x03B4;", "greek small letter delta"},
                {"&#x03B5;", "greek small letter epsilon"},
                {"&#x03B7;", "greek small letter eta"},
                {"&#x03B6;", "greek small letter zeta"},
                {"&#x03B8;", "greek small letter theta"},
                {"&#x03B9;", "greek small letter iota"},
                {"&#x03BA;", "greek small letter kappa"},
                {"&#x03BB;", "greek small letter lambda"},
                {"&#x00B5;", "micro sign"},
                {"&#x03BD;", "greek small letter nu"},
                {"&#x03BE;", "greek small letter xi"},
                {"&#x03C0;", "greek small letter pi"},
                {"&#x03C1;", "greek small letter rho"},
                {"&#x03C3;", "greek small letter sigma"},
                {"&#x03C4;", "greek small letter tau"},
                {"&#x03C5;", "greek small letter upsilon"},
                {"&#x03D5;", "greek phi symbol"},
                {"&#x03C6;", "greek small letter phi"},
                {"&#x03C7;", "greek small letter chi"},
                {"&#x03C8;", "greek small letter psi "},
                {"&#x03C9;", "greek small letter omega"},
                {"&#x0393;", "greek capital letter gamma"},
                {"&#x0394;", "greek capital letter delta"},
                {"&#x0398;", "greek capital letter theta"},
                {"&#x039B;", "greek capital letter lambda"},
                {"&#x039E;", "greek capital letter xi"},
                {"&#x03A0;", "greek capital letter pi"},
                {"&#x03A3;", "greek capital letter sigma"},
                {"&#x03A5;", "greek capital letter upsilon"},
                {"&#x03A6;", "greek capital letter phi"},
                {"&#x03A9;", "greek capital letter omega"},
                {"&#x03A8;", "greek capital leter psi"}
            };

            // Length, in escaped characters, of the pending run of unmatched characters ending at
            // index. The run is written as one mi when a digit or table token interrupts it or
            // when the scan ends; a character reference counts with its full length.
            int substringLength = 0;            
            int index = 0;
            while (index < mathml.length())
            {
                char character = mathml.charAt(index);
                // Digits close the pending identifier run, open an mn if none is open, and add
                // themselves. Example: "ab7" gives <mi> ab </mi> followed by "<mn> 7".
                if ((character >= '0') && (character <= '9'))
                {
                    if (substringLength > 0)
                    {
                        startElement("<mi> ");
                        append(mathml.substring(index-substringLength, index));
                        endElement(" </mi>\n");
                        substringLength = 0;
                    }
                    if (!number)
                    {
                        startElement("<mn> ");
                        number = true;
                    }
                    // Digits go straight into destination, bypassing append; no indentation is
                    // needed because a digit follows "<mn> ", another digit or a separator on the
                    // same line.
                    destination.append(character);
                    index += 1;
                }
                else if (((character == '.') || (character == ','))&& number && !dot)
                {
                    // One decimal separator may join an open number: "3.14" stays a single mn,
                    // while in "1.2.3" the second '.' fails this test, is matched as an operator
                    // and closes the number, giving mn 1.2, mo ., mn 3. A separator with no open
                    // number, as in ".5", is an operator too.
                    destination.append(character);
                    dot = true;
                    index += 1;
                }
                else
                {
                    // Tail of the escaped string from index; the three table searches test it with
                    // startsWith, so multi-character tokens such as character references are
                    // matched in one step.
                    final String remaining = mathml.substring(index);
                    // Operator?
                    int i=0; while ((i<operators.length) && !remaining.startsWith(operators[i][0])) i += 1;
                    if (i < operators.length)
                    {
                        // The pending run is written before the token so the output keeps the
                        // label's order; substringLength is reset once the token has been written.
                        if (substringLength > 0)
                        {
                            startElement("<mi> ");
                            append(mathml.substring(index-substringLength, index));
                            endElement(" </mi>\n");
                        }
                        // The token and its comment go through append rather than startElement, so
                        // the descriptive comment stays on the same line as the token inside <mo>.
                        startElement("<mo> ");
                        append(operators[i][0]);
                        if (operators[i][1] != null)
                        {
                            append("<!--");
                            append(operators[i][1]);
                            append("-->");
                        }
                        endElement(" </mo>\n");
                        // Skips the whole escaped token; for example "&lt;" advances the index by
                        // four characters.
                        index += operators[i][0].length();
                        substringLength = 0;
                    }
                    else
                    {
                        // Text?
                        i=0; while ((i<texts.length) && !remaining.startsWith(texts[i][0])) i += 1;
                        // Reached only when no operator prefix matched.
                        if (i < texts.length)
                        {
                            if (substringLength > 0)
                            {
                                startElement("<mi> ");
                                append(mathml.substring(index-substringLength, index));
                                endElement(" </mi>\n");
                            }
                            startElement("<mtext> ");
                            append(texts[i][0]);
                            if (texts[i][1] != null)
                            {
                                append("<!--");
                                append(texts[i][1]);
                                append("-->");
                            }
                            endElement(" </mtext>\n");
                            index += texts[i][0].length();
                            substringLength = 0;
                        }
                        else
                        {
                            // Identifier?
                            i=0; while ((i<identifiers.length) && !remaining.startsWith(identifiers[i][0])) i += 1;
                            // Reached only when neither an operator nor a text prefix matched.
                            if (i < identifiers.length)
                            {
                                if (substringLength > 0)
                                {
                                    startElement("<mi> ");
                                    append(mathml.substring(index-substringLength, index));
                                    endElement(" </mi>\n");
                                }
                                startElement("<mi> ");
                                append(identifiers[i][0]);
                                if (identifiers[i][1] != null)
                                {
                                    append("<!--");
                                    append(identifiers[i][1]);
                                    append("-->");
                                }
                                endElement(" </mi>\n");
                                index += identifiers[i][0].length();
                                substringLength = 0;
                            }
                            else
                            {
                                // Another character; a character reference counts as one
                                final int length = (character == '&') ? remaining.indexOf(';')+1 : 1;
                                // The run grows by the reference's full length, so the substring
                                // written later keeps references whole; for an ordinary character
                                // the step is 1.
                                index += length;
                                substringLength += length;
                            }   
                        }   
                    }
                }

            }
            // Flushes a run that reaches the end of the label. An open mn is not closed here; it
            // stays open so a following terminal's digits can extend it, and the next element call
            // by any formatter closes it.
            if (substringLength > 0)
            {
                startElement("<mi> ");
                append(mathml.substring(index-substringLength, index));
                endElement(" </mi>\n");
            }
        }
    }



    /**
     * Format MathML parse tree
     * @param node MathML parse tree (not {@code null})
     * @return MathML
     * @throws NullPointerException if the argument is {@code null}
     */
    public static final String format(MathNode node)
    {
        // A fresh OutputState per call, so indentation and the pending-number flag start from
        // zero.
        OutputState state = new OutputState();
        // Takes a separate reference to the root, released in the finally block even when
        // formatting throws; the caller's reference is left alone.
        MathNode mathNode = (MathNode)node.acquire();
        try
        {
            state.startElement("<math xmlns=\"http://www.w3.org/1998/Math/MathML\">\n");
                state.startElement("<mstyle displaystyle=\""+((DISPLAY_STYLE)?"true":"false")+"\">\n");
                    format_(mathNode, state);
                // endElement closes any mn still open from the last terminal label before this tag
                // is written, so the output ends with no open number element.
                state.endElement("</mstyle>\n");
            state.endElement("</math>");
        }
        finally
        {
            mathNode.dispose();
        }
        return state.toString();
    }


    /**
     * Dispatches on the runtime node kind; a node that is neither terminal, non-terminal nor rule
     * ends in an AssertionError.
     */
    private static final void format_(MathNode node, OutputState state)
    {
        if (node instanceof MathTerminalNode) format_((MathTerminalNode)node, state);
        else if (node instanceof MathNonTerminalNode) format_((MathNonTerminalNode)node, state);
        else if (node instanceof MathRuleNode) format_((MathRuleNode)node, state);
        else throw new AssertionError("unknown node type");
    }


    /**
     * Writes a terminal's selected candidate label. The label is fetched as UTF-32 bytes, read as
     * ints in the platform's native byte order, and passed as code points to toMathML. The charset
     * object is created per call and released afterwards.
     */
    private static final void format_(MathTerminalNode node, OutputState state)
    {
        final Charset UTF32 = Charset.create(node.getEngine(), "UTF-32");
        final byte[] candidate = node.getCandidateLabelAt(node.getSelectedCandidateIndex(), UTF32);
        // asIntBuffer views the bytes four at a time, so an 8-byte label yields two code points,
        // and the array below is sized from that view's capacity.
        final IntBuffer buffer = ByteBuffer.wrap(candidate).order(ByteOrder.nativeOrder()).asIntBuffer();
        final int[] codePoints = new int[buffer.capacity()];
        buffer.get(codePoints);

        state.toMathML(codePoints);
        
        UTF32.dispose();
    }


    /**
     * A non-terminal contributes only its selected candidate, which is formatted in its place and
     * then released; other candidates are not visited.
     */
    private static final void format_(MathNonTerminalNode node, OutputState state)
    {
        final MathNode candidate = node.getCandidateAt(node.getSelectedCandidateIndex());
        format_(candidate, state);
        candidate.dispose();
    }


    private static final void format_(MathRuleNode node, OutputState state)
    {
        final String ruleName = node.getName();
        // Rule names are tested in order, exact names first and then substring tests. A name
        // containing both "columnar" and "table" goes to the columnar formatter, and the columnar
        // and table formatters cast the node to MathTableNode. Unknown names raise an
        // AssertionError.
        assert(ruleName != null);

        // Math rules
        if ("identity".equals(ruleName)) formatIdentityRule(node, state);
        else if ("horizontal pair".equals(ruleName)) formatHorizontalPairRule(node, state);
        else if ("fence".equals(ruleName)) formatFenceRule(node, state);
        else if ("fraction".equals(ruleName)) formatFractionRule(node, state);
        else if ("sqrt".equals(ruleName)) formatSqrtRule(node, state);
        else if ("subscript".equals(ruleName)) formatSubscriptRule(node, state);
        else if ("superscript".equals(ruleName)) formatSuperscriptRule(node, state);
        else if ("subsuperscript".equals(ruleName)) formatSubsuperscriptRule(node, state);
        else if ("underscript".equals(ruleName)) formatUnderscriptRule(node, state);
        else if ("overscript".equals(ruleName)) formatOverscriptRule(node, state);
        else if ("underoverscript".equals(ruleName)) formatUnderoverscriptRule(node, state);
        else if ("presuperscript".equals(ruleName)) formatPresuperscriptRule(node, state);

        else if ("vertical pair".equals(ruleName)) formatVerticalPairRule(node, state);
        else if ("left fence".equals(ruleName)) formatLeftFenceRule(node, state);
        else if ("presubscript".equals(ruleName)) formatPresubscriptRule(node, state);
        else if ("overlap".equals(ruleName)) formatOverlapRule(node, state);


        // Math operations
        else if (ruleName.contains("columnar")) formatColumnarOperationRule((MathTableNode)node, ruleName, state);

        // Generic rules
        else if (ruleName.contains("vertical list")) formatVerticalListRule(node, state);
        else if (ruleName.contains("table")) formatTableRule((MathTableNode)node, state);

        // Internal error
        else throw new AssertionError("unknown rule");

    }


    /**
     * A one-child wrapper: the child is formatted as if the rule were absent.
     */
    private static final void formatIdentityRule(MathRuleNode node, OutputState state)
    {
        assert(node.getChildCount() == 1);
        final MathNode child = node.getChildAt(0);
        format_(child, state);
        child.dispose();
    }


    /**
     * Writes both children one after the other with no wrapper element, so their tokens sit side
     * by side in the enclosing element; a number left open by child 0 can continue with digits
     * from child 1.
     */
    private static final void formatHorizontalPairRule(MathRuleNode node, OutputState state)
    {
        assert(node.getChildCount() == 2);
        final MathNode child0 = node.getChildAt(0);
        format_(child0, state);
        child0.dispose();
        final MathNode child1 = node.getChildAt(1);
        format_(child1, state);
        child1.dispose();
    }


    /**
     * Writes an mfenced element: child 1 holds the opening symbol, child 2 the closing one and
     * child 0 the content. Each symbol is the selected candidate label of a terminal node, and an
     * attribute is written only when it differs from the MathML defaults "(" and ")", so a
     * parenthesised expression gives a bare <mfenced>.
     */
    private static final void formatFenceRule(MathRuleNode node, OutputState state)
    {
        assert(node.getChildCount() == 3);

        String fenceOpen = null;
        {
            // mfenced::open attribute is "(" by default
            final MathTerminalNode operator = (MathTerminalNode)node.getChildAt(1);
            fenceOpen = operator.getCandidateLabelAt(operator.getSelectedCandidateIndex());
            operator.dispose();
            if (!"(".equals(fenceOpen))
            {
                // startElement writes the start of the tag and raises the depth; the remaining
                // attribute and the closing ">\n" are appended later on the same line.
                state.startElement("<mfenced open=\"");
                state.append(fenceOpen);
                state.append("\"");
            }
            else
            {
                state.startElement("<mfenced");
            }
        }

        // mfenced::close attribute is ")" by default
        {
            final MathTerminalNode operator = (MathTerminalNode)node.getChildAt(2);
            final String fenceClose = operator.getCandidateLabelAt(operator.getSelectedCandidateIndex());
            operator.dispose();
            if (!")".equals(fenceClose))
            {
                state.append(" close=\"");
                state.append(fenceClose);
                state.append("\">\n");
            }
            else
            {
                state.append(">\n");
            }
        }

        {
            state.startElement("<mrow>\n");

                final MathNode child = node.getChildAt(0);
                // A vertical pair writes only mtr rows, so it needs an enclosing mtable here;
                // other content goes directly into the mrow. getChildRule looks through identity
                // and non-terminal wrappers and returns a separate reference, released after use.
                final MathRuleNode verticalPairRule = getChildRule(child, "vertical pair");
                if (verticalPairRule != null)
                {
                    state.startElement("<mtable>\n");
                        format_(child, state);
                    state.endElement("</mtable>\n");
                    verticalPairRule.dispose();
                }
                else
                {
                    format_(child, state);
                }
                child.dispose();

            state.endElement("</mrow>\n");
        }
        state.endElement("</mfenced>\n");
    }


    /**
     * Writes an mfrac from children 1 and 2 in that order, each wrapped in an mrow; child 0 is not
     * written.
     */
    private static final void formatFractionRule(MathRuleNode node, OutputState state)
    {
        assert(node.getChildCount() == 3);

        state.startElement("<mfrac>\n");

            state.startElement("<mrow>\n");
                final MathNode child1 = node.getChildAt(1);
                format_(child1, state);
                child1.dispose();
            state.endElement("</mrow>\n");

            state.startElement("<mrow>\n");
                final MathNode child2 = node.getChildAt(2);
                format_(child2, state);
                child2.dispose();
            state.endElement("</mrow>\n");

        state.endElement("</mfrac>\n");
    }


    /**
     * Writes msqrt around child 1 only; child 0 is not written. formatPresuperscriptRule uses the
     * same layout when it takes child 1 of a sqrt rule as the radicand.
     */
    private static final void formatSqrtRule(MathRuleNode node, OutputState state)
    {
        assert(node.getChildCount() == 2);

        state.startElement("<msqrt>\n");

            final MathNode child1 = node.getChildAt(1);
            format_(child1, state);
            child1.dispose();

        state.endElement("</msqrt>\n");
    }


    /**
     * Writes msub with child 0 as the base and child 1 as the subscript, each in its own mrow so a
     * multi-token child stays one argument of msub.
     */
    private static final void formatSubscriptRule(MathRuleNode node, OutputState state)
    {
        assert(node.getChildCount() == 2);

        state.startElement("<msub>\n");

            state.startElement("<mrow>\n");
                final MathNode child0 = node.getChildAt(0);
                format_(child0, state);
                child0.dispose();
            state.endElement("</mrow>\n");

            state.startElement("<mrow>\n");
                final MathNode child1 = node.getChildAt(1);
                format_(child1, state);
                child1.dispose();
            state.endElement("</mrow>\n");

        state.endElement("</msub>\n");
    }


    /**
     * Same layout as formatSubscriptRule with msup: base from child 0, superscript from child 1.
     */
    private static final void formatSuperscriptRule(MathRuleNode node, OutputState state)
    {
        assert(node.getChildCount() == 2);

        state.startElement("<msup>\n");

            state.startElement("<mrow>\n");
                final MathNode child0 = node.getChildAt(0);
                format_(child0, state);
                child0.dispose();
            state.endElement("</mrow>\n");

            state.startElement("<mrow>\n");
                final MathNode child1 = node.getChildAt(1);
                format_(child1, state);
                child1.dispose();
            state.endElement("</mrow>\n");

        state.endElement("</msup>\n");
    }


    /**
     * Writes msubsup with base, subscript and superscript from children 0, 1 and 2 in that order,
     * each in its own mrow.
     */
    private static final void formatSubsuperscriptRule(MathRuleNode node, OutputState state)
    {
        assert(node.getChildCount() == 3);

        state.startElement("<msubsup>\n");

            state.startElement("<mrow>\n");
                final MathNode child0 = node.getChildAt(0);
                format_(child0, state);
                child0.dispose();
            state.endElement("</mrow>\n");

            state.startElement("<mrow>\n");
                final MathNode child1 = node.getChildAt(1);
                format_(child1, state);
                child1.dispose();
            state.endElement("</mrow>\n");

            state.startElement("<mrow>\n");
                final MathNode child2 = node.getChildAt(2);
                format_(child2, state);
                child2.dispose();
            state.endElement("</mrow>\n");

        state.endElement("</msubsup>\n");
    }


    /**
     * Writes munder with child 0 as the base and child 1 as the underscript.
     */
    private static final void formatUnderscriptRule(MathRuleNode node, OutputState state)
    {
        assert(node.getChildCount() == 2);

        state.startElement("<munder>\n");

            state.startElement("<mrow>\n");
                final MathNode child0 = node.getChildAt(0);
                // A missing base leaves an empty mrow, so munder still receives its two arguments.
                if (child0 != null)
                {
                    format_(child0, state);
                    child0.dispose();                
                }
            state.endElement("</mrow>\n");

            state.startElement("<mrow>\n");
                final MathNode child1 = node.getChildAt(1);
                format_(child1, state);
                child1.dispose();
            state.endElement("</mrow>\n");

        state.endElement("</munder>\n");
    }


    /**
     * Writes mover with child 0 as the base and child 1 as the overscript, replacing two
     * single-operator overscripts with accent characters.
     */
    private static final void formatOverscriptRule(MathRuleNode node, OutputState state)
    {
        assert(node.getChildCount() == 2);

        state.startElement("<mover>\n");

            state.startElement("<mrow>\n");
                final MathNode child0 = node.getChildAt(0);
                // As in munder, a null base gives an empty mrow instead of dropping the argument.
                if (child0 != null)
                {
                    format_(child0, state);
                    child0.dispose();
                }
            state.endElement("</mrow>\n");

            state.startElement("<mrow>\n");
                final MathNode child1 = node.getChildAt(1);
                // \bar{x} symbol must be '&#x203E;<!--overline-->' and not '&#x005E;<!--circumflex accent-->', for example
                final OutputState childState = new OutputState();
                // Rendering into a scratch state, whose depth starts at zero, makes the text
                // comparable with the fixed strings below regardless of the current indentation.
                format_(child1, childState);
                final String childMathML = childState.toString();
                // Only an exact single-operator result is replaced: a minus becomes an overline
                // and a logical-and sign becomes a circumflex accent. In any other case child 1 is
                // formatted a second time, now into the real state, and the scratch text is
                // dropped.
                if ("<mo> - </mo>\n".equals(childMathML)) state.append("<mo> &#x203E;<!--overline--> </mo>\n");
                else if ("<mo> &#x2227;<!--logical and--> </mo>\n".equals(childMathML)) state.append("<mo> &#x005E;<!--circumflex accent--> </mo>\n");
                else format_(child1, state);
                child1.dispose();
            state.endElement("</mrow>\n");

        state.endElement("</mover>\n");
    }


    /**
     * Writes munderover with base, underscript and overscript from children 0, 1 and 2, each in an
     * mrow.
     */
    private static final void formatUnderoverscriptRule(MathRuleNode node, OutputState state)
    {
        assert(node.getChildCount() == 3);

        state.startElement("<munderover>\n");

            state.startElement("<mrow>\n");
                final MathNode child0 = node.getChildAt(0);
                format_(child0, state);
                child0.dispose();
            state.endElement("</mrow>\n");

            state.startElement("<mrow>\n");
                final MathNode child1 = node.getChildAt(1);
                format_(child1, state);
                child1.dispose();
            state.endElement("</mrow>\n");

            state.startElement("<mrow>\n");
                final MathNode child2 = node.getChildAt(2);
                format_(child2, state);
                child2.dispose();
            state.endElement("</mrow>\n");

        state.endElement("</munderover>\n");
    }


    /**
     * Writes a prescript superscript. When child 0 resolves to a sqrt rule, the pair is written as
     * mroot, a root with an index; otherwise as an mmultiscripts with child 1 in the prescript
     * superscript slot.
     */
    private static final void formatPresuperscriptRule(MathRuleNode node, OutputState state)
    {
        assert(node.getChildCount() == 2);

        // sqrt[N]? Use mroot node
        final MathNode child0 = node.getChildAt(0);
        // child0 can be released right away because getChildRule returns a separate reference to
        // the sqrt rule, released after its child is taken.
        final MathRuleNode sqrtRule = getChildRule(child0, "sqrt");
        child0.dispose();
        if (sqrtRule != null)
        {
            // Child 1 of the sqrt rule is the radicand, matching formatSqrtRule; the
            // presuperscript's own child 1 becomes the index in the second mrow. Example: a root
            // of x with index 3 gives mroot with x first and 3 second.
            MathNode child = sqrtRule.getChildAt(1);
            sqrtRule.dispose();

            state.startElement("<mroot>\n");

                state.startElement("<mrow>\n");
                    format_(child, state);
                    child.dispose();
                state.endElement("</mrow>\n");

                state.startElement("<mrow>\n");
                    child = node.getChildAt(1);
                    format_(child, state);
                    child.dispose();
                state.endElement("</mrow>\n");

            state.endElement("</mroot>\n");
        }

        // Not a sqrt[N]? Use mmultiscripts node
        else
        {
            state.startElement("<mmultiscripts>\n");

                state.startElement("<mrow>\n");
                    final MathNode child = node.getChildAt(0);
                    format_(child, state);
                    child.dispose();
                state.endElement("</mrow>\n");

                state.addElement("<none/>\n");
                state.addElement("<none/>\n");
                state.addElement("<mprescripts/>\n");
                state.addElement("<none/>\n");

                state.startElement("<mrow>\n");
                    final MathNode child1 = node.getChildAt(1);
                    format_(child1, state);
                    child1.dispose();
                state.endElement("</mrow>\n");

            state.endElement("</mmultiscripts>\n");
        }
    }


    /**
     * Writes table rows for a vertical pair without its own mtable; the fence formatters supply
     * that. A child that is itself a vertical pair is formatted in place, so its rows join this
     * list; any other child becomes one mtr with one mtd. Example: pair(pair(a, b), c) yields rows
     * a, b, c.
     */
    private static final void formatVerticalPairRule(MathRuleNode node, OutputState state)
    {
        assert(node.getChildCount() == 2);

        final MathNode child0 = node.getChildAt(0);
        // The returned rule carries its own reference, released after the child, which is why it
        // is disposed only when non-null.
        final MathRuleNode childRule0 = getChildRule(child0, "vertical pair");

        // vertical pair
        if (childRule0 != null) format_(child0, state);
        // vertical list
        else
        {
            state.startElement("<mtr>\n");
                state.startElement("<mtd>\n");
                format_(child0, state);
                state.endElement("</mtd>\n");
            state.endElement("</mtr>\n");
        }
        child0.dispose();
        if (childRule0 != null) childRule0.dispose();

        final MathNode child1 = node.getChildAt(1);
        final MathRuleNode childRule1 = getChildRule(child1, "vertical pair");

        // vertical pair
        if (childRule1 != null) format_(child1, state);
        // vertical list
        else
        {
            state.startElement("<mtr>\n");
                state.startElement("<mtd>\n");
                format_(child1, state);
                state.endElement("</mtd>\n");
            state.endElement("</mtr>\n");
        }
        child1.dispose();
        if (childRule1 != null) childRule1.dispose();
    }


    /**
     * Like formatFenceRule, but with an opening symbol only: child 1 supplies it, close is written
     * as an empty attribute, and vertical-pair content is left-aligned.
     */
    private static final void formatLeftFenceRule(MathRuleNode node, OutputState state)
    {
        assert(node.getChildCount() == 2);

        String fenceOpen = null;
        {
            // mfenced::open attribute is "(" by default
            final MathTerminalNode operator = (MathTerminalNode)node.getChildAt(1);
            fenceOpen = operator.getCandidateLabelAt(operator.getSelectedCandidateIndex());
            operator.dispose();
            if (!"(".equals(fenceOpen))
            {
                state.startElement("<mfenced open=\"");
                state.append(fenceOpen);
                state.append("\"");
            }
            else
            {
                state.startElement("<mfenced");
            }
        }

        // mfenced::close attribute is empty
        {
            state.append(" close=\"\">\n");
        }

        {
            state.startElement("<mrow>\n");

                final MathNode child = node.getChildAt(0);
                final MathRuleNode verticalPairRule = getChildRule(child, "vertical pair");
                if (verticalPairRule != null)
                {
                    state.startElement("<mtable columnalign=\"left\">\n");
                        format_(child, state);
                    state.endElement("</mtable>\n");
                    verticalPairRule.dispose();
                }
                else
                {
                    format_(child, state);
                }
                child.dispose();

            state.endElement("</mrow>\n");
        }
        state.endElement("</mfenced>\n");
    }


    private static final void formatPresubscriptRule(MathRuleNode node, OutputState state)
    {
        assert(node.getChildCount() == 2);

        node.getChildAt(0).dispose();

        state.startElement("<mmultiscripts>\n");

            state.startElement("<mrow>\n");
                final MathNode child0 = node.getChildAt(0);
                format_(child0, state);
                child0.dispose();
            state.endElement("</mrow>\n");

            state.addElement("<none/>\n");
            state.addElement("<none/>\n");
            state.addElement("<mprescripts/>\n");

            state.startElement("<mrow>\n");
                final MathNode child1 = node.getChildAt(1);
                format_(child1, state);
                child1.dispose();
            state.endElement("</mrow>\n");

            state.addElement("<none/>\n");

        state.endElement("</mmultiscripts>\n");
    }


    /**
     * Writes child 0 inside an menclose whose strike notation depends on the symbol in child 1.
     * The symbol is rendered into a depth-zero scratch state and compared as exact text: backslash
     * gives an up-diagonal strike, slash a down-diagonal strike, minus a horizontal strike, and a
     * multiplication sign or an identifier X both diagonals. Any other symbol raises an
     * AssertionError.
     */
    private static final void formatOverlapRule(MathRuleNode node, OutputState state)
    {
        assert(node.getChildCount() == 2);

        {
            final MathNode child1 = node.getChildAt(1);
            final OutputState childState = new OutputState();
            format_(child1, childState);
            final String childMathML = childState.toString();
            child1.dispose();

            if ("<mo> \\ </mo>\n".equals(childMathML)) state.startElement("<menclose notation=\"updiagonalstrike\">\n");
            else if ("<mo> / </mo>\n".equals(childMathML)) state.startElement("<menclose notation=\"downdiagonalstrike\">\n");
            else if ("<mo> - </mo>\n".equals(childMathML)) state.startElement("<menclose notation=\"horizontalstrike\">\n");
            else if ("<mo> &#x00D7;<!--multiplication sign--> </mo>\n".equals(childMathML)) state.startElement("<menclose notation=\"updiagonalstrike downdiagonalstrike\">\n");
            else if ("<mi> X </mi>\n".equals(childMathML)) state.startElement("<menclose notation=\"updiagonalstrike downdiagonalstrike\">\n");
            else throw new AssertionError("unknown symbol");
        }

        {
            // Child 0 is formatted only after the opening tag is chosen, so it lands inside
            // menclose.
            final MathNode child0 = node.getChildAt(0);
            format_(child0, state);
            child0.dispose();
        }

        state.endElement("</menclose>\n");
    }



    /**
     * Format columnar cell list (row vector) with borders in MathML.
     */
    private static final void formatColumnarRow(MathTableData tableData,
                                                MathCellNode[] cellList,
                                                MathCellData[] dataList,
                                                int cellListCount,
                                                int startColumn,
                                                int stopColumn,
                                                boolean[] wideColumns,
                                                OutputState state)
    {
        // Buffers to store information for carries, cells, and separators (use columns to get row information)
        final CarryLocation[] carryLocations = new CarryLocation[cellListCount];
        final MathNode[] cellContent = new MathNode[cellListCount];
        final MathTerminalNode[] cellSeparator = new MathTerminalNode[cellListCount];

        // All carry nodes of the row, cell after cell, each cell's carries top to bottom as
        // getCarryNodes collects them; displayColumnIndex below recovers where a cell's carries
        // start.
        final ArrayList carryList = new ArrayList();
        // Per-cell carry counts; carryLinesCount becomes the largest of them and is the number of
        // mscarries lines written, e.g. counts 0, 2 and 1 give two lines.
        final int[] carryNodeCount = new int[cellListCount];
        int carryLinesCount = 0;


        // Extract information
        for (int cellIndex=0; cellIndex<cellListCount; cellIndex++)
        {
            carryLocations[cellIndex] = CarryLocation.NONE;

            carryNodeCount[cellIndex] = 0;

            cellContent[cellIndex] = null;
            cellSeparator[cellIndex] = null;

            // Unwraps the cell: non-terminal and identity wrappers are replaced by their inner
            // node, a horizontal pair splits off the separator, and the first other node decides
            // the content. Each step releases the node it leaves, so child holds one reference at
            // a time.
            MathNode child = (MathNode)cellList[cellIndex].acquire();
            while(true)
            {
                // A terminal is the content itself; the reference moves to cellContent and is
                // released in the clean-up loop.
                if (child instanceof MathTerminalNode)
                {
                    cellContent[cellIndex] = child;
                    break;
                }

                // Expand non terminal node
                if (child instanceof MathNonTerminalNode)
                {
                    final MathNonTerminalNode nonTerminalNode = (MathNonTerminalNode)child;
                    final MathNode candidate = nonTerminalNode.getCandidateAt(nonTerminalNode.getSelectedCandidateIndex());
                    child.dispose();
                    child = candidate;
                    continue;
                }

                // Walk along rule nodes and find carry location, carry content, cell content, and cell separator
                if (child instanceof MathRuleNode)
                {
                    final MathRuleNode ruleNode = (MathRuleNode)child;
                    final String ruleName = ruleNode.getName();

                    // Identity rule?
                    if ("identity".equals(ruleName))
                    {
                        final MathNode inside = ruleNode.getChildAt(0);
                        child.dispose();
                        child = inside;
                        continue;
                    }

                    // Horizontal pair rule (the cell content is followed by a $, &, etc;)
                    if ("horizontal pair".equals(ruleName))
                    {
                        // Child 1 is kept as the separator, cast to a terminal node, and the walk
                        // continues into child 0, so a content carrying a carry rule is still
                        // found behind the separator.
                        final MathNode separatorNode = ruleNode.getChildAt(1);
                        cellSeparator[cellIndex] = (MathTerminalNode)separatorNode;
                        final MathNode content = ruleNode.getChildAt(0);
                        child.dispose();
                        child = content;
                        continue;
                    }

                    // Anywhere carry (expand carry rules to column)
                    if ("presuperscript".equals(ruleName)) carryLocations[cellIndex] = CarryLocation.NW;
                    else if ("overscript".equals(ruleName)) carryLocations[cellIndex] = CarryLocation.N;
                    else if ("superscript".equals(ruleName)) carryLocations[cellIndex] = CarryLocation.NE;

                    else if ("subscript".equals(ruleName)) carryLocations[cellIndex] = CarryLocation.SE;
                    else if ("underscript".equals(ruleName)) carryLocations[cellIndex] = CarryLocation.S;
                    else if ("presubscript".equals(ruleName)) carryLocations[cellIndex] = CarryLocation.SW;

                    // Current column cell
                    else
                    {
                        // A rule that is not a carry rule is the content as a whole, formatted
                        // later with format_; acquire gives cellContent its own reference because
                        // child is released below.
                        cellContent[cellIndex] = (MathNode)child.acquire();
                    }

                    // Remaining carries in the cell?
                    if (carryLocations[cellIndex] != CarryLocation.NONE)
                    {
                        // Carry content
                        cellContent[cellIndex] = ruleNode.getChildAt(0);
                        // For a carry rule, child 0 is what the column shows and child 1 the carry
                        // expression, which may stack several carries in vertical pairs.
                        final MathNode carry = ruleNode.getChildAt(1);

                        // Get all carry nodes in the carry content
                        final int count = getCarryNodes(carry, carryList);
                        carry.dispose();

                        carryNodeCount[cellIndex] = count;

                        if (count > carryLinesCount) carryLinesCount = count;
                    }
                    child.dispose();
                    break;
                }

                throw new AssertionError("unknown node type");
            }
        }


        // Carries?
        if (carryList.size() != 0)
        {
            // Write a <mscarries> per carry line
            for (int carryIndex=0; carryIndex<carryLinesCount; carryIndex++)
            {
                // Find carry location (should be the same for all cells that have a carries)
                CarryLocation carryLocation = null;
                // The location of the first cell with a carry is used for the whole mscarries
                // line; a cell whose location differs is wrapped below in an mscarry with its own
                // location.
                for (int columnIndex=0; columnIndex<cellListCount; columnIndex++)
                {
                    carryLocation = carryLocations[columnIndex];
                    if (carryLocation != CarryLocation.NONE) break;
                }
                assert(carryLocation != CarryLocation.NONE);

                if (carryLocation == CarryLocation.W)state.startElement("<mscarries location=\"w\">\n");

                // N is written without an attribute because it is the MathML default location of
                // mscarries.
                if (carryLocation == CarryLocation.NW) state.startElement("<mscarries location=\"nw\">\n");
                else if (carryLocation == CarryLocation.N) state.startElement("<mscarries>\n");
                else if (carryLocation == CarryLocation.NE) state.startElement("<mscarries location=\"ne\">\n");

                else if (carryLocation == CarryLocation.E) state.startElement("<mscarries location=\"e\">\n");

                else if (carryLocation == CarryLocation.SE) state.startElement("<mscarries location=\"se\">\n");
                else if (carryLocation == CarryLocation.S) state.startElement("<mscarries location=\"s\">\n");
                else if (carryLocation == CarryLocation.SW) state.startElement("<mscarries location=\"sw\">\n");
                else throw new AssertionError("unknown carry location");

                // Sum of the carry counts of the cells already passed, which is the index in
                // carryList of the current cell's first carry.
                int displayColumnIndex = 0;
                int columnIndex = 0;
                for (; columnIndex<cellListCount; columnIndex++)
                {
                    // Fill columns?
                    if (columnIndex > 0)
                    {
                        // Columns between the previous cell's last column and this cell's first
                        // hold no cell but still need a placeholder so carries stay above their
                        // columns; wide columns take two.
                        int unusedColumnIndex = dataList[columnIndex-1].getColumnStop()+1;
                        while (unusedColumnIndex < dataList[columnIndex].getColumnStart())
                        {
                            state.addElement("<none/>\n");
                            if ((wideColumns != null) && wideColumns[unusedColumnIndex]) state.addElement("<none/>\n");
                            unusedColumnIndex += 1;
                        }
                    }

                    // <none/> since there is fewer carries
                    if (carryNodeCount[columnIndex] < (carryLinesCount-carryIndex))
                    {
                        state.addElement("<none/>\n");
                        if ((wideColumns != null) && wideColumns[dataList[columnIndex].getColumnStop()]) state.addElement("<none/>\n");
                    }

                    // Carry
                    else
                    {
                        final int nodeIndex = displayColumnIndex + carryIndex - (carryLinesCount-carryNodeCount[columnIndex]);

                        // Open column carry element
                        if (carryLocation != carryLocations[columnIndex])
                        {
                            if (carryLocations[columnIndex] == CarryLocation.W)state.startElement("<mscarry location=\"w\">\n");

                            if (carryLocations[columnIndex] == CarryLocation.NW) state.startElement("<mscarry location=\"nw\">\n");
                            else if (carryLocations[columnIndex] == CarryLocation.N) state.startElement("<mscarry location=\"n\">\n");
                            else if (carryLocations[columnIndex] == CarryLocation.NE) state.startElement("<mscarry location=\"ne\">\n");
                            else if (carryLocations[columnIndex] == CarryLocation.E) state.startElement("<mscarry location=\"e\">\n");
                            else if (carryLocations[columnIndex] == CarryLocation.SE) state.startElement("<mscarry location=\"se\">\n");
                            else if (carryLocations[columnIndex] == CarryLocation.S) state.startElement("<mscarry location=\"s\">\n");
                            else if (carryLocations[columnIndex] == CarryLocation.SW) state.startElement("<mscarry location=\"sw\">\n");
                            else throw new AssertionError("unknown carry location");
                        }

                        // Carry value
                        final MathNode carry = (MathNode)carryList.get(nodeIndex);
                        // After the carry is written, addElement is called with an empty string to
                        // close any mn the carry opened, so the next column's digit does not join
                        // it. The carry nodes are only read here and are released after the row.
                        format_(carry, state);

                        // Carry position
                        state.addElement("");

                        // Close column carry element
                        if (carryLocation != carryLocations[columnIndex]) state.endElement("</mscarry>\n");

                        // A wide column ends with a second placeholder so the carry line keeps the
                        // same number of positions as the main row.
                        if ((wideColumns != null) && wideColumns[dataList[columnIndex].getColumnStop()]) state.addElement("<none/>\n");
                    }
                    displayColumnIndex += carryNodeCount[columnIndex];
                }

                // Fill columns?
                int unusedColumnIndex = dataList[columnIndex-1].getColumnStop()+1;
                // Trailing placeholders run from the last cell's final column through stopColumn,
                // so the carry line is as wide as the main row.
                while (unusedColumnIndex <= stopColumn)
                {
                    state.addElement("<none/>\n");
                    if ((wideColumns != null) && wideColumns[unusedColumnIndex]) state.addElement("<none/>\n");
                    unusedColumnIndex += 1;
                }

                state.endElement("</mscarries>\n");
            }
        }

        // Main row
        state.startElement("<msrow>\n");
        // The main row pads gaps the same way as the carry lines, so both have matching positions.
        int columnIndex = 0;
        for (; columnIndex<cellListCount; columnIndex++)
        {
            // Fill columns?
            if (columnIndex > 0)
            {
                int unusedColumnIndex = dataList[columnIndex-1].getColumnStop()+1;
                while (unusedColumnIndex < dataList[columnIndex].getColumnStart())
                {
                    state.addElement("<none/>\n");
                    if ((wideColumns != null) && wideColumns[unusedColumnIndex]) state.addElement("<none/>\n");
                    unusedColumnIndex += 1;
                }
            }

            // A cell whose walk ended without content still takes a placeholder position.
            if (cellContent[columnIndex] != null) format_(cellContent[columnIndex], state);
            else state.addElement("<none/>\n");

            if (cellSeparator[columnIndex] != null) format_(cellSeparator[columnIndex], state);
            else if ((wideColumns != null) && wideColumns[dataList[columnIndex].getColumnStop()]) state.addElement("<none/>\n");
        }

        {
            int unusedColumnIndex = dataList[columnIndex-1].getColumnStop()+1;
            while (unusedColumnIndex <= stopColumn)
            {
                state.addElement("<none/>\n");
                if ((wideColumns != null) && wideColumns[unusedColumnIndex]) state.addElement("<none/>\n");
                unusedColumnIndex += 1;
            }
        }

        state.endElement("</msrow>\n");

        // Clean up
        for (int cellIndex=0; cellIndex<cellListCount; cellIndex++)
        {
            // Releases the references taken during the walk: contents, separators and the nodes
            // getCarryNodes added to carryList.
            if (cellContent[cellIndex] != null) cellContent[cellIndex].dispose();
            if (cellSeparator[cellIndex] != null) cellSeparator[cellIndex].dispose();
        }
        for (int carryIndex=0; carryIndex<carryList.size(); carryIndex++)
        {
            MathNode carry = (MathNode)carryList.get(carryIndex);
            carry.dispose();
        }
    }


    /**
     * Writes an msline for a horizontal border within the columns startColumn to stopColumn. A
     * border covering exactly that range is written without attributes; otherwise length counts
     * the positions the border covers and position counts the positions to its right, a wide
     * column counting twice in both.
     */
    static void addHorizontalLine(MathTableData tableData, MathBorderData horizontalLine, int startColumn, int stopColumn, boolean[] wideColumns, OutputState state)
    {
        // the full line is set (msline/ for full line)
        if ((horizontalLine.getStart() == startColumn) &&
            (horizontalLine.getStop() == stopColumn))
        {
            state.addElement("<msline/>\n");
        }

        // only part of the line is set, open an msline element
        else
        {
            // Example: a border over columns 2 to 3 in a range ending at column 5, with column 3
            // wide, gets length 3; position counts columns 4 and 5 and is 2.
            int length = 0;
            for (int columnIndex = horizontalLine.getStart(); columnIndex <= horizontalLine.getStop(); columnIndex++)
            {
                if ((wideColumns != null) && wideColumns[columnIndex]) length += 1;
                length += 1;
            }

            int position = 0;
            {
                for (int columnIndex = horizontalLine.getStop()+1; columnIndex <= stopColumn; columnIndex++)
                {
                    if ((wideColumns != null) && wideColumns[columnIndex]) position += 1;
                    position += 1;
                }
            }

            state.addElement("<msline position=\"");
            state.append(String.valueOf(position));
            state.append("\" length=\"");
            state.append(String.valueOf(length));
            state.append("\"/>\n");
        }
    }


    /**
     * Collects the carries inside a carry expression into carries, top to bottom, and returns how
     * many it added. Non-terminal and identity wrappers are looked through; a vertical pair adds
     * the carries of child 0 through a recursive call, then continues with child 1; a terminal or
     * any other rule counts as one carry. Example: pair(a, pair(b, c)) adds a, b and c and returns
     * 3. Added nodes keep a reference that the caller releases.
     */
    private static final int getCarryNodes(MathNode node, ArrayList carries)
    {
        // A separate reference to the starting node, so the walk can release each node it leaves
        // without touching the caller's reference.
        MathNode child = (MathNode)node.acquire();
        int count = 0;
        while (true)
        {
            // The reference held in child is handed to the list rather than released.
            if (child instanceof MathTerminalNode)
            {
                carries.add(child);
                count += 1;
                return count;
            }

            // Expand non terminal node
            if (child instanceof MathNonTerminalNode)
            {
                final MathNonTerminalNode nonTerminalNode = (MathNonTerminalNode)child;
                final MathNode candidate = nonTerminalNode.getCandidateAt(nonTerminalNode.getSelectedCandidateIndex());
                child.dispose();
                child = candidate;
                continue;
            }

            // Walk along the rule nodes
            if (child instanceof MathRuleNode)
            {
                final MathRuleNode ruleNode = (MathRuleNode)child;
                final String ruleName = ruleNode.getName();
                assert(ruleName != null);

                // Identity (a rule with one child allows to simplify the tree)
                if ("identity".equals(ruleName))
                {
                    final MathNode inside = ruleNode.getChildAt(0);
                    child.dispose();
                    child = inside;
                    continue;
                }

                // Vertical pair?
                if ("vertical pair".equals(ruleName))
                {
                    // The recursive call acquires its own reference to child0, so child0 is
                    // released here after it returns.
                    final MathNode child0 = ruleNode.getChildAt(0);
                    count += getCarryNodes(child0, carries);
                    child0.dispose();

                    final MathNode child1 = ruleNode.getChildAt(1);
                    child.dispose();
                    child = child1;
                    continue;
                }
                else
                {
                    // Leaves the loop still holding child, which the code after the loop adds to
                    // the list as one carry.
                    break;
                }
            }

            throw new AssertionError("unknown node type");
        }

        // Any other rule is kept as a single carry
        carries.add(child);
        count += 1;
        return count;
    }



    /**
     * Writes the rows startRow to stopRow of the part of the table between startColumn and
     * stopColumn. Children are scanned once, with childIndex shared across rows, so table children
     * are expected in row order. Each pass gathers the cells of the next row that has any in
     * range, writes horizontal borders for the rows up to it, and calls formatColumnarRow. Borders
     * come from horizontalBorders starting at horizontalBorderIndex; the rest are written after
     * the last row.
     */
    private static final void formatColumnarRegion(MathTableNode node,
                                                   MathTableData tableData,
                                                   int childCount,
                                                   MathBorderData[] horizontalBorders,
                                                   int horizontalBorderIndex,
                                                   int horizontalBorderCount,
                                                   int startRow,
                                                   int stopRow,
                                                   int startColumn,
                                                   int stopColumn,
                                                   boolean[] wideColumns,
                                                   boolean skipUpToStartRow,
                                                   OutputState state)
    {
        // Buffers to store row information
        final MathCellNode[] cellList = new MathCellNode[tableData.getColumnCount()]; // Can be fewer columns
        // cellList and dataList hold the cells of the row being gathered; a row has at most one
        // cell per column, so the column count bounds them.
        final MathCellData[] dataList = new MathCellData[tableData.getColumnCount()];

        int cellListCount = 0;
        // Position among the table's children; it only moves forward and is not advanced past the
        // cell that starts the next row, so that cell is read again.
        int childIndex = 0;

        int rowIndex = startRow;
        while (rowIndex <= stopRow)
        {
            // Set when a cell from a later row is met after the current row already has cells,
            // which ends gathering for this row.
            boolean newCell = false;

            // Find cell
            while (childIndex < childCount)
            {
                // Abort if new cell found
                if (newCell) break;

                // Extract child
                final MathNode child = node.getChildAt(childIndex);
                if (child instanceof MathCellNode)
                {
                    final MathCellNode cell = (MathCellNode)child;
                    final MathCellData data = cell.getData();

                    // Has current row (or the next row up to stopRow that has cells) a cell?
                    if ((data.getColumnStart() >= startColumn) && (data.getColumnStop() <= stopColumn))
                    {
                        // The first cell taken fixes the row: it may start on any row from
                        // rowIndex to stopRow, which skips empty rows; later cells join only when
                        // they start on that same row. Example: with rowIndex 1, cells starting on
                        // rows 2, 2 and 3 give a row of two cells, and the row-3 cell stops the
                        // scan.
                        if ((cellListCount == 0) ? ((data.getRowStart() >= rowIndex) && (data.getRowStart() <= stopRow)) : (data.getRowStart() == dataList[0].getRowStart()))
                        {
                            cellList[cellListCount] = (MathCellNode)cell.acquire();
                            dataList[cellListCount] = data;
                            cellListCount += 1;
                        }
                        // New cell
                        else
                        {
                            if (cellListCount != 0)
                            {
                                newCell = true;
                            }
                        }
                    }
                }

                // Next child (a new cell is read again for the next row)
                if (!newCell) childIndex += 1;
                // Each child fetched is released here, including one left unconsumed; accepted
                // cells hold their own reference through acquire.
                child.dispose();
            }

            // Format row
            if (cellListCount != 0)
            {
                // Rows from rowIndex up to this row's start are walked one at a time so each can
                // get its horizontal border; only the last of them has cells.
                int startRowIndex = dataList[0].getRowStart();

                // Format rows
                while (rowIndex <= startRowIndex)
                {
                    // Add a horizontal line for that row
                    if ((horizontalBorderIndex < horizontalBorderCount) &&
                        (horizontalBorders[horizontalBorderIndex].getPosition() == rowIndex))
                    {
                        // At most one border is written per row index here, and only when it is
                        // the next border in array order.
                        addHorizontalLine(tableData, horizontalBorders[horizontalBorderIndex], startColumn, stopColumn, wideColumns, state);
                        horizontalBorderIndex += 1;
                    }

                    // New row (with potential horizontal lines) that has no cell
                    if (rowIndex < startRowIndex)
                    {
                        rowIndex += 1;
                    }
                    // Row with one or several cell
                    else
                    {
                        formatColumnarRow(tableData, cellList, dataList, cellListCount, startColumn, stopColumn, wideColumns, state);

                        // The gathered cells are released and the count reset before the next row
                        // is gathered.
                        for (int cellIndex=0; cellIndex<cellListCount; cellIndex++) cellList[cellIndex].dispose();
                        cellListCount = 0;

                        rowIndex += 1;

                        break;
                    }
                }
            }
            // No more row: next row is empty
            else
            {
                // Means that the stack should have at least one row!
                if (skipUpToStartRow)
                {
                    state.startElement("<msrow>\n");
                    state.addElement("<none/>\n");
                    state.endElement("</msrow>\n");
                }

                break;
            }
        }

        // Add horizontal lines for the last row
        while (horizontalBorderIndex < horizontalBorderCount)
        {
            // Borders not yet written, such as one below the last row, go at the end of the
            // region.
            addHorizontalLine(tableData, horizontalBorders[horizontalBorderIndex], startColumn, stopColumn, wideColumns, state);
            horizontalBorderIndex += 1;
        }

        for (int cellIndex=0; cellIndex<cellListCount; cellIndex++) cellList[cellIndex].dispose();
    }



    /**
     * Writes a columnar table: a right-aligned mstack, or an mlongdiv when the rule name selects
     * one of five division layouts. A first pass over the children finds the fence columns that
     * split the layout, stores horizontal and vertical borders in child order, marks wide columns
     * and the rightmost used column. The layout branch then writes the mlongdiv header regions and
     * picks the rows, columns and first border of the final formatColumnarRegion call, which
     * writes the body.
     */
    private static final void formatColumnarOperationRule(MathTableNode node, String operationName, OutputState state)
    {
        // Get operation flags
        MathOperationFlags operationFlags = null;
        // A name containing "columnar" but matching none of these leaves the flags null, which
        // selects the mstack layout.
        if ("columnar division english".equals(operationName)) operationFlags = MathOperationFlags.DIVISION_ENGLISH;
        else if ("columnar division french".equals(operationName)) operationFlags = MathOperationFlags.DIVISION_FRENCH;
        else if ("columnar division dutch".equals(operationName)) operationFlags = MathOperationFlags.DIVISION_DUTCH;
        else if ("columnar division indian".equals(operationName)) operationFlags = MathOperationFlags.DIVISION_INDIAN;
        else if ("columnar division german".equals(operationName)) operationFlags = MathOperationFlags.DIVISION_GERMAN;

        // Table data
        final MathTableData tableData = node.getData();
        // True for a column where some counted cell is a horizontal pair, that is content plus
        // separator; such a column takes two positions in rows and borders.
        final boolean[] wideColumns = new boolean[tableData.getColumnCount()];
        // Sized for one border per row boundary (row count plus one); the vertical array likewise
        // has one slot per column boundary.
        final MathBorderData[] horizontalBorders = new MathBorderData[tableData.getRowCount()+1];
        final MathBorderData[] verticalBorders = new MathBorderData[tableData.getColumnCount()+1];
        final int childCount = node.getChildCount();

        // Columns
        int leftColumn = tableData.getColumnCount();
        // Fence columns; the column count, which no cell can reach, means not found yet, so only
        // the first matching fence cell sets each.
        int rightColumn = tableData.getColumnCount();

        // Borders (read borders and check current children)
        int maxUsedColumns = 0;
        // maxUsedColumns ends as the largest last column of any cell counted as notation; border
        // counts grow as borders are stored.
        int verticalBorderCount = 0;
        int horizontalBorderCount = 0;
        for (int childIndex=0; childIndex<childCount; childIndex++)
        {
            final MathNode child = node.getChildAt(childIndex);
            if (child instanceof MathCellNode)
            {
                final MathCellNode cell = (MathCellNode)child;
                final MathCellData cellData = cell.getData();
                // A cell for which this becomes false is left out of maxUsedColumns and
                // wideColumns; it is still written by whichever region covers its columns.
                boolean columnarNotation = true;

                // Extract valid notation (do not remove corresponding tags)
                if (operationFlags != null)
                {
                    // Find ending column tags (ipsilateral notation):
                    // 1. Find ")" tag in a cell (the tag can be on any row, does not need to be the first one)
                    if (operationFlags == MathOperationFlags.DIVISION_ENGLISH)
                    {
                        // The first single-row cell whose node resolves, through identity and
                        // non-terminal wrappers, to a terminal named "right parenthesis" sets
                        // leftColumn to its last column; the row does not matter.
                        if ((leftColumn == tableData.getColumnCount()) &&
                            (cellData.getRowStart() == cellData.getRowStop()))
                        {
                            final MathTerminalNode leftFence = getChildTerminal(child, "right parenthesis");
                            if (leftFence != null)
                            {
                                leftColumn = cellData.getColumnStop();
                                leftFence.dispose();
                            }
                        }
                    }

                    // Find ending column tags (contralateral notation) in the upper dividende line:
                    // "/" and "\" tags (Dutch), ")" and "(" tags (Indian), ":" and "=" tags (German)
                    else if (operationFlags == MathOperationFlags.DIVISION_FRENCH)
                    {
                        assert(verticalBorderCount == 1);
                        // Only cells ending left of the first vertical border count as notation;
                        // the assertion expects exactly one vertical border to have been read
                        // before this cell.
                        columnarNotation = (cellData.getColumnStop() < verticalBorders[0].getPosition());
                    }
                    else
                    {
                        String leftFenceTag = null;
                        String rightFenceTag = null;
                        if (operationFlags == MathOperationFlags.DIVISION_DUTCH)
                        {
                            leftFenceTag = "solidus";
                            rightFenceTag = "reverse solidus";
                        }
                        else if (operationFlags == MathOperationFlags.DIVISION_INDIAN)
                        {
                            leftFenceTag = "right parenthesis";
                            rightFenceTag = "left parenthesis";
                        }
                        else if (operationFlags == MathOperationFlags.DIVISION_GERMAN)
                        {
                            leftFenceTag = "colon";
                            rightFenceTag = "equals sign";
                        }
                        else throw new AssertionError("unknown division type");

                        // Fences are searched only among single-row cells of row 0. The notation
                        // test uses the fence columns found so far, so for cells read before a
                        // fence cell the fence is still the not-found value.
                        if ((cellData.getRowStart() == cellData.getRowStop()) &&
                            (cellData.getRowStart() == 0))
                        {
                            if (leftColumn == tableData.getColumnCount())
                            {
                                final MathTerminalNode leftFence = getChildTerminal(child, leftFenceTag);
                                if (leftFence != null)
                                {
                                    leftColumn = cellData.getColumnStop();
                                    leftFence.dispose();
                                }

                            }
                            if (rightColumn == tableData.getColumnCount())
                            {
                                final MathTerminalNode rightFence = getChildTerminal(child, rightFenceTag);
                                if (rightFence != null)
                                {
                                    rightColumn = cellData.getColumnStop();
                                    rightFence.dispose();
                                }
                            }

                            // Dutch and Indian count row-0 cells lying strictly between the two
                            // fences; German counts row-0 cells left of the left fence. Cells in
                            // other rows stay counted.
                            if (operationFlags == MathOperationFlags.DIVISION_DUTCH) columnarNotation = (cellData.getColumnStart() > leftColumn) && (cellData.getColumnStop() < rightColumn);
                            else if (operationFlags == MathOperationFlags.DIVISION_INDIAN) columnarNotation = (cellData.getColumnStart() > leftColumn) && (cellData.getColumnStop() < rightColumn);
                            else if (operationFlags == MathOperationFlags.DIVISION_GERMAN) columnarNotation = (cellData.getColumnStop() < leftColumn);
                            else throw new AssertionError("unknown division type");
                        }
                    }
                }

                // Valid notation?
                if (columnarNotation)
                {
                    // Track the last column index used
                    if (cellData.getColumnStop() > maxUsedColumns) maxUsedColumns = cellData.getColumnStop();

                    // Keep track of wide columns
                    final MathRuleNode horizontalPairRule = getChildRule(child, "horizontal pair");
                    // A cell whose node resolves to a horizontal pair rule marks its last column
                    // as wide; getChildRule's reference is released at once.
                    if (horizontalPairRule != null)
                    {
                        wideColumns[cellData.getColumnStop()] = true;
                        horizontalPairRule.dispose();
                    }
                }
            }
            else if (child instanceof MathBorderNode)
            {
                final MathBorderNode border = (MathBorderNode)child;
                final MathBorderData borderData = border.getData();
                if (borderData.getType() == MathBorderType.HORIZONTAL)
                {
                    // Borders are stored in child order, and formatColumnarRegion consumes them in
                    // that order.
                    horizontalBorders[horizontalBorderCount++] = borderData;
                }
                else
                {
                    verticalBorders[verticalBorderCount++] = borderData;
                }
            }
            child.dispose();
        }

        // Numbers are written without decimal point
        if (operationFlags != null) state.startElement("<mstyle decimalpoint=\"\">\n");
        else state.startElement("<mstack stackalign=\"right\">\n");

        // Rows set (row start, row stop, column start, column stop)
        int startRowIndex = 0;
        int stopRowIndex = 0;
        int startColumnIndex = 0;
        int stopColumnIndex = 0;
        // These values set the body region written after the layout branch; a
        // horizontalBorderIndex of 1 leaves the first horizontal border out of the body.
        int horizontalBorderIndex = 0;

        // English (right left)
        if (operationFlags == MathOperationFlags.DIVISION_ENGLISH)
        {
            // The region left of the ")" column is shown only when it has columns; row 0 is shown
            // unless the first horizontal border sits at position 0, which makes showBottom false.
            boolean showTop = leftColumn > 0;
            boolean showBottom = (horizontalBorderCount > 0) ? (horizontalBorders[0].getPosition() != 0) : true;
            state.startElement("<mlongdiv longdivstyle=\"lefttop\" stackalign=\"right\">\n");
                // Left dividende
                if (showTop)
                {
                    if (showBottom) formatColumnarRegion(node, tableData, childCount, null, 0, 0, 1, 1, 0, leftColumn-1, null, false, state);
                    else formatColumnarRegion(node, tableData, childCount, null, 0, 0, 0, 0, 0, leftColumn-1, null, false, state);
                }
                else
                {
                    state.startElement("<msrow>\n");
                        state.addElement("<none/>\n");
                    state.endElement("</msrow>\n");
                }

                // Right dividende
                if (showBottom)
                {
                    // Row 0 across all columns of the table.
                    formatColumnarRegion(node, tableData, childCount, null, 0, 0, 0, 0, 0, tableData.getColumnCount()-1, null, false, state);
                }
                else
                {
                    state.startElement("<msrow>\n");
                        state.addElement("<none/>\n");
                    state.endElement("</msrow>\n");
                }
                // The body starts at row 1 when row 0 went into the header, begins right of the
                // ")" column, ends at the last used column, and skips the first horizontal border.
                startRowIndex = (showBottom) ? 1 : 0;
                stopRowIndex = tableData.getRowCount()-1;
                startColumnIndex = leftColumn+1;
                stopColumnIndex = maxUsedColumns;
                horizontalBorderIndex = 1;
        }

        // French (stacked)
        else if (operationFlags == MathOperationFlags.DIVISION_FRENCH)
        {
            // showBottom is false when the first vertical border is at column 0; stopColumnIndex
            // -1 then gives an empty column range, so the body writes no cell rows, only its
            // remaining borders.
            boolean showBottom = (verticalBorderCount > 0) ? (verticalBorders[0].getPosition() != 0) : true;
            state.startElement("<mlongdiv longdivstyle=\"stackedrightright\" stackalign=\"right\">\n");
                // Top divider
                {
                    // Rows 0 and 1 right of the vertical border fill the first two mlongdiv
                    // children; skipUpToStartRow gives each a placeholder row when empty.
                    formatColumnarRegion(node, tableData, childCount, null, 0, 0, 0, 0, verticalBorders[0].getPosition(), tableData.getColumnCount()-1, null, true, state);
                }

                // Bottom divider
                {
                    formatColumnarRegion(node, tableData, childCount, null, 0, 0, 1, 1, verticalBorders[0].getPosition(), tableData.getColumnCount()-1, null, true, state);
                }
                startRowIndex = 0;
                stopRowIndex = tableData.getRowCount()-1;
                startColumnIndex = 0;
                stopColumnIndex = (showBottom) ? maxUsedColumns : -1;
                horizontalBorderIndex = 1;
        }

        // Dutch (left outside and right is inside)
        // Indian (right outside and left left inside)
        else if ((operationFlags == MathOperationFlags.DIVISION_DUTCH) || (operationFlags == MathOperationFlags.DIVISION_INDIAN))
        {
            // Only the longdivstyle value differs. The three header regions are shared: row 0 left
            // of leftColumn, row 0 right of rightColumn, then row 0 between the fences with wide
            // columns.
            if (operationFlags == MathOperationFlags.DIVISION_DUTCH) state.startElement("<mlongdiv longdivstyle=\"left/\\right\" stackalign=\"right\">\n");
            else state.startElement("<mlongdiv longdivstyle=\"left)(right\" stackalign=\"right\">\n");

                // Left outside quotient divider
                {
                    formatColumnarRegion(node, tableData, childCount, null, 0, 0, 0, 0, 0, leftColumn-1, null, true, state);
                }

                // Right outside quotient divider
                {
                    formatColumnarRegion(node, tableData, childCount, null, 0, 0, 0, 0, rightColumn+1, tableData.getColumnCount()-1, null, true, state);
                }

                // Inside quotient divider
                {
                    formatColumnarRegion(node, tableData, childCount, null, 0, 0, 0, 0, leftColumn+1, rightColumn-1, wideColumns, true, state);
                }
                startRowIndex = 1;
                stopRowIndex = tableData.getRowCount()-1;
                startColumnIndex = 0;
                stopColumnIndex = maxUsedColumns;
                horizontalBorderIndex = 0;
                {
                    // The body is wrapped in an msgroup shifted left by the positions from
                    // rightColumn through the last used column, a wide column counting twice.
                    // Example: rightColumn 4, last used column 6 and no wide columns give position
                    // -3.
                    int position = 0;
                    for (int columnIndex = rightColumn; columnIndex <= maxUsedColumns; columnIndex++)
                    {
                        if ((wideColumns != null) && wideColumns[columnIndex]) position -= 1;
                        position -= 1;
                    }
                    state.startElement("<msgroup position=\"");
                    state.append(String.valueOf(position));
                    state.append("\">\n");
                }
        }

        // German (right inside)
        else if (operationFlags == MathOperationFlags.DIVISION_GERMAN)
        {
            // German header regions: row 0 between the fences, row 0 right of rightColumn, then
            // row 0 left of leftColumn with wide columns; the msgroup shift below is counted from
            // leftColumn instead of rightColumn.
            state.startElement("<mlongdiv longdivstyle=\":right=right\" stackalign=\"right\">\n");

                // Left outside quotient divider
                {
                    formatColumnarRegion(node, tableData, childCount, null, 0, 0, 0, 0, leftColumn+1, rightColumn-1, null, true, state);
                }
                // Right outside quotient divider
                {
                    formatColumnarRegion(node, tableData, childCount, null, 0, 0, 0, 0, rightColumn+1, tableData.getColumnCount()-1, null, true, state);
                }

                // Right inside dividende
                {
                    formatColumnarRegion(node, tableData, childCount, null, 0, 0, 0, 0, 0, leftColumn-1, wideColumns, true, state);
                }
                startRowIndex = 1;
                stopRowIndex = tableData.getRowCount()-1;
                startColumnIndex = 0;
                stopColumnIndex = maxUsedColumns;
                horizontalBorderIndex = 0;
                {
                    int position = 0;
                    for (int columnIndex = leftColumn; columnIndex <= maxUsedColumns; columnIndex++)
                    {
                        if ((wideColumns != null) && wideColumns[columnIndex]) position -= 1;
                        position -= 1;
                    }
                    state.startElement("<msgroup position=\"");
                    state.append(String.valueOf(position));
                    state.append("\">\n");
                }
        }

        else
        {
            // Without a division, the body is the whole table with all its horizontal borders.
            startRowIndex = 0;
            stopRowIndex = tableData.getRowCount()-1;
            startColumnIndex = 0;
            stopColumnIndex = tableData.getColumnCount()-1;
            horizontalBorderIndex = 0;
        }

        // Division
        formatColumnarRegion(node, tableData, childCount, horizontalBorders, horizontalBorderIndex, horizontalBorderCount, startRowIndex, stopRowIndex, startColumnIndex, stopColumnIndex, wideColumns, false, state);

        // msgroup
        if ((operationFlags == MathOperationFlags.DIVISION_DUTCH) ||
            (operationFlags == MathOperationFlags.DIVISION_INDIAN) ||
            (operationFlags == MathOperationFlags.DIVISION_GERMAN)) state.endElement("</msgroup>\n");

        // mlongdiv
        if (operationFlags != null)
        {
            // The mstyle opened before the layout branch is closed after mlongdiv, matching the
            // nesting.
            state.endElement("</mlongdiv>\n");
            state.endElement("</mstyle>\n");
        }
        else
        {
            state.endElement("</mstack>\n");
        }
    }


    /**
     * Writes each child as its own row of a left-aligned mtable with one cell per row; the
     * assertion expects at least two children.
     */
    private static final void formatVerticalListRule(MathRuleNode rule, OutputState state)
    {
        final int childCount = rule.getChildCount();
        assert(childCount > 1);

        state.startElement("<mtable columnalign=\"left\">\n");

        for (int childIndex=0; childIndex<childCount; childIndex++)
        {
            final MathNode child = rule.getChildAt(childIndex);

            state.startElement("<mtr>\n");
                state.startElement("<mtd>\n");

                    format_(child, state);

                state.endElement("</mtd>\n");
            state.endElement("</mtr>\n");

            child.dispose();
        }

        state.endElement("</mtable>\n");
    }


    private static final void formatTableRule(MathTableNode node, OutputState state)
    {
        state.startElement("<mtable>\n");
        final MathTableData data = node.getData();
        final int childCount = node.getChildCount();
        int childIndex = 0;

        for (int rowIndex=0; rowIndex<data.getRowCount(); rowIndex++)
        {
            state.startElement("<mtr>\n");

                for (int columnIndex=0; columnIndex<data.getColumnCount(); columnIndex++)
                {
                    // Cell
                    if (childIndex < childCount)
                    {
                        // An unmatched child is fetched again at each empty position it waits
                        // through and released each time.
                        final MathCellNode cell = (MathCellNode)node.getChildAt(childIndex);
                        final MathCellData cellData = cell.getData();
                        assert(cellData.getColumnStart() == cellData.getColumnStop());
                        assert(cellData.getRowStart() == cellData.getRowStop());

                        if ((rowIndex == cellData.getRowStart()) && (columnIndex == cellData.getColumnStart()))
                        {
                            state.startElement("<mtd>\n");
                                format_(cell, state);
                            state.endElement("</mtd>\n");
                            childIndex += 1;
                        }
                        // Empty
                        else
                        {
                            state.startElement("<mtd>\n");
                                state.addElement("<none/>\n");
                            state.endElement("</mtd>\n");
                        }
                        cell.dispose();
                    }
                    // Empty
                    else
                    {
                        // Positions after the last child are empty too.
                        state.startElement("<mtd>\n");
                            state.addElement("<none/>\n");
                        state.endElement("</mtd>\n");
                    }
                }

            state.endElement("</mtr>\n");
        }

        state.endElement("</mtable>\n");
    }


    /**
     * Finds the rule node under node, looking through a non-terminal's selected candidate and
     * identity wrappers. The first other rule is returned with its own reference when its name
     * equals namePattern, or when namePattern is null; otherwise, and for terminals, the result is
     * null. Callers dispose a non-null result.
     */
    private static final MathRuleNode getChildRule(MathNode node, String namePattern)
    {
        if (node instanceof MathTerminalNode)
        {
            return null;
        }

        if (node instanceof MathNonTerminalNode)
        {
            final MathNonTerminalNode nonTerminal = (MathNonTerminalNode)node;
            // The candidate is released once the search returns, since a match carries its own
            // acquired reference.
            final MathNode candidate = nonTerminal.getCandidateAt(nonTerminal.getSelectedCandidateIndex());
            final MathRuleNode rule = getChildRule(candidate, namePattern);
            candidate.dispose();
            return rule;
        }

        if (node instanceof MathRuleNode)
        {
            final MathRuleNode rule = (MathRuleNode)node;
            if (rule.getName().equals("identity"))
            {
                final MathNode child = rule.getChildAt(0);
                final MathRuleNode match = getChildRule(child, namePattern);
                child.dispose();
                return match;
            }
            else
            {
                if (namePattern != null)
                {
                    if (rule.getName().equals(namePattern)) return (MathRuleNode)rule.acquire();
                    else return null;
                }
                else
                {
                    return (MathRuleNode)rule.acquire();
                }
            }
        }
        return null;
    }


    /**
     * Counterpart of getChildRule for terminals: it looks through non-terminal candidates and
     * identity rules and returns an acquired terminal whose name equals namePattern, or any
     * terminal when namePattern is null. A rule other than identity ends the search with null; the
     * caller disposes a non-null result.
     */
    private static final MathTerminalNode getChildTerminal(MathNode node, String namePattern)
    {
        if (node instanceof MathTerminalNode)
        {
            final MathTerminalNode terminal = (MathTerminalNode)node;
            if (namePattern != null)
            {
                // The comparison uses the terminal's name, such as "right parenthesis" in the
                // division formatter, not its candidate label.
                if (terminal.getName().equals(namePattern)) return (MathTerminalNode)terminal.acquire();
                else return null;
            }
            else
            {
                return (MathTerminalNode)terminal.acquire();
            }
        }

        if (node instanceof MathNonTerminalNode)
        {
            final MathNonTerminalNode nonTerminal = (MathNonTerminalNode)node;
            final MathNode candidate = nonTerminal.getCandidateAt(nonTerminal.getSelectedCandidateIndex());
            final MathTerminalNode terminal = getChildTerminal(candidate, namePattern);
            candidate.dispose();
            return terminal;
        }

        if (node instanceof MathRuleNode)
        {
            final MathRuleNode rule = (MathRuleNode)node;
            if (rule.getName().equals("identity"))
            {
                final MathNode child = rule.getChildAt(0);
                final MathTerminalNode terminal = getChildTerminal(child, namePattern);
                child.dispose();
                return terminal;
            }
            return null;
        }

        return null;
    }
}
