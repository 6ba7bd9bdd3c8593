/*
 * Runs the calculator's radix mode, keeping the input and result radix as indexes into radixNames
 * and radixBases inside the shared BinaryEvaluator and saving them to preferences. setRadix and
 * setResultRadix change an index, then refresh the title, grouping and info pane and recalculate.
 * Changing the input radix offers to convert a plain integer input. formatNumber prints values in
 * the chosen radix and pads binary output. leave rewrites the input in decimal, and show sets DEC
 * and arms the radix info for the next start.
 */
package my.android.calc;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import java.math.BigDecimal;
import java.math.BigInteger;

import app.keypad.ButtonSet;
import app.keypad.RadixKeyLayout;
import app.parse.BinaryEvaluator;
import app.parse.Evaluator;
import calc.app.CalcContext;
import calc.app.CalcException;
import calc.app.CalcMode;
import calc.app.ExpressionEditor;
import calc.app.InfoPaneView;

public final class RadixController extends CalcMode
{
	/**
	 * Set by show and cleared by the next start, so the radix info appears at most once per show.
	 */
	private static boolean radixInfoPending;
	/**
	 * Parallel arrays: one index picks both a label and a BigInteger radix, and a result index of
	 * 0 (AUTO) means the input radix is used.
	 */
	public final static String[] radixNames = { "AUTO", "DEC", "HEX", "BIN", "OCT" };
	public final static int[] radixBases = { 0, 10, 16, 2, 8 };
	final static private RadixKeyLayout keyLayout = new RadixKeyLayout();
	final static private BinaryEvaluator radixState = new BinaryEvaluator();
	/**
	 * Reused padding buffer for formatNumber, cleared before each use.
	 */
	final static private StringBuilder scratch = new StringBuilder();
	
	/**
	 * Saves a new input radix and, if the input text is a plain integer in the old base, asks
	 * whether to replace it with the same value in the new base; e.g. FF under HEX switched to DEC
	 * offers 255. Operators, fractions or a base of 0 make parsing throw, and the prompt is then
	 * skipped.
	 */
	public static void setRadix(final int radixIndex, final boolean refreshTitle)
	{
	    BinaryEvaluator state = radixState;
	    
		if (state.baseIndex != radixIndex)
		{
			SharedPreferences.Editor editor = CalcContext.preferences.edit();
			editor.putInt("radix_value_index", radixIndex);
			editor.commit();
			
			try
			{
				String oldInput = ExpressionEditor.stripGrouping(
						CalcContext.expressionEditor.getInputText().toString(), null);
				BigDecimal value = new BigDecimal
						( new BigInteger(oldInput, radixBases[state.baseIndex]) );
				
		    	// formatNumber reads baseIndex, so the new index must be in place before
		    	// formatting.
		    	state.baseIndex = radixIndex;  // must switch base index in order to
				                    // reformat the number
				String newInput = formatNumber(value, false, false);
				
				// No prompt when the text is unchanged, e.g. 7 going from DEC to OCT.
				if (!oldInput.equals(newInput))
				{
					final String question = CalcContext.getString
							                   (R.string.want_convert_num) +
						                   "\n \u2192" + newInput;
					
					new AlertDialog.Builder(CalcContext.activity)
					   .setIcon(android.R.drawable.ic_dialog_alert)
					   .setTitle(R.string.menutitle_select_radix)
					   .setMessage(question)
					   .setPositiveButton(R.string.yes,
							   	new HistoryDialogListener(3, newInput))
					   .setNegativeButton(R.string.no, null).show();
				}
			}
			catch (final NumberFormatException xcp){}
			catch (final CalcException xcp){}

	    	// Assigned again here because a parse failure skips the assignment inside the try.
	    	state.baseIndex = radixIndex;
		}
		
		if (refreshTitle) updateTitle();
		
		// Grouping follows the result radix when it is set, otherwise the input radix.
		state.digitGrouping = (state.resultBaseIndex == 0 ?
				    state.baseIndex : state.resultBaseIndex) == 1 ? "?" : "4";
		
		final InfoPaneView infoPane = CalcContext.infoPane;
		if (infoPane != null) infoPane.update();
		
		// Recalculating after the change makes the result and memory use the new bases.
		CalcContext.expressionEditor.autoSizeText(false);
		CalcContext.expressionEditor.calculate();
		CalcContext.memoryRegister.refresh();
	}

