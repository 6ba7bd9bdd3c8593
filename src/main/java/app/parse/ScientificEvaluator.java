/*
 * Evaluates decimal expressions with scientific functions, percentages, angle units and E
 * notation, on the operand and operator stacks shared statically by all evaluators. applyOperator
 * first lets resolvePending turn percent-labelled operands into plain values, then pops one
 * operator. Names in the function table are computed from one operand, mostly in double precision,
 * while binary operators pop a second operand and use BigDecimal. parseOperand turns tokens into
 * values, including named constants and degree/minute/second forms. Percent state in percentValue
 * and percentPending lasts between calls until reset, and static settings such as degreeMode and
 * percentMode change results for every instance.
 */
package app.parse;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import my.android.calc.R;

import calc.app.CalcException;
import calc.app.ValueLabel;

public final class ScientificEvaluator extends Evaluator {
    private static final HashMap operatorPriorities = new HashMap();
    /**
     * Maps each function name to the code the switch in applyOperator dispatches on; aliases such
     * as tan and tg share a code.
     */
    private static final HashMap functionCodes = new HashMap();
    /**
     * Read by parseOperand before any numeric parsing; values are stored to 50 decimal places.
     */
    private static final HashMap constants = new HashMap();
    /**
     * percentValue holds the amount a relative percentage came to; percentPending marks that one
     * was recorded, and only then does getPendingPercent return percentValue.
     */
    private BigDecimal percentValue = null;
    private boolean percentPending = false;
    /**
     * Set when an E operator builds a value and cleared only by reset.
     */
    public boolean exponentUsed = false;
    /**
     * A single helper shared by every instance and handed out by forkEvaluator.
     */
    private static final SexagesimalCalc sibling = new SexagesimalCalc();
    public static int precision = 8;
    public static int exponentMode = 0;
    public static boolean leaveZerosInFraction = false;
    public static java.math.RoundingMode roundingMode = RoundingMode.HALF_UP;
    /**
     * 1 means trigonometric inputs are taken in degrees and inverse results returned in degrees; 0
     * also makes degree/minute/second tokens convert to radians.
     */
    public static int degreeMode = 0;
    /**
     * 0: a percentage added or subtracted is taken of the other operand and recorded; 1: every
     * operator takes it of the other operand; 2: percentages stay plain fractions.
     */
    public static int percentMode = 0;
    public static int dmsResultMode = 0;

    /**
     * Each part is optional: a number followed by d or °, m or ′, s or ″; a bare number has no
     * suffix and so does not match.
     */
    private final static Pattern DMS_PATTERN = Pattern.compile("^(([0-9.]+)[d°])?(([0-9.]+)[m′])?(([0-9.]+)[s″])?$");

    static {
        //functions with fixed codes
        functionCodes.put("sin", 100);
        functionCodes.put("cos", 101);

        functionCodes.put("tan", 102);
        functionCodes.put("tg", 102);

        functionCodes.put("cot", 114);
        functionCodes.put("ctg", 114);

        functionCodes.put("asin", 103);
        functionCodes.put("acos", 104);

        functionCodes.put("atan", 105);
        functionCodes.put("atg", 105);

        functionCodes.put("acot", 115);
        functionCodes.put("actg", 115);

        functionCodes.put("sinh", 106);
        functionCodes.put("cosh", 107);

        functionCodes.put("tanh", 108);
        functionCodes.put("tgh", 108);

        functionCodes.put("asinh", 109);
        functionCodes.put("acosh", 110);

        functionCodes.put("atanh", 111);
        functionCodes.put("atgh", 111);

        functionCodes.put("deg", 112);
        functionCodes.put("rad", 113);

        functionCodes.put("abs", 3);
        functionCodes.put("exp", 117);
        functionCodes.put("lg", 4);
        functionCodes.put("ln", 5);
        functionCodes.put("lb", 6);
        functionCodes.put("sqrt", 1);
        functionCodes.put("cbrt", 2);
        functionCodes.put("!", 7);
        functionCodes.put("int", 9);
        functionCodes.put("round", 116);

        //constants
        constants.put("pi",new BigDecimal("3.14159265358979323846264338327950288419716939937510"));
        constants.put("π", constants.get("pi"));
        constants.put("e",new BigDecimal("2.71828182845904523536028747135266249775724709369995"));

        //priority mapping
        for (Map.Entry entry : (Set<Map.Entry>) functionCodes.entrySet()) {
            operatorPriorities.put(entry.getKey().toString(),1000);
        }
        // E notation binds tightest so the exponent attaches to its mantissa; then √ (2000),
        // functions (1000), "!" and "%", "^" (10), multiplicative (5) and additive (2).
        operatorPriorities.put("E",10000);
        operatorPriorities.put("E+",10000);
        operatorPriorities.put("E-",10000);
        operatorPriorities.put("!",501);
        operatorPriorities.put("%",500);
        operatorPriorities.put("√",2000);
        operatorPriorities.put("^",10);
        operatorPriorities.put("*",5);
        operatorPriorities.put("×",5);
        operatorPriorities.put("/",5);
        operatorPriorities.put("÷",5);
        operatorPriorities.put("\\",5);
        operatorPriorities.put("//",5);
        operatorPriorities.put("\\\\",5);

        operatorPriorities.put("+",2);
        operatorPriorities.put("-",2);
        operatorPriorities.put("–",2);
    }

