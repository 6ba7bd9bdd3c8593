/*
 * Evaluates calculator expressions with operator precedence and maintains the history table in the
 * app's SQLite database, beside static helpers for attribute id arrays, tracing, step alignment,
 * permission checks, resources and Kotlin classes. evaluate walks tokens with a small state
 * machine and passes each token after an operand to handleOperator. Both share the stacks imported
 * from Evaluator and the evaluator in currentParser, so calculator must be set first. loadSettings
 * reads age and count limits from preferences, prunes old rows, then calls trimHistory. addHistory
 * moves a repeated entry to the newest _id, or inserts and trims. Age and count pruning skip
 * locked rows.
 */
package util;

import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Trace;
import android.util.Log;

import calc.app.CalcMode;
import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.app.AppOpsManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.ObjectsCompat;

import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KClass;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Hashtable;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;

import calc.app.CalcContext;
import calc.app.CalcException;
import calc.app.ValueLabel;
import app.parse.Evaluator;

import static app.parse.Evaluator.operandStack;
import static app.parse.Evaluator.operatorStack;

/**
 * Every field and method is static, so the evaluator state, the history limits and the cached
 * trace lookup are shared by all callers of the class.
 */
public final class ExpressionHistory {
    /**
     * When false, handleOperator lowers an incoming operator's priority below 500 to 1 while
     * stacked operators keep their mapped priority, so every stacked operator with priority 1 or
     * more is applied before the new one is pushed.
     */
    public static boolean useOperatorPrecedence = true;
	/**
	 * Must be set before evaluate runs; evaluate resets its evaluator and reads the current one
	 * back from it, and a time: prefix stores the forked evaluator into it.
	 */
	public static CalcMode calculator;
	private static ExpressionHistory instance;

	/**
	 * The evaluator for the current call; handleOperator reads its priority table and applies
	 * operators through it, and it is swapped for the forked evaluator when a time: token is
	 * accepted.
	 */
	private static Evaluator currentParser;

	/**
	 * Cleared at the start of each evaluate call and set only when a time: token is met while both
	 * stacks are still empty, so after a call it tells which evaluator produced the result.
	 */
	public static boolean timeEvaluation = false;

	/**
	 * Parses and evaluates the expression with a shunting-yard scheme over the shared operand and
	 * operator stacks. It resets the calculator and parser on every call, so the stacks must not
	 * carry state from an earlier call. The flag isComplete is stored in Evaluator.inputComplete
	 * before tokenizing starts.
	 */
	public static BigDecimal evaluate(String expression, boolean isComplete) throws CalcException
	{
		timeEvaluation = false;
		calculator.resetEvaluator();
		currentParser = calculator.getEvaluator();
		currentParser.reset();
		Evaluator.inputComplete = isComplete;
		// The matcher is searched with find(lastEnd), so any text between tokens that the pattern
		// does not match, such as spaces, is skipped silently; lastEnd is where the next search
		// starts.
		Matcher matcher = currentParser.tokenPattern.matcher(expression);

		// 0: expecting an operand, 1/2: after a unary minus/plus, 3: after an operand
		int prevState = 0, lastEnd = 0;

		for (;;)
		{
			// With no token left, stacked operators are applied from the top down; more than one
			// leftover operand is rejected before the last one is popped as the result.
			if (!matcher.find(lastEnd))
			{
				while (operatorStack.size() > 0) currentParser.applyOperator();
				if (operandStack.size() > 1) throw new CalcException(my.android.calc.R.string.exception_invalid_expression);

				currentParser.resolvePending();

				return operandStack.pop().value;
			}
			MatchResult match = matcher.toMatchResult();
			// The token's start offset is stored on the parser before any handling, so parser
			// calls made for this token can read it.
			currentParser.tokenStart = match.start();
			lastEnd = match.end();
			String token = expression.substring(currentParser.tokenStart, lastEnd);

			// States 0, 1 and 2 expect an operand, an opening bracket, a function, a sign or the
			// time: prefix; state 3 expects an operator, a closing bracket, a label or a postfix
			// operator.
			if (prevState == 0 || prevState == 1 /* UNARY_MINUS */|| prevState == 2 /* UNARY_PLUS */)
			{
				int priority;

				// A sign right after another sign is rejected, so --3 and +-3 both fail; a sign
				// after an opening bracket is allowed because the bracket resets the state to 0.
				if (prevState != 0 && (token.equals("-") || token.equals("+")))
				{
					throw new CalcException(my.android.calc.R.string.exception_invalid_expression);
				}
				else if (token.equals("("))
				{
					// A minus before a bracket cannot be folded into a number, so a ValueLabel
					// operand and a * are pushed first; for -(2+3) the stacks then hold that
					// operand, *, and ( once this branch falls through to the push at the end of
					// the loop.
					if (prevState == 1 /* UNARY_MINUS */)
					{
						operandStack.push(new ValueLabel());
						handleOperator("*"); // leading minus is applied as a multiplication
					}
					// A unary plus before the bracket is simply dropped; state 0 lets the
					// bracket's contents start with a sign of their own.
					prevState = 0;
				}
				else if (token.equals("-"))
				{
					// A sign alone pushes nothing; it only records the state so the next operand,
					// bracket or function can be negated, or, for a plus, taken as it is.
					prevState = 1 /* UNARY_MINUS */;
					continue;
				}
				else if (token.equals("+"))
				{
					prevState = 2 /* UNARY_PLUS */;
					continue;
				}
				else if ((currentParser.priorities.containsKey(token) && ((priority = currentParser.priorities.get(token)) == 1000 /* FUNCTION */))
						|| token.equals("\u221a"))
				{
					if (token.equals("\u221a"))
					{
						// The root sign is renamed before it is pushed, so the function goes onto
						// the operator stack as sqrt.
						token = "sqrt";
					}
					if (prevState == 1 /* UNARY_MINUS */)
					{
						operandStack.push(new ValueLabel());
						handleOperator("*"); // leading minus is applied as a multiplication
					}
					// Falling through with state 0 pushes the function name; the bracket after it
					// is pushed too, and the matching ) in handleOperator applies the function
					// once its ( is popped.
					prevState = 0;
				}
				else if (token.equals("time:") && currentParser.forkEvaluator() != null)
				{
					timeEvaluation = true;
					// Switch to the parser for time expressions and go on after the prefix.
					currentParser = currentParser.forkEvaluator();
					calculator.setEvaluator(currentParser);
					// The prefix is accepted only while both stacks are empty, so it must come
					// before any operand or operator; anything already pushed makes the expression
					// invalid.
					if (operandStack.size() > 0 || operatorStack.size() > 0)
					{
						throw new CalcException(my.android.calc.R.string.exception_invalid_expression);
					}
					prevState = 0;
					continue;
				}
				else
				{
					try
					{
						// The unary minus is passed to parseOperand instead of being pushed as an
						// operator, so -5 becomes one negative operand; a NumberFormatException
						// from it becomes the invalid-expression error.
						operandStack.push(currentParser.parseOperand(token, prevState == 1 /* UNARY_MINUS */));
						prevState = 3 /* OPERAND */;
						continue;
					}
					catch (NumberFormatException nfe)
					{
						throw new CalcException(my.android.calc.R.string.exception_invalid_expression);
					}
				}
			}
			else if (prevState == 3 /* OPERAND */)
			{
				// After an operand every token goes through handleOperator, which returns the next
				// state: 3 after ), a label or a postfix operator, and 0 after an infix operator.
				prevState = handleOperator(token);
				continue;
			}
			else
			{
				continue;
			}
			// Reached only from the bracket and function branches above, which both leave state 0
			// and push their token here.
			operatorStack.push(token);
		}
	}

