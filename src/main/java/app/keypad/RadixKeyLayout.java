/*
 * Builds a keypad for entering integers in other bases, with hex digits A to F, bitwise and, or,
 * xor and not, and binary digit inversion. A static initializer fills a primary and a secondary
 * map from button view ids to ButtonSpec actions, and many specs are the same object stored under
 * several ids in both maps. Each instance starts on the primary map, and selectLayout swaps which
 * map the inherited buttons field points at, which also changes the id hotButtonId reports.
 * buttonAt returns fixed specs for a few aliases, and handleFeature runs the base, result radix,
 * inversion and not-function features, returning false for any other feature.
 */
package app.keypad;

import java.util.HashMap;

import my.android.calc.R;
import my.android.calc.RadixController;

import calc.app.CalcContext;
import calc.app.IntPair;
import util.ButtonMaps;

/**
 * Keeps no per-instance state beyond the inherited buttons field; both maps and every spec are
 * static and shared by all instances.
 */
public final class RadixKeyLayout extends ButtonSet {

  // Actions for the primary button set.
  private static final HashMap primaryActions;

  // Actions for the secondary button set.
  private static final HashMap secondaryActions;

  // Action returned for any button kind without its own action.
  private static final ButtonSpec defaultAction;

  // Action for the 'Second keyboard' button.
  private static final ButtonSpec secondKbdAction;

  // Memory actions.
  private static final ButtonSpec memoryStoreAction;
  private static final ButtonSpec memoryRecallAction;
  private static final ButtonSpec memoryClearAction;

