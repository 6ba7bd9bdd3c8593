/*
 * One dialog click handler whose kind picks the action. Kinds 0 and 3 set the startup flags that
 * turn off the square-root and degree/radian info dialogs. Kind 1 and any unlisted kind store the
 * clicked index in pendingDialogChoice. Kind 2 applies that stored index as the percent mode,
 * saves it as percent_method and recalculates the expression.
 */
package app.keypad;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.parse.ScientificEvaluator;
import calc.app.CalcContext;
import dialogs.StartupManager;

final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    @Override
    public final void onClick(DialogInterface d, final int which) {
        switch(kind) {
            case 0: 
                StartupManager.setFlag("state_sqrt_info_disabled");
                break;
            case 1: 
                KeyboardController.pendingDialogChoice = which;
                break;
            case 2:
                // This relies on a kind 1 listener having stored the choice first; commit writes
                // synchronously before the recalculation.
                ScientificEvaluator.percentMode = KeyboardController.pendingDialogChoice;
                final SharedPreferences.Editor e = CalcContext.preferences.edit();
                e.putString("percent_method", String.valueOf(ScientificEvaluator.percentMode)); 
                e.commit();
                CalcContext.expressionEditor.calculate();                
                break;
            case 3: 
                StartupManager.setFlag("state_deg_rad_info_disabled");
                break;
            default: KeyboardController.pendingDialogChoice = which;
        }
    }
    public DialogClickListener(final int _kind) {
        super();
        kind = _kind;
    }
}
