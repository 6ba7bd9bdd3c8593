/*
 * Base for keypad button sets. Subclasses fill the buttons map from button id to ButtonSpec and
 * supply the title, the layout choice and the hot button. findButton resolves the spec for a
 * pressed id in up to three steps. First, when swapCalcHistory is set, it swaps clear with
 * open-history. Next it remaps the zero, dot and percent keys by the three-letter
 * bottomButtonsLayout through the shared SHORTCUTS table. Otherwise it returns the id's own spec.
 */
package app.keypad;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import my.android.calc.R;

import calc.app.CalcContext;

public abstract class ButtonSet {

    private static final Map SHORTCUTS = new ButtonCodeMap();
    HashMap buttons;

    /**
     * Returns element 1 of the resource array when it exists and is non-empty, and element 0
     * otherwise. An id of 0 yields null. With symbolsAsText off, multiply and divide show as * and
     * /.
     */
    public static String labelFor(final int resId) {
        if (resId == 0) {
            return null;
        };
        if (!ButtonSpec.symbolsAsText) {
            if (resId == R.array.feat_mul) {
                return "*";
            } else if (resId == R.array.feat_div) {
                return "/";
            }
        };
        final String[] labels = CalcContext.activity.getResources().getStringArray(resId);
        return labels.length > 1 && !labels[1].equals("") ? labels[1] : labels[0];
    }
    public abstract int hotButtonId();
    public abstract ButtonSpec buttonAt(int index);
    final public ButtonSpec findButton(final int buttonId) {
        if (KeyboardController.swapCalcHistory) {
            // The lookup has no null check, so buttonId must be a key in buttons.
            int nameRes = ((ButtonSpec) buttons.get(buttonId)).nameRes;
            if (nameRes == R.array.feat_clear) {
                ButtonSpec replacement = findButtonByCode(R.array.feat_open_his);
                if (replacement != null) {
                    return replacement;
                }
            } else if (nameRes == R.array.feat_open_his) {
                ButtonSpec replacement = findButtonByCode(R.array.feat_clear);
                if (replacement != null) {
                    return replacement;
                }
            }
        };
        // The default "zdc" leaves every key as it is; any other three-letter string remaps.
        // Example: with "dzc", the zero key (slot 0) reads 'd' and resolves to the dot button.
        if ((KeyboardController.bottomButtonsLayout != null) && (KeyboardController.bottomButtonsLayout.length() == 3) &&
            !"zdc".equals(KeyboardController.bottomButtonsLayout)) {
            int slot = -1, nameRes = ((ButtonSpec)buttons.get(buttonId)).nameRes;
            if (nameRes == R.array.feat_0) {
                slot = 0;
            } else if (nameRes == R.array.feat_dot) {
                slot = 1;
            } else if (nameRes == R.array.feat_percent) {
                slot = 2;
            };
            if (slot >= 0) {
                       // An unknown layout letter finds no button, and the key keeps its own.
                       Integer code = (Integer) SHORTCUTS.get(KeyboardController.bottomButtonsLayout.charAt(slot));
                       ButtonSpec replacement = code == null ? null : findButtonByCode(code);
           	    if (replacement != null) {
           	        return replacement;
           	    }
            }
		};
		return (ButtonSpec) buttons.get(buttonId);
    }
    /**
     * Linear scan over the map's values. If several specs share a nameRes, HashMap iteration order
     * decides which one is returned.
     */
    final public ButtonSpec findButtonByCode(final int resId) {
		final Collection bs = buttons.values();
        for (Iterator it = bs.iterator(); it.hasNext();) {
            ButtonSpec b = (ButtonSpec) it.next();
            if (b.nameRes == resId) {
                return b;
            }
        };
		return null;
	}
    public abstract String getTitle();
	public abstract void selectLayout(final int layoutIndex);
    public boolean handleFeature(final int feature) { // extended class can override
		return false;
	}
}
