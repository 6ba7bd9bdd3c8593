/*
 * Runs startup logic: first-install setup, settings migration after an update, yearly and
 * half-yearly reminders, and clearing of a stale expression. It also builds the dialogs these
 * show, by numeric id. The version name and code live in the activity's private preferences, and
 * every other value goes to CalcContext.preferences. showStartupDialogs only asks the activity to
 * show ids; createDialog and createProDialog build the dialogs, and their button listeners write
 * the chosen settings back.
 */
package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

import my.android.calc.MainActivity;
import my.android.calc.MyButton;
import my.android.calc.R;

import calc.app.CalcContext;
import calc.app.ExpressionEditor;

public final class StartupManager {
    /**
     * Set by suppressAutoClean and cleared by the next autoCleanExpression call, so a suppression
     * covers one call only.
     */
    private static boolean autoCleanSkipped;
    /**
     * Reset to 0 when the priority dialog is built, updated by PriorityClickListener and read by
     * MenuActionListener kind 3.
     */
    static int operationsPriority;
    /**
     * Being static, it limits the reminder checks to once per process rather than once per
     * activity creation.
     */
    private static boolean checkedDates;


    public static void setFlag(String flagName) {
        final SharedPreferences.Editor ed = CalcContext.preferences.edit();
        ed.putBoolean(flagName, true);
        ed.commit();
    }

