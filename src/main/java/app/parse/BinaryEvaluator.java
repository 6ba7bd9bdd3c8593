/*
 * Evaluates integer expressions in fixed-width two's-complement form, working on the operand and
 * operator stacks that every evaluator shares statically. parseOperand turns each token into a
 * value in the radix selected by baseIndex. applyOperator pops one operator and one or two
 * operands, computes arithmetic with BigDecimal and bitwise operators on binary digit strings,
 * then wraps the result to bitWidth bits before pushing it back. The static bitWidth is shared by
 * all instances and by truncateToWidth, and maxBitLength records the widest bit string met since
 * the last operand was parsed.
 */
package app.parse;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.HashMap;
import java.util.regex.Pattern;

import my.android.calc.R;
import my.android.calc.RadixController;

import calc.app.CalcException;
import calc.app.ValueLabel;

public final class BinaryEvaluator extends Evaluator {

    /*
     * priority of the operators
     * */
    private static final HashMap operatorPriorities = new HashMap();

    /**
     * Passed to the base class as its functions map; "~" is its only entry.
     */
    private static final HashMap unaryOperators = new HashMap();

    /**
     * Scratch buffers reused across calls; each use resets or overwrites its length and contents
     * first, so nothing carries over from the previous operator.
     */
    private final StringBuilder leftBits = new StringBuilder();
    private final StringBuilder rightBits = new StringBuilder();
    private final StringBuilder resultBits = new StringBuilder();

    /**
     * Index into RadixController.radixBases, giving the radix parseOperand reads tokens in.
     */
    public int baseIndex = 2;

    public int   maxBitLength = 0;
    public int   resultBaseIndex  = 0;
    /**
     * Shared by every instance; truncateToWidth builds its modulus from bitWidth/4 hex digits, so
     * a width that is not a multiple of 4 is rounded down to one.
     */
    public static  int   bitWidth  = 32;


    /**
     * The mask of bitWidth/4 hex F digits plus one is the modulus 2^bitWidth, and a negative input
     * has the modulus added first so it becomes its two's-complement pattern; with bitWidth 32, -1
     * becomes 4294967295 (all bits set) and 2^32 + 5 becomes 5.
     */
    public static BigInteger truncateToWidth(BigInteger input) {
        int hexDigits = BinaryEvaluator.bitWidth/4;
        String mask = "";
        for (int i = 0;i<hexDigits;i++) mask=mask+"F";
        BigInteger mod = new BigInteger(mask ,16).add(BigInteger.ONE);
        return (input.abs().equals(input)? input: mod.add(input)).divideAndRemainder(mod)[1];
    }

    static {
        // "~" is the only one-operand operator and has the highest priority, so it binds before
        // any binary operator.
        unaryOperators.put("~",1);
        operatorPriorities.put(("~"),1000);

        // "^" (20) binds tighter than the multiplicative group (10), then additive (5), then &
        // (4), # (3) and | (2), so 1|2&3 groups as 1|(2&3).
        operatorPriorities.put("^",20);

        operatorPriorities.put("*",10);
        operatorPriorities.put("×",10);
        operatorPriorities.put("/",10);
        operatorPriorities.put("÷",10);
        operatorPriorities.put("\\",10);
        // "//" and a double backslash both name the remainder operator in applyOperator.
        operatorPriorities.put("//",10);
        operatorPriorities.put("\\\\",10);

        operatorPriorities.put("+",5);
        operatorPriorities.put("-",5);
        operatorPriorities.put("–",5);

        operatorPriorities.put("&",4);
        operatorPriorities.put("#",3);
        operatorPriorities.put("|",2);
    }

    public BinaryEvaluator() {
        // Tokens are runs of digits or uppercase A-F, the two-character operators "//" and a
        // double backslash, or any single non-digit character.
        super(Pattern.compile("([0-9A-F]+|//|\\\\\\\\|\\D)"),
                operatorPriorities,
                unaryOperators);
        // Results are grouped in blocks of four digits.
        digitGrouping = "4";
    }

