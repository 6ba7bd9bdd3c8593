/*
 * Drives the calculator's expression input field together with its live result and memory fields.
 * Keypad and hardware keys call insertToken, insertFunction, deleteBackward, negate and the other
 * editing methods, which rewrite the input text. Each text change reaches onTextChanged, which
 * runs calculate to strip grouping, evaluate through ExpressionHistory and show the formatted
 * value. evaluate writes the result back into the input and passes it to the history, possibly
 * through a replace-row dialog. The editing methods share state that must be kept straight:
 * textEventsEnabled stops their own edits from re-entering calculate, and pendingEvaluation marks
 * a result left selected, which flushPending writes back before positions are used. The static
 * grouping and fraction separators are also shared with the static formatting helpers.
 * applyPreferences copies preference values into static evaluator fields and sizes the layout.
 */
package calc.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.keypad.ButtonSpec;
import app.parse.BinaryEvaluator;
import app.parse.ExpressionStats;
import app.parse.ScientificEvaluator;
import app.parse.SexagesimalCalc;
import util.ExpressionHistory;
import my.android.calc.R;
import my.android.calc.RadixController;

/**
 * The class for storing and functions of input expression.
 *
 */
public final class ExpressionEditor
  implements TextWatcher, View.OnKeyListener, KeyListener, View.OnCreateContextMenuListener,
  View.OnClickListener, View.OnLongClickListener
{
  /**
   * Maps a token about to be inserted to (suffix, replacement) rules. insertToken tests the text
   * before the caret against each rule's first string in array order, and on the first match swaps
   * that suffix for the second string instead of inserting the token. Order matters: for "/" the
   * two-backslash rule precedes the one-backslash rule, so repeated presses cycle "5/" → "5\" →
   * "5\\" → "5/".
   */
  private static HashMap rewriteRules = new HashMap();

  static
  {
    // Pressing any of these four symbols right after one of them replaces the last symbol with the
    // pressed one, so they never stack.
    rewriteRules.put("&", new StringPair[] { new StringPair("~", "&"), new StringPair("&", "&"), new StringPair("|", "&"), new StringPair("#", "&")});
    rewriteRules.put("|", new StringPair[] { new StringPair("~", "|"), new StringPair("&", "|"), new StringPair("|", "|"), new StringPair("#", "|")});
    rewriteRules.put("#", new StringPair[] { new StringPair("~", "#"), new StringPair("&", "#"), new StringPair("|", "#"), new StringPair("#", "#")});

    // Any arithmetic operator before the caret is replaced by "/", while "/" itself advances the
    // cycle to a backslash and a backslash to a double backslash.
    rewriteRules.put("/", new StringPair[]
    {
      new StringPair("*", "/"),
      new StringPair("^", "/"),
      new StringPair("-", "/"),
      new StringPair("+", "/"),
      new StringPair("//", "/"),
      new StringPair("/", "\\"),
      new StringPair("\\\\", "/"),
      new StringPair("\\", "\\\\")
    });
    // Pressing "*" after "*" turns it into "^", and after "^" turns it back into "*", so repeated
    // presses toggle; any other operator is replaced by "*".
    rewriteRules.put("*", new StringPair[]
    {
      new StringPair("*", "^"),
      new StringPair("^", "*"),
      new StringPair("//", "*"),
      new StringPair("\\\\", "*"),
      new StringPair("\\", "*"),
      new StringPair("/", "*"),
      new StringPair("-", "*"),
      new StringPair("+", "*")
    });
    // Same cycle as for "/" but with the ÷ and × symbols used when buttons show symbols.
    rewriteRules.put("\u00f7", new StringPair[]
    {
      new StringPair("\u00d7", "\u00f7"),
      new StringPair("^", "\u00f7"),
      new StringPair("-", "\u00f7"),
      new StringPair("+", "\u00f7"),
      new StringPair("//", "\u00f7"),
      new StringPair("\u00f7", "\\"),
      new StringPair("\\\\", "\u00f7"),
      new StringPair("\\", "\\\\")
    });
    // Same toggle as for "*" but with the × symbol.
    rewriteRules.put("\u00d7", new StringPair[]
    {
      new StringPair("\u00d7", "^"),
      new StringPair("^", "\u00d7"),
      new StringPair("//", "\u00d7"),
      new StringPair("\\\\", "\u00d7"),
      new StringPair("\\", "\u00d7"),
      new StringPair("\u00f7", "\u00d7"),
      new StringPair("-", "\u00d7"),
      new StringPair("+", "\u00d7")
    });
    // A second "^" replaces the first with itself, so no doubled power sign appears.
    rewriteRules.put("^", new StringPair[] { new StringPair("^", "^")});
    // Pressing π or e right after the same constant squares it: "2π" plus π becomes "2π^2".
    rewriteRules.put("\u03C0", new StringPair[] { new StringPair("\u03C0", "\u03C0^2") });
    rewriteRules.put("e", new StringPair[] { new StringPair("e", "e^2") });
    // Repeating ".", "," or "%" leaves the text as it was instead of doubling the character.
    rewriteRules.put(".", new StringPair[] { new StringPair(".", ".") });
    rewriteRules.put(",", new StringPair[] { new StringPair(",", ",") });
    rewriteRules.put("%", new StringPair[] { new StringPair("%", "%") });
    // A second "hyp" press removes the first one.
    rewriteRules.put("hyp", new StringPair[] { new StringPair("hyp", "") });

    // When "hyp" precedes these functions, the match deletes "hyp" and, because a match ends
    // insertion, the function itself is not inserted.
    rewriteRules.put("cot(", new StringPair[] { new StringPair("hyp", "") });
    rewriteRules.put("ctg(", new StringPair[] { new StringPair("hyp", "") });
    rewriteRules.put("acot(", new StringPair[] { new StringPair("hyp", "") });
    rewriteRules.put("actg(", new StringPair[] { new StringPair("hyp", "") });
    
    // After "hyp", each trigonometric function is inserted in its hyperbolic form, for example
    // "hyp" then "sin(" gives "sinh(".
    rewriteRules.put("sin(", new StringPair[] { new StringPair("hyp", "sinh(") });
    rewriteRules.put("cos(", new StringPair[] { new StringPair("hyp", "cosh(") });
    rewriteRules.put("tan(", new StringPair[] { new StringPair("hyp", "tanh(") });
    rewriteRules.put("tg(", new StringPair[] { new StringPair("hyp", "tgh(") });
    rewriteRules.put("asin(", new StringPair[] { new StringPair("hyp", "asinh(") });
    rewriteRules.put("acos(", new StringPair[] { new StringPair("hyp", "acosh(") });
    rewriteRules.put("atan(", new StringPair[] { new StringPair("hyp", "atanh(") });
    rewriteRules.put("atg(", new StringPair[] { new StringPair("hyp", "atgh(") });
  }

  /**
   * String of group sizes read from the digit_grouping_method preference; groupDigits uses it when
   * asked for the "?" method.
   */
  private static String digitGroupingMethod;
  /**
   * Id of a history row loaded for editing, or 0 for none. loadExpression sets it, recordHistory
   * consumes it, and recordMemory and an empty evaluate clear it.
   */
  static int pendingHistoryId = 0;
  
  /**
   * Stores a finished calculation. With no pending row it goes straight to addHistory. With a
   * pending row that still exists and differs, a dialog offers SaveRowListener or
   * ExpressionClickListener. With a pending row identical to the new pair, nothing is written.
   */
  private void recordHistory(String expr, String result)
  {
    if (pendingHistoryId > 0)
    {
      // The id is copied and reset before the query, so it is consumed even when the method
      // returns early through the dialog.
      int pendingId = pendingHistoryId;
      pendingHistoryId = 0;
      Cursor cur = CalcContext.getDatabase().query("history", null,
        "_id=" + pendingId,
        null, null, null, null);

      if (cur == null || !cur.moveToFirst())
      {
        if (cur != null)
          cur.close();

        cur = null;
        // The row is gone: the calculation is recorded as a new row.
        CalcContext.history.addHistory(expr, result);
      }

      // cur is non-null here only when the row was found, because the missing-row path above nulls
      // it.
      if (cur != null)
      {
        String histExp = cur.getString(cur.getColumnIndex("expression"));
        String histRes = cur.getString(cur.getColumnIndex("result"));
        String comment = cur.getString(cur.getColumnIndex("comment"));
        cur.close();

        // A row that already holds the same expression and result needs no dialog and no new
        // entry.
        if (!histExp.equals(expr) || !histRes.equals(result))
        {
          // A blank comment stands in for null so String.format does not print the word "null" in
          // the message.
          if (comment == null) comment = " ";

          new AlertDialog.Builder(CalcContext.activity)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.history_title_replace_record)
            .setMessage(String.format(CalcContext.getString(R.string.history_want_replace_record),
              comment, histExp + " = " + histRes, expr + " = " + result))
            .setPositiveButton(R.string.yes, new SaveRowListener(this, pendingId, expr, result))
            .setNegativeButton(R.string.no, new ExpressionClickListener(expr, result))
            .show();

          return;
        }
      }
    }
    else
    {
      // Only reached with no pending row; a pending row that is gone was recorded above.
      CalcContext.history.addHistory(expr, result);
    }
  }
  

  /**
   * A null map means apply every preference group, as on startup; otherwise only groups whose keys
   * appear in changedPrefs are reapplied. Layout changes force a result refresh, and the final
   * block recalculates and refreshes memory once for all groups.
   */
  public void applyPreferences(Hashtable changedPrefs)
  {
    boolean updateResult = false;
    boolean updateLayout = false;

    if (changedPrefs == null ||
        changedPrefs.containsKey("float_accuracy") ||
        changedPrefs.containsKey("round_numbers") ||
        changedPrefs.containsKey("exponent_mode") ||
        changedPrefs.containsKey("leave_zeros_in_fraction") ||
        changedPrefs.containsKey("digit_grouping_separator") ||
        changedPrefs.containsKey("digit_grouping_method") ||
        changedPrefs.containsKey("percent_method") ||
        changedPrefs.containsKey("radix_num_size") ||
        changedPrefs.containsKey("operations_priority") ||
        changedPrefs.containsKey("result_fraction_mode"))
    {
      // List preferences are stored as strings, so each is parsed with Integer.parseInt; a
      // non-numeric stored value throws NumberFormatException.
      ScientificEvaluator.precision = Integer.parseInt(CalcContext.preferences.getString("float_accuracy", "8"));
      ScientificEvaluator.exponentMode = Integer.parseInt(CalcContext.preferences.getString("exponent_mode", "0"));
      // Rounding on gives HALF_UP (2.45 to one place → 2.5); off gives DOWN, which truncates (2.49
      // → 2.4).
      ScientificEvaluator.roundingMode = CalcContext.preferences.getBoolean("round_numbers", true) ? RoundingMode.HALF_UP : RoundingMode.DOWN; 
      ScientificEvaluator.leaveZerosInFraction = CalcContext.preferences.getBoolean("leave_zeros_in_fraction", false);
      groupingSeparatorIndex = Integer.parseInt(CalcContext.preferences.getString("digit_grouping_separator", "1"));
      digitGroupingMethod = CalcContext.preferences.getString("digit_grouping_method", "3");
      ScientificEvaluator.percentMode = Integer.parseInt(CalcContext.preferences.getString("percent_method", "0"));
      // Operator precedence is on only for the exact value "1".
      ExpressionHistory.useOperatorPrecedence = ("1" .equals(CalcContext.preferences.getString("operations_priority", "1")));
      BinaryEvaluator.bitWidth = Integer.parseInt(CalcContext.preferences.getString("radix_num_size", "32"));

      updateResult = true;
    }

    if (changedPrefs == null ||
        changedPrefs.containsKey("fraction_part_separator"))
    {
      try
      {
        // Events are off so the text rewrites in this block do not trigger calculate before the
        // new separator is in place.
        textEventsEnabled = false;

        // The input is stripped of grouping while groupingSeparators[2] still holds the old
        // character, so old separators are removed before that slot changes meaning.
        if (changedPrefs != null)
          getExpression(true);

        fractionSeparator = CalcContext.preferences.getString("fraction_part_separator", ".").charAt(0);
        // Slot 2 of the grouping separators is always the opposite of the fraction separator: a
        // "." fraction gives "," grouping, anything else gives ".".
        groupingSeparators[2] = fractionSeparator == '.' ? "," : ".";

        if (changedPrefs != null && (fractionSeparator == '.' || fractionSeparator == ','))
        {
          // Existing decimal points are converted in place, so "3,5" becomes "3.5" when the
          // separator switches to ".".
          char targetChar = fractionSeparator == '.' ? ',' : '.';
          char newChar = fractionSeparator;
          inputField.setText(inputField.getText().toString().replace(targetChar, newChar));        
        }
      }
      finally
      {
        textEventsEnabled = true;
      }

      updateResult = true;
    }

    if (changedPrefs == null ||
        changedPrefs.containsKey("allow_count_lines") ||
        changedPrefs.containsKey("fontsize_autotuning"))
    {
      // migrate from another version
      if (CalcContext.preferences.contains("allow_smooth_font_sizing"))
      {
        boolean newMode = CalcContext.preferences.getBoolean("allow_smooth_font_sizing", true);
        SharedPreferences.Editor edit = CalcContext.preferences.edit();
        edit.putString("fontsize_autotuning", newMode ? "2" : "1");
        edit.remove("allow_smooth_font_sizing");
        edit.commit();
      }

      // 0 turns auto-sizing off, 1 jumps between two sizes, and 2 steps the size pixel by pixel in
      // autoSizeText.
      int autoTuning = Integer.parseInt(CalcContext.preferences.getString("fontsize_autotuning", "2"));
      autoSize = (autoTuning != 0);
      smoothAutoSize = (autoTuning == 2);
      lineCount = Integer.parseInt(CalcContext.preferences.getString("allow_count_lines", "5"));

      // The selection is read before setSingleLine and set again after it, so the caret stays
      // where it was across the mode change.
      IntPair sel = getSelection();
      inputField.setSingleLine(lineCount == 1);
      inputField.setSelection(sel.first, sel.second);

      updateLayout = true;
    }

    if (changedPrefs == null ||
        changedPrefs.containsKey("realtime_result_panel"))
    {
      // migrate from another version
      if (CalcContext.preferences.contains("allow_realtime_result"))
      {
        boolean newMode = CalcContext.preferences.getBoolean("allow_realtime_result", true);
        SharedPreferences.Editor edit = CalcContext.preferences.edit();
        edit.putString("realtime_result_panel", newMode ? "2" : "0");
        edit.remove("allow_realtime_result");
        edit.commit();
      }

      // 0 hides the result frame, 1 shows it left-aligned, and any other value shows it
      // right-aligned.
      int panelViz = Integer.parseInt(CalcContext.preferences.getString("realtime_result_panel", "2"));
      realtimeResult = (panelViz != 0);
      activity.findViewById(R.id.second_frame).setVisibility(realtimeResult ? View.VISIBLE : View.GONE);

      if(realtimeResult)
        ((EditText)activity.findViewById(R.id.result)).setGravity(panelViz == 1 ? Gravity.LEFT : Gravity.RIGHT);

      updateLayout = true;
    }

    if (changedPrefs == null ||
        changedPrefs.containsKey("trigonometric_unit"))
    {
      ScientificEvaluator.degreeMode = Integer.parseInt(CalcContext.preferences.getString("trigonometric_unit", "1"));
      updateLayout = true;
    }

    if (changedPrefs == null ||
        changedPrefs.containsKey("allow_select_result"))
    {
      selectResult = CalcContext.preferences.getBoolean("allow_select_result", true);
    }

    if (changedPrefs == null ||
        changedPrefs.containsKey("time_as_clock"))
    {
      SexagesimalCalc.wrapDay = CalcContext.preferences.getBoolean("time_as_clock", false);
      updateLayout = true;
    }

    if (updateLayout)
    {
      DisplayMetrics metrics = CalcContext.getDisplayMetrics();
      Display display = activity.getWindowManager().getDefaultDisplay();

      int screenHeight = display.getHeight();
      // Portrait is inferred when the display height equals the larger metric dimension.
      boolean portrait = (screenHeight == Math.max(metrics.heightPixels, metrics.widthPixels));
      // inputPercent is the share of screen height given to the input area, and resultPercent is
      // the share of that given to the result panel. Both are tuned per screen-size bucket below.
      float inputPercent = 41.0F, resultPercent = 34.0F;

      // Buckets go by the larger screen dimension in pixels; for example, a 1080×1920 portrait
      // screen reaches the ≤2000 branch, giving maxTextSize 140, inputPercent 37 and resultPercent
      // 26.
      if (Math.max(metrics.heightPixels, metrics.widthPixels) <= 400)
      {
        maxTextSize = 28;
        inputPercent = portrait ? 25.0F : 41.0F;
        resultPercent = portrait ? 38.0F : 36.0F;
      }
      else if (Math.max(metrics.heightPixels, metrics.widthPixels) <= 600)
      {
        maxTextSize = 37;
        inputPercent = portrait ? 29.0F : 39.0F;
        resultPercent = portrait ? 34.0F : 37.0F;
      }
      else if (Math.max(metrics.heightPixels, metrics.widthPixels) <= 850)
      {
        maxTextSize = 67;
        inputPercent = portrait ? 33.0F : 34.0F;
        resultPercent = portrait ? 32.0F : 36.0F;
      }
      else if (Math.max(metrics.heightPixels, metrics.widthPixels) <= 900)
      {
        maxTextSize = 68;
        inputPercent = portrait ? 36.0F : 34.0F;
        resultPercent = portrait ? 33.0F : 36.0F;
      }
      else if (Math.max(metrics.heightPixels, metrics.widthPixels) <= 1100)
      {
        maxTextSize = 75;
        inputPercent = portrait ? 36.0F : 40.0F;
        resultPercent = portrait ? 28.0F : 37.0F;
      }
      else if (Math.max(metrics.heightPixels, metrics.widthPixels) <= 1300)
      {
        maxTextSize = 100;
        inputPercent = portrait ? 36.0F : 40.0F;
        resultPercent = portrait ? 27.0F : 32.0F;
      }
      else if (Math.max(metrics.heightPixels, metrics.widthPixels) <= 1700)
      {
        maxTextSize = 110;
        inputPercent = portrait ? 36.0F : 40.0F;
        resultPercent = portrait ? 26.0F : 32.0F;
      }
      else if (Math.max(metrics.heightPixels, metrics.widthPixels) <= 2000)
      {
        maxTextSize = 140;
        inputPercent = portrait ? 37.0F : 40.0F;
        resultPercent = portrait ? 26.0F : 32.0F;
      }
      else if (Math.max(metrics.heightPixels, metrics.widthPixels) <= 2300)
      {
        maxTextSize = 160;
        inputPercent = portrait ? 38.0F : 40.0F;
        resultPercent = portrait ? 25.0F : 32.0F;
      }
      else
      {
        maxTextSize = 180;
        inputPercent = portrait ? 39.0F : 40.0F;
        resultPercent = portrait ? 24.0F : 32.0F;
      }

      int inputHeight = 0;

      if (realtimeResult)
      {
        // The result panel's height is carved out of the input share and then subtracted, so both
        // fields together keep the inputPercent share of the screen.
        inputHeight = (int)ExpressionHistory.percentOf(screenHeight, inputPercent);
        int resultHeight = (int)ExpressionHistory.percentOf(inputHeight, resultPercent);
        inputHeight -= resultHeight;

        View frame = activity.findViewById(R.id.second_frame);
        ViewGroup.LayoutParams params = frame.getLayoutParams();
        params.height = resultHeight;
        frame.setLayoutParams(params);

        TextView resultLabel = (TextView)activity.findViewById(R.id.res_disp);
        TextView inputLabel = (TextView)activity.findViewById(R.id.input_label);
        // Both labels take a third of the 65 share of the panel height returned by percentOf.
        float textSize = ExpressionHistory.percentOf(resultHeight, 65.0F);
        resultLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize / 3);
        inputLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize / 3);

        // Result and memory fonts are sized from the panel height minus the input field's vertical
        // padding.
        textSize = resultHeight - (inputField.getPaddingBottom() + inputField.getPaddingTop());
        resultField.setTextSize(TypedValue.COMPLEX_UNIT_PX, ExpressionHistory.percentOf((int)textSize, 65.0F));
        memoryField.setTextSize(TypedValue.COMPLEX_UNIT_PX, ExpressionHistory.percentOf((int)textSize, 65.0F));
      }
      else
        inputHeight = (int) ExpressionHistory.percentOf(screenHeight, inputPercent - 1);

      ViewGroup.LayoutParams params = inputField.getLayoutParams();
      params.height = inputHeight;
      inputField.setLayoutParams(params);

      // true forces the font back to the base size for the new height before fitting.
      autoSizeText(true);

      updateResult = true;
    }

    if (updateResult)
    {
      calculate();
      CalcContext.memoryRegister.refresh();
    }
  }


  private final Activity activity;
  final EditText inputField;
  private final EditText resultField;
  private final EditText memoryField;
  private int maxTextSize = 100;
  private InputMethodManager imm;
  /**
   * Used as a set: values are null and only containsKey is called. insertAtCursor treats a '-'
   * following one of these characters as a unary sign.
   */
  private static final HashMap operatorChars = new HashMap();

  static
  {
    operatorChars.put('(', null);
    operatorChars.put('/', null);
    operatorChars.put('\\', null);
    operatorChars.put('*', null);
    operatorChars.put('\u00f7', null);
    operatorChars.put('\u00d7', null);
    operatorChars.put('-', null);
    operatorChars.put('+', null);
    operatorChars.put('\u221a', null);
    operatorChars.put(':', null);
    operatorChars.put('^', null);
  }


  /**
   * Index 0 disables grouping, 1 is a space, 2 is rewritten by applyPreferences to "," or ".", and
   * 3 is an apostrophe. groupingSeparatorIndex picks the active one, but stripGrouping removes all
   * of entries 1 to 3.
   */
  public static String[] groupingSeparators = new String[] { "", " ", "!!!", "'" };
  public static int groupingSeparatorIndex = 0;
  public static Character fractionSeparator = '.';


  /**
   * Notify proxy about pending evaluation. If it's true, flushPending must be called
   * before expression processing.
   */
  public boolean pendingEvaluation = false;


  /**
   * Inserts specified token into the input field
   */
  public void insertToken(String token)
  {
    // Clearing the flag first means a selected result is simply deleted by deleteSelection, so the
    // new token replaces it.
    pendingEvaluation = false;

    deleteSelection();
    flushPending();

    boolean done = false;

    try
    {
      // Events stay off during rule rewrites, so the explicit calculate below is what refreshes
      // the result panel.
      textEventsEnabled = false;

      // check if previous value has rule for token replacement
      if (rewriteRules.containsKey(token))
      {
        IntPair selection = getSelection();

        // Rules need at least one character before the caret; after deleteSelection the selection
        // is collapsed.
        if (selection.first != 0)
        {
          Editable inputValue = inputField.getText();
          StringPair[] rules = (StringPair[])rewriteRules.get(token);

          for (int i = 0, len = rules.length; i < len; i++)
          {
            StringPair rule = rules[i];

            if (inputValue.subSequence(0, selection.second).toString().endsWith(rule.first))
            {
              // The matched suffix is removed and the replacement inserted at the same offset, so
              // the caret ends after the replacement.
              int first = selection.second - rule.first.length();
              inputValue.delete(selection.second - rule.first.length(), selection.second);
              inputValue.insert(first, rule.second);
              textEventsEnabled = true;
              calculate();

              done = true;
              break;
            }
          }
        }
      }
    }
    finally
    {
      textEventsEnabled = true;
    }

    // token has no replacement
    if (!done)
    {
      // Set when the caret must end just before an inserted ")", inside the parentheses.
      boolean moveToPrevious = false;

      if (token.length() > 0)
      {
        // check if need to insert 'multiplication sign'
        if (getSelection().first > 0)
        {
          // The character before the caret decides whether a multiplication sign is implied.
          Character prevChar = inputField.getText().charAt(getSelection().first - 1);

          if (getSelection().first > 1 && groupingSeparatorIndex > 0
            && groupingSeparators[groupingSeparatorIndex].length() > 0)
          {
            // A grouping separator before the caret is skipped, so the digit before it is tested
            // instead.
            if (prevChar == groupingSeparators[groupingSeparatorIndex].charAt(0))
              prevChar = inputField.getText().charAt(getSelection().first - 2);
          }

          if ((token.charAt(0) == fractionSeparator) && !Character.isDigit(prevChar)) // check for fraction separator
          {
            // A fraction separator after a non-digit gains a leading zero: "5+" then "." gives
            // "5+0.".
            token = "0" + fractionSeparator;
          }

          if (Character.isLowerCase(token.charAt(0)) || token.charAt(0) == '(') // letters or opening parenthesis
          {
            // A letter or "(" after a digit, a letter, ")" or "%" gets a multiplication sign
            // first, so "2" then "sin(" becomes "2×sin(" (or "2*sin(" when symbolsAsText is off).
            if (Character.isDigit(prevChar) || Character.isLowerCase(prevChar) || prevChar == ')' || prevChar == '%')
            {
              inputField.getText().insert(getSelection().first++, ButtonSpec.symbolsAsText ? "\u00d7" : "*");
            }
          }
          else if (Character.isDigit(token.charAt(0))) // first char is digit
          {
            // A digit after a letter, ")", "%" or "!" also gets a multiplication sign: "(1+2)"
            // then "3" gives "(1+2)×3".
            if (Character.isLowerCase(prevChar) || prevChar == ')' || prevChar == '%' || prevChar == '!')
            {
              inputField.getText().insert(getSelection().first++, ButtonSpec.symbolsAsText ? "\u00d7" : "*");
            }
          }
          else if (prevChar == '(') // subexpression
          {
            moveToPrevious = (token.charAt(0) == ')');
          }
        }
        else if (token.charAt(0) == fractionSeparator)
        {
          // At the start of the text, "." also becomes "0.".
          token = "0" + fractionSeparator;
        }

        // a closing parenthesis without an open one wraps the expression before it
        if (token.charAt(0) == ')')
        {
          String input = inputField.getText().toString();
          int pos = getSelection().first;
          // Counts "(" minus ")" before the caret. Zero means there is nothing to close, so "(" is
          // prepended at position 0: "2+3" then ")" gives "(2+3)". After a trailing "+" or "-",
          // the caret is left inside: "2+" gives "(2+)" with the caret before ")".
          int unclosed = 0;

          for (int i = 0; i < pos; i++)
          {
            if (input.charAt(i) == '(')
              unclosed++;
            else if (input.charAt(i) == ')')
              unclosed--;
          }

          if (unclosed == 0)
          {
            if (pos == 0 || inputField.getText().charAt(getSelection().first - 1) == '+' || inputField.getText().charAt(getSelection().first - 1) == '-')
              moveToPrevious = true;

            inputField.getText().insert(0, "(");
          }
        }
      }

      // insert token to expression editor
      inputField.getText().insert(getSelection().first, token);

      if (moveToPrevious)
        inputField.setSelection(getSelection().first - 1);
    }
  }

  /**
   * insertAtCursor runs this on the reversed text to find the number's left edge and on the
   * forward text to find its right edge. It allows digits, dots, uppercase hex letters and an E
   * exponent with optional signs.
   */
  private static final Pattern numberPattern = Pattern.compile("^[0-9.A-Z]*((\\+|\\-)?E(\\+|\\-)?)?[0-9.]*");
  /**
   * Runs of hex digits, dots, apostrophes, commas and whitespace; applyGrouping regroups each run
   * separately, so "1 234+5678" has two runs.
   */
  private static final Pattern numberCharsPattern = Pattern.compile("([A-F0-9.',\\s])+");
  /**
   * Lowercase name optionally ending in "(", "()" or ":" that ends at the region end;
   * deleteBackward uses it to delete whole function names.
   */
  private static final Pattern functionNamePattern = Pattern.compile("([a-z]+(\\(|\\(\\)|\\:)?)$");
  /**
   * Used by deleteForward on the text up to the caret. It matches either a number-like run plus
   * trailing non-alphanumerics, or one non-digit, ending at the caret; for "12+sin(" it matches
   * "sin(".
   */
  private static final Pattern deletePattern = Pattern.compile("([0-9a-zA-Z,.\\s']+[^0-9a-zA-Z]*|\\D)$");

  /**
   * Loads expression from the history
   */
  public void loadExpression(String text, boolean replace, int historyId)
  {
    if (replace == false)
    {
      // Append mode drops a bracketed hint and the character before "[", then trims, so "12
      // [0.12]" inserts "12". This undoes the "  [" suffix that withDecimalHint adds.
      int p = text.indexOf("[");
      String expr = p > 1 ? text.substring(0, p - 1) : text;
      expr = expr.trim();

      insertAtCursor(expr);
    }
    else
    {
      // A "time:" entry never mixes with existing text; the input is cleared first.
      if (text.startsWith("time:"))
        clearInput();

      // Replacing without asking is allowed only when the input is empty or entirely selected.
      boolean replaced = isEmpty();

      if (!replaced)
      {
        IntPair sel = getSelection();
        replaced = (sel.first == 0 && sel.second == inputField.length());
      }

      if (!replaced)
        new AlertDialog.Builder(CalcContext.activity)
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setTitle(R.string.want_to_cls_expr_title)
          .setMessage(R.string.want_to_cls_expr)
          .setPositiveButton(R.string.yes, new ModeSwitchListener(this, text, historyId, 1))
          .setNeutralButton(R.string.no, new ModeSwitchListener(this, text, historyId, 0))
          .setNegativeButton(R.string.cancel, null)
        .show();
      else
      {
        insertAtCursor(text);

        // Remembers the row so the next recordHistory can offer to overwrite it instead of adding
        // a new one.
        pendingHistoryId = historyId;

        if (historyId > 0)
          CalcContext.showToast(R.string.history_msg_edit_expression);
      }
    }
  }


  /**
   * Read from allow_count_lines; 1 makes the input single-line and fixes its font size in
   * autoSizeText.
   */
  private int lineCount = 2;
  private boolean autoSize = false;
  private boolean smoothAutoSize = true;
  private boolean realtimeResult = true;
  public boolean selectResult = false;


  /**
   * Registers the editor as the input's text watcher, key handler and click and menu handler, and
   * turns off the soft keyboard on focus. Result and memory fields get TYPE_NULL so they cannot be
   * typed into; their clicks and long clicks come here.
   */
  public ExpressionEditor(Activity act, EditText inputField, EditText resultField)
  {
    activity = act;
    this.inputField = inputField;
    this.resultField = resultField;
    memoryField = (EditText)activity.findViewById(R.id.mem);
    imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    inputField.addTextChangedListener(this);
    inputField.setOnKeyListener(this);
    inputField.setKeyListener(this);

    inputField.setOnClickListener(this);
    inputField.setOnCreateContextMenuListener(this);
    inputField.setShowSoftInputOnFocus(false);

    resultField.setInputType(android.text.InputType.TYPE_NULL);
    resultField.setOnClickListener(this);
    resultField.setOnLongClickListener(this);

    memoryField.setInputType(android.text.InputType.TYPE_NULL);
    memoryField.setOnClickListener(this);
    memoryField.setOnLongClickListener(this);

    activity.findViewById(R.id.infopane).setOnCreateContextMenuListener(this);

    int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
    maxTextSize = 100;
    // Starts at 8% of the screen height when it exceeds 320 px (1280 → 102); applyPreferences
    // later replaces this with a bucketed value.
    if (screenHeight > 320)
      maxTextSize = (int)(screenHeight * 0.08F);
  }


  private Boolean fitsWidth(float textWidth)
  {
    TextView text = inputField;
    // Measures the whole text as one line with the current paint, so a size passes only if
    // everything fits on a single line narrower than textWidth.
    return text.getPaint().measureText(text.getText().toString()) < textWidth;
  }


  /**
   * Recalculates the expression when the input text changes.
   */
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count)
  {
    if (textEventsEnabled)
    {
      try
      {
        textEventsEnabled = false;

        String cur = s.toString();

        // Skipping identical text avoids a recalculation when setText writes back the same
        // content.
        if (cur.equals(lastText))
          return;

        lastText = cur;

        // Events stay off during calculate because applyGrouping rewrites the field inside it.
        calculate();
      }
      finally
      {
        textEventsEnabled = true;
      }
    }
  }

  /**
   * True means user text changes are handled. Methods that edit the field themselves set it false
   * for the edit and restore it in finally, so their edits do not start a recursive calculate.
   */
  private boolean textEventsEnabled = true;
  /**
   * The last text handled by onTextChanged, used only for the identical-text check.
   */
  private String lastText = null;

  /* Methods satisfying interface methods */
  @Override
  public void afterTextChanged(Editable s)
  {
    // Refits on every change, including programmatic ones, but without resetting to the base size
    // first.
    autoSizeText(false);
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
  @Override
  public void clearMetaKeyState(View view, Editable content, int states) { }

  @Override
  public int getInputType()
  {
    // Parses the SDK level string; above 8 the field reports a number input type, otherwise none.
    return Integer.valueOf(Build.VERSION.SDK).intValue() > 8 ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_NULL;
  }
  /* End of interface methods */

  public void moveCursor(boolean backward, boolean collapseSelection)
  {
    // A pending result is written back so the positions below refer to the plain text.
    if (pendingEvaluation)
      getExpression(true);

    int selectionStart = inputField.getSelectionStart();
    int selectionEnd = inputField.getSelectionEnd();
    boolean noSelection = selectionStart == selectionEnd;

    // Only the selection end moves. At either end, collapseSelection true wraps to the opposite
    // end (caret at 5 of 5, moving forward → 0), while false clamps.
    int pos = selectionEnd + (backward ? -1 : 1);
    if (pos < 0) pos = collapseSelection ? inputField.length() : 0;
    if (pos > inputField.length()) pos = collapseSelection ? 0 : inputField.length();

    // With no selection the caret moves; with a selection its start stays as anchor and the end
    // moves, growing or shrinking it.
    inputField.setSelection(noSelection ? pos : selectionStart, pos);

    if (!inputField.isFocused())
      inputField.requestFocus();
  }

  /**
   * Returns true only when a non-empty selection was removed; any exception is swallowed and
   * reported as false.
   */
  public boolean deleteSelection()
  {
    try
    {
      IntPair sel = getSelection();

      if (sel.first != sel.second)
      {
        inputField.getText().delete(sel.first, sel.second);
        return true;
      }
    }
    catch (Exception e)
    {
    }

    return false;
  }

  public void deleteForward()
  {
    if (!deleteSelection())
    {
      IntPair sel = getSelection();
      int oldLength = inputField.getText().length();
      StringBuilder expr = new StringBuilder(inputField.getText());
      // Characters after the caret are counted so the caret can be put back at the same distance
      // from the end after setText.
      int tailLength = oldLength - sel.second;
      Matcher matcher = deletePattern.matcher(expr).region(0, sel.second);

      try
      {
        textEventsEnabled = false;
        
        // Removes the token that ends at the caret, so "12+sin(" becomes "12+".
        if (matcher.find())
        {
          expr.delete(matcher.start(), matcher.end());
          inputField.setText(expr);
          inputField.setSelection(expr.length() - tailLength, expr.length() - tailLength);
        }
      }
      finally
      {
        textEventsEnabled = true;
        // calculate runs here because the setText above happened with events off and produced no
        // recalculation.
        calculate();
      }
    }
  }
  
  /**
   * Matches the trailing run of number characters and signs before the caret, not directly after
   * ")". For "2×35" the run is "35", giving "2×(35". For "2×" it matches empty at the caret, so
   * "(" is simply inserted. For "(1)" it does not match, and nothing is inserted.
   */
  private static final Pattern openParenPattern = Pattern.compile("(?<!\\))[E0-9.\\-+%, '|~]*$");
  
  public void insertOpenParen()
  {
    flushPending();
    IntPair sel = getSelection();

    // Does nothing while text is selected.
    if (sel.first != sel.second)
      return;

    String input = inputField.getText().toString();
    Matcher matcher = openParenPattern.matcher(input).region(0, sel.first);

    if (matcher.find())
    {
      input = input.substring(0, matcher.start()) + "(" + input.substring(matcher.start());
      inputField.setText(input);
      
      sel.first++;
      
      if (sel.first > inputField.length())
        sel.first = inputField.length();
      
      inputField.setSelection(sel.first, sel.first);
    }
  }

  public void insertAtCursor(String value)
  {
    int first = getSelection().first;

    try
    {
      textEventsEnabled = false;
      boolean deleted = deleteSelection();

      if (deleted)
        flushPending();
      else
      {
        flushPending();
        // Grouping is stripped first so the number around the caret is one contiguous run.
        getExpression(true);

        IntPair selection = getSelection();
        first = selection.first;

        String input = inputField.getText().toString();
        // On reversed text the caret region starts at length − caret. The anchored match length
        // gives the left edge: for "3+-12" with the caret at the end, the reversed "21" match
        // makes first = 3.
        Matcher matcher = numberPattern.matcher(new StringBuffer(input).reverse().toString())
          .region(input.length() - selection.second, input.length());

        if (matcher.find())
          first = input.length() - matcher.end();

        matcher = numberPattern.matcher(input).region(first, input.length());

        // A '-' before the number is taken along when it is at the start or follows an operator
        // character. In "3+-12", first drops to 2, and inserting "7" gives "3+7".
        if (first > 0 && input.charAt(first - 1) == '-')
        // include a unary minus sign in the replaced number
        if (first == 1 || operatorChars.containsKey(input.charAt(first - 2)))
          first--;

        if (matcher.find())
          inputField.getText().delete(first, matcher.end());
      }
    }
    finally
    {
      textEventsEnabled = true;
    }

    // Events are back on, so this insert triggers the live result.
    inputField.getText().insert(first, value);
  }

  public String getExpression(boolean replaceToInput)
  {
    IntPair selection = getSelection();

    // A selection is collapsed to its end; stripGrouping then moves selection.first left once for
    // each separator removed before it.
    if (selection.first != selection.second)
      selection.first = selection.second = inputField.getSelectionEnd();

    StringBuilder expr = new StringBuilder(stripGrouping(inputField.getText().toString(), selection));

    if (replaceToInput)
    {
      pendingEvaluation = false;
      boolean wasEnabled = textEventsEnabled;
      textEventsEnabled = false;

      try
      {
        // Writes the stripped text back and clears pendingEvaluation; only the returned string is
        // rewritten below, the field keeps the original.
        inputField.setText(expr.toString());
        inputField.setSelection(selection.first, selection.first);
        int len = expr.length() - 1;

        if (len >= 0)
        {
          // A trailing "+" evaluates as doubling: "5+" returns "(5)×2", or "(5)*2" when
          // symbolsAsText is off.
          if (expr.charAt(len) == '+')
          {
            expr.deleteCharAt(len);
            expr.insert(0, "(");
            expr.append(")").append(ButtonSpec.symbolsAsText ? "\u00d7" : "*").append("2");
          }

          else if (expr.charAt(len) == '*' || expr.charAt(len) == '\u00d7')
          {
            expr.deleteCharAt(len);
            expr.insert(0, "(");
            expr.append(")^2");
          }
        }
      }
      finally
      {
        textEventsEnabled = wasEnabled;
      }

      // Grouping is reapplied only when the caller had events enabled, so calls from inside
      // guarded blocks leave the text ungrouped.
      if (wasEnabled)
        applyGrouping();
    }
    else
    {
      int len = expr.length() - 1;

      // For the live result, a single trailing operator is dropped, so "5+" previews 5.
      if (len >= 0 &&
        (expr.charAt(len) == '/' || expr.charAt(len) == '*' || expr.charAt(len) == '\u00f7' || expr.charAt(len) == '\u00d7' || expr.charAt(len) == '-' || expr.charAt(len) == '+' || expr.charAt(len) == '^'))
      {
        expr.deleteCharAt(len);
      }
    }

    return expr.toString();
  }

  public IntPair getSelection()
  {
    int selectionStart = inputField.getSelectionStart();
    int selectionEnd = inputField.getSelectionEnd();

    // Orders the ends because the start can exceed the end after a backward drag. Each call builds
    // a new IntPair, so changing its fields never moves the caret.
    return new IntPair(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd));
  }

  public Editable getInputText()
  {
    return inputField.getText();
  }

  public boolean isEmpty()
  {
    return inputField.length() == 0;
  }

  /**
   * Insert specified token as function to expression with open&close parentheses
   */
  public void insertFunction(String function)
  {
    pendingEvaluation = false;

    CharSequence source = inputField.getText();
    IntPair selection = getSelection();

    // With the caret before the end, the name and "(" are inserted at the caret and ")" is
    // appended after all of the text.
    if (selection.second != source.length())
    {
      insertToken(function.concat("("));
      inputField.getText().append(')');
    }
    else
    {
      // With the caret at the end, the whole text becomes the argument: "2+3" with "sin" gives
      // "sin(2+3)" with the caret before ")". Empty text gives "sin(" with the caret at the end.
      String value = function + "(" + source;

      if (selection.second != 0)
        value += ")";

      inputField.setText(value);
      inputField.setSelection(value.length() - (selection.second != 0 ? 1 : 0));
    }
  }

  public void wrapAndAppend(String function)
  {
    pendingEvaluation = false;

    CharSequence source = inputField.getText();

    if (source.length() > 0)
    {
      // "2+3" with "!" becomes "(2+3)!" with the caret at the end; empty input is left alone.
      String value = "(" + source + ")" + function;
      inputField.setText(value);
      inputField.setSelection(value.length());
    }
  }

  public void closeOpenParens()
  {
    flushPending();
    IntPair selection = getSelection();
    String value = inputField.getText().toString();
    int openParens = 0;
    int closedParens = 0;

    for (int i = 0; i < value.length(); i++)
    {
      if (value.charAt(i) == '(')
        openParens++;
      else if (value.charAt(i) == ')')
      {
        closedParens++;

        // Each ")" that leaves more closes than opens at that point shows the invalid-expression
        // error, but the scan goes on.
        if (openParens < closedParens)
        {
          CalcException calcex = new CalcException(R.string.exception_invalid_expression);
          CalcContext.showError(CalcContext.activity.getResources().getString(calcex.resourceId));
        }
      }
    }

    if (openParens > closedParens)
    {
      // Missing closes are appended at the end: "(1+(2" becomes "(1+(2))", and the caret moves to
      // the end.
      for (int i = 0; i < openParens - closedParens; i++)
        value += ")";

      inputField.setText(value);
      selection.first = selection.second = inputField.getText().length();
      inputField.setSelection(selection.first, selection.second);
    }
  }

  public BigDecimal calculate()
  {
    TextView result = resultField;

    try
    {
      // Grouping is refreshed in the field before reading it; getExpression then strips it for the
      // evaluator.
      applyGrouping();
      String expression = getExpression(false);

      if (fractionSeparator == ',')
        expression = expression.replace(',', '.');

      BigDecimal value = ExpressionHistory.evaluate(expression, true);
      String text = CalcContext.currentMode().format(value, true, true);

      if (realtimeResult)
      {
        text = formatResult(text);
        result.setText(withDecimalHint(text));
      }

      // The info pane is updated on both success and failure.
      CalcContext.infoPane.update();
      return value;
    }
    catch (Exception ex)
    {
      CalcContext.infoPane.update();

      // With the panel hidden, errors are not shown and null is returned.
      if (!realtimeResult)
        return null;

      Context context = activity;
      CharSequence text = "";

      if (ex instanceof ArithmeticException && ex.getMessage().equals("Division by zero"))
      {
        text = context.getResources().getText(R.string.error_division_by_zero);
      }
      else if (ex instanceof CalcException && ((CalcException)ex).resourceId == R.string.exception_result_too_long)
      {
        text = context.getResources().getText(R.string.exception_result_too_long);
      }

      // Errors other than division by zero and too-long results clear the panel.
      result.setText(text);
    }

    return null;
  }


  private static String withDecimalHint(String text) throws CalcException
  {
    // When the evaluator holds a pending percent value, its decimal form is appended as "
    // [value]"; copy-result and loadExpression cut this suffix off at "[".
    BigDecimal lastResult = ExpressionHistory.calculator.getEvaluator().getPendingPercent();

    if (lastResult != null)
    {
      String decimal = CalcContext.currentMode().format(lastResult, true, false);
      decimal = formatResult(decimal);
      text += "  [" + decimal + "]";
    }

    return text;
  }

  public boolean autoSizeText(boolean updateFontSize)
  {
    TextView text = inputField;
    float width = text.getWidth() - text.getPaddingLeft() - text.getPaddingRight();
    float height = text.getHeight() - text.getPaddingTop() - text.getPaddingBottom();

    // Before layout the field has no size, so nothing is fitted and false is returned.
    if (width <= 0 || height <= 0)
      return false;

    int emptySpace = (int)height;
    // Base size is the 65 share of the inner height from percentOf, capped at maxTextSize.
    float fontSize = ExpressionHistory.percentOf((int)height, 65.0F);
    if (fontSize > maxTextSize) fontSize = maxTextSize;
    float textSize = text.getTextSize();
    
    if (lineCount == 1)
    {
      if (textSize != fontSize)
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }
    else
    {
      // Smallest size used when text must wrap: the height share 70 + 2·lineCount is divided among
      // lineCount lines, so 5 lines use the 80 share split five ways.
      float minFontSize = ExpressionHistory.percentOf(emptySpace, 70 + lineCount*2.0F) / lineCount;
      // 11 px of the inner width is kept as margin for the fit test.
      float textWidth = width - 11.0F;

      if (updateFontSize)
      {
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        textSize = text.getTextSize();
      }

      if (autoSize)
      {
        if (smoothAutoSize)
        {
          // Smooth mode first grows by 1 px while under the base size and the text still fits on
          // one line.
          while (textSize < fontSize && fitsWidth(textWidth))
          {
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 1.0F);
            textSize = text.getTextSize();
          }

          // It then shrinks by 1 px while above the minimum and the text overflows.
          while (textSize > minFontSize && !fitsWidth(textWidth))
          {
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 1.0F);
            textSize = text.getTextSize();
          }

          // Finally, any size above the base is brought back down to it.
          if (textSize > fontSize)
          {
            while (textSize > fontSize)
            {
              text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 1.0F);
              textSize = text.getTextSize();
            }
          }
        }
        else
        {
          // Plain mode uses only two sizes: the base size, or the minimum when the text overflows.
          text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

          if (!fitsWidth(textWidth))
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, minFontSize);
        }
      }
      else
      {
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, minFontSize);
      }
    }

    // Text is top-aligned whenever its size differs from the base, as when shrunk for wrapping,
    // and centered otherwise.
    text.setGravity(text.getTextSize() != fontSize ? Gravity.TOP : Gravity.CENTER_VERTICAL);
    return true;
  }

  private void flushPending()
  {
    // Writes a selected result back to plain text before its positions are used; many editing
    // methods call this first.
    if (pendingEvaluation)
    {
      pendingEvaluation = false;
      getExpression(true);
    }
  }

  public void evaluate()
  {
    try
    {
      textEventsEnabled = false;
      String expr = inputField.getText().toString();

      // Pressing "=" on empty input only forgets a row loaded for editing.
      if (expr.length() == 0)
        pendingHistoryId = 0;
      else
      {
        // Uses the write-back form, so trailing "+" or "×" expand to doubling or squaring.
        String calcExpr = getExpression(true);

        if (fractionSeparator == ',')
          calcExpr = calcExpr.replace(',', '.');

        BigDecimal value = ExpressionHistory.evaluate(calcExpr, false);
        // The history gets the mode prefix and decimal hint; the input gets the second format call
        // (false as first argument), grouped, with "time:" kept in time mode.
        String text = CalcContext.currentMode().format(value, true, true);
        text = formatResult(text);
        String prefix = CalcContext.currentMode().getPrefix(true);
        // The original input text, grouping included, is stored as the expression rather than
        // calcExpr.
        recordHistory(expr, withDecimalHint(prefix + text));
        text = CalcContext.currentMode().format(value, false, true);
        text = formatResult(text);
        inputField.setText(ExpressionHistory.timeEvaluation ? "time:" + text : text);
        // Leaves the result marked pending so the next keypress either replaces it or writes it
        // back.
        refocusInput();
      }
    }
    catch (CalcException calcex)
    {
      CalcContext.showError(CalcContext.activity.getResources().getString(calcex.resourceId));
    }
    catch (Exception ex)
    {
      if (ex instanceof ArithmeticException && ex.getMessage().equals("Division by zero"))
        CalcContext.showError(R.string.error_division_by_zero);
      else
        CalcContext.showError(R.string.exception_unknown);
    }
    finally
    {
      textEventsEnabled = true;
      // Events are back on and the live result is recomputed after both success and failure.
      calculate();
    }
  }

  public void clearInput()
  {
    pendingEvaluation = false;
    inputField.setText("");
  }

  public void refocusInput()
  {
    // Don't change caret position if not selecting result
    int sel = inputField.length();
    // With selectResult the whole result is selected so typing replaces it; otherwise the caret
    // goes to the end.
    if (selectResult)
      sel = 0;

    inputField.setSelection(sel, inputField.length());
    inputField.requestFocus();
    pendingEvaluation = true;
    CalcContext.infoPane.update();
  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event)
  {
    // Only key-down events are handled; returning false lets other actions pass on.
    if (event.getAction() != KeyEvent.ACTION_DOWN)
      return false;

    switch (event.getKeyCode())
    {
    case KeyEvent.KEYCODE_ENTER:
    case KeyEvent.KEYCODE_EQUALS:
      evaluate();
      return true;
    case KeyEvent.KEYCODE_DEL:
      // Delete, space and printable characters go through keyboardController as if pressed on the
      // keypad, and true consumes them.
      CalcContext.keyboardController.pressKey('\b');
      return true;
    case KeyEvent.KEYCODE_SPACE:
      CalcContext.keyboardController.pressKey(' ');
      return true;
    default:
      if (event.isPrintingKey() && event.getUnicodeChar() != 0)
      {
        Character ch = (char)event.getUnicodeChar();
        CalcContext.keyboardController.pressKey(ch);
        return true;
      }
    }

    return false;
  }
  /**
   * These KeyListener methods do nothing and report the key as unhandled; typing reaches the text
   * through onKey.
   */
  @Override
  public boolean onKeyDown(View view, Editable content, int keyCode, KeyEvent event) { return false; }
  @Override
  public boolean onKeyOther(View view, Editable content, KeyEvent event) { return false; }
  @Override
  public boolean onKeyUp(View view, Editable content, int keyCode, KeyEvent event) { return false; }


  public static String formatResult(String text)
  {
    // Groups with the digitGrouping string of the current evaluator.
    return groupDigits(text, ExpressionHistory.calculator.getEvaluator().digitGrouping);
  }
  
  
  public static String groupDigits(String text, String groupingMethod)
  {
    // Returns the text unchanged when grouping is off, when the "?" method meets an 'E' past any
    // ':', when there is a degree sign, or when the method string is empty or null.
    if (groupingSeparatorIndex == 0)
      return text;
    
    if ((text.indexOf('E') > text.indexOf(':')) && "?".equals(groupingMethod))
      return text;

    if (text.indexOf('\u00B0') > -1)
      return text;
    
    if (groupingMethod == null || groupingMethod.length() == 0)
      return text;

    if ("?".equals(groupingMethod))
      groupingMethod = digitGroupingMethod;

    // Each method character is a group size, counted right to left; after the last character its
    // size repeats, and a 0 stops grouping. With method "3" and a space separator, "1234567"
    // becomes "1 234 567".
    StringBuilder result = new StringBuilder(text);
    int digitsLeft = 0;
    int arrayPosition = 0;
    // Grouping covers only the integer part, up to the first fraction separator.
    int digitsLeftBuf = text.indexOf(fractionSeparator);

    if (digitsLeftBuf < 0)
      digitsLeftBuf = text.length();

    // Digits are grouped only after the first ':' or, if present, after the first '-', so "-1234"
    // gives "-1 234" with no separator after the sign.
    int mantissaStart = text.indexOf(':') + 1;

    if (text.indexOf('-') != -1)
      mantissaStart = text.indexOf('-') + 1;

    digitsLeft = Integer.parseInt(String.valueOf(groupingMethod.charAt(arrayPosition)));
    int digitsIndex = 1;

    // Walking right to left means each insert shifts only characters already processed, so the
    // indexes from the original text still hold for what remains. Method "32" turns "12345678"
    // into "1 23 45 678".
    for (int i = digitsLeftBuf - 1; i > mantissaStart; i--)
    {
      if (digitsIndex == digitsLeft)
      {
        result.insert(i, groupingSeparators[groupingSeparatorIndex]);

        if (arrayPosition < (groupingMethod.length() - 1))
        {
          arrayPosition++;
          digitsLeft = Integer.parseInt(String.valueOf(groupingMethod.charAt(arrayPosition)));

          if (digitsLeft == 0)
            break;
        }

        digitsIndex = 0;
      }

      digitsIndex++;
    }

    return result.toString();
  }
  
  private void applyGrouping()
  {
    TextView text = inputField;
    
    // No work when grouping is off or the active separator is empty.
    if (groupingSeparatorIndex == 0 || groupingSeparators[groupingSeparatorIndex].length() == 0)
      return;
    
    boolean wasEnabled = textEventsEnabled;
    textEventsEnabled = false;

    try
    {
      IntPair sel = getSelection();
      
      StringBuilder inputBuf = new StringBuilder(text.getText());
      String oldInp = inputBuf.toString();
      
      Matcher matcher = numberCharsPattern.matcher(oldInp);
      int offset = 0;
      
      while (matcher.find())
      {
        // Matches are found in the unchanged text; offset shifts them by what earlier
        // replacements changed in the buffer's length.
        int start = matcher.start() + offset;
        int end = matcher.end() + offset;
        
        String inp = inputBuf.substring(start, end);
        // Old grouping is removed from the run before regrouping, so edits that moved digits get
        // correct group boundaries.
        inp = inp.replaceAll("[\\s" + groupingSeparators[groupingSeparatorIndex] + "]", "");
        inp = groupDigits(inp, ExpressionHistory.calculator.getGroupingMethod());
        
        inputBuf.replace(start, end, inp);
        offset += inp.length() - (end - start);
      }
      
      // Each selection end is moved by the separators added or removed before it, then clamped to
      // the new length.
      sel.first += countSeparatorShift(inputBuf.toString(), oldInp, groupingSeparators[groupingSeparatorIndex].charAt(0), sel.first);
      sel.second += countSeparatorShift(inputBuf.toString(), oldInp, groupingSeparators[groupingSeparatorIndex].charAt(0), sel.second);
      
      if (sel.first < 0)
        sel.first = 0;

      if (sel.second < 0)
        sel.second = 0;
      
      if (sel.first > inputBuf.length())
        sel.first = inputBuf.length();

      if (sel.second > inputBuf.length())
        sel.second = inputBuf.length();

      // Rewrites the field even when nothing changed; the caller's event setting is restored in
      // finally.
      inputField.setText(inputBuf);
      inputField.setSelection(sel.first, sel.second);
    }
    finally
    {
      textEventsEnabled = wasEnabled;
    }
  }  
  
  /**
   * Counts how far a caret position moves when separators are added to or removed from the text.
   */
  private static int countSeparatorShift(String newInp, String oldInp, Character separator, int pos)
  {
    // Walks old and new text in step up to pos. A separator only in the new text counts +1 and
    // holds the old index; one only in the old text counts −1 and holds the new index. Old "1234"
    // and new "1 234" with pos 4 give 1, so the caret goes from 4 to 5.
    if (pos > oldInp.length())
      return 0;
    
    int i = 0, j = 0, count = 0;

    while (i < pos && j < newInp.length())
    {
      if (oldInp.charAt(i) != newInp.charAt(j))
      {
        if (newInp.charAt(j) == separator)
        {
          count++;
          i--;
        }
        else if (oldInp.charAt(i) == separator)
        {
          count--;
          j--;
        }
      }
      
      i++;
      j++;
    }
    
    return count;
  }
  
  public static String stripGrouping(String input, IntPair sel)
  {
    // null in gives null out.
    if (input == null)
      return null;

    StringBuilder buffer = new StringBuilder(input);
    
    // Entries 1 to 3 are all removed, whichever separator is active; a search result of 0 ends the
    // loop for that separator.
    for (int i = 1; i < groupingSeparators.length; i++)
    {
      int index = 0;
      int fromIndex = 0;
      
      while ((index = buffer.indexOf(groupingSeparators[i], fromIndex)) > 0)
      {
        buffer.deleteCharAt(index);
        
        // The caret start moves left for each character removed before it: "1 234" with the caret
        // at 5 gives "1234" with the caret at 4.
        if (sel != null && sel.first > index)
          sel.first--;
        
        fromIndex = index;
      }
    }
    
    return buffer.toString();
  }




  // text deletion/insertion methods

  /**
   * Handle backword deletion of last token
   */
  public void deleteBackward()
  {
    IntPair selection = getSelection();

    // Without a selection and with the caret past the start, a whole function name or one
    // character is removed. Otherwise the else branch flushes, which also follows the deletion of
    // a selected result.
    if (!deleteSelection() && selection.first > 0)
    {
      flushPending();
      selection = getSelection();

      String input = inputField.getText().toString();
      Matcher matcher = functionNamePattern.matcher(input).region(0, selection.second);
      Matcher prevMatcher = null;

      // Grows the region one character at a time while the name match gets longer, so a caret
      // inside a name deletes the whole name. In "2+sin(" with the caret after "si", the match
      // grows "si" → "sin" → "sin(", and all of it is removed.
      while (true)
      {
        // Stops when no match is found or the new match is not longer, falling back to the
        // previous one (null if there was none).
        if (!matcher.find() || (prevMatcher != null &&
          (prevMatcher.end() - prevMatcher.start()) >= (matcher.end() - matcher.start())))
        {
          matcher = prevMatcher;
          break;
        }

        if (matcher.end() == input.length())
          break;

        prevMatcher = matcher;
        matcher = functionNamePattern.matcher(input).region(0, matcher.end() + 1);
      }

      if (matcher != null)
      {
        StringBuilder inputBuf = new StringBuilder(input);
        // The caret is put back at the same distance from the end after the name is removed.
        int tailLength = inputBuf.length() - matcher.end();
        inputBuf.delete(matcher.start(), matcher.end());
        inputField.setText(inputBuf);
        inputField.setSelection(inputBuf.length() - tailLength, inputBuf.length() - tailLength);
      }
      else
      {
        // delete grouping character if exists
        if (selection.first > 1 && groupingSeparatorIndex > 0
          && groupingSeparators[groupingSeparatorIndex].length() > 0)
        {
          // A separator right before the caret is removed together with the digit before it: "1
          // 234" with the caret after the space gives "234".
          if (input.charAt(selection.first - 1) == groupingSeparators[groupingSeparatorIndex].charAt(0))
          {
            inputField.getText().delete(selection.first - 1, selection.first);
            inputField.setSelection(--selection.first);
          }
        }

        inputField.getText().delete(selection.first - 1, selection.first);
      }
    }
    else
    {
      flushPending();
    }
  }

  public void cycleDmsSymbol()
  {
    flushPending();
    IntPair selection = getSelection();

    if (selection.first != selection.second)
      selection.first = selection.second = inputField.getSelectionEnd();

    String input = inputField.getText().toString();
    // Works on the trailing degrees/minutes/seconds run before the caret, and does nothing without
    // one.
    Matcher matcher = dmsPattern.matcher(input).region(0, selection.first);

    if (matcher.find())
    {
      int symbolIndex = -1;
      int pos = 0;
      int prevSymbolIndex = -1;

      // Records the last symbol in the run as 0, 1 or 2 for degrees, minutes and seconds, plus the
      // one before it.
      for (pos = matcher.start(); pos < matcher.end(); pos++)
      {
        char ch = input.charAt(pos);

        if (ch == 'd' || ch == '\u00B0')
        {
          prevSymbolIndex = symbolIndex;
          symbolIndex = 0;
        }
        else if (ch == 'm' || ch == '\u2032')
        {
          prevSymbolIndex = symbolIndex;
          symbolIndex = 1;
        }
        else if (ch == 's' || ch == '\u2033')
        {
          prevSymbolIndex = symbolIndex;
          symbolIndex = 2;
        }
      }

      StringBuilder inputBuf = new StringBuilder(input);
      
      char prev = (inputBuf.charAt(selection.first - 1));
      
      // A symbol before the caret is replaced by the next in order. Past seconds the '\0' slot
      // sends it back to one after the previous symbol, so after "12°30" it cycles ′ ↔ ″.
      if (prev == 'd' || prev == 'm' || prev == 's' || prev == '\u00B0' || prev == '\u2032' || prev == '\u2033')
      {
        inputBuf.delete(selection.first - 1, selection.first);
        symbolIndex++;

        if (dmsSymbols[symbolIndex] == '\0')
          symbolIndex = prevSymbolIndex + 1;
      }
      else
      {
        // Otherwise a new symbol is inserted at the caret, following the last one seen: "12°30"
        // gives "12°30′", while a plain number gets °. Nothing is added after seconds.
        selection.first++;
        symbolIndex++;

        if (dmsSymbols[symbolIndex] == '\0')
          return;
      }

      inputBuf.insert(selection.first - 1, dmsSymbols[symbolIndex]);
      
      inputField.setText(inputBuf.toString());
      inputField.setSelection(selection.first, selection.first);
    }
  }

  /**
   * The trailing operand before the caret with an optional sign that does not follow a digit or
   * lowercase letter. Uppercase letters are outside the lookbehind, so in "1E-5" the sign belongs
   * to the operand.
   */
  private static final Pattern negatePattern = Pattern.compile("((?<![0-9a-z])[+\\-])?[0-9.,' a-zA-Z\u03C0\u00B0\u2032\u2033]+$");
  /**
   * Trailing run of digits, separators, d/m/s letters and degree, minute and second symbols, used
   * by cycleDmsSymbol.
   */
  private static final Pattern dmsPattern = Pattern.compile("[0-9.,' dms\u00B0\u2032\u2033]+$");
  /**
   * Order of symbols cycleDmsSymbol steps through; the final '\0' marks the end.
   */
  private static final Character[] dmsSymbols = new Character[] {'\u00B0', '\u2032', '\u2033', '\0'};

  /**
   * Change sign of rightmost number
   */
  public void negate()
  {
    flushPending();
    IntPair selection = getSelection();

    if (selection.first != selection.second)
      selection.first = selection.second = inputField.getSelectionEnd();

    String input = inputField.getText().toString();
    Matcher matcher = negatePattern.matcher(input).region(0, selection.first);

    if (matcher.find())
    {
      StringBuilder inputBuf = new StringBuilder(input);
      int first = matcher.start();
      Character prev;

      switch (inputBuf.charAt(first))
      {
      case '-':
        if (first > 0) prev = inputBuf.charAt(first - 1); else prev = ' ';

        // After E, ")", "%", "!" or π the minus is binary and becomes plus: "(2)-3" gives "(2)+3"
        // and "1E-5" gives "1E+5". Elsewhere it is a unary sign and is removed.
        if (first != 0 && (prev == 'E' || prev == ')' || prev == '%' || 
            prev == '!' || prev == '\u03C0'))
        {
          inputBuf.setCharAt(first, '+');
        }
        else 
        {
          inputBuf.deleteCharAt(first);
          selection.first--;
        }
        break;

      case '+':
        inputBuf.setCharAt(first, '-');
        break;

      default:
        // With no sign, one is inserted: "5×3" becomes "5×-3". For "5-3" the match is only "3",
        // giving "5--3", and a second negate restores it.
        inputBuf.insert(first, '-');
        selection.first++;
        break;
      }

      inputField.setText(inputBuf.toString());
      inputField.setSelection(selection.first, selection.first);
    }
  }

  /**
   * Toggles the "time:" prefix of the expression when a formatter mode is active.
   */
  public boolean toggleTimeMode()
  {
    // Works only in formatter modes; false tells the caller nothing was done.
    if (!(CalcContext.currentMode() instanceof CalcFormatter))
      return false;

    if (pendingEvaluation)
      getExpression(true);

    // Adds or removes the "time:" prefix according to timeEvaluation; the flag itself is not
    // changed here.
    if (!ExpressionHistory.timeEvaluation)
      getInputText().insert(0, "time:");
    else if (getInputText().toString().startsWith("time:"))
      getInputText().delete(0, 5);

    return true;
  }

  public void saveState(Object state)
  {
    if (state instanceof SharedPreferences.Editor)
    {
      SharedPreferences.Editor editor = (SharedPreferences.Editor)state;
      TextView text = inputField;
      editor.putString("current_expression", text.getText().toString());
      editor.putInt("current_expression_sel_start", text.getSelectionStart());
      editor.putInt("current_expression_sel_end", text.getSelectionEnd());
    }
  }

  public void restoreState(Object state)
  {
    if (state instanceof SharedPreferences)
    {
      SharedPreferences prefs = (SharedPreferences)state;
      EditText text = inputField;

      if (prefs.contains("current_expression"))
        text.setText(prefs.getString("current_expression", null));

      if (prefs.contains("current_expression_sel_start"))
      {
        int start = prefs.getInt("current_expression_sel_start", 0);
        int end = prefs.getInt("current_expression_sel_end", 0);

        int len = text.getText().toString().length();
        // Saved positions are clamped to the restored text length.
        text.setSelection(start > len ? len : start, end > len ? len : end);
      }

      IntPair sel = getSelection();

      // A restored non-empty selection covering the whole text is taken as a result left selected,
      // so it is marked pending again.
      if (sel.first == 0 && sel.second != 0 && sel.second == text.getText().length())
        pendingEvaluation = true;
    }
  }


  public void recordMemory(boolean onlyIfCalculated)
  {
    TextView text = inputField;
    CharSequence result = resultField.getText();

    try
    {
      // Records only non-empty input, and when onlyIfCalculated is true only with a shown result.
      if (text.getText().length() > 0 && (!onlyIfCalculated || result.length() > 0))
      {
        String res = result.toString();
        String input = text.getText().toString();
        
        // Skips recording when the input, stripped of grouping, already equals the shown result,
        // as after evaluate.
        if (!getExpression(false).equals(stripGrouping(res, null)))
        {
          String prefix = CalcContext.currentMode().getPrefix(true);
          recordHistory(input, prefix + res);
        }
      }
    }
    catch (Exception ex)
    {

    }

    // The edited-row id is cleared whether or not anything was recorded.
    pendingHistoryId = 0;
  }


  @Override
  public void onClick(View view)
  {
    switch (view.getId())
    {
    case R.id.result:

      // Tapping the result opens the result-mode menu in formatter modes with dmsResultMode 1,
      // opens dialog 4 in radix mode, and otherwise shows a hint toast.
      if ((CalcContext.currentMode() instanceof CalcFormatter) && ScientificEvaluator.dmsResultMode == 1)
      {
        contextMenuTargetId = R.id.infopane_ans;
        activity.findViewById(R.id.infopane).showContextMenu();
      }
      else if (CalcContext.currentMode() instanceof RadixController)
      { 
        CalcContext.activity.showDialog(4);
      }
      else
        CalcContext.showToast(resultField.length() > 0 ? R.string.hold_for_context_menu : R.string.empty);
      break;

    case R.id.mem:
      CalcContext.showToast(R.string.hold_for_context_menu);
      break;

    case R.id.input:
      int selectionStart = inputField.getSelectionStart();
      int selectionEnd = inputField.getSelectionEnd();
      imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);

      // On SDK level 10 the selection read before hiding the keyboard is reapplied 50 ms later
      // through SelectionRunnable.
      if (Integer.valueOf(Build.VERSION.SDK).intValue() == 10)
      {
        Runnable setSelectionRunnable = new SelectionRunnable(this, selectionStart, selectionEnd);
        CalcContext.getHandler().postDelayed(setSelectionRunnable, 50);
      }
      break;
    }
  }

  @Override
  public boolean onLongClick(View view)
  {
    EditText control = (EditText)view;

    if (control.getText().length() > 0)
    {
      // Context menus for result and memory are hosted by the infopane view; contextMenuTargetId
      // tells onCreateContextMenu which one to build.
      contextMenuTargetId = view.getId();
      activity.findViewById(R.id.infopane).showContextMenu();
    }
    else
      CalcContext.showToast(R.string.empty);

    CalcContext.resetHint();
    return true;
  }


  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    switch (view.getId())
    {
    case R.id.input:

      menu.setHeaderTitle(R.string.menu_expression_title);
      // The input menu loses select-all, input-method and dictionary items, and cut when nothing
      // is selected.
      menu.removeItem(android.R.id.selectAll);
      menu.removeItem(android.R.id.switchInputMethod);
      menu.removeItem(android.R.id.addToDictionary);

      IntPair sel = getSelection();

      if (sel.first == sel.second)
        menu.removeItem(android.R.id.cut);

      break;

    case R.id.infopane:

      switch (contextMenuTargetId)
      {
      case R.id.result:
        menu.setHeaderTitle(R.string.menu_result_title);
        menu.add(0, MENU_COPY_RESULT_ID, 0, R.string.menuitem_copy_result);
        menu.add(0, MENU_COPY_RESULT_WITH_EXPRESSION_ID, 0, R.string.menuitem_copy_with_expr);
        menu.add(0, MENU_ITEM_SEND_ID, 0, R.string.menuitem_send_expr);
        menu.add(0, MENU_SAVE_TO_HISTORY, 0, R.string.menuitem_save_to_history);
        // The statistics item is left out when the current evaluator is a BinaryEvaluator.
        if (!(ExpressionHistory.calculator.getEvaluator() instanceof BinaryEvaluator))
          menu.add(0, MENU_EXPR_STATS, 0, R.string.menuitem_expr_statistics);
        break;

      case R.id.mem:
        menu.setHeaderTitle(R.string.menu_memory_title);
        menu.add(0, MENU_COPY_MEMORY_ID, 0, R.string.menuitem_copy);
        menu.add(0, MENU_SAVE_MEMORY, 0, R.string.menuitem_save_to_history);
        menu.add(0, MENU_NEGATE_MEMORY, 0, R.string.menuitem_change_sign);
        menu.add(0, MENU_ONEDIV_MEMORY, 0, R.string.menuitem_one_div_mem);
        menu.add(0, MENU_ROUND_MEMORY, 0, R.string.menuitem_round_mem);
        menu.add(0, MENU_CUTFRAC_MEMORY, 0, R.string.menuitem_cut_fraction);
        menu.add(0, MENU_CLEAR_MEMORY, 0, R.string.menuitem_clear);
        break;

      case R.id.infopane_ans:
        menu.setHeaderTitle(R.string.menu_result_mode_title);
        menu.add(0, MENU_NORMAL_MODE, 0, R.string.menuitem_normal_mode);
        menu.add(0, MENU_DMS_MODE, 0, R.string.menuitem_dms_mode);
      }

      // The target is reset after building, so a later menu on the infopane itself adds no items
      // here.
      contextMenuTargetId = 0;
      break;
    }
  }


  // methods handles results and memory edit
  private static final int MENU_COPY_RESULT_ID = 0x01;
  /**
   * Item ids only need to be unique within these menus; onContextItemSelected dispatches on them.
   */
  private static final int MENU_COPY_RESULT_WITH_EXPRESSION_ID = 0x02;
  private static final int MENU_ITEM_SEND_ID = 0x03;
  private static final int MENU_SAVE_TO_HISTORY = 0x04;
  private static final int MENU_EXPR_STATS = 0x05;

  private static final int MENU_COPY_MEMORY_ID = 0x0B;
  private static final int MENU_NEGATE_MEMORY = 0x0C;
  private static final int MENU_ONEDIV_MEMORY = 0x0D;
  private static final int MENU_ROUND_MEMORY = 0x0E;
  private static final int MENU_CUTFRAC_MEMORY = 0x0F;
  private static final int MENU_CLEAR_MEMORY = 0x10;
  private static final int MENU_SAVE_MEMORY = 0x11;
  private static final int MENU_NORMAL_MODE = 0x12;
  private static final int MENU_DMS_MODE = 0x13;


  /**
   * View id of the field whose menu the infopane should build next; 0 means none.
   */
  private int contextMenuTargetId = 0;

  public boolean onContextItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    // Returns to normal result display and refreshes both the result and memory shown in that
    // mode.
    case MENU_NORMAL_MODE:
      ScientificEvaluator.dmsResultMode = 0;
      calculate();
      CalcContext.memoryRegister.refresh();
      CalcContext.showToast(R.string.button_changed_result_mode);
      return true;

    case MENU_DMS_MODE:
      return true;

    case MENU_COPY_RESULT_ID:
      String text = resultField.getText().toString();
      int pos = text.indexOf('[');
      // Copies the result without the "  [hint]" suffix: "12  [0.12]" becomes "12", the two spaces
      // before "[" included.
      text = pos > 1 ? text.substring(0, pos - 2) : text;
      CalcContext.getClipboard().setText(text);
      CalcContext.showToast(R.string.notification_copied);
      return true;

    case MENU_COPY_RESULT_WITH_EXPRESSION_ID:

      CalcContext.getClipboard().setText(inputField.getText().toString() + " = " + resultField.getText().toString());
      CalcContext.showToast(R.string.notification_copied);
      return true;

    case MENU_SAVE_TO_HISTORY:
      CalcContext.history.addHistory(inputField.getText().toString(),
        CalcContext.currentMode().getPrefix(true) + resultField.getText().toString());
      CalcContext.showToast(R.string.saved);
      return true;

    case MENU_SAVE_MEMORY:
      // Memory text is saved as both expression and result, with the mode prefix obtained with
      // false.
      CalcContext.history.addHistory(memoryField.getText().toString(),
        CalcContext.currentMode().getPrefix(false) + memoryField.getText().toString());
      CalcContext.showToast(R.string.saved);
      return true;

    case MENU_ITEM_SEND_ID:

      CalcContext.share(inputField.getText().toString() + " = " + resultField.getText().toString() + "\n");
      return true;

    case MENU_COPY_MEMORY_ID:

      CalcContext.getClipboard().setText(memoryField.getText());
      CalcContext.showToast(R.string.notification_copied);
      return true;

    case MENU_NEGATE_MEMORY:
      CalcContext.memoryRegister.negate();
      return true;

    case MENU_ONEDIV_MEMORY:
      try
      {
        BigDecimal mem = CalcContext.memoryRegister.getValue();
        // DECIMAL128 keeps 34 significant digits; a zero memory makes divide throw, which is
        // swallowed and leaves memory unchanged.
        CalcContext.memoryRegister.setValue(BigDecimal.ONE.divide(mem, MathContext.DECIMAL128));
      }
      catch (Exception ex)
      {

      }
      return true;

    case MENU_ROUND_MEMORY:
      BigDecimal mem = CalcContext.memoryRegister.getValue();
      // Rounds half away from zero to an integer: 2.5 → 3, −2.5 → −3.
      CalcContext.memoryRegister.setValue(mem.setScale(0, RoundingMode.HALF_UP));
      return true;

    case MENU_CUTFRAC_MEMORY:
      mem = CalcContext.memoryRegister.getValue();
      // toBigInteger truncates toward zero: −2.7 → −2.
      CalcContext.memoryRegister.setValue(new BigDecimal(mem.toBigInteger()));
      return true;

    case MENU_CLEAR_MEMORY:
      CalcContext.memoryRegister.clear();
      return true;

    case MENU_EXPR_STATS:
      // Statistics are taken on the stripped live expression, without a trailing operator.
      ExpressionStats stats = new ExpressionStats(getExpression(false));
      String statsMsg = String.format(CalcContext.getString(R.string.expr_statistics_string),
        stats.length(), stats.countNumbers(), stats.countFunctions(), stats.maxNesting());
      new AlertDialog.Builder(activity)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle(R.string.menuitem_expr_statistics)
        .setMessage(statsMsg)
        .setNegativeButton(R.string.close, null).show();
      return true;
    }

    // Unknown ids return false so other handlers can process them.
    return false;
  }
}
