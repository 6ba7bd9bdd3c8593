/*
 * Defines the main calculator keypad as two static maps from view ids to ButtonSpec objects: a
 * main layout and an alternate one, both built once in the static initializer. The alternate map
 * mostly holds the very same ButtonSpec objects as the main map, under different ids, so a flag
 * changed through one map also shows in the other. swapSelection copies one of ten configurable
 * button pairs into the customizable slots of both maps and keeps that pair's wide flags so they
 * can be restored on the next change. Instances only switch their inherited buttons field between
 * the two maps and return fixed info specs by index.
 */
package app.keypad;

import java.util.HashMap;
import java.util.Objects;

import util.ButtonMaps;
import my.android.calc.R;

/**
 * Main calculator keypad with a primary and an alternate button layout.
 */
public final class CalcKeypad extends ButtonSet {
	
	/**
	 * Button pairs, one per {@link KeyboardController#customizableButtons} setting.
	 * The selected pair is placed at b014/b024 and its {@link ButtonSpec#wide} flags are cleared.
	 */
	private static final int[][] buttonPairs = { 
		{ R.id.b101, R.id.b102 },
		{ R.id.b103, R.id.b104 },
		{ R.id.b113, R.id.b123 },
		{ R.id.b143, R.id.b123 },
		{ R.id.b120, R.id.b121 },
		{ R.id.b120, R.id.b131 },
		{ R.id.b140, R.id.b130 },
		{ R.id.b111, R.id.b112 },
		{ R.id.b114, R.id.b131 },
		{ R.id.b124, R.id.b123 }
	};

	/**
	 * Raw maps from R.id values to ButtonSpec, filled by the static initializer and shared by
	 * every instance. Changes made by swapSelection are therefore seen by all keypads at once.
	 */
	private static final HashMap mainLayout = new HashMap(), altLayout   = new HashMap();
	
	/**
	 * Index into {@link #buttonPairs}, or -1 before the first selection.
	 * See {@link KeyboardController#customizableButtons}.
	 */
	private static int selected = - 1;

	/**
	 * {@link ButtonSpec#wide} flags of the selected pair.
	 */
	private static boolean[] savedFlags = new boolean[2];

	/**
	 * Returned by {@link #buttonAt} for any other index.
	 */
	private static final ButtonSpec defaultInfo     = new ButtonSpec(R.array.feat_hotbut_info, 0);
	