	public static int historyClick = 0;
	/**
	 * Code from the history_time_limit preference: 1 clears unlocked history on the first load
	 * only, 2 to 5 prune entries older than a day, three days, a week or a month, and any other
	 * value prunes nothing by age.
	 */
	private static int historyTimeLimit = 0;
	/**
	 * Maximum number of unlocked entries kept by trimHistory, from the history_number_limit
	 * preference with default 50.
	 */
	private static int historyNumberLimit;
	/**
	 * Starts true and is cleared after the first history pass of loadSettings, so the session-only
	 * setting wipes history once and later settings changes keep the entries added since.
	 */
	public static boolean cleanupNeeded = true;

	/**
	 * A null table reloads every setting; otherwise only groups whose keys appear in the table are
	 * reloaded. Preference strings that are not integers make Integer.parseInt throw
	 * NumberFormatException.
	 */
	public static void loadSettings(Hashtable pendingSettings)
	{
		if (pendingSettings == null || pendingSettings.containsKey("history_time_limit") || pendingSettings.containsKey("history_number_limit"))
		{
			historyTimeLimit = Integer.parseInt(CalcContext.preferences.getString("history_time_limit", "0"));
			historyNumberLimit = Integer.parseInt(CalcContext.preferences.getString("history_number_limit", "50"));

			String dateExpr = null;
			switch (historyTimeLimit)
			{
			case 5: // 1 month
				dateExpr = "-1 months";
				break;
			case 3: // 3 days
				dateExpr = "-3 days";
				break;
			case 1: // only the current session, cleared on the first load
				if (cleanupNeeded)
					CalcContext.getDatabase().delete("history", "locked<>'true'", null);
				break;
			case 2: // 1 day
				dateExpr = "-1 days";
				break;
			case 4: // 1 week
				dateExpr = "-7 days";
				break;
			}
			// SQLite's date('now', dateExpr) gives the cutoff day, and unlocked rows whose updated
			// value sorts before it are deleted; the session case sets no dateExpr and skips this
			// step.
			if (dateExpr != null)
				CalcContext.getDatabase().delete("history", "locked<>'true' AND updated<date('now','" + dateExpr + "')", null);
			cleanupNeeded = false;
			// Count trimming runs after the new historyNumberLimit is stored, so a lowered limit
			// takes effect at once.
			trimHistory();
		}
		if (pendingSettings == null || pendingSettings.containsKey("history_click"))
		{
			historyClick = Integer.parseInt(CalcContext.preferences.getString("history_click", "0"));
		}
	}

