/*
 * A single shared extras instance that cannot be constructed elsewhere.
 */
package viewmodel;

public final class EmptyExtras extends Extras {

    private EmptyExtras() {}

    public static final EmptyExtras empty = new EmptyExtras();
}
