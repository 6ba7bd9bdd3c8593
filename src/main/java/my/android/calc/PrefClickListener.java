package my.android.calc;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import dialogs.DonateClickListener;

/**
 * Kind 0 shows the pro dialog, 1 opens the homepage, 2 and 3 open the coffee and Boosty donation
 * pages that the donate dialog opens.
 */
final class PrefClickListener implements Preference.OnPreferenceClickListener {

    final int kind;
    final SettingsActivity activity;

    PrefClickListener(SettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch (this.kind) {
            case 0:
                this.activity.showDialog(12);
                break;
            case 1:
                try {
                    this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.activity.getString(R.string.web))));
                } catch (Exception e) {
                    // No handler for this intent on this phone
                }
                break;
            // Every kind other than 0 and 1 lands here; only kind 3 passes true.
            default:
                new DonateClickListener(this.activity, this.kind == 3).onClick(null, 0);
        }
        // Always true, so the click counts as handled even when no browser was found.
        return true;
    }
}