	/**
	 * Like setRadix for the result radix, but with no input conversion; the preference is written
	 * only on a change, while title, grouping and recalculation run on every call.
	 */
	public static void setResultRadix(final int radixIndex, final boolean refreshTitle)
	{
	    BinaryEvaluator state = radixState;
	    
		if (state.resultBaseIndex != radixIndex)
		{	
			state.resultBaseIndex = radixIndex;
			SharedPreferences.Editor editor = CalcContext.preferences.edit();
			editor.putInt("radix_resvalue_index", radixIndex);
			editor.commit();
		}
		
		if (refreshTitle) updateTitle();
		
		state.digitGrouping = (state.resultBaseIndex == 0 ?
			        state.baseIndex : state.resultBaseIndex) == 1 ? "?" : "4";
		
		CalcContext.expressionEditor.autoSizeText(false);
		CalcContext.expressionEditor.calculate();
		CalcContext.memoryRegister.refresh();
	}

	@Override
	public final void start()
	{
		// Without saved values, input starts in HEX and the result in BIN.
		setRadix(CalcContext.preferences.getInt("radix_value_index", 2), false);
		setResultRadix(CalcContext.preferences.getInt("radix_resvalue_index", 3), false);
		
		// show the radix info dialog unless the user has disabled it
		
		if (radixInfoPending==true)
		{
			radixInfoPending=false;
			// Only the presence of the key is checked; when it exists, a toast with the info title
			// replaces dialog 9.
			if(!CalcContext.preferences.contains("state_radix_info_disabled"))
			    CalcContext.activity.showDialog(9);
			else CalcContext.showToast(R.string.dialog_radix_info_title);
		}
	}

	/**
	 * Uses the result radix only when asked for and not AUTO, truncates the integer part to the
	 * evaluator's width and prints it; toBigInteger drops any fraction, and index 0 throws
	 * CalcException.
	 */
	private static String formatNumber(final BigDecimal value,
			final boolean useResultRadix, final boolean pad) throws CalcException
	{
	    BinaryEvaluator state = radixState;
	    
		final int radixIndex = (!useResultRadix || state.resultBaseIndex == 0) ?
			state.baseIndex : state.resultBaseIndex;
		final BigInteger converted = BinaryEvaluator.truncateToWidth(value.toBigInteger()); 
		String s;
		
		switch (radixIndex)
		{
			case ( 1 ): s = converted.toString(10);
			            break;
			case ( 2 ): s = converted.toString(16).toUpperCase();
			            break;
			case ( 3 ): s = converted.toString(2);
			            break;
			case ( 4 ): s = converted.toString(8);
			            break;
			default: throw new CalcException( R.string.exception_unknown);
		}
		
		// Only BIN output is padded, and only when pad is set.
		if (!pad || radixIndex != 3) return s;
		
		// For BIN, radixBases[3]/2 is 1, so rest is maxBitLength minus the digit count; e.g. with
		// maxBitLength 8, 101 gets 5 zeros and becomes 00000101.
		final int rest = state.maxBitLength /
				(radixBases[radixIndex]/2) - s.length();
		
		if (rest <= 0) return s;
		
		StringBuilder bs = scratch;
		bs.setLength(0);
		bs.append(s);
		
		for (int i=0; i < rest; i++) bs.insert(0, '0');
		
		return bs.toString();
	}

	// ---------------------------------------------------------------------------
	// Private Helper:  updateTitle  - shows the selected input and result radix
	// ---------------------------------------------------------------------------
	private final static void updateTitle()
	{
		String title = radixNames [radixState.baseIndex];
		int resultIndex = radixState.resultBaseIndex;
		
		// The arrow part appears only when the result radix is not AUTO; e.g. DEC input with HEX
		// result shows DEC → HEX.
		if(title != radixNames [resultIndex] && resultIndex != 0)
			     title += " \u2192 "+radixNames[radixState.resultBaseIndex];
		CalcContext.setStatus(title);
	}