    @Override
    public final void applyOperator() throws CalcException {

        //resolvePending can work with percentages
        String percentLabel = resolvePending();

        // apply operator by popping it from stack
        String operator = operatorStack.pop();

        //if the operator is a closing bracket that implies a function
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

        //function
        if ( functions.containsKey(operator) ) {
            // Functions work on a double copy; the cases that set result directly (abs, int,
            // round, factorial) keep BigDecimal precision and skip the conversion below.
            Double x = operand2.value.doubleValue();
            int code = ((Integer) functions.get(operator));
            switch (code) {
                // After any degree conversion, inputs exactly equal to the doubles π or 2π return
                // 0 instead of the small residue Math.sin gives; the comparisons are exact.
                case(100):x=degreeMode==1 ? Math.toRadians(x) : x;x = (x == Math.PI||x==2*Math.PI) ? 0.0 : Math.sin(x);break;
                // Cosine returns 0 at exactly π/2 and 3π/2.
                case(101):x=degreeMode==1 ? Math.toRadians(x) : x;x = (x == Math.PI / 2 || x== 3 * Math.PI / 2) ? 0.0 :  Math.cos(x);break;
                // Tangent rejects π/2 and 3π/2 and returns 0 at π and 2π.
                case(102):x=degreeMode==1 ? Math.toRadians(x) : x;if (x == Math.PI / 2 || x== 3 * Math.PI / 2) {throw new CalcException(R.string.exception_invalid_argument);}; x = (x == Math.PI || x==2*Math.PI) ? 0.0 : Math.tan(x);break;
                // Cotangent rejects 0, π and 2π, returns 0 at π/2 and 3π/2 and is otherwise 1/tan.
                case(114):x=degreeMode==1 ? Math.toRadians(x) : x;if (x == 0.0 || x == Math.PI || x==2*Math.PI) {throw new CalcException(R.string.exception_invalid_argument);};x = (x == Math.PI / 2 || x== 3 * Math.PI / 2) ? 0.0 : 1/Math.tan(x);break;
                // Inverse results are turned back into degrees when degreeMode is 1.
                case(103):x=Math.asin(x);x=toDegreesIfNeeded(x);break;
                case(104):x=Math.acos(x);x=toDegreesIfNeeded(x);break;
                case(105):x=Math.atan(x);x=toDegreesIfNeeded(x);break;
                // Arc cotangent as π/2 - atan(x), which keeps results between 0 and π.
                case(115):x=Math.atan(-x)+Math.PI/2;x=toDegreesIfNeeded(x);break;
                case(106):x=Math.sinh(x);break;
                case(107):x=Math.cosh(x);break;
                case(108):x=Math.tanh(x);break;
                // Inverse hyperbolic functions use the logarithm forms: ln(x + √(x²+1)), ln(x +
                // √(x²-1)) and ½ ln((1+x)/(1-x)).
                case(109):x=Math.log(x+Math.sqrt(x*x+1));break;
                case(110):x=Math.log(x+Math.sqrt(x*x-1));break;
                case(111):x=Math.log((1+x)/(1-x))*0.5f;break;
                // deg and rad convert regardless of degreeMode.
                case(112):x=Math.toDegrees(x);break;
                case(113):x=Math.toRadians(x);break;
                case(3):result=operand2.value.abs();break;
                case(117):x=Math.exp(x);break;
                case(4):x=Math.log10(x);break;
                case(5):x=Math.log(x);break;
                // Binary logarithm as ln x / ln 2; 8 gives about 3.
                case(6):x=Math.log(x)/Math.log(2f);break;
                // Square root rejects negatives; cube root accepts them.
                case(1):if(x<0){throw new CalcException(R.string.exception_invalid_argument);};x=Math.sqrt(x);break;
                case(2):x=Math.cbrt(x);break;
                // int cuts toward zero, so -2.7 gives -2; round uses HALF_UP at scale 0, so 2.5
                // gives 3 and -2.5 gives -3.
                case(9):result=new BigDecimal(operand2.value.toBigInteger());break;
                case(116):result=operand2.value.setScale(0,RoundingMode.HALF_UP);break;
                case(7):{
                    BigDecimal termResult = BigDecimal.ONE;
                    // Only whole numbers from 0 to 999 are accepted and multiplied exactly; 0
                    // gives 1 since the loop does not run, 5 gives 120.
                    if (x > 999 || (x.intValue()!=x.doubleValue() || x.intValue()<0)) {
                        throw new CalcException(R.string.exception_invalid_argument);
                    }
                    for (int i = 1; i<=x; i++){
                        termResult = termResult.multiply(new BigDecimal(i));
                    }
                    result=termResult;
                }
                    break;
                default:throw new CalcException(R.string.exception_invalid_operation);
            }
            if (result==null){
                // Double results go through their shortest decimal string and then trimPrecision;
                // a NaN or infinite double makes the BigDecimal constructor throw
                // NumberFormatException.
                result=trimPrecision(new BigDecimal(x.toString()));
            }
        } else {
            operand1 = operandStack.pop();
            //add
            if ( operator.equals("+") ) {
                    result = operand1.value.add(operand2.value);

            //subtract
            } else if ( operator.equals("-")||operator.equals("–") ) {
                    result = operand1.value.subtract(operand2.value);

            //divide
            } else if ( operator.equals("/")||operator.equals("÷") ) {
                result = operand1.value.divide(operand2.value, MathContext.DECIMAL128);
            } else if ( operator.equals("\\")) {
                    // "\" yields the integer quotient and "//" or a double backslash the
                    // remainder, both at DECIMAL128.
                    result = operand1.value.divideAndRemainder(operand2.value, MathContext.DECIMAL128)[0];
            } else if ( operator.equals("//")||operator.equals("\\\\")) {
                result = operand1.value.divideAndRemainder(operand2.value, MathContext.DECIMAL128)[1];

            //multiply
            } else if ( operator.equals("*")||operator.equals("×") ) {
                result = operand1.value.multiply(operand2.value);

            //power
            } else if ( operator.equals("^")) {
                int exponent = operand2.value.intValue();
                // Exponents beyond ±9999 are rejected. One whose float value equals its integer
                // part is raised exactly, a negative one via the DECIMAL128 reciprocal, so 2^-3
                // gives 0.125; fractional exponents fall back to double Math.pow.
                if (Math.abs(exponent)>9999) throw new CalcException(R.string.exception_invalid_argument);
                if (exponent==operand2.value.floatValue()){
                    result = operand1.value.pow(Math.abs(exponent));
                    if(exponent<0) {
                        result= new BigDecimal(1).divide(result,MathContext.DECIMAL128);
                    }
                } else {
                    result = new BigDecimal(Double.valueOf(Math.pow(operand1.value.doubleValue(),operand2.value.doubleValue())).toString());
                }

            //root
            } else if ( operator.equals("√") ) {
                boolean negativeRadicand = false;
                result = operand2.value;
                // operand1 is the root degree and operand2 the radicand. Zero degree is rejected;
                // a negative radicand is allowed only for an odd degree, where the root of its
                // absolute value is negated, so degree 3 of -8 gives about -2.
                if (operand1.value.floatValue() == 0){
                    throw new CalcException(R.string.exception_invalid_argument);
                } else if ( result.doubleValue()<0.0) {
                    if (Math.abs(operand1.value.divideAndRemainder(new BigDecimal(2))[1].doubleValue())!=1.0){
                        throw new CalcException(R.string.exception_invalid_argument);
                    } else {
                        result = result.abs();
                        negativeRadicand = true;
                    }
                }
                result = new BigDecimal(Double.valueOf(Math.pow(result.doubleValue(),new BigDecimal(1).divide(operand1.value, MathContext.DECIMAL128).doubleValue())).toString());
                result = trimPrecision(result);
                if (negativeRadicand) {
                    result = result.negate();
                }

            //scientific notation
            } else if ( operator.equals("E") || operator.equals("E-") || operator.equals("E+")) {
                // Mantissa and exponent are joined as text and reparsed, with a bare E read as E+:
                // 1.5 E 3 becomes "1.5E+3", which is 1500.
                result = new BigDecimal(operand1.value.toString() + (operator.equals("E") ? "E+" : operator) + operand2.value.toString());
                exponentUsed = true;
            } else {
                throw new CalcException(R.string.exception_invalid_operation);
            }
        }

        // The result carries the label resolvePending returned, so a percentage label on operand1
        // travels on to later operators.
        operandStack.push(new ValueLabel(result, percentLabel));
    }

