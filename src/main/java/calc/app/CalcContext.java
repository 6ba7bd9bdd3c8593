package calc.app;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.TextView;
import android.widget.Toast;


import app.keypad.KeyboardController;
import dialogs.MarketClickListener;
import util.ExpressionHistory;

import java.util.Hashtable;

import my.android.calc.R;
import my.android.calc.RadixController;

/**
 * Shared state of the calculator screen, reachable from every class; init sets it up for the
 * main activity.
 */
public final class CalcContext {
    /**
     * Every field below stays null until init runs, and each then refers to the last activity
     * passed to init.
     */
    public static Activity activity;
    public static SharedPreferences preferences;
    public static ExpressionHistory history;
    public static InfoPaneView infoPane;
    public static MemoryRegister memoryRegister;
    public static ExpressionEditor expressionEditor;
    public static KeyboardController keyboardController;
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread, whichever
     * thread posts it.
     */
    private static Handler handler;
    private static SQLiteDatabase database;
    /** Normal (CalcFormatter) or radix (RadixController) mode; it outlives activity restarts. */
    private static CalcMode mode;

    /**
     * Runs right after setContentView. The database is null when it cannot be opened; the memory
     * register comes last because its constructor updates the info pane.
     */
    public static void init(Activity a) {
        activity = a;
        preferences = PreferenceManager.getDefaultSharedPreferences(a);
        handler = new Handler(Looper.getMainLooper());
        try {
            database = new HistoryDbHelper(a).getWritableDatabase();
        } catch (SQLiteException e) {
            database = null;
        }
        history = new ExpressionHistory();
        // Only the first init creates a mode. Later inits keep the static one, so a mode switched
        // by reset survives the activity restart.
        if (mode == null) mode = new CalcFormatter();
        // ExpressionHistory reads the mode through its own static field, so that field must be set
        // again on every change of mode.
        ExpressionHistory.calculator = mode;
        infoPane = new InfoPaneView(a);
        memoryRegister = new MemoryRegister();
    }

    /**
     * Switches between normal and radix mode; the caller restarts the activity to show it.
     */
    public static void reset() {
        // Only the radix mode is told through leave; a CalcFormatter is dropped without a call.
        if (mode instanceof RadixController) {
            mode.leave();
            mode = new CalcFormatter();
        } else mode = new RadixController();
        ExpressionHistory.calculator = mode;
    }

    /**
     * reset toggles rather than sets, so it runs only when the mode differs. Any m other than 0
     * selects radix mode.
     */
    public static void setMode(int m) {
        if (getMode() != m) reset();
    }

    /** 0 is normal mode, anything else radix mode. */
    public static int getMode() {
        return mode instanceof RadixController ? 1 : 0;
    }

    public static CalcMode currentMode() {
        return mode;
    }

    public static Handler getHandler() {
        return handler;
    }

    /**
     * Null when the history database could not be opened, so callers must check.
     */
    public static SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Before init, activity is null and this throws NullPointerException.
     */
    public static String getString(int id) {
        return activity.getString(id);
    }

    public static void showToast(int id) {
        showToast(getString(id));
    }

    public static void showToast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    public static void showError(int id) {
        showError(getString(id));
    }

    /**
     * Uses the long duration, so errors stay up longer than showToast messages.
     */
    public static void showError(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    public static ClipboardManager getClipboard() {
        return (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public static void share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, getString(R.string.menuitem_send)));
    }

    public static DisplayMetrics getDisplayMetrics() {
        return activity.getResources().getDisplayMetrics();
    }

    /** The key click sound, on the system stream, when touch sounds are on. */
    public static void playKeyFeedback(int feature) {
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEY_CLICK);
    }

    /** Shows the radix title, such as "HEX \u2192 BIN". */
    public static void setStatus(String text) {
        ((TextView) activity.findViewById(R.id.main_label)).setText(text);
    }

    public static void resetHint() {
    }

    /** This class reads no preference of its own. */
    public static void applyPreferences(Hashtable changed) {
    }

    public static void logEvent(int event) {
    }

    /**
     * Names the activity's own class as the component, and calls onClick with a null dialog and
     * item 0.
     */
    public static void openMarket(Activity a) {
        new MarketClickListener(new ComponentName(a, a.getClass()), a).onClick(null, 0);
    }

    public static void sendEmail(Activity a) {
        // A bare "mailto:" leaves the recipient to the user. The subject is the app label.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).putExtra(Intent.EXTRA_SUBJECT, a.getString(R.string.mainactivity_label));
        a.startActivity(Intent.createChooser(intent, a.getString(R.string.menuitem_send)));
    }
}