	/**
	 * These four specs are assigned in the static initializer and are only handed out by buttonAt;
	 * they are never placed in either layout map.
	 */
	private static final ButtonSpec secondKbdInfo;
	private static final ButtonSpec msInfo;
	private static final ButtonSpec mmInfo;
	private static final ButtonSpec mcInfo;

	
	static {
		
		// One variable is reused for every entry. Each assignment creates a new ButtonSpec, so
		// reassigning the variable never alters a spec that is already stored.
		ButtonSpec spec;

		spec = new ButtonSpec(R.array.feat_second_kbd, R.array.feat_menu);
		spec.enabled = true;
		secondKbdInfo = spec;
		msInfo = new ButtonSpec(R.array.feat_ms, 0);
		mmInfo = new ButtonSpec(R.array.feat_mm, 0);
		mcInfo = new ButtonSpec(R.array.feat_mc, 0);

		spec = new ButtonSpec(R.array.feat_clear, R.array.feat_mc);
		spec.enabled = true;
		mainLayout.put( R.id.b000, spec);
		spec = new ButtonSpec(R.array.feat_left_br, R.array.feat_open_br);
		spec.enabled = true;
		spec.position = 1;
		mainLayout.put( R.id.b001, spec);
		spec = new ButtonSpec(R.array.feat_right_br, R.array.feat_close_all_br);
		spec.enabled = true;
		spec.position = 1;
		mainLayout.put( R.id.b002, spec);
		spec = new ButtonSpec(R.array.feat_open_his, R.array.feat_get_last_his);
		spec.enabled = true;
		mainLayout.put( R.id.b003, spec);
		spec = new ButtonSpec(R.array.feat_7, R.array.feat_0000000);
		spec.enabled = true;
		// The key for the 7 spec is whatever ButtonMaps.put returns after it is given the delete
		// features, the main map and the ids b004 and b010.
		mainLayout.put( ButtonMaps.put( R.array.feat_del, R.array.feat_del_many, mainLayout, R.id.b004, R.id.b010 ), spec);
		spec = new ButtonSpec(R.array.feat_8, R.array.feat_00000000);
		spec.enabled = true;
		mainLayout.put( R.id.b011, spec);
		spec = new ButtonSpec(R.array.feat_9, R.array.feat_000000000);
		spec.enabled = true;
		mainLayout.put( R.id.b012, spec);
		spec = new ButtonSpec(R.array.feat_div, R.array.feat_exp_div);
		spec.repeatable = true;
		spec.enabled = true;
		mainLayout.put( R.id.b013, spec);
		spec = new ButtonSpec(R.array.feat_4, R.array.feat_0000);
		spec.enabled = true;
		mainLayout.put( ButtonMaps.put( R.array.feat_custbut_info, 0, mainLayout, R.id.b014, R.id.b020 ), spec);
		spec = new ButtonSpec(R.array.feat_5, R.array.feat_00000);
		spec.enabled = true;
		mainLayout.put( R.id.b021, spec);
		spec = new ButtonSpec(R.array.feat_6, R.array.feat_000000);
		spec.enabled = true;
		mainLayout.put( R.id.b022, spec);
		spec = new ButtonSpec(R.array.feat_mul, R.array.feat_exp_mul);
		spec.repeatable = true;
		spec.enabled = true;
		mainLayout.put( R.id.b023, spec);
		spec = new ButtonSpec(R.array.feat_2, R.array.feat_00);
		spec.enabled = true;
		// The calls are nested, so the innermost ButtonMaps.put runs first. Its result is passed
		// as an id to the outer call, and the outer call's result becomes the key for the 2 spec.
		mainLayout.put( ButtonMaps.put( R.array.feat_1, 0, mainLayout,
				ButtonMaps.put( R.array.feat_custbut_info, 0, mainLayout, R.id.b024, R.id.b030 ), R.id.b031 ), spec);
		spec = new ButtonSpec(R.array.feat_3, R.array.feat_000);
		spec.enabled = true;
		mainLayout.put( R.id.b032, spec);
		spec = new ButtonSpec(R.array.feat_minus, R.array.feat_change_sign);
		spec.repeatable = true;
		spec.enabled = true;
		mainLayout.put( R.id.b033, spec);
		spec = new ButtonSpec(R.array.feat_percent, 0);
		spec.position = 1;
		// The same nesting is three levels deep here: the b034/b040 call runs first, then the b041
		// call, then the b042 call, and the percent spec is stored under the last result.
		mainLayout.put( ButtonMaps.put( R.array.feat_dot, R.array.feat_pow10, mainLayout,
				ButtonMaps.put( R.array.feat_0, 0, mainLayout,
				ButtonMaps.put( R.array.feat_hotbut_info, 0, mainLayout, R.id.b034, R.id.b040 ), R.id.b041 ), R.id.b042 ), spec);
		spec = new ButtonSpec(R.array.feat_plus, 0);
		spec.repeatable = true;
		mainLayout.put( R.id.b043, spec);
		spec = new ButtonSpec(R.array.feat_result, 0);
		spec.enabled = true;
		mainLayout.put( R.id.b044, spec);
		
		spec = new ButtonSpec(R.array.feat_mr, R.array.feat_ms);
		spec.position = 1;
		mainLayout.put( ButtonMaps.put( R.array.feat_open_his, R.array.feat_mc, mainLayout, R.id.b100, R.id.b101 ), spec);

		spec = new ButtonSpec(R.array.feat_deg, R.array.feat_to_deg);
		spec.wide = true;
		mainLayout.put( ButtonMaps.put( R.array.feat_hyp, R.array.feat_cot, mainLayout,
				ButtonMaps.put( R.array.feat_to_right, R.array.feat_to_end, mainLayout,
				ButtonMaps.put( R.array.feat_to_left, R.array.feat_to_begin, mainLayout,
				ButtonMaps.put( R.array.feat_mp, R.array.feat_mm, mainLayout, R.id.b102, R.id.b103 ), R.id.b104 ), R.id.b110 ), R.id.b111 ), spec);
		spec = new ButtonSpec(R.array.feat_rad, R.array.feat_to_rad);
		spec.wide = true;
		mainLayout.put( R.id.b112, spec);
		spec = new ButtonSpec(R.array.feat_sqrt, R.array.feat_cbrt);
		spec.position = 1;
		spec.wide = true;
		mainLayout.put( R.id.b113, spec);
		spec = new ButtonSpec(R.array.feat_dms, R.array.feat_dms_mode);
		spec.repeatable = true;
		spec.position = 1;
		spec.wide = true;
		mainLayout.put( R.id.b114, spec);

		spec = new ButtonSpec(R.array.feat_sin, R.array.feat_asin);
		spec.position = 1;
		spec.wide = true;
		mainLayout.put( R.id.b120, spec);
		spec = new ButtonSpec(R.array.feat_cos, R.array.feat_acos);
		spec.position = 1;
		spec.wide = true;
		mainLayout.put( R.id.b121, spec);
		spec = new ButtonSpec(R.array.feat_tan, R.array.feat_atan);
		spec.position = 1;
		spec.wide = true;
		mainLayout.put( R.id.b122, spec);
		spec = new ButtonSpec(R.array.feat_pow, R.array.feat_1_x);
		spec.repeatable = true;
		spec.position = 1;
		spec.wide = true;
		mainLayout.put( R.id.b123, spec);
		spec = new ButtonSpec(R.array.feat_time, 0);
		spec.position = 1;
		spec.wide = true;
		mainLayout.put( R.id.b124, spec);

		spec = new ButtonSpec(R.array.feat_const_e, R.array.feat_exp);
		spec.position = 1;
		spec.wide = true;
		mainLayout.put( R.id.b130, spec);
		spec = new ButtonSpec(R.array.feat_const_pi, R.array.feat_acot);
		spec.position = 1;
		spec.wide = true;
		mainLayout.put( R.id.b131, spec);
		spec = new ButtonSpec(R.array.feat_int, R.array.feat_round);
		spec.position = 1;
		spec.wide = true;
		mainLayout.put( R.id.b132, spec);
		spec = new ButtonSpec(R.array.feat_factorial, 0);
		spec.repeatable = true;
		spec.position = 1;
		spec.wide = true;
		mainLayout.put( R.id.b133, spec);

		spec = new ButtonSpec(R.array.feat_ln, 0);
		spec.position = 1;
		spec.wide = true;
		mainLayout.put( ButtonMaps.put( R.array.feat_prim_kbd, R.array.feat_menu, mainLayout, R.id.b134, R.id.b140 ), spec);
		spec = new ButtonSpec(R.array.feat_lg, R.array.feat_lb);
		spec.position = 1;
		spec.wide = true;
		mainLayout.put( R.id.b141, spec);
		spec = new ButtonSpec(R.array.feat_abs, R.array.feat_mod);
		spec.position = 1;
		spec.wide = true;
		mainLayout.put( R.id.b142, spec);
		// This is a second percent spec, separate from the one built for the b042 chain, so
		// setting flags on one leaves the other unchanged.
		spec = new ButtonSpec(R.array.feat_percent, 0);
		spec.position = 1;
		mainLayout.put( R.id.b143, spec);
		spec = new ButtonSpec(R.array.feat_result, 0);
		spec.enabled = true;
		mainLayout.put( R.id.b144, spec);

		/*
		 * Alternate keypad, built from the main layout's buttons.
		 */
		
		altLayout.put( R.id.b000, (ButtonSpec) mainLayout.get(R.id.b000));
		// From here on, entries copy references out of mainLayout instead of creating specs. The
		// alternate layout must therefore be built after the main one is complete; otherwise get
		// would return null for ids not yet stored.
		altLayout.put( R.id.b001, (ButtonSpec) mainLayout.get(R.id.b010));
		altLayout.put( R.id.b002, (ButtonSpec) mainLayout.get(R.id.b011));
		altLayout.put( R.id.b003, (ButtonSpec) mainLayout.get(R.id.b012));
		altLayout.put( R.id.b004, (ButtonSpec) mainLayout.get(R.id.b001));
		altLayout.put( R.id.b005, (ButtonSpec) mainLayout.get(R.id.b002));
		altLayout.put( R.id.b006, (ButtonSpec) mainLayout.get(R.id.b003));
		altLayout.put( R.id.b007, (ButtonSpec) mainLayout.get(R.id.b004));
		altLayout.put( R.id.b010, (ButtonSpec) mainLayout.get(R.id.b041));
		altLayout.put( R.id.b011, (ButtonSpec) mainLayout.get(R.id.b020));
		altLayout.put( R.id.b012, (ButtonSpec) mainLayout.get(R.id.b021));
		altLayout.put( R.id.b013, (ButtonSpec) mainLayout.get(R.id.b022));
		altLayout.put( R.id.b014, (ButtonSpec) mainLayout.get(R.id.b013));
		altLayout.put( R.id.b015, (ButtonSpec) mainLayout.get(R.id.b033));
		altLayout.put( R.id.b016, (ButtonSpec) mainLayout.get(R.id.b014));
		altLayout.put( R.id.b017, (ButtonSpec) mainLayout.get(R.id.b034));
		altLayout.put( R.id.b020, (ButtonSpec) mainLayout.get(R.id.b040));
		altLayout.put( R.id.b021, (ButtonSpec) mainLayout.get(R.id.b030));
		altLayout.put( R.id.b022, (ButtonSpec) mainLayout.get(R.id.b031));
		altLayout.put( R.id.b023, (ButtonSpec) mainLayout.get(R.id.b032));
		altLayout.put( R.id.b024, (ButtonSpec) mainLayout.get(R.id.b023));
		altLayout.put( R.id.b025, (ButtonSpec) mainLayout.get(R.id.b043));
		altLayout.put( R.id.b026, (ButtonSpec) mainLayout.get(R.id.b024));
		altLayout.put( R.id.b027, (ButtonSpec) mainLayout.get(R.id.b044));

		altLayout.put( R.id.b100, (ButtonSpec) mainLayout.get(R.id.b132));
		altLayout.put( R.id.b101, (ButtonSpec) mainLayout.get(R.id.b110));
		altLayout.put( R.id.b102, (ButtonSpec) mainLayout.get(R.id.b111));
		altLayout.put( R.id.b103, (ButtonSpec) mainLayout.get(R.id.b112));
		altLayout.put( R.id.b104, (ButtonSpec) mainLayout.get(R.id.b101));
		altLayout.put( R.id.b105, (ButtonSpec) mainLayout.get(R.id.b102));
		altLayout.put( R.id.b106, (ButtonSpec) mainLayout.get(R.id.b103));
		altLayout.put( R.id.b107, (ButtonSpec) mainLayout.get(R.id.b104));
		altLayout.put( R.id.b110, (ButtonSpec) mainLayout.get(R.id.b131));
		altLayout.put( R.id.b111, (ButtonSpec) mainLayout.get(R.id.b120));
		altLayout.put( R.id.b112, (ButtonSpec) mainLayout.get(R.id.b121));
		altLayout.put( R.id.b113, (ButtonSpec) mainLayout.get(R.id.b122));
		altLayout.put( R.id.b114, (ButtonSpec) mainLayout.get(R.id.b113));
		altLayout.put( R.id.b115, (ButtonSpec) mainLayout.get(R.id.b133));
		altLayout.put( R.id.b116, (ButtonSpec) mainLayout.get(R.id.b114));
		altLayout.put( R.id.b117, (ButtonSpec) mainLayout.get(R.id.b134));
		altLayout.put( R.id.b120, (ButtonSpec) mainLayout.get(R.id.b130));
		altLayout.put( R.id.b121, (ButtonSpec) mainLayout.get(R.id.b140));
		altLayout.put( R.id.b122, (ButtonSpec) mainLayout.get(R.id.b141));
		altLayout.put( R.id.b123, (ButtonSpec) mainLayout.get(R.id.b142));
		altLayout.put( R.id.b124, (ButtonSpec) mainLayout.get(R.id.b123));
		// Alternate slot b125 is the only alternate entry built fresh rather than copied. It is a
		// wide percent spec, while main b143's percent spec never has wide set.
		spec = new ButtonSpec(R.array.feat_percent, 0);
		spec.position = 1;
		spec.wide = true;
		altLayout.put( R.id.b125, spec);
		altLayout.put( R.id.b126, (ButtonSpec) mainLayout.get(R.id.b124));
		altLayout.put( R.id.b127, (ButtonSpec) mainLayout.get(R.id.b144));
	}
	// ------------------------------
	