	/**
	 * Attribute id arrays, one per widget or resource kind. When such an array is passed to
	 * obtainStyledAttributes, each value's index in the returned TypedArray is its position here,
	 * so reordering or inserting ids shifts any index read against it.
	 */
	public static final int ActionBarAttrs[] =
	{my.android.calc.R.attr.background, my.android.calc.R.attr.backgroundSplit, my.android.calc.R.attr.backgroundStacked, my.android.calc.R.attr.contentInsetEnd,
			my.android.calc.R.attr.contentInsetEndWithActions, my.android.calc.R.attr.contentInsetLeft, my.android.calc.R.attr.contentInsetRight, my.android.calc.R.attr.contentInsetStart,
			my.android.calc.R.attr.contentInsetStartWithNavigation, my.android.calc.R.attr.customNavigationLayout, my.android.calc.R.attr.displayOptions, my.android.calc.R.attr.divider,
			my.android.calc.R.attr.elevation, my.android.calc.R.attr.height, my.android.calc.R.attr.hideOnContentScroll, my.android.calc.R.attr.homeAsUpIndicator,
			my.android.calc.R.attr.homeLayout, my.android.calc.R.attr.icon, my.android.calc.R.attr.indeterminateProgressStyle, my.android.calc.R.attr.itemPadding,
			my.android.calc.R.attr.logo, my.android.calc.R.attr.navigationMode, my.android.calc.R.attr.popupTheme, my.android.calc.R.attr.progressBarPadding,
			my.android.calc.R.attr.progressBarStyle, my.android.calc.R.attr.subtitle, my.android.calc.R.attr.subtitleTextStyle, my.android.calc.R.attr.title,
			my.android.calc.R.attr.titleTextStyle};
	public static final int GravityAttrs[] =
	{android.R.attr.layout_gravity};
	public static final int MinWidthAttrs[] =
	{android.R.attr.minWidth};
	public static final int ActionModeAttrs[] =
	{my.android.calc.R.attr.background, my.android.calc.R.attr.backgroundSplit, my.android.calc.R.attr.closeItemLayout, my.android.calc.R.attr.height,
			my.android.calc.R.attr.subtitleTextStyle, my.android.calc.R.attr.titleTextStyle};
	public static final int AlertDialogAttrs[] =
	{android.R.attr.layout, my.android.calc.R.attr.buttonIconDimen, my.android.calc.R.attr.buttonPanelSideLayout, my.android.calc.R.attr.listItemLayout,
			my.android.calc.R.attr.listLayout, my.android.calc.R.attr.multiChoiceItemLayout, my.android.calc.R.attr.showTitle, my.android.calc.R.attr.singleChoiceItemLayout};
	public static final int ImageViewAttrs[] =
	{android.R.attr.src, my.android.calc.R.attr.srcCompat, my.android.calc.R.attr.tint, my.android.calc.R.attr.tintMode};
	public static final int SeekBarAttrs[] =
	{android.R.attr.thumb, my.android.calc.R.attr.tickMark, my.android.calc.R.attr.tickMarkTint, my.android.calc.R.attr.tickMarkTintMode};
	public static final int TextViewDrawableAttrs[] =
	{android.R.attr.textAppearance, android.R.attr.drawableTop, android.R.attr.drawableBottom, android.R.attr.drawableLeft, android.R.attr.drawableRight, android.R.attr.drawableStart, android.R.attr.drawableEnd};
	public static final int AppCompatTextViewAttrs[] =
	{android.R.attr.textAppearance, my.android.calc.R.attr.autoSizeMaxTextSize, my.android.calc.R.attr.autoSizeMinTextSize, my.android.calc.R.attr.autoSizePresetSizes,
			my.android.calc.R.attr.autoSizeStepGranularity, my.android.calc.R.attr.autoSizeTextType, my.android.calc.R.attr.drawableBottomCompat, my.android.calc.R.attr.drawableEndCompat,
			my.android.calc.R.attr.drawableLeftCompat, my.android.calc.R.attr.drawableRightCompat, my.android.calc.R.attr.drawableStartCompat, my.android.calc.R.attr.drawableTint,
			my.android.calc.R.attr.drawableTintMode, my.android.calc.R.attr.drawableTopCompat, my.android.calc.R.attr.emojiCompatEnabled, my.android.calc.R.attr.firstBaselineToTopHeight,
			my.android.calc.R.attr.fontFamily, my.android.calc.R.attr.fontVariationSettings, my.android.calc.R.attr.lastBaselineToBottomHeight, my.android.calc.R.attr.lineHeight,
			my.android.calc.R.attr.textAllCaps, my.android.calc.R.attr.textLocale};
	public static final int ThemeAttrs[] =
	{android.R.attr.windowIsFloating, android.R.attr.windowAnimationStyle, my.android.calc.R.attr.actionBarDivider, my.android.calc.R.attr.actionBarItemBackground,
			my.android.calc.R.attr.actionBarPopupTheme, my.android.calc.R.attr.actionBarSize, my.android.calc.R.attr.actionBarSplitStyle, my.android.calc.R.attr.actionBarStyle,
			my.android.calc.R.attr.actionBarTabBarStyle, my.android.calc.R.attr.actionBarTabStyle, my.android.calc.R.attr.actionBarTabTextStyle, my.android.calc.R.attr.actionBarTheme,
			my.android.calc.R.attr.actionBarWidgetTheme, my.android.calc.R.attr.actionButtonStyle, my.android.calc.R.attr.actionDropDownStyle, my.android.calc.R.attr.actionMenuTextAppearance,
			my.android.calc.R.attr.actionMenuTextColor, my.android.calc.R.attr.actionModeBackground, my.android.calc.R.attr.actionModeCloseButtonStyle,
			my.android.calc.R.attr.actionModeCloseContentDescription, my.android.calc.R.attr.actionModeCloseDrawable, my.android.calc.R.attr.actionModeCopyDrawable,
			my.android.calc.R.attr.actionModeCutDrawable, my.android.calc.R.attr.actionModeFindDrawable, my.android.calc.R.attr.actionModePasteDrawable,
			my.android.calc.R.attr.actionModePopupWindowStyle, my.android.calc.R.attr.actionModeSelectAllDrawable, my.android.calc.R.attr.actionModeShareDrawable,
			my.android.calc.R.attr.actionModeSplitBackground, my.android.calc.R.attr.actionModeStyle, my.android.calc.R.attr.actionModeTheme, my.android.calc.R.attr.actionModeWebSearchDrawable,
			my.android.calc.R.attr.actionOverflowButtonStyle, my.android.calc.R.attr.actionOverflowMenuStyle, my.android.calc.R.attr.activityChooserViewStyle,
			my.android.calc.R.attr.alertDialogButtonGroupStyle, my.android.calc.R.attr.alertDialogCenterButtons, my.android.calc.R.attr.alertDialogStyle, my.android.calc.R.attr.alertDialogTheme,
			my.android.calc.R.attr.autoCompleteTextViewStyle, my.android.calc.R.attr.borderlessButtonStyle, my.android.calc.R.attr.buttonBarButtonStyle,
			my.android.calc.R.attr.buttonBarNegativeButtonStyle, my.android.calc.R.attr.buttonBarNeutralButtonStyle, my.android.calc.R.attr.buttonBarPositiveButtonStyle,
			my.android.calc.R.attr.buttonBarStyle, my.android.calc.R.attr.buttonStyle, my.android.calc.R.attr.buttonStyleSmall, my.android.calc.R.attr.checkboxStyle,
			my.android.calc.R.attr.checkedTextViewStyle, my.android.calc.R.attr.colorAccent, my.android.calc.R.attr.colorBackgroundFloating, my.android.calc.R.attr.colorButtonNormal,
			my.android.calc.R.attr.colorControlActivated, my.android.calc.R.attr.colorControlHighlight, my.android.calc.R.attr.colorControlNormal, my.android.calc.R.attr.colorError,
			my.android.calc.R.attr.colorPrimary, my.android.calc.R.attr.colorPrimaryDark, my.android.calc.R.attr.colorSwitchThumbNormal, my.android.calc.R.attr.controlBackground,
			my.android.calc.R.attr.dialogCornerRadius, my.android.calc.R.attr.dialogPreferredPadding, my.android.calc.R.attr.dialogTheme, my.android.calc.R.attr.dividerHorizontal,
			my.android.calc.R.attr.dividerVertical, my.android.calc.R.attr.dropDownListViewStyle, my.android.calc.R.attr.dropdownListPreferredItemHeight,
			my.android.calc.R.attr.editTextBackground, my.android.calc.R.attr.editTextColor, my.android.calc.R.attr.editTextStyle, my.android.calc.R.attr.homeAsUpIndicator,
			my.android.calc.R.attr.imageButtonStyle, my.android.calc.R.attr.listChoiceBackgroundIndicator, my.android.calc.R.attr.listChoiceIndicatorMultipleAnimated,
			my.android.calc.R.attr.listChoiceIndicatorSingleAnimated, my.android.calc.R.attr.listDividerAlertDialog, my.android.calc.R.attr.listMenuViewStyle,
			my.android.calc.R.attr.listPopupWindowStyle, my.android.calc.R.attr.listPreferredItemHeight, my.android.calc.R.attr.listPreferredItemHeightLarge,
			my.android.calc.R.attr.listPreferredItemHeightSmall, my.android.calc.R.attr.listPreferredItemPaddingEnd, my.android.calc.R.attr.listPreferredItemPaddingLeft,
			my.android.calc.R.attr.listPreferredItemPaddingRight, my.android.calc.R.attr.listPreferredItemPaddingStart, my.android.calc.R.attr.panelBackground,
			my.android.calc.R.attr.panelMenuListTheme, my.android.calc.R.attr.panelMenuListWidth, my.android.calc.R.attr.popupMenuStyle, my.android.calc.R.attr.popupWindowStyle,
			my.android.calc.R.attr.radioButtonStyle, my.android.calc.R.attr.ratingBarStyle, my.android.calc.R.attr.ratingBarStyleIndicator, my.android.calc.R.attr.ratingBarStyleSmall,
			my.android.calc.R.attr.searchViewStyle, my.android.calc.R.attr.seekBarStyle, my.android.calc.R.attr.selectableItemBackground,
			my.android.calc.R.attr.selectableItemBackgroundBorderless, my.android.calc.R.attr.spinnerDropDownItemStyle, my.android.calc.R.attr.spinnerStyle,
			my.android.calc.R.attr.switchStyle, my.android.calc.R.attr.textAppearanceLargePopupMenu, my.android.calc.R.attr.textAppearanceListItem,
			my.android.calc.R.attr.textAppearanceListItemSecondary, my.android.calc.R.attr.textAppearanceListItemSmall, my.android.calc.R.attr.textAppearancePopupMenuHeader,
			my.android.calc.R.attr.textAppearanceSearchResultSubtitle, my.android.calc.R.attr.textAppearanceSearchResultTitle, my.android.calc.R.attr.textAppearanceSmallPopupMenu,
			my.android.calc.R.attr.textColorAlertDialogListItem, my.android.calc.R.attr.textColorSearchUrl, my.android.calc.R.attr.toolbarNavigationButtonStyle,
			my.android.calc.R.attr.toolbarStyle, my.android.calc.R.attr.tooltipForegroundColor, my.android.calc.R.attr.tooltipFrameBackground, my.android.calc.R.attr.viewInflaterClass,
			my.android.calc.R.attr.windowActionBar, my.android.calc.R.attr.windowActionBarOverlay, my.android.calc.R.attr.windowActionModeOverlay,
			my.android.calc.R.attr.windowFixedHeightMajor, my.android.calc.R.attr.windowFixedHeightMinor, my.android.calc.R.attr.windowFixedWidthMajor,
			my.android.calc.R.attr.windowFixedWidthMinor, my.android.calc.R.attr.windowMinWidthMajor, my.android.calc.R.attr.windowMinWidthMinor, my.android.calc.R.attr.windowNoTitle};
	public static final int StackingAttrs[] =
	{my.android.calc.R.attr.allowStacking};
	public static final int CheckedTextViewAttrs[] =
	{android.R.attr.checkMark, my.android.calc.R.attr.checkMarkCompat, my.android.calc.R.attr.checkMarkTint, my.android.calc.R.attr.checkMarkTintMode};

