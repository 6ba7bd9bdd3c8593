package my.android.calc;

import android.app.Activity;
import android.content.ComponentName;
import android.preference.Preference;

/**
 * Opens the store page of the package in componentName through the dialog listener of the same
 * name.
 */
final class MarketClickListener implements Preference.OnPreferenceClickListener {

    final Activity activity;
    final ComponentName componentName;

    /**
     * The argument order is the reverse of the wrapped listener's, which takes the component
     * first.
     */
    MarketClickListener(Activity activity, ComponentName componentName) {
        this.activity = activity;
        this.componentName = componentName;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        new dialogs.MarketClickListener(componentName, activity).onClick(null, 0);
        // True marks the click as handled.
        return true;
    }
}
