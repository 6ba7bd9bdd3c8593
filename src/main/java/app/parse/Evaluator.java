package app.parse;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;

import calc.app.CalcException;
import calc.app.ValueLabel;

/**
 * A class meant to evaluate arithmetic expressions in infix notation based on the shunting yard algorithm
 */
public abstract class Evaluator {

    //a stack to hold operators that may be pushed and popped
    public static Stack<String> operatorStack = new Stack();

    //a stack to hold operands that may be pushed or popped
    public static Stack<ValueLabel> operandStack = new Stack();

    //flag to indicate whether input is completed
    public static boolean inputComplete = false;

    /**
     * Splits input into tokens; each subclass supplies its own pattern.
     */
    final public Pattern tokenPattern;

    //a collection that stores operators/functions priority by key
    final public Map<String, Integer> priorities;

    /**
     * Maps a function or unary operator name to the integer code its subclass switches on; a key
     * here makes applyOperator take one operand instead of two.
     */
    final public HashMap functions;

    public int tokenStart;

    //digit grouping of results: "?" for the chosen setting, or group sizes such as "4"
    public String digitGrouping = null;



    /**
     * resolve pending percentages on the operand stack before an operator is applied
     * @return a label of the percentage
     * @throws CalcException
     */
    public String resolvePending() throws CalcException {
        return null;
    }

    /**
     * The maps are kept by reference, not copied, so static maps built by a subclass are shared by
     * all its instances.
     */
    protected Evaluator(Pattern tokenPattern, HashMap priorities, HashMap funcs) {
        this.tokenPattern = tokenPattern;
        this.priorities = priorities;
        functions = funcs;
    }

    /**
     * apply the operator on top of the operator stack to the operands on the operand stack;
     * an opening bracket on top implies a function, the operator below it is applied instead
     * @throws CalcException
     */
    public abstract void applyOperator() throws CalcException;


    public abstract ValueLabel parseOperand(String token, boolean isNegative);

    /**
     * returns the pending percentage value, or null
     */
    public BigDecimal getPendingPercent() {
        return null;
    }

    /**
     * returns the shared helper evaluator with the current evaluation mode set
     *
     * @return the helper evaluator
     */
    public Evaluator forkEvaluator() {
        return null;
    }

    /**
     * reset the currently used modifiable properties
     */
    public void reset() {
        // Both stacks are static, so this clears them for every evaluator instance at once.
        operandStack.clear();
        operatorStack.clear();
    }

}