  // Initilize static structures.
  static {
    // Raw maps keyed by the autoboxed R.id value; a later put under the same id replaces the
    // earlier entry.
    primaryActions = new HashMap();
    secondaryActions = new HashMap();

    // Returned by buttonAt for every alias other than 1, 3, 4 and 5.
    defaultAction = new ButtonSpec(R.array.feat_hotbut_info, 0);

    secondKbdAction = new ButtonSpec(R.array.feat_second_kbd, R.array.feat_menu);
    // Among the fixed alias specs only this one is marked enabled here; the three memory specs
    // keep whatever enabled value the constructor gives.
    secondKbdAction.enabled = true;
    memoryStoreAction  = new ButtonSpec(R.array.feat_ms, 0);
    memoryRecallAction = new ButtonSpec(R.array.feat_mm, 0);
    memoryClearAction  = new ButtonSpec(R.array.feat_mc, 0);

    // Initialize primary button set.
    // ButtonMaps.put stores a new action under the given id and returns the next id.

    ButtonSpec spec;
    // Each ButtonMaps.put call is given the id to fill and the id of the following button, and its
    // return value becomes the key of the next entry, so each chain must follow keypad order; for
    // example the Base call fills b001 and yields b002, Result fills b002 and yields b003, and
    // History is then put at b003.
    Integer nextId;

    // This Clear object is later stored again under b100 in both maps, so its flags apply to all
    // of those buttons.
    spec = new ButtonSpec(R.array.feat_clear, R.array.feat_mc); // Clear
    spec.enabled = true;
    primaryActions.put(R.id.b000, spec);
    nextId = ButtonMaps.put(R.array.feat_base, R.array.feat_base_swap, primaryActions, R.id.b001, R.id.b002); // Base
    nextId = ButtonMaps.put(R.array.feat_res, R.array.feat_resauto, primaryActions, nextId, R.id.b003); // Result
    spec = new ButtonSpec(R.array.feat_open_his, R.array.feat_get_last_his); // History
    spec.enabled = true;
    primaryActions.put(nextId, spec);
    // Restarts the chain at b004 after History took b003; the returned b010 becomes the key for 7.
    nextId = ButtonMaps.put(R.array.feat_del, R.array.feat_del_many, primaryActions, R.id.b004, R.id.b010);
    nextId = ButtonMaps.put(R.array.feat_7, 0, primaryActions, nextId, R.id.b011); // 7
    spec = new ButtonSpec(R.array.feat_8, R.array.feat_left_br); // 8, (
    spec.enabled = true;
    primaryActions.put(nextId, spec);
    spec = new ButtonSpec(R.array.feat_9, R.array.feat_right_br); // 9, )
    spec.enabled = true;
    primaryActions.put(R.id.b012, spec);
    nextId = ButtonMaps.put(R.array.feat_f, 0, primaryActions, R.id.b013, R.id.b014); // F
    spec = new ButtonSpec(R.array.feat_minus, R.array.feat_div); // -, /
    spec.repeatable = true;
    primaryActions.put(nextId, spec);
    nextId = ButtonMaps.put(R.array.feat_4, R.array.feat_and, primaryActions, R.id.b020, R.id.b021);
    nextId = ButtonMaps.put(R.array.feat_5, R.array.feat_or, primaryActions, nextId, R.id.b022);
    nextId = ButtonMaps.put(R.array.feat_6, R.array.feat_xor, primaryActions, nextId, R.id.b023);
    nextId = ButtonMaps.put(R.array.feat_e, 0, primaryActions, nextId, R.id.b024); // E
    spec = new ButtonSpec(R.array.feat_plus, R.array.feat_mul); // +, *
    spec.repeatable = true;
    primaryActions.put(nextId, spec);
    nextId = ButtonMaps.put(R.array.feat_1, R.array.feat_1111b, primaryActions, R.id.b030, R.id.b031); // 1, 1111b
    nextId = ButtonMaps.put(R.array.feat_2, 0, primaryActions, nextId, R.id.b032); // 2
    nextId = ButtonMaps.put(R.array.feat_3, R.array.feat_not, primaryActions, nextId, R.id.b033); // 3, ~
    nextId = ButtonMaps.put(R.array.feat_d, 0, primaryActions, nextId, R.id.b034); // D
    nextId = ButtonMaps.put(R.array.feat_hotbut_info, 0, primaryActions, nextId, R.id.b040); // Hotbut info
    nextId = ButtonMaps.put(R.array.feat_0, R.array.feat_0000b, primaryActions, nextId, R.id.b041); // 0, 0000b
    nextId = ButtonMaps.put(R.array.feat_a, 0, primaryActions, nextId, R.id.b042); // A
    nextId = ButtonMaps.put(R.array.feat_b, 0, primaryActions, nextId, R.id.b043); // B
    nextId = ButtonMaps.put(R.array.feat_c, 0, primaryActions, nextId, R.id.b044); // C
    // After = fills b044 the chain yields b100, so the next line stores the same Clear object
    // there.
    nextId = ButtonMaps.put(R.array.feat_result, 0, primaryActions, nextId, R.id.b100); // =
    primaryActions.put(nextId, primaryActions.get(R.id.b000));

    // b101 and b102 reuse the Base and Result spec objects rather than new ones, so changing
    // either spec's fields changes every id that holds it.
    primaryActions.put(R.id.b101, primaryActions.get(R.id.b001));
    primaryActions.put(R.id.b102, primaryActions.get(R.id.b002));

    nextId = ButtonMaps.put(R.array.feat_to_left, R.array.feat_to_begin, primaryActions, R.id.b103, R.id.b104);
    nextId = ButtonMaps.put(R.array.feat_to_right, R.array.feat_to_end, primaryActions, nextId, R.id.b110);
    spec = new ButtonSpec(R.array.feat_inv, 0); // INV
    spec.wide = true;
    primaryActions.put(nextId, spec);
    spec = new ButtonSpec(R.array.feat_left_br, R.array.feat_open_br); // (
    spec.enabled = true;
    primaryActions.put(R.id.b111, spec);
    spec = new ButtonSpec(R.array.feat_right_br, R.array.feat_close_all_br); // )
    spec.enabled = true;
    primaryActions.put(R.id.b112, spec);
    spec = new ButtonSpec(R.array.feat_div, R.array.feat_exp_div); // / w/ Exponent
    spec.repeatable = true;
    spec.wide = true;
    spec.enabled = true;
    primaryActions.put(R.id.b113, spec);
    spec = new ButtonSpec(R.array.feat_mr, R.array.feat_ms); // Memory ops.
    spec.wide = true;
    primaryActions.put(R.id.b114, spec);
    spec = new ButtonSpec(R.array.feat_and, 0); // &
    spec.repeatable = true;
    spec.wide = true;
    primaryActions.put(R.id.b120, spec);
    spec = new ButtonSpec(R.array.feat_or, 0); // |
    spec.repeatable = true;
    spec.wide = true;
    primaryActions.put(R.id.b121, spec);
    spec = new ButtonSpec(R.array.feat_xor, 0); // ^
    spec.repeatable = true;
    spec.wide = true;
    primaryActions.put(R.id.b122, spec);
    spec = new ButtonSpec(R.array.feat_mul, R.array.feat_exp_mul); // * w/ Exponent
    spec.repeatable = true;
    spec.wide = true;
    spec.enabled = true;
    primaryActions.put(R.id.b123, spec);
    spec = new ButtonSpec(R.array.feat_mp, R.array.feat_mm); // Memory ops.
    spec.wide = true;
    primaryActions.put(R.id.b124, spec);
    nextId = ButtonMaps.put(R.array.feat_1, R.array.feat_1111b, primaryActions, R.id.b130, R.id.b131); // 1, 1111b
    nextId = ButtonMaps.put(0, 0, primaryActions, nextId, R.id.b132);
    spec = new ButtonSpec(R.array.feat_not, R.array.feat_not_exp); // ~, ~^
    spec.repeatable = true;
    spec.wide = true;
    primaryActions.put(nextId, spec);
    spec = new ButtonSpec(R.array.feat_minus, R.array.feat_change_sign); // -, +/-
    spec.repeatable = true;
    spec.enabled = true;
    primaryActions.put(R.id.b133, spec);
    nextId = ButtonMaps.put(R.array.feat_prim_kbd, R.array.feat_menu, primaryActions, R.id.b134, R.id.b140); // Primary keyboard, Menu
    nextId = ButtonMaps.put(R.array.feat_0, R.array.feat_0000b, primaryActions, nextId, R.id.b141); // 0, 0000b
    nextId = ButtonMaps.put(0, 0, primaryActions, nextId, R.id.b142);
    spec = new ButtonSpec(R.array.feat_pow, 0); // Power op.
    spec.repeatable = true;
    spec.wide = true;
    // Only this spec sets position; the value 1 is read elsewhere.
    spec.position = 1;
    primaryActions.put(nextId, spec);
    spec = new ButtonSpec(R.array.feat_plus, 0); // +
    spec.repeatable = true;
    primaryActions.put(R.id.b143, spec);
    // A new = spec rather than the object stored at b044, so flags set on one do not reach the
    // other.
    primaryActions.put (R.id.b144, new ButtonSpec (R.array.feat_result, 0));
                                                // =

    // Initialize secondary button set.

    secondaryActions.put (R.id.b000, primaryActions.get (R.id.b000)); // Clear
    // Every secondary entry except b115 copies a reference out of primaryActions, so the primary
    // map must be complete before this block; a primary id with no entry would store null here.
    // The ids are rearranged, e.g. secondary b001 takes the 7 spec from primary b010 and secondary
    // b014 takes D from primary b033.
    secondaryActions.put (R.id.b001, primaryActions.get (R.id.b010)); // 7
    secondaryActions.put (R.id.b002, primaryActions.get (R.id.b011)); // 8
    secondaryActions.put (R.id.b003, primaryActions.get (R.id.b012)); // 9
    secondaryActions.put (R.id.b004, primaryActions.get (R.id.b001)); // Base
    secondaryActions.put (R.id.b005, primaryActions.get (R.id.b002)); // Result
    secondaryActions.put (R.id.b006, primaryActions.get (R.id.b003)); // History
    secondaryActions.put (R.id.b007, primaryActions.get (R.id.b004));
    secondaryActions.put (R.id.b010, primaryActions.get (R.id.b024)); // +, *
    secondaryActions.put (R.id.b011, primaryActions.get (R.id.b020)); // 4
    secondaryActions.put (R.id.b012, primaryActions.get (R.id.b021)); // 5
    secondaryActions.put (R.id.b013, primaryActions.get (R.id.b022)); // 6
    secondaryActions.put (R.id.b014, primaryActions.get (R.id.b033)); // D
    secondaryActions.put (R.id.b015, primaryActions.get (R.id.b023)); // E
    secondaryActions.put (R.id.b016, primaryActions.get (R.id.b013)); // F
    secondaryActions.put (R.id.b017, primaryActions.get (R.id.b034)); // Hotbut info
    secondaryActions.put (R.id.b020, primaryActions.get (R.id.b040)); // 0
    secondaryActions.put (R.id.b021, primaryActions.get (R.id.b030)); // 1
    secondaryActions.put (R.id.b022, primaryActions.get (R.id.b031)); // 2
    secondaryActions.put (R.id.b023, primaryActions.get (R.id.b032)); // 3
    secondaryActions.put (R.id.b024, primaryActions.get (R.id.b041)); // A
    secondaryActions.put (R.id.b025, primaryActions.get (R.id.b042)); // B
    secondaryActions.put (R.id.b026, primaryActions.get (R.id.b043)); // C
    secondaryActions.put (R.id.b027, primaryActions.get (R.id.b044)); // =
    secondaryActions.put (R.id.b100, primaryActions.get (R.id.b100)); // Clear
    secondaryActions.put (R.id.b101, primaryActions.get (R.id.b111)); // (
    secondaryActions.put (R.id.b102, primaryActions.get (R.id.b112)); // )
    secondaryActions.put (R.id.b103, primaryActions.get (R.id.b110)); // INV
    secondaryActions.put (R.id.b104, primaryActions.get (R.id.b001)); // Base
    secondaryActions.put (R.id.b105, primaryActions.get (R.id.b102)); // Result
    secondaryActions.put (R.id.b106, primaryActions.get (R.id.b103)); // Cursor w/ Select  <-|
    secondaryActions.put (R.id.b107, primaryActions.get (R.id.b104)); // Cursor w/ Select  ->|
    secondaryActions.put (R.id.b110, primaryActions.get (R.id.b120)); // &
    secondaryActions.put (R.id.b111, primaryActions.get (R.id.b121)); // |
    secondaryActions.put (R.id.b112, primaryActions.get (R.id.b122)); // ^
    secondaryActions.put (R.id.b113, primaryActions.get (R.id.b132)); // ~
    secondaryActions.put (R.id.b114, primaryActions.get (R.id.b113)); // /
    // b115 gets its own minus spec instead of primary b133's because it sets wide, which on the
    // shared object would also widen b133; unlike b133 it is not marked enabled.
    spec = new ButtonSpec(R.array.feat_minus, R.array.feat_change_sign); // -, +/-
    spec.wide = true;
    spec.repeatable = true;
    secondaryActions.put (R.id.b115, spec);
    secondaryActions.put (R.id.b116, primaryActions.get (R.id.b114)); // Memory
    secondaryActions.put (R.id.b117, primaryActions.get (R.id.b134)); // Primary
    secondaryActions.put (R.id.b120, primaryActions.get (R.id.b140)); // 0
    secondaryActions.put (R.id.b121, primaryActions.get (R.id.b130)); // 1
    secondaryActions.put (R.id.b122, primaryActions.get (R.id.b141));
    secondaryActions.put (R.id.b123, primaryActions.get (R.id.b142)); // Power op.
    secondaryActions.put (R.id.b124, primaryActions.get (R.id.b123)); // *
    secondaryActions.put (R.id.b125, primaryActions.get (R.id.b143)); // +
    secondaryActions.put (R.id.b126, primaryActions.get (R.id.b124)); // Memory
    secondaryActions.put (R.id.b127, primaryActions.get (R.id.b144)); // =

  }//static