    @Override
    public final void applyOperator() throws CalcException {
        String operator = operatorStack.pop();

        // A bracket on top marks a closed group: only once input is complete is the operator
        // beneath it applied, and with nothing beneath it the operands are left untouched.
        if (operator.equals("(")){
            if (!inputComplete) {
                throw new CalcException(R.string.exception_incomplete);
            } else {
                if (operatorStack.size() == 0){
                    return;
                } else {
                    operator = operatorStack.pop();
                }
            }
        }

        ValueLabel operand2 = operandStack.pop();
        ValueLabel operand1 = null;
        BigDecimal result = null;

        //bitwise not
        if (operator.equals("~")) {
            // The operand is wrapped to bitWidth bits, left-padded with zeros to the full width
            // and every bit flipped; with bitWidth 32 and operand 5, "101" becomes 29 zeros plus
            // "101", inverting to 4294967290.
            BigInteger sub = truncateToWidth(operand2.value.toBigInteger());
            String subString = sub.toString(2);
            maxBitLength = Math.max(maxBitLength, subString.length());

            rightBits.setLength(bitWidth -subString.length());
            for (int i = bitWidth -subString.length()-1; i>=0;i--) rightBits.setCharAt(i,'0');
            rightBits.append(subString);
            for (int i = rightBits.length()-1;i>=0;i--){
                rightBits.setCharAt(i,rightBits.charAt(i)=='0'?'1':'0');
            }
            result = new BigDecimal(new BigInteger(rightBits.toString(),2));
        }

        // Only "~" sets result above; every other operator pops a second operand from beneath the
        // first.
        if( result == null) {

            operand1 = operandStack.pop();
            //add
            if ( operator.equals("+") ) {

                    result = operand1.value.add(operand2.value);

            //subtract
            } else if ( operator.equals("-")||operator.equals("–") ) {

                    result = operand1.value.subtract(operand2.value);

            //divide
            } else if ( operator.equals("/")||operator.equals("÷") ) {
                // The quotient keeps DECIMAL128 precision here, but the final truncation drops the
                // fraction, so 7/2 yields 3.
                result = operand1.value.divide(operand2.value, MathContext.DECIMAL128);
            } else if ( operator.equals("\\")) {
                // Integer part of the quotient, e.g. 7 \ 2 gives 3; the next branch yields the
                // remainder, 7 // 2 gives 1.
                result = operand1.value.divideAndRemainder(operand2.value, MathContext.DECIMAL128)[0];
            } else if ( operator.equals("//")||operator.equals("\\\\")) {
                result = operand1.value.divideAndRemainder(operand2.value, MathContext.DECIMAL128)[1];

            //multiply
            } else if ( operator.equals("*")||operator.equals("×") ) {

                    result = operand1.value.multiply(operand2.value);

            //power
            } else if ( operator.equals("^")) {
                // intValue drops any fraction, so 2^3.9 is 2^3; the exponent must lie between 0
                // and 32.
                int exponent = operand2.value.intValue();
                if (Math.abs(exponent)>32||exponent<0) throw new CalcException(R.string.exception_invalid_argument);
                result = operand1.value.pow(exponent);

            } else {

                if (operator.equals("&")||operator.equals("|")||operator.equals("#")) {

                    // Negative operands take their two's complement bits, as results do.
                    String leftString = truncateToWidth(operand1.value.toBigInteger()).toString(2);

                    StringBuilder left = leftBits;
                    left.setLength(0);
                    left.append(leftString);

                    String rightString = truncateToWidth(operand2.value.toBigInteger()).toString(2);
                    StringBuilder right = rightBits;
                    right.setLength(0);
                    right.append(rightString);

                    int leftLength = leftString.length();
                    int rightLength = rightString.length();
                    maxBitLength = Math.max(maxBitLength, Math.max(leftLength,rightLength));


                    // The operands line up at their low ends: i and j skip the extra high digits
                    // of the longer one so both walk from the first shared position; for 13 and 6,
                    // "1101" and "110" share 3 digits, i is 1 and j is 0.
                    int sharedLength = Math.min(leftLength, rightLength);
                    int i = leftLength - sharedLength;
                    int j = rightLength - sharedLength;
                    if (operator.equals("&")) {
                        StringBuilder bits = resultBits;
                        // Missing high digits count as zero, so AND keeps only the shared low
                        // digits: "101" against "110" gives "100", which is 4.
                        bits.setLength(sharedLength);
                        for (int k = 0; k < sharedLength; k++) {
                            bits.setCharAt(k, left.charAt(i) == '1' && right.charAt(j) == '1' ? '1' : '0');
                            i++;
                            j++;
                        }
                    } else if (operator.equals("|")) {
                        StringBuilder bits = resultBits;
                        bits.setLength(0);
                        // OR copies the longer operand's extra high digits unchanged, then
                        // combines the shared low digits after them; with equal lengths the prefix
                        // is empty. For 13 | 6 the prefix "1" plus "111" gives 15.
                        StringBuilder longer = ((i>j)?left:right);
                        bits.insert(0, longer.substring(0, Math.max(i,j)));

                        bits.setLength(Math.max(leftString.length(),rightString.length()));
                        int start = Math.max(i, j);
                        int end = start + sharedLength;
                        for (int k = start; k < end; k++) {
                            bits.setCharAt(k, ((left.charAt(i) == '1' || right.charAt(j) == '1') ? '1' : '0'));
                            i++;
                            j++;
                        }

                    } else if (operator.equals("#")) {
                        StringBuilder bits = resultBits;
                        bits.setLength(0);
                        StringBuilder longer = ((i>j)?left:right);
                        bits.insert(0, longer.substring(0, Math.max(i,j)));

                        bits.setLength(Math.max(leftString.length(),rightString.length()));
                        int start = Math.max(i, j);
                        int end = start + sharedLength;
                        for (int k = start; k < end; k++) {
                            // A bit is set only when exactly one input bit is 1; 13 # 6 gives "1"
                            // plus "011", which is 11.
                            bits.setCharAt(k, (left.charAt(i) == '1' || right.charAt(j) == '1') && left.charAt(i) != right.charAt(j) ? '1' : '0');
                            i++;
                            j++;
                        }

                    }

                    result = new BigDecimal(new BigInteger(resultBits.toString(),2));
                } else {

                    throw new CalcException(R.string.exception_invalid_operation);
                }

            }
        }

        // Every result is cut toward zero to an integer and wrapped to bitWidth bits, so 0 - 1
        // becomes 4294967295 at width 32.
        BigDecimal resultTruncated = new BigDecimal(truncateToWidth(result.toBigInteger()));
        operandStack.push(new ValueLabel(resultTruncated));
    }

    @Override
    public final ValueLabel parseOperand(String token, boolean isNegative) {
        // Resetting here means maxBitLength covers only operators applied since the latest
        // operand.
        maxBitLength = 0;
        // A minus sign arrives separately as isNegative; the negative value stays as it is until
        // an operator's result is wrapped.
        BigDecimal parsedValue = new BigDecimal(new BigInteger(token, RadixController.radixBases[baseIndex]));
        return isNegative ? new ValueLabel(parsedValue.negate()) : new ValueLabel(parsedValue);
    }
}
