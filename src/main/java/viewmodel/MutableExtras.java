/*
 * Extras whose map starts with a copy of another Extras' entries, and is empty by default.
 */
package viewmodel;

public final class MutableExtras extends Extras {

    public MutableExtras() {
        this(EmptyExtras.empty);
    }


    public MutableExtras(Extras initialExtras) {
        getMap().putAll(initialExtras.getMap());
    }
}
