package app.keypad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.LightingColorFilter;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;

import calc.app.CalcContext;
import calc.app.CalcFormatter;
import calc.app.ExpressionEditor;
import calc.app.HistoryDbHelper;
import calc.app.IntPair;
import app.parse.ScientificEvaluator;
import dialogs.StartupManager;
import util.ExpressionHistory;
import my.android.calc.HistoryActivity;
import my.android.calc.HistoryParentActivity;
import my.android.calc.MainActivity;
import my.android.calc.MyButton;
import my.android.calc.MyScrollView;
import my.android.calc.R;

public final class KeyboardController implements View.OnLongClickListener, View.OnTouchListener {

	/**
	 * Reference to the parent activity, needed
	 * for creating dialogs.
	 */
	private final Activity activity;

	/**
	 * Reference to our expression editor,
	 * required for operating the calculator.
	 */
	final ExpressionEditor expressionEditor;

	/** 
	 * Layout definition for buttons
	 */
	private ButtonSet config;

	/**
	 * Boolean used to store began long clicks.
	 * Set to true when long click occures and
	 * set to false when a new touch begins.
	 * Two actions are called in one key tap
	 * so this variable prevents the onTouch()
	 * method from calling the short action
	 * when long one was performed.
	 */
	private boolean longClickHandled = false;
	
	/**
	 * String containing type of layout used
	 */
	public static String bottomButtonsLayout = "zdc";
	
	/**
	 * Set to true when volume buttons are/can be used for cursor movement
	 */
	public static boolean useVolumeButtons = true;
	
	/** Specifies whether the keyboard can be slid by touch */
	private static boolean slidingEnabled = true;
	
	/** Dialog option stored for pressing save */
	static int pendingDialogChoice;

	/**
	 * Event time of the last touch-down on a button.
	 * See the onTouch() method for details.
	 */
	private long touchDownTime = 0;

	/**
	 * Stores last time when a tap action was performed.
	 * This is used for guarding against accidental
	 * presses after pressing a button.
	 * See the isTapGuardActive() method for details.
	 */
	private long touchUpTime = 0;

	/**
	 * Stored hot button index, taken from preferences.
	 */
	private static int hotButtonUsage;

	/**
	 * Boolean indicating whether pressed buttons
	 * replace the function of the hot button.
	 */
	private static boolean hotButtonSwapMode;

	/**
	 * Whether pressing a hot button candidate updates
	 * the hot button, see {@link #updateHotButton(ButtonSpec, boolean)}.
	 */
	private static boolean showHotButtonInfo = true;

	/** Customizable buttons option, taken from preferences */
	public static int customizableButtons = 1;

	/** Whether the clear and history buttons are swapped */
	public static boolean swapCalcHistory;
	
	/**
	 * Width of the display, which is also the width of each keyboard.
	 */
	private final int displayWidth;
	
	/**
	 * Stores hash map of characters
	 * and their buttons, used for input.
	 */
	private HashMap keyButtonMap = new HashMap();
	
	/** Remembers pending long-touch actions so possibly they can be cancelled */
	private Runnable pendingRepeatTask = null;
	
	/** Enables ignoring short cancelled touches and taps right after an action */
	boolean tapGuardActive = false;
	
	/**
	 * Tells whether we are currently in Landscape mode
	 */
	private boolean isLandscape = false;
	
	private int arithmeticBackgroundRes;
	private int clearBackgroundRes;
	
	private int clearTextColor;

	private int arithmeticTextColor;

	private boolean aboveArithmeticInclude;

	private int equalTextColor;

	private int equalBackgroundRes;

