/*
 * Starts the app with the launch intent the package manager builds and prints a text snapshot of
 * the main screen instead of asserting anything. The snapshot covers every listed text view that
 * exists and is visible, the key names of both keyboards, and the message of an alert dialog if
 * one is still showing. printKeys walks each keyboard's view tree depth-first to build a line of
 * key names.
 */
package my.android.calc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of a start: Robolectric creates CalcApplication from the manifest, then this
 * launches the launcher activity through its intent and prints what the main screen shows.
 * Run with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("my.android.calc");
        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        System.out.println("Started " + activity.getClass().getName() + " in " + activity.getApplication().getClass().getName());
        // Views that are missing or not visible are skipped. Each printed line starts with the
        // resource entry name of the view's id.
        for (int id : new int[]{R.id.main_label, R.id.input, R.id.result, R.id.mem, R.id.infopane_unit,
                R.id.infopane_mem, R.id.infopane_ans, R.id.res_disp, R.id.input_label}) {
            TextView view = activity.findViewById(id);
            if (view != null && view.getVisibility() == View.VISIBLE)
                System.out.println(activity.getResources().getResourceEntryName(id) + ": " + view.getText());
        }
        StringBuilder keys = new StringBuilder();
        printKeys(activity.findViewById(R.id.keyboard_primary), keys);
        System.out.println("Keys:" + keys);
        keys.setLength(0);
        printKeys(activity.findViewById(R.id.keyboard_secondary), keys);
        System.out.println("Second keyboard:" + keys);
        // A message is printed only for an AlertDialog that is still showing; a dismissed one is
        // ignored.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing())
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    /**
     * Appends each MyButton's model name, or "?" when it has no model. A group whose first child
     * is a key gets " |" after its children, marking the end of a row. Any other non-null view
     * prints as "[del]".
     */
    private static void printKeys(View view, StringBuilder out) {
        if (view instanceof MyButton) {
            MyButton key = (MyButton) view;
            out.append(' ').append(key.buttonModel == null ? "?" : key.buttonModel.getName());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printKeys(group.getChildAt(i), out);
            if (group.getChildAt(0) instanceof MyButton) out.append(" |");
        } else if (view != null) out.append(" [del]");
    }
}