	public static final int CompoundButtonAttrs[] =
	{android.R.attr.button, my.android.calc.R.attr.buttonCompat, my.android.calc.R.attr.buttonTint, my.android.calc.R.attr.buttonTintMode};

	public static final int LinearLayoutAttrs[] =
	{android.R.attr.gravity, android.R.attr.orientation, android.R.attr.baselineAligned, android.R.attr.baselineAlignedChildIndex, android.R.attr.weightSum,
			my.android.calc.R.attr.divider, my.android.calc.R.attr.dividerPadding, my.android.calc.R.attr.measureWithLargestChild, my.android.calc.R.attr.showDividers};
	public static final int PopupWindowAttrs[] =
	{android.R.attr.dropDownHorizontalOffset, android.R.attr.dropDownVerticalOffset};
	public static final int MenuGroupAttrs[] =
	{android.R.attr.enabled, android.R.attr.id, android.R.attr.visible, android.R.attr.menuCategory, android.R.attr.orderInCategory, android.R.attr.checkableBehavior};
	public static final int MenuItemAttrs[] =
	{android.R.attr.icon, android.R.attr.enabled, android.R.attr.id, android.R.attr.checked, android.R.attr.visible,
			android.R.attr.menuCategory, android.R.attr.orderInCategory, android.R.attr.title, android.R.attr.titleCondensed, android.R.attr.alphabeticShortcut,
			android.R.attr.numericShortcut, android.R.attr.checkable, android.R.attr.onClick, my.android.calc.R.attr.actionLayout, my.android.calc.R.attr.actionProviderClass,
			my.android.calc.R.attr.actionViewClass, my.android.calc.R.attr.alphabeticModifiers, my.android.calc.R.attr.contentDescription, my.android.calc.R.attr.iconTint,
			my.android.calc.R.attr.iconTintMode, my.android.calc.R.attr.numericModifiers, my.android.calc.R.attr.showAsAction, my.android.calc.R.attr.tooltipText};
	public static final int MenuViewAttrs[] =
	{android.R.attr.windowAnimationStyle, android.R.attr.itemTextAppearance, android.R.attr.horizontalDivider, android.R.attr.verticalDivider,
			android.R.attr.headerBackground, android.R.attr.itemBackground, android.R.attr.itemIconDisabledAlpha, my.android.calc.R.attr.preserveIconSpacing,
			my.android.calc.R.attr.subMenuArrow};
	public static final int PopupBackgroundAttrs[] =
	{android.R.attr.popupBackground, android.R.attr.popupAnimationStyle, my.android.calc.R.attr.overlapAnchor};
	public static final int ButtonPanelAttrs[] =
	{my.android.calc.R.attr.paddingBottomNoButtons, my.android.calc.R.attr.paddingTopNoTitle};
	public static final int SearchViewAttrs[] =
	{android.R.attr.focusable, android.R.attr.maxWidth, android.R.attr.inputType, android.R.attr.imeOptions,
			my.android.calc.R.attr.closeIcon, my.android.calc.R.attr.commitIcon, my.android.calc.R.attr.defaultQueryHint, my.android.calc.R.attr.goIcon,
			my.android.calc.R.attr.iconifiedByDefault, my.android.calc.R.attr.layout, my.android.calc.R.attr.queryBackground, my.android.calc.R.attr.queryHint,
			my.android.calc.R.attr.searchHintIcon, my.android.calc.R.attr.searchIcon, my.android.calc.R.attr.submitBackground, my.android.calc.R.attr.suggestionRowLayout,
			my.android.calc.R.attr.voiceIcon};
	public static final int SpinnerAttrs[] =
	{android.R.attr.entries, android.R.attr.popupBackground, android.R.attr.prompt, android.R.attr.dropDownWidth, my.android.calc.R.attr.popupTheme};
	public static final int TextAppearanceAttrs[] =
	{android.R.attr.textSize, android.R.attr.typeface, android.R.attr.textStyle, android.R.attr.textColor, android.R.attr.textColorHint,
			android.R.attr.textColorLink, android.R.attr.shadowColor, android.R.attr.shadowDx, android.R.attr.shadowDy, android.R.attr.shadowRadius,
			android.R.attr.fontFamily, android.R.attr.textFontWeight, my.android.calc.R.attr.fontFamily, my.android.calc.R.attr.fontVariationSettings,
			my.android.calc.R.attr.textAllCaps, my.android.calc.R.attr.textLocale};
	public static final int ToolbarAttrs[] =
	{android.R.attr.gravity, android.R.attr.minHeight, my.android.calc.R.attr.buttonGravity, my.android.calc.R.attr.collapseContentDescription,
			my.android.calc.R.attr.collapseIcon, my.android.calc.R.attr.contentInsetEnd, my.android.calc.R.attr.contentInsetEndWithActions, my.android.calc.R.attr.contentInsetLeft,
			my.android.calc.R.attr.contentInsetRight, my.android.calc.R.attr.contentInsetStart, my.android.calc.R.attr.contentInsetStartWithNavigation, my.android.calc.R.attr.logo,
			my.android.calc.R.attr.logoDescription, my.android.calc.R.attr.maxButtonHeight, my.android.calc.R.attr.menu, my.android.calc.R.attr.navigationContentDescription,
			my.android.calc.R.attr.navigationIcon, my.android.calc.R.attr.popupTheme, my.android.calc.R.attr.subtitle, my.android.calc.R.attr.subtitleTextAppearance,
			my.android.calc.R.attr.subtitleTextColor, my.android.calc.R.attr.title, my.android.calc.R.attr.titleMargin, my.android.calc.R.attr.titleMarginBottom,
			my.android.calc.R.attr.titleMarginEnd, my.android.calc.R.attr.titleMarginStart, my.android.calc.R.attr.titleMarginTop, my.android.calc.R.attr.titleMargins,
			my.android.calc.R.attr.titleTextAppearance, my.android.calc.R.attr.titleTextColor};
	public static final int ThemedViewAttrs[] =
	{android.R.attr.theme, android.R.attr.focusable, my.android.calc.R.attr.paddingEnd, my.android.calc.R.attr.paddingStart, my.android.calc.R.attr.theme};
	public static final int ViewBackgroundAttrs[] =
	{android.R.attr.background, my.android.calc.R.attr.backgroundTint, my.android.calc.R.attr.backgroundTintMode};
	public static final int ViewStubAttrs[] =
	{android.R.attr.id, android.R.attr.layout, android.R.attr.inflatedId};
	public static final int BitmapAttrs[] =
	{android.R.attr.dither, android.R.attr.visible, android.R.attr.variablePadding, android.R.attr.constantSize,
			android.R.attr.enterFadeDuration, android.R.attr.exitFadeDuration};
	public static final int LayerItemAttrs[] =
	{android.R.attr.id, android.R.attr.drawable};
	public static final int TransitionAttrs[] =
	{android.R.attr.drawable, android.R.attr.toId, android.R.attr.fromId, android.R.attr.reversible};
	public static final int ColorAttrs[] =
	{android.R.attr.color, android.R.attr.alpha, android.R.attr.lStar, my.android.calc.R.attr.alpha, my.android.calc.R.attr.lStar};
	public static final int FontProviderAttrs[] =
	{my.android.calc.R.attr.fontProviderAuthority, my.android.calc.R.attr.fontProviderCerts, my.android.calc.R.attr.fontProviderFetchStrategy,
			my.android.calc.R.attr.fontProviderFetchTimeout, my.android.calc.R.attr.fontProviderPackage, my.android.calc.R.attr.fontProviderQuery,
			my.android.calc.R.attr.fontProviderSystemFontFamily};
	public static final int FontFamilyFontAttrs[] =
	{android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle, android.R.attr.ttcIndex, android.R.attr.fontVariationSettings,
			my.android.calc.R.attr.font, my.android.calc.R.attr.fontStyle, my.android.calc.R.attr.fontVariationSettings, my.android.calc.R.attr.fontWeight,
			my.android.calc.R.attr.ttcIndex};
	public static final int GradientAttrs[] =
	{android.R.attr.startColor, android.R.attr.endColor, android.R.attr.type, android.R.attr.centerX, android.R.attr.centerY,
			android.R.attr.gradientRadius, android.R.attr.tileMode, android.R.attr.centerColor, android.R.attr.startX, android.R.attr.startY,
			android.R.attr.endX, android.R.attr.endY};
	public static final int GradientColorAttrs[] =
	{android.R.attr.color, android.R.attr.offset};
	public static final int FragmentAttrs[] =
	{android.R.attr.name, android.R.attr.id, android.R.attr.tag};
	public static final int FragmentTagAttrs[] =
	{android.R.attr.name, android.R.attr.tag};