	public KeyboardController(Activity activity, ExpressionEditor exp, View container) {
		
		this.activity = activity;
		this.expressionEditor = exp;
		this.config = CalcContext.currentMode().getButtonSet();

		// Obtain screen size
		WindowManager windowManager = activity.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		displayWidth = display.getWidth();
		final int displayHeight = display.getHeight();
		
		// Get the configuration for primary keyboard: 0 for portrait, 1 for landscape
		int wantedConfiguration = 0;

		// Set the wantedConfiguration based on display dimensions
		if (displayWidth < displayHeight) {
			wantedConfiguration = 0;
			isLandscape = false;
		} else {
			wantedConfiguration = 1;
			isLandscape = true;
		}
		
		// The primary configuration is picked from the raw display size: width smaller than height
		// means portrait (0), otherwise landscape (1), including a square display.
		this.config.selectLayout(wantedConfiguration);

		// load other preferences. Operates differently based on landscape/portrait
		loadPreferences(null);

		// If the layout for the opposite orientation was inflated,
		// use the configuration of that orientation
		if ((wantedConfiguration == 0
						&& activity.findViewById(R.id.b005) != null)
				|| (wantedConfiguration == 1
						&& activity.findViewById(R.id.b030) != null)) { 
			this.config.selectLayout((wantedConfiguration == 1)
						? 0
						: 1);
		}
		
	    // Zero means "keep the button's own background". The theme lookups below only overwrite it
	    // when the attribute resolves.
	    clearBackgroundRes = arithmeticBackgroundRes = 0;
	    
		TypedValue attrValue = new TypedValue();
	    
		if (activity.getTheme().resolveAttribute(R.attr.calcButtonAltTextColor, attrValue, true)) {
        	MyButton.secondaryColor = activity.getResources().getColor(attrValue.resourceId);
        }
		
		if (activity.getTheme().resolveAttribute(R.attr.calcButtonClearTextColor, attrValue, true)) {
        	this.clearTextColor = activity.getResources().getColor(attrValue.resourceId);
        }
		
		if (activity.getTheme().resolveAttribute(R.attr.calcButtonArithmeticTextColor, attrValue, true)) {
        	this.arithmeticTextColor = activity.getResources().getColor(attrValue.resourceId);
        }
		
		if (activity.getTheme().resolveAttribute(R.attr.calcButtonClearBackground, attrValue, true)) {
        	this.clearBackgroundRes = attrValue.resourceId;
        }
		
		if (activity.getTheme().resolveAttribute(R.attr.calcButtonArithmeticBackground, attrValue, true)) {
        	this.arithmeticBackgroundRes = attrValue.resourceId;
        }
		
		if (activity.getTheme().resolveAttribute(R.attr.calcButtonEqualTextColor, attrValue, true)) {
        	this.equalTextColor = activity.getResources().getColor(attrValue.resourceId);
        }
		
		if (activity.getTheme().resolveAttribute(R.attr.calcButtonEqualBackground, attrValue, true)) {
        	this.equalBackgroundRes = attrValue.resourceId;
        }
		
		// Resolved without following references (false), so the raw data is read as a boolean:
		// non-zero means include.
		if (activity.getTheme().resolveAttribute(R.attr.calcButtonAboveArithmeticInclude, attrValue, false)) {
        	this.aboveArithmeticInclude = attrValue.data != 0;
        }
		
		// Percentage base for text and padding scaling. It is 100 when the theme gives no value,
		// which makes the padding adjustment in styleButtons add nothing.
		MyButton.textSizeBase = activity.getTheme().resolveAttribute(R.attr.calcButtonTextSizeShift, attrValue, true)
				? attrValue.data
				: 100;

		// The keyboard container is twice as wide
		// as each of the keyboards and can be scrolled using the scrollView
		final View keyboardScrollerContainer = activity.findViewById(R.id.keyboard_container);
		ViewGroup.LayoutParams keypadLayout = keyboardScrollerContainer.getLayoutParams();
		// Both keyboards sit side by side, so the container must be exactly two display widths for
		// scrollKeyboard's offsets of 0 and displayWidth to line up.
		keypadLayout.width = 2 * displayWidth;
		keyboardScrollerContainer.setLayoutParams(keypadLayout);

		// Primary keyboard is always the same as display width
		final View keyboardScrollerPrimary = activity.findViewById(R.id.keyboard_primary);
		keypadLayout = keyboardScrollerPrimary.getLayoutParams();
		keypadLayout.width = displayWidth;
		keyboardScrollerPrimary.setLayoutParams(keypadLayout);

		final View keyboardScrollerSecondary = activity.findViewById(R.id.keyboard_secondary);
		keyboardScrollerSecondary.setVisibility(View.VISIBLE);
		keypadLayout = keyboardScrollerSecondary.getLayoutParams();
		keypadLayout.width = displayWidth;
		keyboardScrollerSecondary.setLayoutParams(keypadLayout);
		
		// Apply styling to all buttons
		keyButtonMap.clear();
		styleButtons(container);

		// Comma works like the dot
		if (keyButtonMap.containsKey('.')) {
		    // Only aliased when a dot button was mapped. Otherwise a comma press does nothing.
		    keyButtonMap.put(',', keyButtonMap.get('.'));
        }
		
		// Backspace and space are mapped to delete and open-history explicitly, because
		// styleButtons never maps the clear and history buttons by label.
		keyButtonMap.put('\b', config.findButtonByCode(R.array.feat_del));
		keyButtonMap.put(' ', config.findButtonByCode(R.array.feat_open_his));
		// Any button registered under '?' is dropped, so that character never triggers a feature.
		keyButtonMap.remove('?');
		
		// Attach listener for android 11 API level
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// Only on API level 30 and above.
			container.addOnAttachStateChangeListener(new AttachListener(this));
		}
	}

	/**
	 * Updates the hot button to display the function of the given button.
	 * 
	 * @param feature
	 *            button whose function the hot button takes, null for the default
	 * @param animate
	 *            whether the hot button should be shown pressed for a moment
	 */
	private void updateHotButton(ButtonSpec feature, boolean animate) {
		
		// Swap mode decides whether later button presses keep updating the hot button. The info
		// feature below forces updates back on.
		showHotButtonInfo = hotButtonSwapMode;

		// The given feature is used only in usages 0 and 2, the swap and remember modes. Any other
		// usage, or a null feature, falls back to the button at index hotButtonUsage.
		if (feature == null || (hotButtonUsage != 0 && hotButtonUsage != 2)) {
			// Use the default if no button was supplied
			feature = config.buttonAt(hotButtonUsage);

			if (feature.nameRes == R.array.feat_hotbut_info) {
				showHotButtonInfo = true;
			}
		}
		
		// store info about selected function to the preferences.
		SharedPreferences.Editor editor = activity.getPreferences(Activity.MODE_PRIVATE).edit();
		// Saved per button-set title, so each layout keeps its own hot button. loadPreferences
		// reads this same key back by name.
		editor.putString("hot_button_" + this.config.getTitle() + "_title", feature.getName());
		editor.commit();

		// Update the button itself
		
		MyButton btn = (MyButton) activity.findViewById(this.config.hotButtonId());
		// Preferences are already saved at this point, so a missing view skips only the visual
		// update.
		if (btn == null) return;
		btn.buttonModel = feature;
		btn.requestLayout();
		
		if (animate) {
			btn.setPressed(true);
			// The flasher runs one second later and releases the pressed look.
			CalcContext.getHandler().postDelayed(new PressFlasher(btn, 1000), 1000);
		}
	}

	/**
	 * Insert action associated with the feature code
	 * to the expression via the expressionEditor.
	 * 
	 * @param feature
	 *            Indicates what button function should be performed. One of
	 *            R.array feature values
	 * @param button
	 *            Button dat structure from the main button array.
	 * @param view
	 *            View can be null, it is used only for the repeat handlers
	 * @return true if any feature was performed, false otherwise
	 */
	private boolean performFeature(int feature, ButtonSpec button, View view) {
		
		boolean handled = false;

		// ignore null features in order to prevent crashes, just in case
		if (feature == 0) {
			return false;
		}

		// Features that the button set handles itself need no action here
		if (!config.handleFeature(feature)) {
			
			String outText;

			// Becomes false when no switch below performs the feature
			boolean done = true;
			
			// 1.Expression editing actions
			switch (feature) {
				case R.array.feat_open_br:
					expressionEditor.insertOpenParen();
					break;

				case R.array.feat_close_all_br:
					expressionEditor.closeOpenParens();
					break;

				case R.array.feat_1_x:
					expressionEditor.closeOpenParens();
					expressionEditor.insertFunction("1/");
					break;

				case R.array.feat_change_sign:
					expressionEditor.negate();
					break;
					
				case R.array.feat_exp_mul:
					outText = (ButtonSpec.symbolsAsText ? "\u00D7" : "*");
					expressionEditor.wrapAndAppend(outText);
					break;

				case R.array.feat_exp_div:
					outText = (ButtonSpec.symbolsAsText ? "\u00F7" : "/");
					expressionEditor.wrapAndAppend(outText);
					break;
					
				case R.array.feat_dms:
					expressionEditor.cycleDmsSymbol();
					break;

				case R.array.feat_dms_mode:
					// Toggles between 0 and 1. Any other stored value becomes 1.
					ScientificEvaluator.dmsResultMode = (ScientificEvaluator.dmsResultMode == 0) ? 1 : 0;
					// Recalculating and refreshing memory makes the shown result use the new mode
					// right away.
					expressionEditor.calculate();
					CalcContext.memoryRegister.refresh();
					CalcContext.showToast(R.string.button_changed_result_mode);
					break;
					
				default:
					done = false;
					break;
			}

			// 2.History, memory and keyboard actions
			if (!done) {
				done = true;

				switch (feature) {
					case R.array.feat_open_his:
						openHistory();
						break;

					case R.array.feat_get_last_his:
						Cursor cursor = null;
						
						try {
							// Reads only the newest row, ordered by _id descending and limited to
							// 1.
							cursor = CalcContext.getDatabase().query("history", null, null, null, null, null, "_id DESC", "1");
						
					        if (cursor != null) {
					        	// An empty result is closed and nulled here, so the branch below
					        	// reports "history is empty" and the finally block does not close
					        	// it again.
					        	if (cursor.moveToFirst() == false) {
					        		cursor.close();
					        		cursor = null;
					        	}
					        }
			
					        if (cursor != null) {
					        	// While a result is shown, the whole input is replaced by the
					        	// stored expression. Otherwise the stored result is inserted at
					        	// the cursor.
					        	if (expressionEditor.pendingEvaluation) {
						        	expressionEditor.clearInput();
						        	expressionEditor
						        		.insertToken(HistoryActivity.stripPrefix(HistoryDbHelper.getString(cursor, "expression")));
						        } else {
						        	expressionEditor
						        		.insertAtCursor(HistoryActivity.stripPrefix(HistoryDbHelper.getString(cursor, "result")));
						        }
					        	expressionEditor.getExpression(true);
					        } else CalcContext.showToast(R.string.historyisempty);
					    }
				        finally {
				        	if (cursor != null) {
				        		cursor.close();
				        	}
				        }
				        break;

					case R.array.feat_menu:
						if (activity instanceof MainActivity)
							((MainActivity) activity).showMenu();
						break;

					case R.array.feat_prim_kbd:
						scrollKeyboard(1, true);
						break;

					case R.array.feat_second_kbd:
						scrollKeyboard(2, true);
						break;

					case R.array.feat_hotbut_info:
						scrollKeyboard(2, true);
						// The keyboard is scrolled to the secondary side first, presumably where
						// the hot button lives, before the info dialog opens.
						activity.showDialog(1);
						break;

					case R.array.feat_custbut_info:
						activity.showDialog(16);
						break;

					case R.array.feat_ms:
					    BigDecimal result = expressionEditor.calculate();
					    
						// Memory is stored only when the expression evaluates. A failed
						// calculation leaves memory unchanged.
						if (result != null) {
							CalcContext.memoryRegister.setValue(result);
							expressionEditor.refocusInput();
							CalcContext.showToast("MS (" + CalcContext.memoryRegister.formatValue(true) + ")");
						}
						break;

					case R.array.feat_mp:
						result = expressionEditor.calculate();
						CalcContext.memoryRegister.add(result);
						
						if (result != null) {
							expressionEditor.refocusInput();
							CalcContext.showToast("M+ (" + CalcContext.memoryRegister.formatValue(true) + ")");
						}
						break;
	
					case R.array.feat_mm:
						result = expressionEditor.calculate();
						
						if (result != null) {
							CalcContext.memoryRegister.add(result.negate());
							expressionEditor.refocusInput();
							CalcContext.showToast("M- (" + CalcContext.memoryRegister.formatValue(true) + ")");
						}
						break;

					case R.array.feat_mr:
						if (CalcContext.memoryRegister.isEmpty()) {
							CalcContext.showToast(R.string.memoryisempty);
						} else {
							expressionEditor.insertAtCursor(CalcContext.memoryRegister.formatValue(false));
						}
						break;
	
					case R.array.feat_mc:
						if (CalcContext.memoryRegister.isEmpty()) {
							CalcContext.showToast(R.string.memoryisempty);
						} else {
							CalcContext.memoryRegister.clear();
							CalcContext.showToast("MC");
						}
						break;

					default:
						done = false;
						break;
				}
			}
			
			// 3.Editing, cursor and mode actions
			if (!done) {
				done = true;

				switch (feature) {
				
					case R.array.feat_clear:
						expressionEditor.recordMemory(true);
						
						// In time mode, clear leaves the "time:" prefix. When the input is exactly
						// "time:" already, it is cleared fully.
						if (ExpressionHistory.timeEvaluation
								&& !expressionEditor.getInputText().toString().equals("time:")) {
					
							expressionEditor.clearInput();
							expressionEditor.insertToken("time:");
						} else {
							expressionEditor.clearInput();
						}
				
						CalcContext.infoPane.update();
						break;
						
					case R.array.feat_del:
						
						IntPair sel = expressionEditor.getSelection();
						
						// Delete on a shown result that is fully selected clears everything
						// instead of one character, keeping "time:" in time mode.
						if (expressionEditor.pendingEvaluation
								&& sel.first == 0 && sel.second == expressionEditor.getInputText().length()) {
							
							boolean timeModeOn = ExpressionHistory.timeEvaluation;
	
							expressionEditor.clearInput();
							
							if (timeModeOn) {
								expressionEditor.insertToken("time:");
							}
							
							break;
						}
						
						expressionEditor.deleteBackward();
						break;
	
					case R.array.feat_del_many:
						expressionEditor.deleteForward();
						
						if (pendingRepeatTask != null)
							CalcContext.getHandler().removeCallbacks(pendingRepeatTask);
						
						// One character is deleted now, and the repeat starts 600 ms later. Any
						// earlier pending repeat is removed first, so only one runs at a time.
						pendingRepeatTask = new RepeatRunner(this, view, 0);
						CalcContext.getHandler().postDelayed(pendingRepeatTask, 600);
						break;
	
					case R.array.feat_to_left:
						// The first cursor press shows the volume-button prompt instead of moving,
						// until that preference has been asked.
						if (showVolumeButtonsPrompt()) {
							break;
						}
						
						expressionEditor.moveCursor(true, true);
						
						break;

					case R.array.feat_to_right:
						if (showVolumeButtonsPrompt()) {
							break;
						}
						
						expressionEditor.moveCursor(false, true);
						
						break;
						
					case R.array.feat_to_begin:
						if (showVolumeButtonsPrompt()) {
							break;
						}
						
						expressionEditor.moveCursor(true, true);
						// A zero delay still defers the repeat until after this touch event
						// finishes.
						CalcContext.getHandler().postDelayed(new RepeatRunner(
								this, view, 1), 0);
                        break;
	
					case R.array.feat_to_end:
						if (showVolumeButtonsPrompt()) {
							break;
						}
						
						expressionEditor.moveCursor(false, true);
                        CalcContext.getHandler().postDelayed(new RepeatRunner(
                                this, view, 2), 0);
                        break;
	
					case R.array.feat_dot:
						expressionEditor.insertToken(ExpressionEditor.fractionSeparator.toString());
						break;
	
					case R.array.feat_result:
						expressionEditor.evaluate();
						break;
	
					case R.array.feat_time:
						expressionEditor.toggleTimeMode();
						break;
						
					case R.array.feat_to_deg: 
					case R.array.feat_to_rad:
						SharedPreferences.Editor editor = CalcContext.preferences.edit();
		                // "0" selects radians and "1" degrees. The preference is saved before
		                // applyPreferences re-reads it.
		                editor.putString("trigonometric_unit", feature == R.array.feat_to_rad ? "0" : "1");
		                editor.commit();
			            expressionEditor.applyPreferences(null);
			            CalcContext.infoPane.update();
			            CalcContext.showToast(feature == R.array.feat_to_rad ? R.string.set_radians : R.string.set_degrees);
						break;
						
					default:
		                done = false;
					    break;
				}
			}
			
			// 4.If not done yet, insert the label of the feature, clearing a shown result first if needed
			if (!done) {
			    if (expressionEditor.pendingEvaluation) {
			        IntPair sel = expressionEditor.getSelection();
			        
			        // The shown result is kept and continued from when the button repeats, or when
			        // only part of it is selected and select-result is enabled. Otherwise a new
			        // input starts.
			        if (button.repeatable
			                || ((sel.first != 0 || sel.second != expressionEditor.getInputText().length())
			                        && expressionEditor.selectResult)) {
			            
			            expressionEditor.getExpression(true);
			        } else {
			            expressionEditor.clearInput();
			            
			            if (ExpressionHistory.timeEvaluation) {
			                expressionEditor.insertToken("time:");
			            }
			        }
			    }
			    
			    String txt = ButtonSet.labelFor(feature);

			    // A feature with no label counts as not handled.
			    if (txt != null) {
			        expressionEditor.insertToken(txt);
			        handled = true;
			    }
			} else handled = true;
		} else {
			handled = true;
		}
		
		// 5.This code will scroll to corresponding keyboard after performing action
		scrollKeyboard(button.position, true);
		
		// 6.If we pressed button corresponding to hot button, update the hot button label
		if (button.wide && showHotButtonInfo) {
			updateHotButton(button, true);
		}
		
		// 7.If the user pressed buttons for some functions, show tutorials
		if ((feature == R.array.feat_sqrt || feature == R.array.feat_cbrt)
				&& !CalcContext.preferences.contains("state_sqrt_info_disabled")) {
			activity.showDialog(13);
		}
		
		if ((feature == R.array.feat_sin || feature == R.array.feat_cos
                || feature == R.array.feat_tan || feature == R.array.feat_cot)
				&& !CalcContext.preferences.contains("state_deg_rad_info_disabled")) {
            activity.showDialog(15);
        }
		
		if ((feature == R.array.feat_sin || feature == R.array.feat_cos
                || feature == R.array.feat_tan || feature == R.array.feat_cot
                || feature == R.array.feat_asin || feature == R.array.feat_acos
                || feature == R.array.feat_atan || feature == R.array.feat_acot
                || feature == R.array.feat_hyp || feature == R.array.feat_to_deg
                || feature == R.array.feat_to_rad || feature == R.array.feat_deg || feature == R.array.feat_rad)
				&& CalcContext.currentMode() instanceof CalcFormatter) {

			((CalcFormatter) CalcContext.currentMode()).showAngleIndicator();
		}

		if (feature == R.array.feat_percent && !CalcContext.preferences.contains("percent_method_asked")) {
			StartupManager.setFlag("percent_method_asked");
			activity.showDialog(5);
		}
		
		return handled;
	}

	public void loadPreferences(Hashtable pref) {
		
		// A null pref means a full load. Otherwise only the groups whose keys appear in pref are
		// reloaded.
		if (pref == null || pref.containsKey("hotbut_usage")
				|| pref.containsKey("allow_keyboard_sliding")) {

			// Explicitly set hotbutton usage initialy
			hotButtonUsage = 1;
            hotButtonSwapMode = false;
            
	        slidingEnabled = CalcContext.preferences.getBoolean("allow_keyboard_sliding", false);
	        ((MyScrollView)this.activity.findViewById(R.id.keyboard_scroller)).scrollEnabled = slidingEnabled;

	        ButtonSpec b = null;

	        if (slidingEnabled) {
	            // check if swap mode is enabled and read the index of preselected function
	            // load last values for preselected functions
	            String usageValue = CalcContext.preferences.getString("hotbut_usage", "0");
	            // Throws NumberFormatException if the stored value is not an integer.
	            hotButtonUsage = Integer.parseInt(usageValue);

	            if (hotButtonUsage == 0 || hotButtonUsage == 2) {
	                hotButtonSwapMode = (hotButtonUsage == 0);

	                // The saved hot button is restored only on a full load, not on a preference
	                // change.
	                if (pref == null) {
	                    String tryHBName = activity.getPreferences(Activity.MODE_PRIVATE).
	                            getString("hot_button_"+this.config.getTitle()+"_title", null);

	                    if (tryHBName != null) {
	                        // find the button whose name was stored
	                        for (ButtonSpec candidate : (Collection<ButtonSpec>) this.config.buttons.values()) {
	                            if (candidate != null) {
	                                String name = candidate.getName();
	                                if (name != null && tryHBName.equals(name)) {
	                                    b = candidate;
	                                    break;
	                                }
	                            }
	                        }
	                    }
	                }
	            }
	        }

	        updateHotButton(b, false);
        }

        if (pref == null || pref.containsKey("customizable_buttons")) {
			String status = CalcContext.preferences.getString("customizable_buttons", "0");
			customizableButtons = Integer.parseInt(status);
			// Called after customizableButtons is updated, so the swap sees the new value.
			CalcKeypad.swapSelection();
        }

        if (pref == null || pref.containsKey("swap_c_hist")) {
			swapCalcHistory = CalcContext.preferences.getBoolean("swap_c_hist", true);
        }

        if (pref == null || pref.containsKey("bottom_buttons_layout")) {
		  bottomButtonsLayout = CalcContext.preferences.getString("bottom_buttons_layout", "zdc");
        }
        
        if (pref == null || pref.containsKey("use_volume_buttons")) {
		  useVolumeButtons = CalcContext.preferences.getBoolean("use_volume_buttons", true);
        }
        
        if (pref == null || pref.containsKey("show_buttons_upper_labels")) {
        	String optionValue = CalcContext.preferences.getString("show_buttons_upper_labels", "2");
		    // "0" hides upper labels, "2" shows them but hides secondary ones, and any other value
		    // shows all.
		    MyButton.showSecondaryLabel = !"0".equals(optionValue);
		    MyButton.hideSecondaryLabels = "2".equals(optionValue);
        }
        
        if (pref == null || pref.containsKey("use_divmult_labels")) {
            // "0" selects the × and ÷ symbols in performFeature, anything else * and /.
            ButtonSpec.symbolsAsText = CalcContext.preferences.getString("use_divmult_labels", "0").equals("0");
        }
	}

    /**
     * Shows a prompt that asks if the Volume Buttons should be used.
     * 
     * @return boolean that indicates whether the prompt was shown.
     */
    private boolean showVolumeButtonsPrompt() {

        // Returns true while the preference is missing, so callers skip their action until the
        // dialog has set it.
        if (!CalcContext.preferences.contains("ASK_use_volume_buttons")) {
            activity.showDialog(8);
            return true;
        }
        return false;
    }

	/**
	 * Sets listeners, key mapping and styling of the buttons
	 */
	private void styleButtons(View parent) {
		
		DisplayMetrics dm = CalcContext.getDisplayMetrics();
		// Despite the name, this is the larger screen side, and it drives the padding thresholds
		// below.
		final int minimumDisplaySize = Math.max(dm.heightPixels, dm.widthPixels);
		
		ViewGroup p = (ViewGroup) parent;
		final int size = p.getChildCount();

		for (int i = 0; i < size; i++) {
		
			final View view = p.getChildAt(i);

			if (view instanceof ViewGroup) {
				// Disable focusable property
				view.setFocusable(false);
				// Recurses into nested groups, so every button in the tree gets the listeners.
				styleButtons(view);
				continue;
			}
			
			if (!(view instanceof MyButton) && !(view instanceof ImageButton)) {
				continue;
			}

			// Disable haptic feedback
			view.setHapticFeedbackEnabled(false);
			
			// we will handle when the touch event occurs - onTouch()
			view.setOnTouchListener(this);

			// ...and long touch too
			view.setOnLongClickListener(this);

			if (view instanceof MyButton) {
				MyButton btn = (MyButton) view;
				
				ButtonSpec spec = config.findButton(btn.getId());
				btn.buttonModel = spec;

				// Register the button for the first character of its label
				String label = ButtonSet.labelFor(spec.nameRes);
			
				// Each labelled button is registered under the lowercase first character of its
				// label. Clear and history are excluded, so typed characters never trigger them.
				if (label != null && label.length() > 0) {

					if (spec.nameRes != R.array.feat_clear
							&& spec.nameRes != R.array.feat_open_his) {
						
						// Store info about lower key
						String lowerLabel = label.toLowerCase();
						char lower = lowerLabel.charAt(0);

						// If the key is mapped already, a single-character label
						// takes it over, a longer label leaves it as it is
						if (this.keyButtonMap.containsKey(lower)) {
							// Example: "s" from a one-letter label replaces an earlier "sin"
							// entry, but "sin" arriving after "s" keeps "s".
							if (lowerLabel.length() == 1) {
								this.keyButtonMap.remove(lower);
							} else {
								spec = null;
							}
						}
						
						if (spec != null) {
							this.keyButtonMap.put(lower, spec);
						}
					}
				}
				
				// Set clear button color for better distinguishing 
				if (btn.buttonModel.nameRes == R.array.feat_clear) {
					
					if (clearTextColor != 0) {
						btn.setTextColor(clearTextColor);
				    
						if (clearBackgroundRes != 0) {
							btn.setBackgroundResource(clearBackgroundRes);
						}
					}
				}
				
				if (CalcContext.getMode() == 0) {
					// Feature of the button above the arithmetic column, styled like the arithmetic buttons
					int aboveArithmeticFeature = (aboveArithmeticInclude && !isLandscape)
							? (swapCalcHistory ? R.array.feat_clear : R.array.feat_open_his)
							: 0;

					if (btn.buttonModel.nameRes == aboveArithmeticFeature
									|| btn.buttonModel.nameRes == R.array.feat_div
									|| btn.buttonModel.nameRes == R.array.feat_mul
									|| btn.buttonModel.nameRes == R.array.feat_minus
									|| btn.buttonModel.nameRes == R.array.feat_plus) {
						
						if (arithmeticTextColor != 0) {
							btn.setTextColor(this.arithmeticTextColor);
						}
				    
						if (arithmeticBackgroundRes != 0) {
							btn.setBackgroundResource(arithmeticBackgroundRes);
						}
					}
				}
				
				if (btn.buttonModel.nameRes == R.array.feat_result) {
					
					if (equalTextColor != 0) {
				
						btn.setTextColor(equalTextColor);
						
						if (equalBackgroundRes != 0) {
							btn.setBackgroundResource(equalBackgroundRes);
						}
					}
				}
				
				if (minimumDisplaySize > 1700) {
					btn.setPadding(20, 9, 20, 9);
					continue;
    			}
				
				continue;
			}
			
			// Configure the image button (delete key)
			ImageButton deleteButton = ((ImageButton) view);
			
			int compareColor;
			
			// Get text color for filtering the image button (common text color to primary values)
			Button sample = (Button) activity.findViewById(R.id.b001);
			// The image is tinted with the clear color only when C and history are swapped and a
			// clear color exists. Otherwise it uses b001's default text color.
			compareColor = (!swapCalcHistory || clearTextColor == 0)? sample.getTextColors().getDefaultColor() : clearTextColor;
			
			if (swapCalcHistory && clearBackgroundRes != 0) {
				deleteButton.setBackgroundResource(clearBackgroundRes);
			}
			
			if (minimumDisplaySize > 900) {

            	deleteButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_input_delete_xxhdpi));

				if (minimumDisplaySize > 2800) {
					deleteButton.setPadding(65, 60, 65, 60);
                } else if (minimumDisplaySize > 2300) {
                    deleteButton.setPadding(55, 50, 55, 50);
				} else if (minimumDisplaySize > 1700) {
                    deleteButton.setPadding(45, 40, 45, 40);
                } else if (minimumDisplaySize > 1200) {
                    deleteButton.setPadding(30, 30, 30, 30);
				} else {
                    deleteButton.setPadding(17, 25, 17, 25);
				}
				
				if (MyButton.textSizeBase != 0) {
					// Padding grows by (100 - textSizeBase) percent. Example: with base 80 and
					// padding 40, 40 + 20% of 40 gives 48.
					deleteButton.setPadding(
							deleteButton.getPaddingLeft()
								+ (int) ExpressionHistory.percentOf(100 - MyButton.textSizeBase, deleteButton.getPaddingLeft()),
							deleteButton.getPaddingTop()
					    		+ (int) ExpressionHistory.percentOf(100 - MyButton.textSizeBase, deleteButton.getPaddingTop()),
						    deleteButton.getPaddingRight()
					    		+ (int) ExpressionHistory.percentOf(100 - MyButton.textSizeBase, deleteButton.getPaddingRight()),
						    deleteButton.getPaddingBottom()
					    		+ (int) ExpressionHistory.percentOf(100 - MyButton.textSizeBase, deleteButton.getPaddingBottom()));
				}
            }
			
			// Apply the compareColor as mask filter for the image button
			// column filter adds the desired color (color changes only)
			// Multiply 0 removes the image's own color, and add compareColor paints it in that single
			// color.
			deleteButton.setColorFilter(new LightingColorFilter(0, compareColor));
			
			// Button should not be focusable
			deleteButton.setFocusable(false);
		}
	}

	/**
	 * Creates dialogs for the keyboard: percent method (5),
	 * square root info (13), degrees/radians info (15)
	 * and customizable buttons (16).
	 * @param activity used for parent of dialogs 
	 * @param dialogId dialogId of requested dialog
	 * @return standard dialog, or null for an unknown id
	 */
	public static AlertDialog createDialog(Activity activity, int dialogId) {

		AlertDialog dialog = null;
		AlertDialog.Builder builder = null;
		
		switch (dialogId) {
			case 13:
				builder = new AlertDialog.Builder(activity)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.dialog_you_know_title)
				.setMessage(R.string.dialog_sqrt_info_message)
				.setPositiveButton(R.string.i_know, new DialogClickListener(0))
				.setCancelable(false);
			break;
			case 15:
				builder = new AlertDialog.Builder(activity)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.dialog_you_know_title)
				.setMessage(R.string.dialog_deg_rad_info_message)
				.setPositiveButton(R.string.i_know, new DialogClickListener(3))
				.setCancelable(false);
			break;
			case 5:
				// The percent dialog starts with the first entry selected. The customizable dialog
				// starts with none (-1).
				pendingDialogChoice = 0;
				builder = new AlertDialog.Builder(activity)
				.setTitle(R.string.title_percent_method)
				.setPositiveButton(R.string.save, new DialogClickListener(2))
				.setSingleChoiceItems(R.array.entries_percent_method, pendingDialogChoice, new DialogClickListener(1))
				.setCancelable(false);
 			break;
			case 16:
				pendingDialogChoice = -1;
				builder = new AlertDialog.Builder(activity)
				.setTitle(R.string.title_customizable_buttons)
				.setPositiveButton(R.string.save, new RestartClickListener(activity))
				.setNegativeButton(R.string.cancel, null)
				.setSingleChoiceItems(R.array.entries_customizable_buttons, pendingDialogChoice,
				    new DialogClickListener(4));
			break;
		}
		
		// Unknown ids return null.
		dialog = builder != null ? builder.create() : null;
		return dialog;
	}

	public boolean handleVolumeKey(int keyCode, KeyEvent event) {
		
        if (useVolumeButtons && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
	        
        	final ExpressionEditor ee = this.expressionEditor;

            // On an empty input the volume keys are not consumed, so they still change the volume.
            if (ee.isEmpty()) {
            	return false;
        	}
            
            showVolumeButtonsPrompt();
         
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    // After more than one repeat, the second argument switches to false, likely
                    // for faster movement while the key is held.
                    ee.moveCursor(false, event.getRepeatCount() > 1 ? false : true);
                    return true;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    ee.moveCursor(true, event.getRepeatCount() > 1 ? false : true);
                    return true;
             }
        }
        
        return false;
	}
	
	/**
	 * @return true when the keyboard is scrolled to the primary keyboard.
	 */
	public boolean isScrolledToStart() {
		return activity.findViewById(R.id.keyboard_scroller).getScrollX() == 0;
	}

	/**
	 * Opens expression history activity for browsing old expressions
	 */
	public void openHistory() {
		
		if (ExpressionHistory.isHistoryEmpty() == false) {
            activity.startActivityForResult(new Intent(activity,
                    HistoryParentActivity.class), 0);
		} else {
		    CalcContext.showToast(R.string.historyisempty);
        }
	}

	/**
	 * Performs keyboard press based on the character using the hash
	 * 
	 * @param c
	 *            character representing the pressed button
	 */
	public void pressKey(Character c) {

		if (this.keyButtonMap.containsKey(c)) {
			ButtonSpec b = (ButtonSpec) this.keyButtonMap.get(c);
			this.performFeature(b.nameRes, b, null);
		}
	}
	
	/**
	 * Notifies users that the second keyboard exists
	 */
	public void showSecondKeyboardTutorial() {
	    
	    // The tutorial is shown only while the primary keyboard is visible.
	    if (!isScrolledToStart()) return;
	    
	    int id = config.hotButtonId();
		MyButton view = (MyButton) activity.findViewById(id);

		if (view != null) {
			CalcContext.showToast(R.string.tutorial_second_keyboard_button_start);
			CalcContext.getHandler().postDelayed(new RepeatRunner(this, view, 3), 500);
		}
	}
	
	/**
	 * Handling long button clicks
	 */
	@Override
	public boolean onLongClick(View view) {
		ButtonSpec b = (view instanceof MyButton)
				? ((MyButton) view).buttonModel
				: config.findButton(view.getId());

		// The long action is the button's labelRes feature, not its nameRes. Feedback is played
		// only when that feature was handled.
		longClickHandled = performFeature(b.labelRes, b, view);
		if (longClickHandled) CalcContext.playKeyFeedback(b.nameRes);

		// Returning true consumes the long click. The following release then sees longClickHandled
		// and skips the short action.
		return longClickHandled;
	}

	/**
	 * Touch listener for buttons. The feature of the button is performed
	 * when the touch is released, unless a long click was handled.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		int action = event.getAction();

		if (action == MotionEvent.ACTION_DOWN) {
			v.setPressed(true);
		}

		// A cancelled touch goes through the same tap path as a release, so a button can still
		// fire when the gesture is taken over, unless sliding or the tap guard returns first.
		if (action == MotionEvent.ACTION_UP
				|| (action == MotionEvent.ACTION_CANCEL)) {

			if (action == MotionEvent.ACTION_CANCEL) {
				// Pass the cancelled touch on to the sliding keyboard
				if (slidingEnabled) {
					((MyScrollView) v.getParent().getParent().getParent().getParent()).rememberTouch(v, event);
					// With sliding enabled, the cancelled touch is handed to the scroller and no
					// feature runs. The cast assumes the button sits exactly four parents below
					// the MyScrollView.
					return false;
				}

				// Ignore short cancelled touches while the tap guard is active
				if (tapGuardActive && (event.getEventTime() - touchDownTime) <= 55) return false;
			}
			
			// A long click and the release of the same tap both reach this listener, so the short
			// action only runs when no long action was performed since the last touch-down.
			if (!this.longClickHandled) {
				// Obtain the button model from the view or by its id
				ButtonSpec buttonModel = (v instanceof MyButton)
						? ((MyButton) v).buttonModel
						: config.findButton(v.getId());
				
				if (slidingEnabled) CalcContext.playKeyFeedback(buttonModel.nameRes);
				
				performFeature(buttonModel.nameRes, buttonModel, v);
				touchUpTime = System.currentTimeMillis();	// Stored touch actions the moment action is done
			} else {
				// Long click was handled, cancel its pending repeat
				if (pendingRepeatTask != null) {
					// Clearing the field lets the next delete-many press post a fresh repeat
					// without removing a stale one.
					CalcContext.getHandler().removeCallbacks(pendingRepeatTask);
					pendingRepeatTask = null;
				}
			}
		} else if (action == MotionEvent.ACTION_DOWN) {
			touchDownTime = event.getEventTime();
			// Reset here, at the start of every new touch, so a long click from an earlier tap
			// never suppresses this tap's short action.
			longClickHandled = false;
			
			// Key feedback is played on touch-down when sliding is off, and on release when it is
			// on. A touch that turns into a slide therefore makes no sound.
			if (!slidingEnabled) {
				ButtonSpec buttonModel = (v instanceof MyButton)
					? ((MyButton) v).buttonModel
					: config.findButton(v.getId());
				
				CalcContext.playKeyFeedback(buttonModel.nameRes);
			}
		}

		// Always false, so the button's own press state and long-click detection still run.
		return false;
	}

	/**
	 * Scrolls the keyboard to the primary or secondary keyboard.
	 * 
	 * @param position
	 *            1 for the primary keyboard, 2 for the secondary one,
	 *            -1 for the one not shown currently. Other values do nothing.
	 * @param animation
	 *            Specifies if the scrolling should be animated.
	 */
	public void scrollKeyboard(int position, boolean animation) {
		
		HorizontalScrollView hScroller = (HorizontalScrollView) activity
				.findViewById(R.id.keyboard_scroller);
		
		final int scrollX = hScroller.getScrollX();
		final int targetPosition;

		if (position == -1) {
			// -1 toggles: any non-zero scroll offset counts as the secondary keyboard, so it goes
			// to the primary, otherwise to the secondary.
			position = (scrollX != 0) ? 1 : 2;
		}
		
		switch (position) {
			case 1:
				targetPosition = 0;
			break;
			case 2:
				// The secondary keyboard starts one display width to the right, because the
				// container is sized to twice that width in the constructor.
				targetPosition = displayWidth;
			break;
			default:
				return;
		}
		
		// No scroll and no restorer are posted when already at the target, so repeated presses on
		// the same keyboard cost nothing.
		if (scrollX != targetPosition) {
			
			if (animation) {
				hScroller.smoothScrollTo(targetPosition, 0);
			} else {
				hScroller.scrollTo(targetPosition, 0);
			}
			
			// Posted after 400 ms, which gives the smooth scroll time to finish before the
			// position is enforced again.
			CalcContext.getHandler().postDelayed(new ScrollRestorer(hScroller, targetPosition), 400);
		}
	}
	
	/**
	 * If tap guard is active and last touch was during 400 ms period ago the input should be ignored
	 */
	public boolean isTapGuardActive() {
		// Example: with the guard on and the last tap at t=1000 ms, a check at t=1399 reports
		// active and one at t=1400 does not.
		return (this.tapGuardActive && System.currentTimeMillis() - this.touchUpTime < 400);
	}
}