    /**
     * resolve pending percentages on the operand stack before an operator is applied
     * @return a label of the percentage
     * @throws CalcException
     */
    @Override
    public final String resolvePending() throws CalcException {

        String operator = null;
        if (operatorStack.size() > 0) operator = operatorStack.peek();

        // Relative percent handling applies only when the top operator is not a function, judged
        // by priority 1000, and needs two operands.
        if (operator != null && priorities.containsKey(operator) && (int) priorities.get(operator) != 1000) {
            if (operandStack.size() < 2) return null;

            ValueLabel operand2 = operandStack.get(operandStack.size()-1);
            ValueLabel operand1 = operandStack.get(operandStack.size()-2);

            // Two labelled operands may only be added or subtracted, and a labelled left operand
            // may only be multiplied or divided; either way its label is returned for the result
            // and the values stay as they are.
            if (operand1.label != null && operand2.label != null) {
                if (operator.equals("-") || operator.equals("–") || operator.equals("+")) {
                    return operand1.label;
                } else {
                    throw new CalcException(R.string.exception_invalid_operation);
                }
            } else if (operand1.label != null) {
                if (operator.equals("*")||operator.equals("/")||operator.equals("×")||operator.equals("÷")) {
                    return operand1.label;
                } else {
                    throw new CalcException(R.string.exception_invalid_operation);
                }
            } else if (operand2.label != null) {
                // A labelled right operand is replaced by its value relative to the left one: 200
                // + 10% turns 10% into 20, giving 220.
                operandStack.set(operandStack.size()-1,new ValueLabel(applyPercent(operand2,
                        operand1.value,
                        operatorStack.size()>0?operatorStack.peek():null
                )));
                return null;
            }
        }

        // Otherwise a labelled top operand, such as one under a function or with no operator,
        // becomes its plain fraction: 10% becomes 0.1.
        if (operandStack.size() < 1) return null;
        ValueLabel topOperand = operandStack.peek();
        if (topOperand.label!=null) {
            operandStack.set(operandStack.size()-1,new ValueLabel(applyPercent(topOperand,null, null)));
        }
        return null;
    }

