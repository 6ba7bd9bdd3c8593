/*
 * Sends the user to the market details page for the package of the given component when a dialog
 * button is pressed. If starting the intent throws, a market-problem toast is shown instead.
 */
package dialogs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import my.android.calc.R;

import calc.app.CalcContext;

public final class MarketClickListener implements DialogInterface.OnClickListener {

    final ComponentName componentName;
    final Activity activity;

    public MarketClickListener(ComponentName componentName, Activity activity) {
        this.componentName = componentName;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + componentName.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception e) {
            CalcContext.showToast(R.string.market_problem);
        }
    }
}
