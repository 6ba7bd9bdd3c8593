package my.android.calc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import calc.app.CalcContext;

/**
 * Opens the store page of the package in componentName, as the dialog listener of the same name
 * does.
 */
final class MarketClickListener implements Preference.OnPreferenceClickListener {

    final Activity activity;
    final ComponentName componentName;

    MarketClickListener(Activity activity, ComponentName componentName) {
        this.activity = activity;
        this.componentName = componentName;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + componentName.getPackageName())));
        } catch (Exception e) {
            CalcContext.showToast(R.string.market_problem);
        }
        return true;
    }
}
