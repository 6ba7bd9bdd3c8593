/*
 * Supplies the scientific calculator mode: it holds the active evaluator, which defaults to one
 * shared ScientificEvaluator, hands out a shared keypad, and turns BigDecimal values into display
 * text. format chooses among three paths: it hands off to a sexagesimal evaluator, renders
 * degrees, minutes and seconds, or writes plain or exponent notation according to the static
 * ScientificEvaluator settings. It then trims trailing fraction zeros, can pad them back out to
 * the precision, and swaps the point for a comma when the editor's separator is a comma. The angle
 * and result labels read the same static settings, and showAngleIndicator turns the angle label on
 * and refreshes the info pane.
 */
package calc.app;

import app.keypad.ButtonSet;
import app.keypad.CalcKeypad;
import app.parse.Evaluator;
import app.parse.ScientificEvaluator;
import app.parse.SexagesimalCalc;

import java.math.BigDecimal;
import java.math.RoundingMode;

import my.android.calc.R;

public final class CalcFormatter extends CalcMode {
    /**
     * Both statics are shared by every instance: all formatters return the same keypad, and
     * resetEvaluator always returns to the same evaluator object.
     */
    private static final CalcKeypad keypad = new CalcKeypad();
    private static final ScientificEvaluator defaultEvaluator = new ScientificEvaluator();
    public Evaluator mode;
    /**
     * Starts false and is set only by showAngleIndicator; nothing in this class clears it, and
     * while it is false getAngleLabel returns null.
     */
    private boolean angleEnabled;

    public CalcFormatter() {
        mode = defaultEvaluator;
        angleEnabled = false;
    }

