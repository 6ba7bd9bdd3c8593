/*
 * Evaluates expressions on hours.minutes values, where the digits after the point are minutes.
 * applyOperator pops two BigDecimal operands and converts the first to total minutes through
 * toMinutes. For + and -, the second is converted too and added or subtracted. For * and /, the
 * second scales the first as a plain number. The result goes back through formatMinutes into
 * hours.minutes and is pushed as a new operand. The static wrapDay is shared by all instances and
 * folds every result into one 24-hour day.
 */
package app.parse;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import my.android.calc.R;

import calc.app.CalcException;
import calc.app.ValueLabel;

// 60-based calculator (hours.minutes values)
public final class SexagesimalCalc extends Evaluator {

    private static final HashMap OPERATOR_PRECEDENCE = new HashMap();
    private static final HashMap functionNames = new HashMap();
    public static boolean wrapDay = false;

    static {
        OPERATOR_PRECEDENCE.put("*", 5);
        OPERATOR_PRECEDENCE.put("/", 5);
        OPERATOR_PRECEDENCE.put("×", 5); // unicode
        OPERATOR_PRECEDENCE.put("÷", 5); // unicode
        OPERATOR_PRECEDENCE.put("+", 2);
        OPERATOR_PRECEDENCE.put("-", 2);
        OPERATOR_PRECEDENCE.put("–", 2); // unicode
    }
    /**
     * Group 1 holds the whole hours and group 2 every digit after the point, read as minutes. The
     * sign is taken from the value itself.
     */
    private static final Pattern SEXAGESIMAL_PATTERN = Pattern.compile("-?(\\d*).?(\\d*)");
    public SexagesimalCalc() {
        super(
            Pattern.compile("([0-9.]+|E[+-]|[a-zA-Z]+:?|//|\\D)"),
            OPERATOR_PRECEDENCE,
            functionNames
        );
        digitGrouping = "?";
    }
    /**
     * Example without wrap: 90 gives "1.30" and -90 gives "-1.30". With wrapDay, 1500 % 1440 = 60
     * gives "1.00", and -30 becomes 1440 - 30 = 1410, giving "23.30".
     */
    private static String formatMinutes(long minutes) {
        if (!wrapDay) {
            String prefix = (minutes<0L ? "-" : "");
            long v = Math.abs(minutes);
            return String.format("%s%d.%02d", prefix, (v/60L), v%60L);
        };
        // wrap
        long v = minutes%1440L;
        if (v<0L) {
            v = 1440L-Math.abs(v);
        };
        return String.format("%d.%02d", (v/60L), v%60L);
    }
    private long toMinutes(final BigDecimal bd) throws CalcException {
        String value = bd.toString();
        Matcher matcher = SEXAGESIMAL_PATTERN.matcher(value);
        if (!matcher.find()) {
            throw new CalcException(R.string.exception_invalid_argument);
        };
        long minutes = Long.parseLong(matcher.group(1))*60L+(matcher.group(2).length() > 0 ? Long.parseLong(matcher.group(2)) : 0L);
        return (bd.doubleValue() < 0 ? minutes*-1L : minutes);
    }
    @Override public final void applyOperator() throws CalcException {
        String op = operatorStack.pop();
        if (op.equals("(")) {
            // An open bracket is folded away only once inputComplete is set; otherwise evaluation
            // fails as incomplete.
            if (!inputComplete) {
                throw new CalcException(R.string.exception_incomplete);
            };
            if (operatorStack.size() == 0) {
                return; // bracket without preceding operator (ignore bracket)
            };
            op = operatorStack.pop();
        };
        // operand2 is popped first because it was pushed last. For example, "1.30 - 0.45" gives 90
        // - 45 = 45 minutes, which formats as "0.45".
        final BigDecimal operand2 = operandStack.pop().value;
        final BigDecimal operand1 = operandStack.pop().value;
        long result = 0L;
        if (op.equals("+")) {
            result = toMinutes(operand1)+toMinutes(operand2);
        } else if (op.equals("-") || op.equals("–")) {
            result = toMinutes(operand1)-toMinutes(operand2);
        } else if (op.equals("/") || op.equals("÷")) {
            // Multiplying or dividing keeps operand2 unconverted and truncates toward zero. For
            // example, 1.30 / 4 gives 22.5, truncated to 22, which formats as "0.22".
            result = (long)(toMinutes(operand1)/operand2.doubleValue());
        } else if (op.equals("*") || op.equals("×")) {
            result = (long)(toMinutes(operand1)*operand2.doubleValue());
        } else {
            throw new CalcException(R.string.exception_invalid_operation);
        };
        // The formatted text is parsed back into a BigDecimal, so later operators again read it as
        // hours.minutes.
        operandStack.push(new ValueLabel(new BigDecimal(formatMinutes(result))));
    }
    @Override public final ValueLabel parseOperand(String token, boolean negative) {
        final BigDecimal number = new BigDecimal(token);
        return negative ? new ValueLabel(number.negate()) : new ValueLabel(number);
    }
    /**
     * Normalises a value to hours.minutes. For example, 0.75 reads as 75 minutes and becomes
     * "1.15".
     */
    public final String formatValue(final BigDecimal d) throws CalcException {
        return formatMinutes(toMinutes(d));
    }
}
