/*
 * Builds the parse tree of the quadratic formula bottom-up with three small helpers, then hands
 * that one root to both formatters and prints their results with a blank line between them. Each
 * sequence is a right-nested chain of horizontal pairs, so "-b ± √…" becomes pair(pair(-, b),
 * pair(±, sqrt)).
 */
import com.evtatec.edk.java.math.ParseTreeToLaTeX;
import com.evtatec.edk.java.math.ParseTreeToMathML;
import com.evtatec.math.MathNode;
import com.evtatec.math.MathRuleNode;
import com.evtatec.math.MathTerminalNode;

/**
 * Builds, as the recognition engine would hand it back, the parse tree of
 * x = (-b ± √(b²-4ac)) / 2a and prints it as LaTeX and as MathML.
 */
public final class ParseTreeExample {
    private static MathNode terminal(String label) {
        // Names the terminal after the lower-cased Unicode name of its first code point, so "±" is
        // named "plus-minus sign"; an empty label makes codePointAt throw.
        String name = Character.getName(label.codePointAt(0)).toLowerCase();
        return new MathTerminalNode(name, new String[] {label}, 0);
    }

    private static MathNode rule(String name, MathNode... children) {
        return new MathRuleNode(name, children);
    }

    private static MathNode pair(MathNode left, MathNode right) {
        return rule("horizontal pair", left, right);
    }

    public static void main(String[] args) {
        MathNode radicand = pair(rule("superscript", terminal("b"), terminal("2")),
                pair(pair(terminal("-"), terminal("4")), pair(terminal("a"), terminal("c"))));
        MathNode numerator = pair(pair(terminal("-"), terminal("b")),
                pair(terminal("±"), rule("sqrt", terminal("√"), radicand)));
        MathNode denominator = pair(terminal("2"), terminal("a"));
        // The fraction rule takes its bar terminal first, then numerator and denominator, and the
        // root pairs x with the pair of = and that fraction.
        MathNode formula = pair(terminal("x"),
                pair(terminal("="), rule("fraction", terminal("-"), numerator, denominator)));
        System.out.println(ParseTreeToLaTeX.format(formula));
        System.out.println();
        System.out.println(ParseTreeToMathML.format(formula));
    }
}
