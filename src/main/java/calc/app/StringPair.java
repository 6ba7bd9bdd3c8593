/*
 * Mutable holder for two strings with public fields, visible only within this package.
 */
package calc.app;

final class StringPair {
    public String first;
    public String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