  /**
   * Assigns the inherited buttons field, so a new instance always starts on the primary layout no
   * matter what an earlier instance selected.
   */
  public RadixKeyLayout() {
    // Starts on the primary set; selectLayout switches between the two maps, which are shared static
    // state across instances.
    buttons = primaryActions;
  }

  /**
   * Ignores the active map: the result depends only on alias, so both layouts get the same spec
   * objects; 0, 2 or any other value not listed falls to defaultAction.
   */
  @Override
  public final ButtonSpec buttonAt (final int alias) {
    switch (alias) {
    case 1:  return secondKbdAction;
    case 3:  return memoryStoreAction;
    case 4:  return memoryRecallAction;
    case 5:  return memoryClearAction;
    default: return defaultAction;
    }
  }//buttonAt

  /**
   * Both ids lead to the same Hotbut info spec: the primary chain fills b034 right after D at
   * b033, and secondary b017 copies primary b034. The == test compares map identity, which holds
   * only because selectLayout assigns one of these two static maps.
   */
  @Override
  public final int hotButtonId() {
    // Depends on which map is active: R.id.b034 while the primary set is active, R.id.b017
    // after selectLayout switched to the secondary set. Keep this in
    // step with the ids used in each map.
    return (buttons == primaryActions) ? R.id.b034 : R.id.b017;
  }

