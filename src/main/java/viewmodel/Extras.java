/*
 * Base class holding a raw insertion-ordered map, which getMap returns directly rather than as a
 * copy.
 */
package viewmodel;

import java.util.LinkedHashMap;

public abstract class Extras {
    private final LinkedHashMap map = new LinkedHashMap<>();

    public final LinkedHashMap getMap() {
        return map;
    }
}
