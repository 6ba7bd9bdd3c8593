package calc.app;

import androidx.activity.result.CalcMode;

import app.keypad.ButtonSet;
import app.keypad.CalcKeypad;
import app.parse.Evaluator;
import app.parse.ScientificEvaluator;
import app.parse.SexagesimalCalc;

import java.math.BigDecimal;
import java.math.RoundingMode;

import my.android.calc.R;

/**
 * Scientific calculator mode; turns results into display strings in DMS, plain or scientific form.
 */
public final class CalcFormatter extends CalcMode {
    private static final CalcKeypad formatter = new CalcKeypad();
    private static final ScientificEvaluator defaultMode = new ScientificEvaluator();
    public Evaluator mode;
    private boolean angleEnabled;

    public CalcFormatter() {
        mode = defaultMode;
        angleEnabled = false;
    }

    /**
     * Trims the scale to the configured precision. A huge rescale can run out of memory, which is
     * reported as an invalid argument.
     */
    private static BigDecimal limitScale(BigDecimal value) throws CalcException {
        try {
            if (ScientificEvaluator.precision < value.scale()) {
                return value.setScale(ScientificEvaluator.precision, ScientificEvaluator.roundingMode);
            }
            return value;
        } catch (OutOfMemoryError e) {
            throw new CalcException(R.string.exception_invalid_argument);
        }
    }

    @Override
    public final void resetEvaluator() {
        mode = defaultMode;
    }

    @Override
    public final void setEvaluator(Evaluator mode) {
        this.mode = mode;
    }

    public final void showAngleIndicator() {
        angleEnabled = true;
        CalcContext.infoPane.update();
    }

    @Override
    public final Evaluator getEvaluator() {
        return mode;
    }

    @Override
    public final ButtonSet getButtonSet() {
        return formatter;
    }

    @Override
    public final String getAngleLabel() {
        if (!angleEnabled) {
            return null;
        }
        return (ScientificEvaluator.degreeMode == 0) ? "RAD" : "DEG";
    }

    @Override
    public final String getResultLabel() {
        if (ScientificEvaluator.historyIndex != 1) {
            return null;
        }
        return "DMS";
    }