	// ---------------------------------------------------------------------------
	// public static: swapRadix - Swaps input and result radix 
	// ---------------------------------------------------------------------------
	
	public static void swapRadix()
	{
	    BinaryEvaluator state = radixState;
	    
		int resultIndex = state.resultBaseIndex;

		if(resultIndex != 0)  // if the result radix is not automatic
		{
			int inputIndex = state.baseIndex;
			if(inputIndex != resultIndex)
			{			
				// The result is set first without a title refresh, then setRadix refreshes the
				// title once with both new values and may offer to convert the input; with AUTO or
				// equal radixes nothing changes.
				setResultRadix(inputIndex, false);
				setRadix(resultIndex, true);
				return; // indexes got swapped, so we don't need to swap manually here
			}
		}
	}

	@Override
	public final ButtonSet getButtonSet()
	{
		return keyLayout;
	}
	
	@Override
	public final Evaluator getEvaluator()
	{
		return radixState;
	}
	
	@Override
	public final String getGroupingMethod()
	{
		// With AUTO result the base class decides; otherwise DEC input groups with "?" and other
		// bases with "4".
		if (radixState.resultBaseIndex == 0) return super.getGroupingMethod();
		return radixState.baseIndex == 1 ? "?" : "4";
	}
	
	@Override
	public final String getInputLabel()
	{
		return radixNames[radixState.baseIndex];
	}
	
	@Override
	public final String getAngleLabel()
	{
		// The angle slot shows the bit width, e.g. 32b when bitWidth is 32.
		return BinaryEvaluator.bitWidth + "b";
	}
	
	@Override
	public final String format(final BigDecimal x,
			final boolean forResult, final boolean useGrouping) throws CalcException
	{
		// useGrouping is ignored and binary output is always padded.
		return formatNumber(x, forResult, true);
	}
	
	@Override
	public final String getPrefix(final boolean forResult)
	{
	    BinaryEvaluator state = radixState;
	    
		StringBuilder s = new StringBuilder();

		// The result prefix names the result radix only when it is not AUTO, e.g. HEX:, while the
		// input prefix always names the input radix.
		if (forResult)
		{
			s.append(super.getPrefix(forResult));
			s.append(state.resultBaseIndex == 0 ? "" :
				  radixNames [state.resultBaseIndex] + ":"); 
		}
		else
		{
			s.append(super.getPrefix(forResult));
			s.append(radixNames [state.baseIndex]);
			s.append(":");
		}

		return s.toString();
	}
	
	@Override
	public final String getResultLabel()
	{
		int n = radixState.resultBaseIndex;
		// Null for AUTO, so no result label is shown.
		return n == 0 ? null : radixNames[n];
	}
	
	@Override
	public final void show()
	{
	    // Starts in DEC and schedules the radix info dialog for the next start call.
	    radixState.baseIndex = 1;
		radixInfoPending = true; // schedule the initial appearence of the radix info dialog
	}
	
	@Override
	public final void leave()
	{
	    BinaryEvaluator state = radixState;
	    
		final int oldBase = state.baseIndex;
		
		// DEC input needs no change; otherwise an input such as 1A under HEX is replaced by 26,
		// and input that is not a plain integer is left as it is.
		if (oldBase != 1)
		{
			try
			{
				final String oldInput = ExpressionEditor.stripGrouping
						(CalcContext.expressionEditor.getInputText().toString(), null);
				final BigDecimal value = new BigDecimal
						(new BigInteger(oldInput, radixBases[state.baseIndex]));
				
		    	state.baseIndex = 1;  // we must switch base index so all entry expressions are reformatted for DEC
				final String res = formatNumber(value, false, false);
				
				// Clear current input
				CalcContext.expressionEditor.clearInput();
				
				// Insert reformatted result
				CalcContext.expressionEditor.insertToken(res);
				
			}
			catch (final CalcException xcp){}
			catch (final NumberFormatException xcp){}
			
			// Restored even when parsing fails, so only the input text changes on leaving.
			state.baseIndex = oldBase;
		}
	}
}
