/*
 * Shows two history tabs, both hosting HistoryActivity: one with action "history" and one with
 * "locked". The map sharedExtras is put under "hash" into both tab intents and into the result
 * intent. Menu creation, preparation and item handling are passed to the HistoryActivity entry in
 * HistoryActivity.instances that matches the current tab index. The selected tab is saved to
 * private preferences on pause and restored, limited to 0..1, in onCreate.
 */
package my.android.calc;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Objects;

import calc.app.CalcContext;
import dialogs.StartupManager;
import my.android.calc.view.helper.TabWithSwipeActivity;

public class HistoryParentActivity extends TabWithSwipeActivity {
	/**
	 * Keys "refresh", "res" and "edit" get their starting values in onCreate, before the map goes
	 * into the tab intents and the result.
	 */
	private HashMap<String, Object> sharedExtras = new HashMap<String, Object>();

	private TabHost tabHost;

	private static void addTabWithIntent(
		TabHost targetTabHost,
		String targetTabTitle,
		Intent intent) {
		// The tab view is inflated with no parent, and the title doubles as the tab spec tag.
		View tabView = LayoutInflater.from(targetTabHost.getContext()).inflate(R.layout.tab, null);
		((TextView) tabView.findViewById(R.id.tabText)).setText(targetTabTitle);
		targetTabHost.addTab(
			targetTabHost.newTabSpec(targetTabTitle).setIndicator(tabView).setContent(intent));
	}

	@Override
	public final void switchTab(final int delta) {
		// Only the two tabs 0 and 1 exist, so from tab 1 a delta of +1 gives 2 and nothing
		// changes.
		final int tab = tabHost.getCurrentTab() + delta;
		if (tab >= 0 && tab <= 1)
			tabHost.setCurrentTab(tab);
	}

	@Override
	protected final void onChildTitleChanged(final Activity childActivity, final CharSequence newTitle) {
		setTitle(newTitle);
	}

	@Override
	public final void onCreate(final Bundle state) {
		super.onCreate(state);
		// Without CalcContext.activity the activity closes at once, before any tabs or result are
		// set up.
		if (CalcContext.activity == null) {
			finish();
			return;
		}
		
		ActionBar actionBar = getActionBar();
		Objects.requireNonNull(actionBar);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		sharedExtras.put("refresh", 0);
		sharedExtras.put("res", "");
		sharedExtras.put("edit", 0);

		tabHost = getTabHost();
		tabHost.setKeepScreenOn(MainActivity.keepScreenOn);
		tabHost.setBackgroundColor(getResources().getColor(R.color.theme_dark_tab_content_bg));

		{
			Intent intent = new Intent(this, HistoryActivity.class);
			intent.setAction("history");
			intent.putExtra("hash", sharedExtras);
			addTabWithIntent(tabHost, CalcContext.getString (R.string.history_tab_history), intent);
		}
		{
			Intent intent = new Intent(this, HistoryActivity.class);
			intent.setAction("locked");
			intent.putExtra("hash", sharedExtras);
			addTabWithIntent(tabHost, CalcContext.getString (R.string.history_tab_locked), intent);
		}
		{
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			// A stored index outside 0..1 falls back to the first tab, for example a stored 5
			// becomes 0.
			int tab = prefs.getInt("current_history_tab", 0);
			if (tab < 0 || tab > 1)
				tab = 0;
			tabHost.setCurrentTab(tab);
		}
		{
			// The result is set once, up front, so the caller gets RESULT_OK with the map under
			// "hash".
			Intent data = new Intent();
			data.putExtra("hash", sharedExtras);
			setResult(RESULT_OK, data);
		}
	}

	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		// Indexing by the current tab assumes HistoryActivity.instances holds an entry at each tab
		// index.
		return HistoryActivity.instances[tabHost.getCurrentTab()].onCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			// Home (up) closes the screen without passing the item to a tab.
			return false;
		} else {
			return HistoryActivity.instances[tabHost.getCurrentTab()].onOptionsItemSelected(item);
		}
	}

	@Override
	protected final void onPause() {
		super.onPause();
		// commit() writes synchronously, so onCreate can read the saved index on the next launch.
		StartupManager.suppressAutoClean();
		{ // save the current tab
			SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
			editor.putInt("current_history_tab", tabHost.getCurrentTab());
			editor.commit();
		}
	}

	@Override
	public final boolean onPrepareOptionsMenu(final Menu menu) {
		return HistoryActivity.instances[tabHost.getCurrentTab()].onPrepareOptionsMenu(menu);
	}
}
