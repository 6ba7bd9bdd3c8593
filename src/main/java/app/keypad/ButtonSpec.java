/*
 * Holds one key's name and label resource ids plus its position and flags. getLabel and getName
 * load element 0 of the resource string array. They return "" for id 0 and "??" if loading throws.
 * symbolsAsText is static, so it applies to every spec.
 */
package app.keypad;

import my.android.calc.R;

import calc.app.CalcContext;

public final class ButtonSpec {

	public int labelRes;
	public int nameRes;
	public int position;
	public boolean enabled;
	public boolean wide;
	public boolean repeatable;
	public static boolean symbolsAsText = true;

	public ButtonSpec(final int _name, final int _label) {
		nameRes = _name;
		labelRes = _label;
	}
	private static String loadLabel(final int resId) {
		try {
			if (resId == 0) {
				return "";
			}
			final String[] labels = CalcContext.activity.getResources().getStringArray(resId);
			// With symbolsAsText off, ÷ and × in the four multiply and divide arrays display as /
			// and *.
			if (!symbolsAsText && ((resId == R.array.feat_mul)||(resId == R.array.feat_div)||(resId ==  R.array.feat_exp_mul)||(resId ==  R.array.feat_exp_div))) {
				labels[0] = labels[0].replace("÷", "/").replace("×", "*");
			}
			return labels[0];
		} catch (Exception e) {
			return "??";
		}
	}

	public final String getLabel() {
		return loadLabel(labelRes);
	}

	public final String getName() {
		return loadLabel(nameRes);
	}
}