    /**
     * Records the installed version name and code so the next start can detect an update. A failed
     * lookup stores code 0, which makes every migration step run on the next version change.
     */
    private static void saveVersionInfo(Activity activity) {
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        final SharedPreferences.Editor ed = prefs.edit();
        ed.putString("ver", getAppVersionName(activity));
        int verCode = 0;
        try {
            final ComponentName cn = new ComponentName(activity, MainActivity.class);
            verCode = activity.getPackageManager().getPackageInfo(cn.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        ed.putInt("ver_code", verCode);
        ed.commit();
    }

    public static void saveLastCreatedTime() {
        final SharedPreferences.Editor ed = CalcContext.preferences.edit();

        ed.putLong("time_last_created_main_activity", System.currentTimeMillis());
        ed.commit();
    }

    /**
     * Clears the expression when the main activity was last created longer ago than the configured
     * number of minutes, then records now as the new creation time.
     */
    public static void autoCleanExpression() {
        SharedPreferences prefs = CalcContext.preferences;
        if (prefs == null) {
            return;
        }

        final long lastCreatedTime = prefs.getLong("time_last_created_main_activity", 0);
        final long nowTime = System.currentTimeMillis();

        final SharedPreferences.Editor ed = CalcContext.preferences.edit();
        if (ed == null) return;
        // The new time is saved before the check, so the comparison uses the previous value read
        // above.
        ed.putLong("time_last_created_main_activity", nowTime);
        ed.commit();

        // A suppressed call only clears the flag, and so does a call with the setting absent.
        if (CalcContext.preferences.contains("expression_auto_clean") && !autoCleanSkipped) {
            int minutes = Integer.parseInt(CalcContext.preferences.getString("expression_auto_clean", "30"));
            // Example: the default "30" gives 1,800,000 ms, while "0" gives 0 and turns cleaning
            // off through the check below.
            long intervalClearMs = minutes * 60000;

            // Cleaning happens only if more than the interval has passed since the saved time;
            // with no saved time (0), any positive interval qualifies.
            if ((intervalClearMs > 0) && ((nowTime - intervalClearMs) > lastCreatedTime)) {
                ExpressionEditor editor = CalcContext.expressionEditor;
                if (editor != null) {
                    editor.recordMemory(false);
                    CalcContext.expressionEditor.clearInput();
                }
            }
        } else
            autoCleanSkipped = false;
    }

    /**
     * Chooses between first-install setup and update handling, then checks the two reminder
     * deadlines once per process.
     */
    public static void showStartupDialogs(Activity activity) {
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) return;

        String newVersion;

        // First install means no saved version name and no installation time. An install that has
        // an installation time but lost its version entry goes to the update branch instead.
        if (!prefs.contains("ver") && CalcContext.preferences != null && !CalcContext.preferences.contains("time_installation")) {
            final SharedPreferences.Editor ed = CalcContext.preferences.edit();
            final Calendar calendar = Calendar.getInstance();

            ed.putLong("time_installation", calendar.getTimeInMillis());
            MainActivity.needsRefresh = true; // onResume then shows the second-keyboard tutorial

            // Separators follow the device locale. A comma decimal separator makes the comma the
            // fraction separator and puts "." into grouping slot 2; otherwise, a comma grouping
            // separator selects grouping option 2.
            if (DecimalFormatSymbols.getInstance().getDecimalSeparator() == ',') {
                ed.putString("fraction_part_separator", ",");
                ExpressionEditor.fractionSeparator = ',';

                ExpressionEditor.groupingSeparators[2] = ".";
            } else {
                if (DecimalFormatSymbols.getInstance().getGroupingSeparator() == ',') {
                    ed.putString("digit_grouping_separator", "2");
                    ExpressionEditor.groupingSeparatorIndex = 2;
                }
            }

            ed.commit();

            // Dialog 17 asks for the operations priority and dialog 0 is the welcome; createDialog
            // builds both.
            activity.showDialog(17);
            activity.showDialog(0);
            // Saving the version name makes later starts skip this branch.
            saveVersionInfo(activity);
        } else {
            newVersion = getAppVersionName(activity);
            final String oldVersion = prefs.getString("ver", "");

            // Any change of version name counts as an update. The migrations below compare the
            // stored version code against rising thresholds, so an install from before all of them
            // runs every step in order.
            if (!oldVersion.equals(newVersion)) {
                final int verCode = prefs.getInt("ver_code", 0);
                String lineCount;
                if (verCode < 20) {
                    final SharedPreferences.Editor ed = CalcContext.preferences.edit();
                    ed.remove("search_button_usage");
                    ed.remove("INFO_radix_info");
                    ed.remove("show_info_panel");
                    ed.commit();
                }
                if (verCode < 10309) {
                    // Example: a multiline flag of true, or none at all, becomes a five-line
                    // limit, and false becomes one line.
                    lineCount = CalcContext.preferences.getBoolean("allow_multiline", true) ? "5" : "1";

                    final SharedPreferences.Editor ed = CalcContext.preferences.edit();

                    ed.remove("allow_multiline");
                    ed.putString("allow_count_lines", lineCount);

                    ed.putBoolean("percent_method_asked", true);
                    ed.commit();

                    CalcContext.expressionEditor.applyPreferences(null);
                }
                if (verCode < 10313) {
                    // The old boolean becomes the same "1"/"0" string that MenuActionListener kind
                    // 3 writes.
                    boolean useOperationsPriority = CalcContext.preferences.getBoolean("use_operations_priority", true);
                    final SharedPreferences.Editor ed = CalcContext.preferences.edit();
                    ed.remove("use_operations_priority");
                    ed.putString("operations_priority", useOperationsPriority ? "1" : "0");
                    ed.commit();

                    CalcContext.expressionEditor.applyPreferences(null);
                }
                if (verCode < 10322) {
                    final SharedPreferences.Editor ed = CalcContext.preferences.edit();
                    // The long-press marking flag becomes the upper-label option, and a stored
                    // three-line limit is raised to five.
                    boolean showLongpressMarking = CalcContext.preferences.getBoolean("show_longpress_marking", true);

                    ed.remove("show_longpress_marking");
                    ed.putString("show_buttons_upper_labels", showLongpressMarking ? "1" : "0");
                    MyButton.hideSecondaryLabels = false;

                    if ("3".equals(CalcContext.preferences.getString("allow_count_lines", "nothing")))
                        ed.putString("allow_count_lines", "5");

                    ed.commit();

                    CalcContext.expressionEditor.applyPreferences(null);
                }

                // Dialog 2 shows the update news with a donation button.
                activity.showDialog(2);

                // 31,104,000,000 ms is 360 days and 15,552,000,000 ms below is 180 days; every
                // update pushes both deadlines forward again.
                final long destTime = System.currentTimeMillis() + 31104000000L; //month*12
                saveTime("time_to_check_new_version", destTime);
                saveTime("time_to_propose_pro_version", System.currentTimeMillis() + 15552000000L); //month*6
                saveVersionInfo(activity);
            }
        }

        if (!checkedDates) {
            checkedDates = true;

            // A deadline of 0 means it was never scheduled. On first install it is set here
            // without any dialog, while a past positive deadline shows the reminder and
            // reschedules it.
            long savedInstant = loadTime("time_to_check_new_version");
            if (savedInstant <= System.currentTimeMillis()) {
                if (savedInstant > 0) activity.showDialog(103);
                final long destTime = System.currentTimeMillis() + 31104000000L; //month*12
                saveTime("time_to_check_new_version", destTime);
            }

            savedInstant = loadTime("time_to_propose_pro_version");
            if (savedInstant <= System.currentTimeMillis()) {
                if (savedInstant > 0) activity.showDialog(12);
                saveTime("time_to_propose_pro_version", System.currentTimeMillis() + 15552000000L); //month*6
            }
        }
    }

    /**
     * Stores an epoch-millisecond deadline under the given key; loadTime reads it back.
     */
    public static void saveTime(String id, long value) {
        final SharedPreferences.Editor ed = CalcContext.preferences.edit();
        ed.putLong("" + id, value);
        ed.commit();
    }

    /**
     * Builds the two pro-version dialogs, ids 12 and 14, as non-cancelable dialogs; any other id
     * yields null.
     */
    public static AlertDialog createProDialog(Activity activity, int id) {
        AlertDialog.Builder builder;
        switch (id) {
            case 12:
                // Its buy button opens the pro market page through MenuActionListener kind 0.
                builder = new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.dialog_pro_version_title).
                                setMessage(R.string.message_news_pro)
                        .setNegativeButton(R.string.menuitem_buy, new MenuActionListener(0, activity))
                        .setPositiveButton(R.string.close, null);
                break;

            case 14:
                // Its details button shows dialog 12 through MenuActionListener kind 1.
                builder = new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.dialog_pro_version_title)
                        .setMessage(R.string.message_pro_version_only)
                        .setNegativeButton(R.string.close, null)
                        .setPositiveButton(R.string.button_details, new MenuActionListener(1, activity));
                break;

            default:
                return null;
        }
        return builder.setCancelable(false).create();
    }


    public static AlertDialog createDialog(Activity activity, int id) {
        AlertDialog.Builder builder;
        // The locale language picks both the button label and the page for dialog 2.
        final boolean isRussian = Locale.getDefault().getLanguage().equals("ru");

        switch (id) {
            case 0:
                builder = new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.dialog_welcome_title)
                        .setMessage(R.string.text_dialog_welcome).setPositiveButton("OK", null)
                        .setNegativeButton(R.string.menuitem_help, new MenuActionListener(2, activity));
                break;

            case 2:
                builder = new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(activity.getResources().getString(R.string.version_label) + " " + getAppVersionName(activity))
                        .setMessage(R.string.text_news_when_just_updated)
                        .setNegativeButton(R.string.button_later, null)
                        .setPositiveButton(isRussian ? R.string.button_boosty : R.string.button_coffee,
                                new DonateClickListener(activity, isRussian));
                break;

            case 17:
                // Resetting here keeps the preselected item in step with the stored index each
                // time the dialog is built.
                operationsPriority = 0;
                // Save runs MenuActionListener kind 3 with the index last set by
                // PriorityClickListener, and the back key cannot dismiss the dialog.
                builder = new AlertDialog.Builder(activity)
                        .setTitle(R.string.title_operations_priority)
                        .setCancelable(false)
                        .setPositiveButton(R.string.save, new MenuActionListener(3, activity))
                        .setSingleChoiceItems(R.array.entries_operations_priority, operationsPriority, new PriorityClickListener())
                        .setCancelable(false);
                break;

            case 103:
                // The component only supplies this app's package name for the market link.
                final ComponentName cn = new ComponentName(activity, MainActivity.class);

                builder = new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.dialog_check_new_version_title)
                        .setMessage(R.string.dialog_check_new_version_body)
                        .setPositiveButton(R.string.button_market, new MarketClickListener(cn, activity))
                        .setNegativeButton(R.string.close, null);
                break;

            default:
                return null;
        }

        return builder.create();
    }


    /**
     * Returns 0 when nothing is stored, which showStartupDialogs treats as not yet scheduled.
     */
    public static long loadTime(String id) {
        return CalcContext.preferences.getLong(id + "", 0);
    }

    /**
     * Falls back to "-" when the lookup fails, and that string is then stored and compared as the
     * version.
     */
    public static String getAppVersionName(Context context) {
        try {
            ComponentName cn = new ComponentName(context, MainActivity.class);
            return context.getPackageManager().getPackageInfo(cn.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return "-";
    }

    /**
     * Makes the next autoCleanExpression call leave the expression alone.
     */
    public static void suppressAutoClean() {
        autoCleanSkipped = true;
    }

}