    @Override
    public final String format(BigDecimal value, boolean flag, boolean sexagesimal) throws CalcException {
        // A sexagesimal evaluator formats values itself; only the separator is localized.
        if (sexagesimal && this.mode instanceof SexagesimalCalc) {
            String string = ((SexagesimalCalc) this.mode).formatValue(value);
            return ExpressionEditor.fractionSeparator.charValue() == ',' ? string.replace('.', ',') : string;
        }
        // DMS output. Radian values are first converted to degrees through a double, so precision
        // is limited. Example: 12.5125 gives 12°30′45″.
        if (ScientificEvaluator.historyIndex == 1) {
            // Degrees, minutes and seconds
            if (ScientificEvaluator.degreeMode == 0) {
                value = new BigDecimal(String.valueOf(Math.toDegrees(value.doubleValue())));
            }
            String sign = value.doubleValue() < 0.0 ? "-" : "";
            BigDecimal bigDecimal = value.abs().setScale(8, RoundingMode.HALF_UP);
            long l2 = bigDecimal.longValue();
            String string = sign + String.format("%d°", Long.valueOf(l2));
            // Minutes are the fraction times 60; a zero minutes part is left out, but seconds
            // still follow.
            BigDecimal minutes = bigDecimal.subtract(BigDecimal.valueOf(l2)).multiply(BigDecimal.valueOf(60L))
                    .setScale(6, RoundingMode.HALF_UP);
            long l3 = minutes.longValue();
            if (l3 != 0L) {
                string = string + String.format("%d′", Long.valueOf(l3));
            }
            BigDecimal seconds = minutes.subtract(BigDecimal.valueOf(l3)).multiply(BigDecimal.valueOf(60L))
                    .setScale(2, RoundingMode.HALF_UP);
            if (seconds.compareTo(BigDecimal.ZERO) != 0) {
                float secondsValue = seconds.floatValue();
                int wholeSeconds = (int) secondsValue;
                // Whole seconds print without ".0", e.g. 45.0 prints as 45.
                string = string + (secondsValue != wholeSeconds ? Float.toString(secondsValue) : Integer.toString(wholeSeconds))
                        + "″";
            }
            return ExpressionEditor.fractionSeparator.charValue() == ',' ? string.replace('.', ',') : string;
        }
        // Digits left of the decimal point: 1234.5 gives 5 - 1 = 4, and 0.001 gives 1 - 3 = -2.
        int i3 = value.precision() - value.scale();
        String string;
        formatted: {
            // Mode 2 always uses scientific form, mode 1 always plain, mode 0 plain only when -6 <
            // digits <= 12 and no exponent was typed.
            switch (ScientificEvaluator.storedCount) {
                case 2: {
                    break;
                }
                case 1: {
                    // Plain output past 800 integer or leading-zero digits would be too long to
                    // show.
                    if (Math.abs(i3) > 800) {
                        throw new CalcException(R.string.exception_result_too_long);
                    }
                    value = CalcFormatter.limitScale(value);
                    if (value.compareTo(BigDecimal.ZERO) != 0) {
                        string = value.toPlainString();
                        break formatted;
                    }
                    string = "0";
                    break formatted;
                }
                case 0: {
                    if (!(this.mode instanceof ScientificEvaluator) || !((ScientificEvaluator) this.mode).exponentUsed) {
                        value = CalcFormatter.limitScale(value);
                        if (value.compareTo(BigDecimal.ZERO) == 0) {
                            string = "0";
                            break formatted;
                        }
                        if (i3 > -6 && i3 <= 12) {
                            string = value.toPlainString();
                            break formatted;
                        }
                    }
                    break;
                }
                default: {
                    int evalMode = this.mode.evalMode;
                    throw new CalcException(R.string.exception_unknown);
                }
            }
            // Scientific notation
            if (value.compareTo(BigDecimal.ZERO) != 0) {
                // i4 is the exponent. For 0.00012, digits are -3 and i4 is -4, giving 1.2E-4; for
                // 12345, i4 is 4, giving 1.2345E+4.
                int i4 = i3 - 1;
                if (i4 < 0) {
                    i4 = Math.abs(i4);
                    BigDecimal bigDecimal = CalcFormatter.limitScale(value.movePointRight(i4));
                    string = new StringBuilder().append(bigDecimal.toPlainString()).append("E-").append(i4).toString();
                } else if (i4 <= 0 && value.scale() == 0) {
                    string = value.toPlainString();
                } else {
                    BigDecimal bigDecimal = CalcFormatter.limitScale(value.movePointLeft(i4));
                    // Rounding in limitScale can carry into a second integer digit, e.g. 9.99
                    // becoming 10.0; the point then moves one more place and the exponent goes up.
                    if (bigDecimal.precision() - bigDecimal.scale() == 2) {
                        bigDecimal = CalcFormatter.limitScale(bigDecimal.movePointLeft(1));
                        i4++;
                    }
                    string = new StringBuilder().append(bigDecimal.toPlainString()).append("E+").append(i4).toString();
                }
            } else {
                string = "0";
            }
        }
        // The same 800-character limit covers every form.
        if (string.length() > 800) {
            throw new CalcException(R.string.exception_result_too_long);
        }
        int i5 = string.indexOf(46);
        if (i5 > -1) {
            // Strip trailing zeros of the fraction, keeping any exponent
            int i6 = string.lastIndexOf("E");
            // Trailing zeros are trimmed before any exponent and the exponent is copied back, so
            // "1.500E+3" becomes "1.5E+3" and "2.0" becomes "2".
            int i7 = (i6 == -1 ? string.length() : i6) - 1;
            i6 = i7;
            while (i6 > i5 && string.charAt(i6) == '0') {
                i6 -= 1;
            }
            int cut = string.charAt(i6) == '.' ? i6 - 1 : i6;
            string = string.substring(0, cut + 1) + string.substring(i7 + 1, string.length());
        }
        // Zero-padding applies only to plain form, e.g. precision 3 turns "2" into "2.000".
        if (ScientificEvaluator.flagged && string.lastIndexOf("E") == -1) {
            // Pad the fraction with zeros up to the precision
            int i6 = string.indexOf(46);
            if (i6 < 0) {
                string = string.concat(".");
                i6 = string.length() - 1;
            }
            while (i6 > string.length() - 1 - ScientificEvaluator.precision) {
                string = string.concat("0");
            }
        }
        // The decimal separator is localized last, so all the steps above can rely on '.'.
        return ExpressionEditor.fractionSeparator.charValue() == ',' ? string.replace('.', ',') : string;
    }
}