    /**
     * Creates the shared instance on the first call and does nothing on later calls.
     */
    public static void ensureInstance() {
        if (instance == null) {
            instance = new ExpressionHistory();
        }
    }

	/**
	 * Handles a token that follows an operand and returns the next parser state. An unmatched )
	 * applies every stacked operator and then fails with invalid operation; a token missing from
	 * the priority table fails with invalid expression.
	 */
	private static int handleOperator(String token) throws CalcException {
		if (token.equals(")"))
		{
			while (operatorStack.size() != 0)
			{
				if (operatorStack.peek().equals("("))
				{
					operatorStack.pop();
					// The function name pushed by evaluate sits right below its (, so sqrt(9) is
					// applied here as soon as its ) is read.
					if (operatorStack.size() > 0 && currentParser.priorities.containsKey(operatorStack.peek()) && currentParser.priorities.get(operatorStack.peek()) == 1000 /* FUNCTION */)
					{
						currentParser.applyOperator();
					}
					return 3 /* OPERAND */;
				}
				currentParser.applyOperator();
			}
			throw new CalcException(my.android.calc.R.string.exception_invalid_operation);
		}
		else if (currentParser.priorities.containsKey(token))
		{

			int newPriority = currentParser.priorities.get(token);
			if (!useOperatorPrecedence && newPriority < 500)
			{
				newPriority = 1;
			}

			// A function name cannot follow an operand, so input such as 2 sqrt is rejected.
			if (newPriority == 1000 /* FUNCTION */)
			{
				throw new CalcException(my.android.calc.R.string.exception_invalid_operation);
			}
			int priority;
			// Stacked operators stop at (. Ordinary operators are applied while their priority is
			// at least the new one, so 8-3-2 groups as (8-3)-2; ^ and the root sign are applied
			// only while strictly higher, so 2^3^2 groups as 2^(3^2).
			while (operatorStack.size() > 0
					&& (!operatorStack.peek().equals("(") && (((priority = currentParser.priorities.get(operatorStack.peek())) >= newPriority && !operatorStack.peek().equals("^") && !operatorStack
							.peek().equals("\u221a"))
							|| (priority > newPriority && (operatorStack.peek().equals("^") || operatorStack.peek().equals("\u221a"))))))
			{
				currentParser.applyOperator();
			}

			// Only stacked operators of priority 500 or more are applied before the label is
			// stored, so after 1+2 a label lands on 2 when + ranks below 500; the label is never
			// pushed and the state stays 3.
			if (newPriority == 500 /* LABEL */)
			{
				// attaches the token to the preceding operand
				operandStack.peek().label = token;
				return 3 /* OPERAND */;
			}

			operatorStack.push(token);

			// A postfix operator of priority 501 is pushed but keeps state 3, since another
			// operator must come next; any other operator returns 0 to expect an operand.
			if (newPriority == 501 /* POSTFIX */)
				return 3 /* OPERAND */;

			return 0;
		}
		else
		{
			throw new CalcException(my.android.calc.R.string.exception_invalid_expression);
		}
	}