	public CalcKeypad() {
		buttons = mainLayout;
	}
	// ------------------------------
	
	/*
	 * Static utils.
	 */
	
	/**
	 * Places the button pair chosen by {@link KeyboardController#customizableButtons}
	 * at b014/b024 (main) and b016/b026 (alternate).
	 */
	public static void swapSelection() {
		
		// Returns early when the setting already matches the applied pair. The first call with
		// customizableButtons equal to 1 proceeds, because selected starts at -1 and 1 - 1 = 0
		// does not match.
		if (KeyboardController.customizableButtons - 1 == selected) {
			return;
		}
		
		final HashMap layout = mainLayout;
		final int[][] pairs = buttonPairs;
		
		ButtonSpec clearSpec;
		
		// The previous pair's wide flags must be restored before the new pair's flags are saved.
		// Pairs 2, 3 and 9 all contain b123. Switching from pair 2 to pair 3 first sets b123 back
		// to true and then saves that true; in the reverse order it would save the cleared false
		// and lose the original flag.
		if (selected != - 1) {
			
			((ButtonSpec) layout.get(pairs[selected][0])).wide = savedFlags[0];
			((ButtonSpec) layout.get(pairs[selected][1])).wide = savedFlags[1];
			
		}
		
		// Settings above 10 fall back to pair 0. For example, customizableButtons 11 gives 10,
		// which is reset to 0, so {b101, b102} is used. Because selected is then 0 rather than 10,
		// the early return never matches for such a setting, and every call repeats the
		// restore-and-apply steps.
		if ((selected = KeyboardController.customizableButtons - 1) >= 10) {
			
			selected = 0;
			
		}
		
		// These are the same objects stored under the pair's own ids in both maps. Clearing wide
		// below therefore narrows them at their home positions as well.
		ButtonSpec firstSpec = (ButtonSpec) layout.get(pairs[selected][0]);
		ButtonSpec secondSpec = (ButtonSpec) layout.get(pairs[selected][1]);
		
		// For example, customizableButtons 3 selects {b113, b123}: the sqrt and pow specs. Both
		// were built with wide set to true, so true and true are saved here.
		savedFlags[0] = firstSpec.wide;
		savedFlags[1] = secondSpec.wide;
		
		firstSpec.wide = false;
		secondSpec.wide = false;
		
		// This overwrites whatever was stored at b014 and b024 when the static initializer ran.
		layout.put( R.id.b014, firstSpec);
		layout.put( R.id.b024, secondSpec);
		
		final HashMap alt = altLayout;
		
		// The alternate layout's customizable slots receive the same two objects, replacing the
		// references copied from main b014 and b024.
		alt.put( R.id.b016, firstSpec);
		alt.put( R.id.b026, secondSpec);

		// Alternate b000 holds the same clear spec as main b000. requireNonNull throws
		// NullPointerException if that entry is absent.
		clearSpec = (ButtonSpec) alt.get(R.id.b000);
		Objects.requireNonNull(clearSpec);
		// Selecting pair 0 disables the clear spec, and every other pair enables it. Because the
		// object is shared, the change applies to both layouts.
		clearSpec.enabled = selected != 0;
		
	}
	// ------------------------------
	
	/*
	 * buttonSet.
	 */

    @Override
	public final ButtonSpec buttonAt (int index) {

		// Indexes 1, 3, 4 and 5 map to the second-keyboard and memory info specs. Only
		// secondKbdInfo has enabled set.
		switch (index) {
		case 1: return secondKbdInfo;
		case 3: return msInfo;
		case 4: return mmInfo;
		case 5: return mcInfo;
		}

		// Every other index, including negative ones, gets the shared hot-button info spec.
		return defaultInfo;
	}
	// ------------------------------
	
	
    @Override
	public final int hotButtonId() {
		// The id depends on which layout selectLayout last chose, and it is compared by reference to
		// the shared main map.
		return buttons == mainLayout ? R.id.b034 : R.id.b017;
	}
	// ------------------------------
	
	
    @Override
	public final String getTitle() { return "main"; }
	// ------------------------------
	
	
    @Override
	public final void selectLayout(int layoutIndex) {

		// Only index 0 selects the main layout; any other value, such as 1 or -1, selects the
		// alternate one.
		buttons = layoutIndex == 0 ? mainLayout : altLayout;
	}
	// ------------------------------


}