    public ScientificEvaluator() {
        // Tokens are a digit or dot followed by more digits, dots or angle marks, plain number
        // runs, E+ or E-, letter runs optionally ending in a colon, "//", a double backslash, or
        // any single non-digit.
        super(Pattern.compile("([0-9.][0-9.dms°′″]+|[0-9.]+|E[+-]|[a-zA-Z]+:?|//|\\\\\\\\|\\D)"),
                operatorPriorities,
                functionCodes);
        digitGrouping = "?";
    }

    /**
     * convert a percent operand to its value; depending on percentMode and the operator,
     * the value is taken relative to the other operand
     *
     * @throws CalcException
     */
    private BigDecimal applyPercent(ValueLabel percent, BigDecimal otherValue, String operator) throws CalcException {

        // Only the "%" label is accepted; any other label is rejected.
        if (!percent.label.equals("%")) throw new CalcException(R.string.exception_invalid_operation);

        BigDecimal result = percent.value.divide(new BigDecimal(100),MathContext.DECIMAL128);

        if (operator!=null) {
            if (percentMode==2) return result;
            // Mode 2 returns the plain fraction; mode 1, and mode 0 for + and -, scale it by the
            // other operand, while mode 0 leaves * and / as fractions, so 200 * 10% multiplies by
            // 0.1.
            if (percentMode==1||operator.equals("+") || operator.equals("-") || operator.equals("–") ) {
                result = result.multiply(otherValue);

                // just setting the percent dif label again
                if (percentMode==0) {
                    // In mode 0 the first relative percentage is recorded; the next one clears
                    // percentValue while percentPending stays set, so getPendingPercent returns
                    // null from then until reset.
                    if (percentPending || percentValue !=null) {
                        percentValue = null;
                    } else {
                        percentPending = true;
                        percentValue = result;
                    }
                }
            }
        }

        return result;

    }

