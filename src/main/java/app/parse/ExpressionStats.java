/*
 * Computes statistics of an expression with all spaces removed, each returned as a decimal string.
 * They are its length, its number of function calls, its number of numeric literals and its
 * deepest bracket nesting. A function call is a run of letters or underscores followed by "(". A
 * numeric literal may include degree, minute and second marks and an optional exponent.
 */
package app.parse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ExpressionStats {
    /**
     * Example: "1.5E+3+sin(30°)" has two numbers, 1.5E+3 and 30°, and one function, "sin(".
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("[0-9.,\\u00B0\\u2032\\u2033]+(E[+-]?[0-9]+)?");
    private static final Pattern FUNCTION_PATTERN = Pattern.compile("[_a-zA-Z]+\\(");
    private String expression;
    public final String countFunctions() {
        final String s = this.expression;
        final Matcher m = FUNCTION_PATTERN.matcher(s);
        int counter = 0;
        while (m.find()) {
            counter += 1;
        };
        return String.valueOf(counter);
    }
    public final String countNumbers() {
        final String s = this.expression;
        final Matcher m = NUMBER_PATTERN.matcher(s);
        int counter = 0;
        while (m.find()) {
            counter += 1;
        };
        return String.valueOf(counter);
    }
    public ExpressionStats(final String expr) {
        super();
        // A null expression is rejected at construction rather than failing later inside a
        // counting method.
        if (expr == null) {
            throw new NullPointerException("expr == null");
        };
        this.expression = expr.replace(" ", "");
    }
    /**
     * The counter rises on ( and falls on ). Unmatched closing brackets can push it negative
     * without lowering max. For example, "(()(" gives 2.
     */
    public final String maxNesting() {
        final char[] arr = this.expression.toCharArray();
        int max = 0, counter = 0;
        for (Character ch : arr) {
            if (ch.charValue() == '(') {
                counter += 1;
                if (max < counter) {
                    max = counter;
                }
            } else if (ch.charValue() == ')') {
                counter -= 1;
            }
        };
        return String.valueOf(max);
    }
    public final String length() {
        return String.valueOf(this.expression.length());
    }
}
