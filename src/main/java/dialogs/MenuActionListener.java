/*
 * Runs one of several dialog-button actions, chosen by an integer kind given at construction, and
 * casts the untyped target to what that kind needs. Kinds 0 to 3 expect an Activity. Any other
 * kind expects a MenuActionListener whose own target is the Activity, which lets the alert raised
 * by kind 3 reach the activity it restarts.
 */
package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import my.android.calc.InfoActivity;
import my.android.calc.MainActivity;
import my.android.calc.R;

import calc.app.CalcContext;

final class MenuActionListener implements DialogInterface.OnClickListener {

    /**
     * Holds an Activity for kinds 0 to 3 and a MenuActionListener for any other kind; the wrong
     * type throws ClassCastException on click.
     */
    final Object target;
    public final int kind;

    MenuActionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=my.android.procalc"));
                    ((Activity) target).startActivity(intent);
                } catch (Exception e) {
                    CalcContext.showToast(R.string.market_problem);
                }
                break;
            case 1:
                ((Activity) target).showDialog(12);
                break;
            case 2:
                Activity activity = ((Activity) target);
                activity.startActivity(new Intent(activity, InfoActivity.class));
                break;

            case 3:
                SharedPreferences.Editor ed = CalcContext.preferences.edit();
                // The stored value is the inverse of the selected index: choosing item 0 saves
                // "1", and choosing item 1 saves "0".
                ed.putString("operations_priority", String.valueOf(StartupManager.operationsPriority == 0 ? 1 : 0));
                ed.commit();

                // When item 1 was chosen, the alert's OK button restarts the activity through kind
                // 4; otherwise the open editor, if any, re-reads preferences in place.
                if (StartupManager.operationsPriority == 1) {
                    new AlertDialog.Builder((Activity) target)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.dialog_you_know_title)
                            .setMessage(R.string.message_oper_priority_disabled)
                            .setNegativeButton("OK", new MenuActionListener(4, this))
                            .setCancelable(false)
                            .show();
                } else if (CalcContext.expressionEditor != null) {
                    CalcContext.expressionEditor.applyPreferences(null);
                }
                break;

            default:
                // target is the listener of case 3; restart the activity it holds
                MainActivity.isRestarting = true;
                MenuActionListener saveListener = (MenuActionListener) target;
                // The activity's current intent is reused so the same activity is started again
                // after finish.
                Intent intent = ((Activity) saveListener.target).getIntent();
                ((Activity) saveListener.target).finish();
                ((Activity) saveListener.target).startActivity(intent);
                break;
        }
    }
}