    /**
     * The stored expression carries the current mode's prefix. An unlocked row with the same
     * prefixed expression and result is copied to a new row and the old one deleted, moving it to
     * the newest _id instead of adding a duplicate; only a new entry triggers trimHistory, since a
     * move leaves the count unchanged.
     */
    public static void addHistory(String expression, String result) {
        Cursor cursor = null;
        try {
            String fullExpr = CalcContext.currentMode().getPrefix(false) + expression;
            final SQLiteDatabase db = CalcContext.getDatabase();
            cursor = db.query("history", new String[]{"_id"}, "locked<>'true' AND expression=? AND result=?", new String[]{fullExpr, result}, null, null, null);
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(0);
                // Columns not listed, such as _id and updated, get the values the table gives a
                // new row; created, locked and comment carry over from the old row.
                final String INSERT_FROM_HISTORY = "INSERT INTO history (expression,result,created,locked,comment) SELECT expression,result,created,locked,comment FROM history WHERE _id=";
                db.execSQL(INSERT_FROM_HISTORY + id);
                deleteHistory(id);
                return;
            }
            ContentValues values = new ContentValues();
            values.put("expression", fullExpr);
            values.put("result", result);
            db.insert("history", null, values);
            trimHistory();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The subquery picks the unlocked row at position historyNumberLimit in newest-first order by
     * updated, then _id; with the default 50, OFFSET 49 selects the 50th newest. Unlocked rows
     * with a smaller _id are deleted. With fewer rows the subquery yields NULL, the comparison is
     * never true and nothing is deleted.
     */
    public static void trimHistory() {
        CalcContext.getDatabase().delete("history", "locked<>'true' AND _id<(SELECT _id FROM history WHERE locked<>'true' ORDER BY updated DESC,_id DESC LIMIT 1 OFFSET " + (historyNumberLimit - 1) + ")", null);
    }

    /**
     * field is written into the statement text as a column name, so it must name a column of
     * history; the value and id are bound as arguments.
     */
    public static void updateHistoryField(int id, String field, String value) {
        CalcContext.getDatabase().execSQL("UPDATE history SET " + field + "=? WHERE _id=?", new String[]{value != null ? value.toString() : null, String.valueOf(id)});
    }

    /**
     * Removes the row whether or not it is locked.
     */
    public static void deleteHistory(int id) {
        CalcContext.getDatabase().delete("history", "_id=" + id, null);
    }

    /**
     * Returns percent of dimen as a float; for example 15 percent of 200 gives 30.0.
     */
    public static float percentOf(int dimen, float percent) {
        return (percent / 100.0f) * ((float) dimen);
    }

	/**
	 * Cached reflective handle to Trace.isTagEnabled and the TRACE_TAG_APP value it is called
	 * with; both are filled together on the first reflective call.
	 */
	private static Method isTagEnabledMethod;
	private static long traceTag;

	/**
	 * Calls Trace.isEnabled while no reflective method is cached. If that fails with
	 * NoSuchMethodError or NoClassDefFoundError, it falls back to isTagEnabled through reflection;
	 * once cached, later calls skip straight to the invoke.
	 */
	public static boolean isTraceEnabled() {
		try {
			if (isTagEnabledMethod == null) {
				return Trace.isEnabled();
			}
		}
		catch (NoSuchMethodError | NoClassDefFoundError e) {
			// Method does not exist or could not be loaded.
		}

		boolean ret = false;
		try {
			if (isTagEnabledMethod == null) {
				Field traceTagField = Trace.class.getField("TRACE_TAG_APP");
				traceTag = traceTagField.getLong(null);
				isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", Long.TYPE);
			}
			ret = (Boolean) isTagEnabledMethod.invoke(null, traceTag);
		}
		catch (Exception e) {
			// An exception thrown inside isTagEnabled is rethrown as it is when unchecked and
			// wrapped otherwise, so callers see that call's own failure; any other reflection
			// failure is only logged and the result stays false.
			if (e instanceof InvocationTargetException) {
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				}
				throw new RuntimeException(cause);
			}
			Log.v("Trace", "Unable to call isTagEnabled via reflection", e);
		}
		return ret;
	}

