/*
 * The calculator's main screen. onCreate picks a theme, moving an old numeric "theme" preference
 * into "ui_theme", then inflates the layout and initialises CalcContext. It then builds an
 * ExpressionEditor and a KeyboardController and publishes both through CalcContext so other code
 * can reach them. Settings, the theme preview and restart requests are kept in static fields that
 * outlive each activity instance, and many actions restart the screen by finishing and starting
 * the same intent. Input and memory state is written to activity-private preferences in onPause
 * and read back in onCreate, and is also carried through the instance-state Bundle.
 */
package my.android.calc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import calc.app.CalcContext;
import calc.app.ExpressionEditor;
import app.keypad.KeyboardController;
import dialogs.StartupManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements View.OnCreateContextMenuListener {
    /**
     * Theme names mapped to style resources. onCreate casts each lookup to int, so only names that
     * pass its containsKey check are looked up.
     */
    private static final Map themeMap = new ThemeMap();
    /**
     * Filled from the "scr_orientation" preference in applySettings and handed to
     * setRequestedOrientation.
     */
    public static int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    public static boolean keepScreenOn = false;
    /**
     * Picks the onSearchRequested action, 0 to 6. The value 0 makes the search key report itself
     * as unhandled.
     */
    public static int searchButtonUsage = 0;
    /**
     * When set, the next onResume clears it and shows the second-keyboard tutorial, provided a
     * keyboard controller exists.
     */
    public static boolean needsRefresh = false;
    /**
     * Reset to 0 each time dialog 8 is built and used as its initially checked item.
     */
    static int hwVolumeIndex;
    /**
     * Non-null while a theme is being previewed. onCreate then uses it instead of the stored theme
     * and shows the selection tool. showMenu, addMenuItems and onBackPressed clear it and restart.
     */
    static String selectedTheme = null;
    /**
     * Set by loadThemeSetting. The next onResume clears it and recreates the activity so the
     * preview takes effect.
     */
    public static boolean restartPending = false;
    public static boolean isRestarting = false;
    /**
     * Stays null when onCreate returns early (layout failure or no database). onPause, onResume
     * and the instance-state methods check for null before using it.
     */
    ExpressionEditor inputHandler;
    private KeyboardController mainLayoutController;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Select theme
        String themeName = "dark";
        String legacyTheme = prefs.getString("theme", "removed");
        // Old numeric values map to fixed names. Any other value, including the sentinel, uses the
        // previewed theme if one is active, else "ui_theme". Example: a stored "theme" of "5"
        // gives "icecream*".
        switch (legacyTheme) {
            default:
                if (selectedTheme != null) themeName = selectedTheme;
                else themeName = prefs.getString("ui_theme", themeName);
                break;
            case "2":
                themeName = "aqua";
                break;
            case "1":
                themeName = "dark";
                break;
            case "0":
            case "3":
                themeName = "light";
                break;
            case "4":
                themeName = "business*";
                break;
            case "5":
                themeName = "icecream*";
                break;
            case "6":
                themeName = "linum*";
                break;
        }
        // Once the old key is found it is removed and the mapped name is written to "ui_theme".
        // Later launches then read the sentinel and take the default branch.
        if (!"removed".equals(legacyTheme)) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.remove("theme");
            editor.putString("ui_theme", themeName);
            editor.commit();
        }
        // A trailing "*" marks a theme usable only in preview.
        String postfixAdded = themeName.endsWith("*") ? "*" : "";
        // Outside preview a starred name falls back to "dark", as does any name themeMap lacks. So
        // a migrated "linum*" is stored but shown as dark until previewed.
        if (!themeMap.containsKey(themeName) || (selectedTheme == null && postfixAdded.equals("*"))) themeName = "dark";
        // The theme has to be set before super.onCreate and setContentView, otherwise the inflated
        // views would not pick it up.
        setTheme((int) themeMap.get(themeName));
        super.onCreate(savedInstanceState);
        // If the layout fails to inflate, a plain message is shown and the activity finishes. This
        // path never reaches CalcContext.init, so it sets CalcContext.activity itself before
        // calling showToast.
        try {
            setContentView(R.layout.main);
        } catch (Exception e) {
            TextView message = new TextView(this);
            try {
                // The resource lookup itself may fail here, so a fixed text is used as a fallback.
                message.setText(R.string.unexpected_problem);
            } catch (Exception e2) {
                message.setText("Sorry. Unexpected problem. :(\nPlease try again or reinstall or contact us.");
            }
            CalcContext.activity = this;
            CalcContext.showToast(message.getText().toString());
            message.setGravity(Gravity.CENTER);
            // The message fills the window. finish and return then skip all the setup below.
            addContentView(message, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            finish();
            return;
        }
        View titleView = findViewById(R.id.main_label);
        if (titleView != null) {
            ((TextView) titleView).setText(R.string.mainactivity_label);
        }
        final MyScrollView scroller = (MyScrollView) findViewById(R.id.keyboard_scroller);
        scroller.setupTouch();
        // Runs before any CalcContext lookups below, including the database check.
        CalcContext.init(this);
        // Without a database the window is hidden and dialog 11 offers reboot, clear database or
        // close. inputHandler stays null in that case.
        if (CalcContext.getDatabase() == null) {
            // try to hide main activity
            setVisible(false);
            showDialog(11);
            return;
        }
        EditText outputEditor = (EditText) findViewById(R.id.result);
        inputHandler = new ExpressionEditor(this, (EditText) findViewById(R.id.input), outputEditor);
        mainLayoutController = new KeyboardController(this, inputHandler, findViewById(R.id.main_layout));
        // to help access it from other parts:
        CalcContext.expressionEditor = inputHandler;
        CalcContext.keyboardController = mainLayoutController;
        // A null map means every setting is loaded, not just changed ones.
        applySettings(null);
        setVolumeControlStream(AudioManager.STREAM_SYSTEM);

        // Reads the state that onPause wrote. A Bundle restore, if any, arrives later in
        // onRestoreInstanceState and overrides it.
        SharedPreferences instanceState = getPreferences(MODE_PRIVATE);
        inputHandler.restoreState(instanceState);
        CalcContext.memoryRegister.restoreFrom(instanceState);
        // show runs only on a fresh start, while start runs every time the activity is created.
        if (savedInstanceState == null) CalcContext.currentMode().show();
        CalcContext.currentMode().start();
        // Keeps the system keyboard hidden because input comes from the on-screen keypad.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        View infoPaneMenu = findViewById(R.id.infopane_menu);
        infoPaneMenu.setOnCreateContextMenuListener(this);
        infoPaneMenu.setOnClickListener(new ThemeClickListener(this, 0));

        // Inform about SwiftKey problem if necessary
        if (instanceState != null && instanceState.getString("swiftkey_problem_informed", null) == null && CalcContext.preferences.getLong("time_installation", 0) != 0) {
            try {
                boolean hasSwiftKey = false;
                try {
                    PackageManager packageManager = CalcContext.activity.getPackageManager();
                    if (packageManager != null)
                        hasSwiftKey = packageManager.getPackageInfo("com.touchtype.swiftkey", PackageManager.GET_META_DATA) != null;
                } catch (PackageManager.NameNotFoundException nnfe) {
                }
                if (!hasSwiftKey) {
                    try {
                        PackageManager packageManager = CalcContext.activity.getPackageManager();
                        if (packageManager != null)
                            hasSwiftKey = packageManager.getPackageInfo("com.touchtype.swiftkey.tablet.full", PackageManager.GET_META_DATA) != null;
                    } catch (PackageManager.NameNotFoundException nnfe) {
                    }
                }
                if (hasSwiftKey) {
                    // The marker is stored before showing dialog 18, so the notice appears at most
                    // once.
                    SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
                    editor.putString("swiftkey_problem_informed", "1");
                    editor.commit();
                    showDialog(18);
                }
            } catch (Exception ignored) {
            }
        }
        // Theme selection tool
        if (selectedTheme != null) {
            findViewById(R.id.input).setVisibility(View.INVISIBLE);
            findViewById(R.id.select_theme_tool).setVisibility(View.VISIBLE);
            // values_themes and entries_themes must be parallel arrays, and selectedTheme must
            // appear in the first, because its index is used directly into the second.
            List themeList = Arrays.asList(getResources().getStringArray(R.array.values_themes));
            String[] readableThemeList = getResources().getStringArray(R.array.entries_themes);
            final int index = themeList.indexOf(selectedTheme);
            String readableThemeName = readableThemeList[index];
            ((TextView) findViewById(R.id.select_theme_name)).setText(readableThemeName);
            // Starred themes relabel the accept button to show details instead.
            if (selectedTheme.endsWith("*")) ((Button) findViewById(R.id.select_theme_accept)).setText(R.string.button_details);
            // Both arrows get the current index and the theme list and differ only in the last
            // argument (0 for left, 1 for right).
            findViewById(R.id.select_theme_left).setOnClickListener(new HistoryStepListener(this, index, themeList, 0));
            findViewById(R.id.select_theme_right).setOnClickListener(new HistoryStepListener(this, index, themeList, 1));
            findViewById(R.id.select_theme_accept).setOnClickListener(new ThemeClickListener(this, 1));
        }
    }

    @Override
    protected final Dialog onCreateDialog(int id) {
        String[] radixNames = RadixController.radixNames;
        Dialog dialog = null;
        AlertDialog.Builder builder = null;
        switch (id) {
            case 3:
                @SuppressWarnings("unchecked") List<String> modesList = Arrays.asList(CalcContext.activity.getResources().getStringArray(R.array.entries_radices));
                // The first radix entry is dropped from this list. The resulting index is what
                // RadixChoiceListener(0) receives.
                builder = new AlertDialog.Builder(this).setTitle(R.string.menutitle_select_radix).setItems(modesList.subList(1, modesList.size()).toArray(new String[4]), new RadixChoiceListener(0));
                break;
            case 4:
                // This dialog uses the full radix list, first entry included.
                builder = new AlertDialog.Builder(this).setTitle(R.string.menutitle_select_res_radix).setItems(R.array.entries_radices, new RadixChoiceListener(1));
                break;
        }
        if (builder != null) dialog = builder.create();
        if (dialog != null) return dialog;
        dialog = KeyboardController.createDialog(this, id);
        if (dialog != null) return dialog;
        dialog = StartupManager.createDialog(this, id);
        if (dialog != null) return dialog;
        dialog = StartupManager.createProDialog(this, id);
        if (dialog != null) return dialog;
        switch (id) {
            case 1:
                builder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.dialog_hotbut_info_title).setMessage(R.string.dialog_hotbut_info_message).setPositiveButton(R.string.close, null);
                break;
            case 8:
                hwVolumeIndex = 0;
                // The dialog cannot be cancelled, so it closes only through the save button
                // (listener 9). Each choice goes to listener 8.
                builder = new AlertDialog.Builder(this).setTitle(R.string.select_hw_volume_title).setPositiveButton(R.string.save, new MainDialogListener(this, 9))
                        .setSingleChoiceItems(R.array.entries_select_hw_volume, hwVolumeIndex, new MainDialogListener(this, 8))
                        .setCancelable(false);
                break;
            case 9:
                builder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.dialog_radix_info_title).setMessage(R.string.dialog_radix_info_message)
                        .setPositiveButton(R.string.i_know, new MainDialogListener(this, 0)).setCancelable(false);
                break;
            case 10:
                // Three outcomes: yes (listener 2), yes and quit (listener 1), or no, which only
                // dismisses.
                builder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.menuitem_clear_all).setMessage(R.string.dialog_clearall_message)
                        .setPositiveButton(R.string.yes, new MainDialogListener(this, 2))
                        .setNeutralButton(R.string.button_yesandquit, new MainDialogListener(this, 1))
                        .setNegativeButton(R.string.no, null);
                break;
            case 101:
                // Cannot be cancelled. onResume shows it whenever "license_consent" is missing
                // from the preferences.
                builder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.license_agreement_title).setMessage(R.string.license_text)
                        .setPositiveButton(R.string.license_agree, new MainDialogListener(this, 7))
                        .setNegativeButton(R.string.license_disagree, new MainDialogListener(this, 6))
                        .setCancelable(false);
                break;
            case 11:
                // Shown from onCreate when no database is available. Its listeners are 5 (reboot),
                // 4 (clear database) and 3 (close).
                builder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.mainactivity_label).setMessage(R.string.text_dialog_db_problem)
                        .setPositiveButton(R.string.button_reboot, new MainDialogListener(this, 5))
                        .setNeutralButton(R.string.button_cleardb, new MainDialogListener(this, 4))
                        .setNegativeButton(R.string.close, new MainDialogListener(this, 3))
                        .setCancelable(false);
                break;
            case 18:
                builder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle("SwiftKey").setMessage(R.string.dialog_swiftkey_problem_message).setPositiveButton(R.string.close, null).setCancelable(false);
                break;
            case 19:
                // Dialog 19 stands in for the context menu on Android N and later. Entries must
                // stay in step with the id array passed to ItemChoiceListener. The mode entry
                // label is chosen once, when the dialog is first built.
                CharSequence[] contextItemList = {
                        getResources().getString(R.string.menuitem_history) + " [HIST]", getResources().getString(CalcContext.getMode() != 0 ? R.string.menuitem_normal_mode : R.string.dialog_radix_info_title),
                        getResources().getString(R.string.menuitem_clear_all), getResources().getString(R.string.menuitem_help), getResources().getString(R.string.menuitem_settings)
                };
                ArrayList<CharSequence> targetList = new ArrayList<>(Arrays.asList(contextItemList));
                // The coffee entry is appended last, matching the last id, 1007.
                targetList.add(getResources().getString(R.string.menuitem_coffee));
                contextItemList = targetList.toArray(new CharSequence[]{});
                // menu item ids in the order of the entries above
                builder = new AlertDialog.Builder(this).setItems(contextItemList, new ItemChoiceListener(this, new int[]{1006, 1001, 1005, 1002, 1003, 1007}));
                break;
        }
        return builder != null ? builder.create() : null;
    }

    @Override
    protected final void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
        if (inputHandler != null) inputHandler.restoreState(instanceState);
        if (CalcContext.memoryRegister != null) CalcContext.memoryRegister.restoreFrom(instanceState);
    }

    /**
     * Outside normal mode it first resets and restarts through CalcContext.activity, which must be
     * a MainActivity for the cast. It then copies the stored theme into the preview field and
     * flags a restart for the next onResume.
     */
    public static void loadThemeSetting(Activity activity) {
        if (CalcContext.getMode() != 0) ((MainActivity) CalcContext.activity).resetAndRestart();
        selectedTheme = PreferenceManager.getDefaultSharedPreferences(activity).getString("ui_theme", "dark");
        restartPending = true;
    }

    /**
     * While previewing, opening a menu ends the preview and restarts instead of filling the menu.
     * Every id added is above 1000, which onContextItemSelected relies on to route items here.
     */
    private void addMenuItems(Menu menu) {
        if (selectedTheme != null) {
            selectedTheme = null;
            final Intent intent = getIntent();
            finish();
            startActivity(intent);
            return;
        }
        menu.add(0, 1006, 0, R.string.menuitem_history).setIcon(android.R.drawable.ic_menu_recent_history);
        // The mode entry reads as the radix title in mode 0 and as "normal mode" in any other
        // mode. The id is 1001 either way.
        if (CalcContext.getMode() == 0) {
            menu.add(0, 1001, 0, R.string.dialog_radix_info_title).setIcon(android.R.drawable.ic_menu_view);
        } else {
            menu.add(0, 1001, 0, R.string.menuitem_normal_mode).setIcon(android.R.drawable.ic_menu_revert);
        }
        menu.add(0, 1005, 0, R.string.menuitem_clear_all).setIcon(android.R.drawable.ic_menu_delete);
        menu.add(0, 1002, 0, R.string.menuitem_help).setIcon(android.R.drawable.ic_menu_help);
        menu.add(0, 1003, 0, R.string.menuitem_settings).setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, 1007, 0, R.string.menuitem_coffee).setIcon(android.R.drawable.ic_menu_directions);
    }

    /**
     * Shared by the options menu, the context menu and dialog 19's listener. It returns true for
     * the six ids added in addMenuItems and false otherwise, so callers can fall back to default
     * handling.
     */
    final boolean handleMenuItem(final int itemId) {
        Intent intent;
        switch (itemId) {
            case 1005: // clear all
                showDialog(10);
                return true;
            case 1003: // settings
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            case 1002: // help
                intent = new Intent(this, InfoActivity.class);
                startActivity(intent);
                return true;
            case 1001: // mode
                // The mode item only resets CalcContext and recreates the screen.
                resetAndRestart();
                return true;
            case 1007: // coffee
                // Opens the page in whatever app handles web links.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.buymeacoffee.com/exampledev"));
                startActivity(intent);
                return true;
            case 1006: // history
                mainLayoutController.openHistory();
                return true;
        }
        return false;
    }

    /**
     * A null map is the first load and applies everything. Otherwise the map holds changed keys,
     * and only the matching parts are refreshed.
     */
    private void applySettings(Hashtable<String, ?> settings) {
        if (settings == null || settings.containsKey("keep_screen_on")) {
            keepScreenOn = CalcContext.preferences.getBoolean("keep_screen_on", false);
            findViewById(R.id.main_layout).setKeepScreenOn(keepScreenOn);
        }
        if (settings != null && (
                settings.containsKey("ui_theme") ||
                        settings.containsKey("swap_c_hist") ||
                        settings.containsKey("bottom_buttons_layout") ||
                        settings.containsKey("show_buttons_upper_labels") ||
                        settings.containsKey("use_divmult_labels") ||
                        settings.containsKey("customizable_buttons")
        )) {
            // Layout-affecting keys restart the activity, but the rest of this method still runs
            // on the finishing instance.
            final Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
        if (settings == null || settings.containsKey("scr_orientation")) {
            // Converts the old boolean into the newer string key. true gives "-1" (ActivityInfo's
            // unspecified value) and false gives "1" (portrait), and the old key is then deleted.
            if (CalcContext.preferences.contains("allow_auto_scr_orientation")) {
                boolean useAutoScreenOrientation = CalcContext.preferences.getBoolean("allow_auto_scr_orientation", true);
                SharedPreferences.Editor editor = CalcContext.preferences.edit();
                editor.putString("scr_orientation", useAutoScreenOrientation ? "-1" : "1");
                editor.remove("allow_auto_scr_orientation");
                editor.commit();
            }
            screenOrientation = Integer.parseInt(CalcContext.preferences.getString("scr_orientation", "-1"));
            setRequestedOrientation(screenOrientation);
        }
        if (settings == null || settings.containsKey("search_button_usage"))
            searchButtonUsage = Integer.parseInt(CalcContext.preferences.getString("search_button_usage", "6"));
        // The same map goes to each component, so each one can use the same null-means-all rule.
        CalcContext.applyPreferences(settings);
        inputHandler.applyPreferences(settings);
        mainLayoutController.loadPreferences(settings);
        CalcContext.memoryRegister.onPreferencesChanged(settings);
        CalcContext.history.loadSettings(settings);
        CalcContext.memoryRegister.onPreferencesChanged(settings);
        if (getApplication() instanceof CalcApplication) ((CalcApplication) getApplication()).restartOnLanguageChange(settings, this);
    }

    public final void showMenu() {
        // While previewing, this ends the preview and restarts instead of showing a menu.
        if (selectedTheme != null) {
            selectedTheme = null;
            final Intent intent = getIntent();
            finish();
            startActivity(intent);
            return;
        }
        View menuButton = findViewById(R.id.infopane_menu);
        if (menuButton.getVisibility() == View.VISIBLE) {
            // With the menu button visible, Android N and later use dialog 19 and older versions
            // the button's context menu. With it hidden, the options menu opens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) showDialog(19);
            else menuButton.showContextMenu();
        } else openOptionsMenu();
    }

    /**
     * Clears CalcContext and recreates the activity from its own intent. The static fields above
     * keep their values across this restart.
     */
    public final void resetAndRestart() {
        CalcContext.reset();
        final Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    @Override
    protected final void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request 0 returns a HashMap under "hash" holding "res" (must be non-empty), "data" and
        // an Integer "edit". Example: res "expr" with data "2+3" loads "2+3" as an expression at
        // the given edit value.
        switch (requestCode) {
            case 0:
                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        @SuppressWarnings("unchecked") HashMap<String, Object> result = (HashMap<String, Object>) extras.get("hash");
                        if (result != null) {
                            String resultMode = (String) result.get("res");
                            if (resultMode.length() > 0) {
                                String data = (String) result.get("data");
                                if (data != null) inputHandler.loadExpression(data, resultMode.equals("expr"), (Integer) result.get("edit"));
                            }
                        }
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public final void onBackPressed() {
        // Back first scrolls the keyboard toward its start. Once there, it leaves a non-normal
        // mode, then ends any preview, and finally exits unless the tap guard is active.
        if (!CalcContext.keyboardController.isScrolledToStart()) CalcContext.keyboardController.scrollKeyboard(1, true);
        else {
            if (CalcContext.getMode() != 0) {
                resetAndRestart();
            } else {
                if (selectedTheme != null) {
                    selectedTheme = null;
                    final Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                } else if (!CalcContext.keyboardController.isTapGuardActive()) finish();
            }
        }
    }

    @Override
    public final boolean onContextItemSelected(final MenuItem item) {
        // Ids above 1000 are this activity's menu items. Lower ids belong to the editor's own
        // context menu.
        if (item.getItemId() > 1000) return handleMenuItem(item.getItemId());
        else return inputHandler.onContextItemSelected(item);
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        addMenuItems(menu);
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        addMenuItems(menu);
        return true;
    }

    @Override
    protected final void onDestroy() {
        // Called here and in onPause, so the time is recorded whichever of the two runs last.
        StartupManager.saveLastCreatedTime();
        super.onDestroy();
    }

    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Keys go to the keyboard controller first. Anything it does not consume falls through to
        // the default handling.
        return mainLayoutController.handleVolumeKey(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        if (handleMenuItem(item.getItemId())) return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void onPause() {
        if (inputHandler != null) {
            SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
            inputHandler.saveState(editor);
            CalcContext.memoryRegister.saveTo(editor);
            editor.commit();
        }
        StartupManager.saveLastCreatedTime();
        super.onPause();
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // If CalcContext has lost its activity, it is initialised again and the screen recreated,
        // so the rest of the setup runs on a fresh instance.
        if (CalcContext.activity == null) {
            CalcContext.init(this);
            final Intent intent = getIntent();
            finish();
            startActivity(intent);
            return;
        }
        if (restartPending) {
            restartPending = false;
            final Intent intent = getIntent();
            finish();
            startActivity(intent);
            return;
        }
        // The licence dialog keeps reappearing on resume until consent is stored.
        if (!CalcContext.preferences.contains("license_consent")) showDialog(101);
        // Settings changed in SettingsActivity are applied once, and the map is cleared so a later
        // resume does not repeat them.
        if (SettingsActivity.changedPreferences != null && SettingsActivity.changedPreferences.size() > 0) {
            applySettings(SettingsActivity.changedPreferences);
            SettingsActivity.changedPreferences.clear();
        }
        if (inputHandler != null) {
            // Two deferred tasks, kinds 0 and 1, are posted on CalcContext's handler 50 ms and 60
            // ms after resume.
            CalcContext.getHandler().postDelayed(new DelayedTaskRunnable(this, 0), 50);
        }
        if (needsRefresh && CalcContext.keyboardController != null) {
            needsRefresh = false;
            CalcContext.keyboardController.showSecondKeyboardTutorial();
        }
        if (inputHandler != null) CalcContext.getHandler().postDelayed(new DelayedTaskRunnable(this, 1), 60);
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        // State is written before calling super, as the framework expects.
        if (inputHandler != null) inputHandler.saveState(outState);
        if (CalcContext.memoryRegister != null) CalcContext.memoryRegister.saveTo(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final boolean onSearchRequested() {
        final Intent intent;
        // Actions: 1 reset, 2 settings, 3 help, 4 time mode, 5 clear-all dialog, 6 scroll keyboard
        // back. For 4, if the toggle returns false the activity resets and restarts and the toggle
        // is called again.
        switch (searchButtonUsage) {
            case 0:
                // Do nothing
                break;
            case 1:
                resetAndRestart();
                break;
            case 2:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case 3:
                intent = new Intent(this, InfoActivity.class);
                startActivity(intent);
                break;
            case 4:
                if (!inputHandler.toggleTimeMode()) {
                    resetAndRestart();
                    inputHandler.toggleTimeMode();
                }
                break;
            case 5:
                showDialog(10);
                break;
            case 6:
                mainLayoutController.scrollKeyboard(-1, true);
                break;
        }
        // Only 0 reports the key as unhandled. Values above 6 do nothing but still return true.
        return searchButtonUsage != 0;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Startup dialogs and automatic expression cleanup run on every start, not just on
        // creation.
        StartupManager.showStartupDialogs(this);
        StartupManager.autoCleanExpression();
    }

    /**
     * Deletes every history row whose locked column is not 'true', then clears input and memory,
     * shows a toast and returns to mode 0. When restart is set, it also recreates the given
     * activity.
     */
    static void clearHistory(final MainActivity activity, final boolean restart) {
        // Remove all history entries that are not locked
        CalcContext.getDatabase().delete("history", "locked<>'true'", null);
        CalcContext.expressionEditor.clearInput();
        CalcContext.memoryRegister.clear();
        CalcContext.showToast(R.string.cleared);
        CalcContext.setMode(0);
        if (restart) {
            final Intent intent = activity.getIntent();
            activity.finish();
            activity.startActivity(intent);
        }
    }

}
