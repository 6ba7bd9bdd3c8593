package calc.app;

/**
 * Mutable pair of strings.
 */
final class StringPair {
    public String first;
    public String second;

    public StringPair(String string, String string2) {
        this.first = string;
        this.second = string2;
    }
}