	// Last element of the progression from origin towards value with the given step.
	public static final int alignToStep(int origin, int value, int step)
	{
		// For a positive step, value moves down to the nearest member of origin, origin+step, and
		// so on, not above it. For origin 2, value 14, step 5: match 2, rest 4, rest becomes 2,
		// result 12. A value not above origin comes back unchanged.
		if (step > 0)
		{

			if (origin < value)
			{
				// Java's % keeps the dividend's sign, so negative remainders are shifted into 0 to
				// step-1; origin -3 with step 5 gives match 2.
				int match = origin % step;
				if (match < 0)
					match += step;

				int rest = value % step;
				if (rest < 0)
					rest += step;

				rest = (rest - match) % step;
				if (rest < 0)
					rest += step;

				value -= rest;
			}
		}
		else if (step < 0)
		{

			// For a negative step, value moves up instead, toward an origin above it. For origin
			// 14, value 2, step -5: match 4, rest 2, rest becomes 2, result 4, which lies on 14,
			// 9, 4.
			if (origin > value)
			{
				int match = origin % -step;
				if (match < 0)
					match += -step;

				int rest = value % -step;
				if (rest < 0)
					rest += -step;

				rest = (match - rest) % -step;
				if (rest < 0)
					rest += -step;

				value += rest;
			}
		}
		else
		{
			// A zero step has no progression and would make the % operations throw, so it is
			// rejected up front.
			throw new IllegalArgumentException("Step is zero.");
		}
		return value;
	}

