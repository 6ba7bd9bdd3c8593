/*
 * Customizes how each history row's cursor columns appear in a SimpleCursorAdapter list, keyed by
 * the target view's id. Returning true tells the adapter the view is already set. Returning false
 * lets it apply the column text itself, so trimmed strings return true and short ones fall
 * through.
 */
package my.android.calc;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.LightingColorFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

final class HistoryViewBinder implements SimpleCursorAdapter.ViewBinder{


	HistoryViewBinder(HistoryActivity hostActivity, Activity activity) {
		this.history = hostActivity;
		this.activity = activity;
	}

	final HistoryActivity history;
	final Activity activity;
		
	@Override
	public final boolean setViewValue(View view, Cursor cursor, int colIndex) {
		switch(view.getId()){
			case R.id.comment:	// hide empty comment
				if(cursor.isNull(colIndex)){
					view.setVisibility(View.GONE);
				}
				else{
					// Comments longer than 90 characters are cut to 85 plus "...", so a 100-char
					// comment shows as 88 chars. Shorter ones return false for default binding.
					view.setVisibility(View.VISIBLE);
					// trim comment text
					if(cursor.getString(colIndex).length()>90){
						((TextView)view).setText(cursor.getString(colIndex).subSequence(0, 90-5)+"...");
						return true;
					}
				}
				return false;
			case R.id.locked:	// locked color adjust
				// The lock icon is shown only when the column string has four characters, as with
				// the "true" stored for locked records.
				view.setVisibility(cursor.getString(colIndex).length()==4? View.VISIBLE : View.GONE);
		        // The filter is built once and cached in a static field. Its color comes from a
		        // throwaway TextView styled as large text.
		        if(HistoryActivity.colorFilter==null){
		        	TextView textView = new TextView(this.activity);		// use dummy for easy select of color 
					textView.setTextAppearance(this.activity, android.R.style.TextAppearance_Large);
					HistoryActivity.colorFilter = new LightingColorFilter(0, textView.getTextColors().getDefaultColor());
		        }
		        ((ImageView)view).setColorFilter(HistoryActivity.colorFilter);
				break;
			case R.id.updated:	// format date
				String reformattedStr = HistoryActivity.formatDate((cursor.getString(colIndex)), true);
                ((TextView)view).setText(reformattedStr);
				return true;
			case R.id.result:
			case R.id.expression:
                if(view.getId()==R.id.result && this.history.realtimeResult){
                	// result aligned to the end
                	LinearLayout layout = (LinearLayout)view.getRootView().findViewById(R.id.result_line);
                	if(layout!=null){
                		layout.setGravity(Gravity.END);
                	}
                }
				// Results are cut at 75 chars and expressions at 250, but only when more than 5
				// over. A 78-char result stays whole, while an 81-char one becomes 75 chars plus
				// "...".
				int maxSize = view.getId()==R.id.result ? 75 : 250;
				if(cursor.getString(colIndex).length()>maxSize+5){
					((TextView)view).setText(cursor.getString(colIndex).subSequence(0, maxSize)+"...");
					return true;
				}
				return false;
			default:
				return false;
		}
		// Reached only by the locked case, whose break reports that the binder fully handled the
		// icon.
		return true;
	}
}
