/*
 * Opens one of two fixed donation pages through an ACTION_VIEW intent when a dialog button is
 * pressed, with the page chosen by a flag given at construction.
 */
package dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import my.android.calc.R;

import calc.app.CalcContext;

public final class DonateClickListener implements DialogInterface.OnClickListener {

    final boolean useBoosty;
    final Activity activity;

    public DonateClickListener(Activity activity, boolean useBoosty) {
        this.useBoosty = useBoosty;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // As in the market listeners, a missing browser shows a message instead of a crash.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(useBoosty ? "https://boosty.to/sample-user/donate" : "https://www.buymeacoffee.com/sample-user"));
            activity.startActivity(intent);
        } catch (Exception e) {
            CalcContext.showToast(R.string.unexpected_problem);
        }
    }
}