	/**
	 * Counts every row, locked ones included; a null cursor or one with no row is treated as
	 * empty.
	 */
	public static boolean isHistoryEmpty() {
        Cursor cursor = null;
        try {
            final SQLiteDatabase db = CalcContext.getDatabase();
            cursor = db.query("history", new String[]{"COUNT(*)"}, null, null, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return true;
            }
            boolean empty = cursor.getInt(0) == 0;
            return empty;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

	/**
	 * Returns PERMISSION_GRANTED; PERMISSION_DENIED when the plain check fails or no package is
	 * found for the uid; or -2 when the permission is granted but its app op is not allowed. A
	 * permission with no matching app op passes on the plain check alone.
	 */
	public static int checkAppPermission(Context context, String permission) {
		int pid = android.os.Process.myPid();
		int uid = android.os.Process.myUid();

		String packageName = context.getPackageName();

		int mode = PackageManager.PERMISSION_DENIED;
		// Check normal permissions first.
		if (context.checkPermission(permission, pid, uid) != PackageManager.PERMISSION_DENIED) {
			String op = AppOpsManagerCompat.permissionToOp(permission);
			// Perform a AppOps check next.
			if (op != null) {
				// Without a package name, take the first package of the uid.
				if (packageName == null) {
					PackageManager pm = context.getPackageManager();
					String[] packageNames = pm.getPackagesForUid(uid);
					if ((packageNames == null) || (packageNames.length <= 0)) {
						return mode;
					}
					packageName = packageNames[0];
				}
				int myUid = android.os.Process.myUid();
				String myPackageName = context.getPackageName();
				// The own package is checked directly, any other one through a proxy note.
				boolean startDataDelivery = (myUid == uid) && ObjectsCompat.equals(myPackageName, packageName);
				mode = startDataDelivery ? AppOpsManagerCompat.checkOrNoteProxyOp(context, uid, op, packageName)
						: AppOpsManagerCompat.noteProxyOpNoThrow(context, op, packageName);
				// Any mode other than MODE_ALLOWED, such as MODE_IGNORED or MODE_DEFAULT, ends
				// with -2.
				if (mode != AppOpsManager.MODE_ALLOWED) {
					// Denied by the app op.
					return -2;
				}
			}
			mode = PackageManager.PERMISSION_GRANTED;
		}
		return mode;
	}

	/**
	 * Resolves the list against the context's theme, so theme attributes referenced inside it take
	 * the current theme's values.
	 */
	public static ColorStateList getColorStateList(Context context, int id) {
		return ResourcesCompat.getColorStateList(context.getResources(), id, context.getTheme());
	}

	/**
	 * Loads through AppCompat's shared ResourceManagerInternal rather than the framework's own
	 * drawable lookup.
	 */
	public static Drawable getDrawable(Context context, int id) {
		return ResourceManagerInternal.get().getDrawable(context, id);
	}

	/**
	 * Returns the Java class behind a Kotlin KClass, replacing a primitive class by its wrapper. A
	 * null argument fails the Kotlin parameter check, and a KClass that is not a
	 * ClassBasedDeclarationContainer fails the cast.
	 */
	public static final Class toJavaClass(KClass kClass) {
		Intrinsics.checkNotNullParameter(kClass, "<this>");
		Class<?> clazz = ((ClassBasedDeclarationContainer) kClass).getJClass();
		if (!clazz.isPrimitive()) {
			return clazz;
		}
		String name = clazz.getName();
		// Boxed type for the primitive type name; the cases are the names' hash codes.
		switch (name.hashCode()) {
			case 104431: return Integer.class;
            case 3039496: return Byte.class;
            case 3052374: return Character.class;
            case 3327612: return Long.class;
            case 3625364: return Void.class;
            case 64711720: return Boolean.class;
            case 97526364: return Float.class;
            case 109413500: return Short.class;
            case -1325958191: return Double.class;
			// A primitive name that matches none of the cases returns the primitive class
			// unchanged.
			default: { return clazz; }
		}
	}
}
