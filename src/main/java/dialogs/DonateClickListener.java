package dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a donation page in the browser; the choice of page follows the locale check in
 * StartupManager.
 */
public final class DonateClickListener implements DialogInterface.OnClickListener {

    final boolean useBoosty;
    final Activity activity;

    public DonateClickListener(Activity activity, boolean useBoosty) {
        this.useBoosty = useBoosty;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        // Unlike the market listeners, this call has no try, so a missing browser is not handled
        // here.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(useBoosty ? "https://boosty.to/sample-user/donate" : "https://www.buymeacoffee.com/sample-user"));
        activity.startActivity(intent);
    }
}