  /**
   * Fixed title, the same for both layouts.
   */
  @Override
  public final String getTitle() {
    return "radix";
  }

  /**
   * Returns true when the feature is handled here and false for any feature not listed. Each case
   * acts on shared static state through CalcContext or RadixController, not on instance fields.
   */
  @Override
  public final boolean handleFeature (final int feat) {

    switch (feat) {
    case R.array.feat_base: {
      CalcContext.activity.showDialog(3);
      return true;
    }

    case R.array.feat_res: {
      CalcContext.activity.showDialog(4);
      return true;
    }

    case R.array.feat_resauto: {
      RadixController.setResultRadix(0, true);
      return true;
    }

    case R.array.feat_base_swap: {
      RadixController.swapRadix();
      return true;
    }

    // Inverts the binary digits of the selection (or of the char before the cursor).
    case R.array.feat_inv: {
      // An empty selection with the cursor past the start widens the range one char to the left,
      // e.g. cursor at 5 gives (4, 5) and only char 4 is examined; with the cursor at 0 the range
      // stays empty, the loop does nothing and the toast is shown.
      IntPair r = CalcContext.expressionEditor.getSelection();
      if (r.first == r.second && 0 < r.first) --r.first;
      boolean hit = false;
      // Each replacement swaps one char for one char, so the text length and the remaining indices
      // do not shift; chars other than 0 and 1 are skipped, so selecting 1a0 gives 0a1.
      for (int i = r.first; i < r.second; ++i) {
        final char f = CalcContext.expressionEditor.getInputText().charAt(i);
        char c;
        if ('0' == f)
          c = '1';
        else if ('1' == f)
          c = '0';
        else continue;

        CalcContext.expressionEditor.getInputText().replace(i, i + 1, String.valueOf(c));
        hit = true;
      }

      // Reached when the range held no 0 or 1, including the empty range at the start of the text;
      // the feature still counts as handled.
      if (! hit)
        CalcContext.showToast(R.string.inv_not_accepted);

      return true;
    }

    case R.array.feat_not_exp: {
      // Runs closeOpenParens on the editor first, then inserts ~ through insertFunction.
      CalcContext.expressionEditor.closeOpenParens();
      CalcContext.expressionEditor.insertFunction("~");
      return true;
    }

    // Unlisted features, including the digit and operator features in the maps above, are reported
    // as not handled.
    default:
      return false;
    }

  }//handleFeature

  /**
   * Only reassigns the reference; no spec or map is copied or changed, so switching back and forth
   * is cheap and repeatable.
   */
  @Override
  public final void selectLayout(final int layoutIndex) {
    // Any nonzero layoutIndex selects the secondary set; only 0 returns to the primary set.
    buttons = (layoutIndex == 0) ? primaryActions : secondaryActions;
  }//selectLayout

};
