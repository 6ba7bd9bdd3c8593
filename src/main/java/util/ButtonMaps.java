package util;

import java.util.HashMap;

import app.keypad.ButtonSpec;

public final class ButtonMaps {

    /**
     * Puts a new ButtonSpec under id and returns nextId, so calls can be chained.
     */
    public static int put(int nameRes, int labelRes, HashMap map, int id, int nextId) {
        // A second put with the same id replaces the earlier spec.
        map.put(id, new ButtonSpec(nameRes, labelRes));
        return nextId;
    }
}
