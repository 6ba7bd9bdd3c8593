/*
 * On confirm, saves the pending dialog choice plus one as the customizable_buttons preference. It
 * then restarts the activity with its own intent so that the new button layout is built. It does
 * nothing while the choice is still -1.
 */
package app.keypad;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import calc.app.CalcContext;

final class RestartClickListener implements DialogInterface.OnClickListener {
    final Activity activity;
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (KeyboardController.pendingDialogChoice == -1) {
            return;
        };
        final SharedPreferences.Editor e = CalcContext.preferences.edit();
        e.putString("customizable_buttons", String.valueOf(KeyboardController.pendingDialogChoice+1));
        e.commit();
        // The intent is read before finish so the relaunch repeats the original launch.
        Intent intent = activity.getIntent();
        activity.finish();
        activity.startActivity(intent);
    }
    RestartClickListener(final Activity _act) {
        super();
        activity = _act;
    }
    }
