package calc.app;

/**
 * Mutable pair of ints.
 */
public final class IntPair {
    public int first;
    public int second;

    public IntPair(int n2, int n3) {
        this.first = n2;
        this.second = n3;
    }
}
