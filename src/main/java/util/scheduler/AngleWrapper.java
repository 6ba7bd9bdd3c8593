/*
 * Holds a string and renders it between angle brackets, so x prints as <x>.
 */
package util.scheduler;

public final class AngleWrapper {
    public final String text;

    public AngleWrapper(String text) {
        this.text = text;
    }

    @Override
    public final String toString() {
        return "<" + text + ">";
    }
}
