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
 * Builds parse trees as the recognition engine hands them back; a terminal is named after the
 * Unicode name of its first character.
 */
final class ParseTrees {
    private ParseTrees() {
    }

    static MathNode t(String label) {
        // An empty label throws, and a code point without a Unicode name gives null and then a
        // NullPointerException.
        String name = Character.getName(label.codePointAt(0)).toLowerCase();
        return new MathTerminalNode(name, new String[] {label}, 0);
    }

    static MathNode choice(int selected, MathNode... candidates) {
        // selected is a zero-based index into candidates.
        return new MathNonTerminalNode(candidates, selected);
    }

    static MathNode rule(String name, MathNode... children) {
        return new MathRuleNode(name, children);
    }

    static MathNode pair(MathNode left, MathNode right) {
        return rule("horizontal pair", left, right);
    }

    static MathNode table(String name, int rowCount, int columnCount, MathNode... children) {
        return new MathTableNode(name, new MathTableData(rowCount, columnCount), children);
    }

    static MathNode cell(int row, int column, MathNode content) {
        // Start equals stop, so the cell spans exactly one row and one column.
        return new MathCellNode(new MathCellData(row, row, column, column), content);
    }

    static MathNode hline(int row, int start, int stop) {
        // The line lies above row; start and stop are inclusive columns, so hline(2, 0, 2) spans
        // three columns.
        return new MathBorderNode(new MathBorderData(MathBorderType.HORIZONTAL, row, start, stop));
    }

    static MathNode vline(int column, int start, int stop) {
        return new MathBorderNode(new MathBorderData(MathBorderType.VERTICAL, column, start, stop));
    }

    /** The parse tree of √(x²+1) = a_i / 2: a square root, a superscript, a fraction, a subscript. */
    static MathNode formula() {
        MathNode root = rule("sqrt", t("√"), pair(rule("superscript", t("x"), t("2")), pair(t("+"), t("1"))));
        MathNode fraction = rule("fraction", t("-"), rule("subscript", t("a"), t("i")), t("2"));
        return pair(root, pair(t("="), fraction));
    }

    /** A columnar addition 2,5 + 1,5 = 4,0 whose second and third columns are split by vertical borders. */
    static MathNode columnarAddition(MathNode border) {
        // The vertical borders lie left of column 1 and after the last column; column 0 holds only
        // the "+".
        return table("columnar addition", 3, 3, vline(1, 0, 2), vline(3, 0, 2),
                cell(0, 1, pair(t("2"), t(","))), cell(0, 2, t("5")),
                cell(1, 0, t("+")), cell(1, 1, pair(t("1"), t(","))), cell(1, 2, t("5")),
                border, cell(2, 1, pair(t("4"), t(","))), cell(2, 2, t("0")));
    }

    /** MathML without line breaks and indentation. */
    static String compact(String mathML) {
        // Drops each line break together with the indentation after it; the spaces padding token
        // text stay.
        return mathML.replaceAll("\n *", "");
    }
}
