/*
 * Empties the bound EditText when any view using this listener is clicked, clearing its editable
 * text in place.
 */
package my.android.calc;

import android.view.View;
import android.widget.EditText;

// clear comment listener
final class ClearTextListener implements View.OnClickListener {

	ClearTextListener(EditText field) {
		this.field = field;
	}

	final EditText field;

	@Override
	public final void onClick(View v) {
		this.field.getText().clear();
	}
}
