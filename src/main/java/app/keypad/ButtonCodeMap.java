/*
 * Maps the bottom-row layout letters z, d and c to the zero, dot and percent feature arrays.
 */
package app.keypad;

import java.util.HashMap;

import my.android.calc.R;

final class ButtonCodeMap extends HashMap {

	ButtonCodeMap() {
        put('z', R.array.feat_0);
        put('d', R.array.feat_dot);
        put('c', R.array.feat_percent);
	}
}
