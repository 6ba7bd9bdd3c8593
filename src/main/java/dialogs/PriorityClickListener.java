/*
 * Records the index of the chosen single-choice item as the pending operations priority.
 */
package dialogs;

import android.content.DialogInterface;

final class PriorityClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        StartupManager.operationsPriority = which;
    }
}
