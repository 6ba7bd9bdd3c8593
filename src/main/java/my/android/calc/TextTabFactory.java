/*
 * Builds info-screen tab content: a scroll view holding one white, 16dp TextView with the fixed
 * history text and 20-pixel side padding. The tab id is ignored, so every tab it serves gets the
 * same text.
 */
package my.android.calc;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

// scrollable text tab
final class TextTabFactory implements TabHost.TabContentFactory {

	TextTabFactory(InfoActivity activity) {
		this.activity = activity;
	}

	final InfoActivity activity;

	@Override
	public final View createTabContent(String id) {
		ScrollView view = new ScrollView(this.activity);
		TextView text = new TextView(this.activity, null);
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
		text.setTextColor(Color.WHITE);
		text.setPadding(20, 0, 20, 0);
		text.setText(R.string.text_tab_history);
		view.addView(text);
		return view;
	}
}