    private static BigDecimal trimPrecision(BigDecimal input) {
            // Values with at least 15 significant digits and 8 decimal places lose their last two
            // places by HALF_UP: Math.sin(1), 0.8414709848078965, becomes 0.84147098480790.
            return input.precision()>=15&&input.scale()>=8?input.setScale(input.scale()-2,RoundingMode.HALF_UP):input;
    }

    private static double toDegreesIfNeeded(double value) {
        return degreeMode==1? Math.toDegrees(value) : value;
    }

    /**
     * parse an operand token: a constant, a degrees/minutes/seconds value or a plain number
     */
    @Override
    public final ValueLabel parseOperand(String token, boolean isNegative) {
        BigDecimal value=null;
        // Constants are looked up first, so names such as e and pi never reach numeric parsing.
        if (constants.containsKey(token)){
            value = (BigDecimal)constants.get(token);
        } else {
            Matcher matcher = DMS_PATTERN.matcher(token);
            // Parts add up as degrees + minutes/60 + seconds/3600: "30d30m" gives 30.5.
            if(matcher.find()){
                BigDecimal s60 = new BigDecimal(60);
                String degrees = matcher.group(2);
                String minutes = matcher.group(4);
                String seconds = matcher.group(6);
                if (degrees!=null){value=new BigDecimal(degrees);} else {value=BigDecimal.ZERO;}
                if (minutes!=null){value=value.add(new BigDecimal(minutes).divide(s60,MathContext.DECIMAL128));}
                if (seconds!=null){value=value.add(new BigDecimal(seconds).divide(s60,MathContext.DECIMAL128).divide(s60,MathContext.DECIMAL128));}
                // With degreeMode 0 the angle is converted to radians through a double: 30.5
                // becomes about 0.5323.
                if (degreeMode==0){
                    value=new BigDecimal(Double.toString(Math.toRadians(value.doubleValue())));
                }
            } else {
                // Any other token must be a plain decimal; a malformed one makes the BigDecimal
                // constructor throw NumberFormatException.
                value = new BigDecimal(token);
            }
        }
        return isNegative ? new ValueLabel(value.negate()) : new ValueLabel(value);
    }


    @Override
    public final Evaluator forkEvaluator() {
        // The returned evaluator is one static instance shared by every ScientificEvaluator, so
        // its tokenStart reflects only the last caller.
        sibling.tokenStart = tokenStart;
        return sibling;
    }

    @Override
    public final BigDecimal getPendingPercent() {
        return percentPending ? percentValue : null;
    }

    @Override
    public final void reset() {
        // Besides clearing the shared stacks, drops the recorded percentage and the E-notation
        // flag.
        super.reset();
        percentValue = null;
        percentPending = false;
        exponentUsed = false;
    }
}