    /**
     * Rounds only when the scale exceeds the static precision; with precision 4, 1.23456 is cut to
     * scale 4 using the evaluator's rounding mode. An OutOfMemoryError during the rescale is
     * turned into a CalcException.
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
        mode = defaultEvaluator;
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
        return keypad;
    }

    @Override
    public final String getAngleLabel() {
        if (!angleEnabled) {
            return null;
        }
        // Any degreeMode other than 0 is labelled DEG, which matches format's DMS branch, where
        // only degreeMode 0 triggers a radian conversion.
        return (ScientificEvaluator.degreeMode == 0) ? "RAD" : "DEG";
    }

    @Override
    public final String getResultLabel() {
        if (ScientificEvaluator.dmsResultMode != 1) {
            return null;
        }
        return "DMS";
    }

    @Override
    public final String format(BigDecimal value, boolean forResult, boolean sexagesimal) throws CalcException {
        // A sexagesimal evaluator formats its own values; only the decimal separator is adjusted
        // here.
        if (sexagesimal && this.mode instanceof SexagesimalCalc) {
            String text = ((SexagesimalCalc) this.mode).formatValue(value);
            return ExpressionEditor.fractionSeparator.charValue() == ',' ? text.replace('.', ',') : text;
        }
        if (ScientificEvaluator.dmsResultMode == 1) {
            // Degrees, minutes and seconds
            if (ScientificEvaluator.degreeMode == 0) {
                // The radian-to-degree conversion goes through double, so the DMS text has double
                // precision rather than the BigDecimal's.
                value = new BigDecimal(String.valueOf(Math.toDegrees(value.doubleValue())));
            }
            // The sign is kept apart and the parts below use the absolute value: 1.2345 gives 1°,
            // then minutes 0.2345 * 60 = 14.07, then seconds 0.07 * 60 = 4.2, so the text is
            // 1°14′4.2″.
            String sign = value.doubleValue() < 0.0 ? "-" : "";
            BigDecimal degrees = value.abs().setScale(8, RoundingMode.HALF_UP);
            long wholeDegrees = degrees.longValue();
            String text = sign + String.format("%d°", Long.valueOf(wholeDegrees));
            BigDecimal minutes = degrees.subtract(BigDecimal.valueOf(wholeDegrees)).multiply(BigDecimal.valueOf(60L))
                    .setScale(6, RoundingMode.HALF_UP);
            long wholeMinutes = minutes.longValue();
            // Zero minutes or zero seconds are left out, so 12.5 gives 12°30′ and 3 gives 3°.
            if (wholeMinutes != 0L) {
                text = text + String.format("%d′", Long.valueOf(wholeMinutes));
            }
            BigDecimal seconds = minutes.subtract(BigDecimal.valueOf(wholeMinutes)).multiply(BigDecimal.valueOf(60L))
                    .setScale(2, RoundingMode.HALF_UP);
            if (seconds.compareTo(BigDecimal.ZERO) != 0) {
                float secondsValue = seconds.floatValue();
                int wholeSeconds = (int) secondsValue;
                // Whole seconds print without a fraction, so 15.00 shows as 15; other values go
                // through Float.toString, as 4.2 does.
                text = text + (secondsValue != wholeSeconds ? Float.toString(secondsValue) : Integer.toString(wholeSeconds))
                        + "″";
            }
            return ExpressionEditor.fractionSeparator.charValue() == ',' ? text.replace('.', ',') : text;
        }
        int integerDigits = value.precision() - value.scale();
        String text;
        formatted: {
            // exponentMode 2 always uses scientific notation, 1 always uses plain text, and 0
            // chooses between them; any other value throws.
            switch (ScientificEvaluator.exponentMode) {
                case 2: {
                    break;
                }
                case 1: {
                    // Plain mode rejects a value whose integer-digit count is beyond 800 in either
                    // direction before it builds the string.
                    if (Math.abs(integerDigits) > 800) {
                        throw new CalcException(R.string.exception_result_too_long);
                    }
                    value = CalcFormatter.limitScale(value);
                    if (value.compareTo(BigDecimal.ZERO) != 0) {
                        text = value.toPlainString();
                        break formatted;
                    }
                    text = "0";
                    break formatted;
                }
                case 0: {
                    // Auto mode goes straight to scientific notation when the active
                    // ScientificEvaluator has exponentUsed set. Otherwise it prints 0, and any
                    // value with -5 to 12 integer digits, as plain text: 0.000001 (-5) stays plain
                    // and 0.0000001 (-6) does not.
                    if (!(this.mode instanceof ScientificEvaluator) || !((ScientificEvaluator) this.mode).exponentUsed) {
                        value = CalcFormatter.limitScale(value);
                        if (value.compareTo(BigDecimal.ZERO) == 0) {
                            text = "0";
                            break formatted;
                        }
                        if (integerDigits > -6 && integerDigits <= 12) {
                            text = value.toPlainString();
                            break formatted;
                        }
                    }
                    break;
                }
                default: {
                    throw new CalcException(R.string.exception_unknown);
                }
            }
            // Scientific notation
            if (value.compareTo(BigDecimal.ZERO) != 0) {
                // For 0.00012, digits are -3 and the exponent is -4, giving 1.2E-4; for
                // 12345, the exponent is 4, giving 1.2345E+4.
                int exponent = integerDigits - 1;
                if (exponent < 0) {
                    exponent = Math.abs(exponent);
                    BigDecimal mantissa = CalcFormatter.limitScale(value.movePointRight(exponent));
                    text = new StringBuilder().append(mantissa.toPlainString()).append("E-").append(exponent).toString();
                } else if (exponent <= 0 && value.scale() == 0) {
                    text = value.toPlainString();
                } else {
                    BigDecimal mantissa = CalcFormatter.limitScale(value.movePointLeft(exponent));
                    // If the rounding in limitScale carries the mantissa up to two integer digits,
                    // as in 10.0, it is shifted once more and the exponent is raised by one.
                    if (mantissa.precision() - mantissa.scale() == 2) {
                        mantissa = CalcFormatter.limitScale(mantissa.movePointLeft(1));
                        exponent++;
                    }
                    text = new StringBuilder().append(mantissa.toPlainString()).append("E+").append(exponent).toString();
                }
            } else {
                text = "0";
            }
        }
        // The length limit is checked after formatting, whatever the mode.
        if (text.length() > 800) {
            throw new CalcException(R.string.exception_result_too_long);
        }
        int pointIndex = text.indexOf('.');
        if (pointIndex > -1) {
            // Strip trailing zeros of the fraction, keeping any exponent
            int exponentIndex = text.lastIndexOf("E");
            int fractionEnd = (exponentIndex == -1 ? text.length() : exponentIndex) - 1;
            int last = fractionEnd;
            while (last > pointIndex && text.charAt(last) == '0') {
                last -= 1;
            }
            // Stopping on the point removes it as well, so 4.000 becomes 4 and 1.2300E+5 becomes
            // 1.23E+5.
            int cut = text.charAt(last) == '.' ? last - 1 : last;
            text = text.substring(0, cut + 1) + text.substring(fractionEnd + 1, text.length());
        }
        if (ScientificEvaluator.leaveZerosInFraction && text.lastIndexOf("E") == -1) {
            // Pad the fraction with zeros up to the precision
            int dotIndex = text.indexOf('.');
            if (dotIndex < 0) {
                text = text.concat(".");
                dotIndex = text.length() - 1;
            }
            // Zeros are appended until the fraction has precision digits; with precision 4, 3
            // becomes 3. and then 3.0000.
            while (dotIndex > text.length() - 1 - ScientificEvaluator.precision) {
                text = text.concat("0");
            }
        }
        // With a comma separator every point is swapped, and exponent text is left as it is.
        return ExpressionEditor.fractionSeparator.charValue() == ',' ? text.replace('.', ',') : text;
    }
}
