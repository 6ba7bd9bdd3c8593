/*
 * Shows three tabs: help and FAQ pages built by WebTabFactory with indices 0 and 1, and a changes
 * tab built by TextTabFactory. buildHelpUrl turns a page name into an asset URL, preferring a
 * folder for the device language and country. Intent data "email" sends mail and closes without
 * building tabs, and "changelog" opens the changes tab. The last selected tab is kept in a static
 * field, not in preferences.
 */
package my.android.calc;

import android.app.ActionBar;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

import calc.app.CalcContext;
import dialogs.StartupManager;
import my.android.calc.view.helper.TabWithSwipeActivity;

public class InfoActivity extends TabWithSwipeActivity {
	/**
	 * Static, so it lasts only as long as the process and is shared by every InfoActivity
	 * instance.
	 */
	private static int lastTab = 0;
	private TabHost tabHost;
	
	static String buildHelpUrl (
		final String pageName) {
		final String language = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		if (country == null) {
			country = "";
		}

		String filePath;
		AssetManager assets;
		{ // open the html file from the specific language and country
			filePath = "html-" + language + "-r" + country + "/" + pageName;
			assets = CalcContext.activity.getResources().getAssets();
			try {
				// Opening and closing the asset only tests that it exists. An IOException moves on
				// to the next, less specific folder.
				assets.open(filePath).close();
				return "file:///android_asset/" + filePath;
			} catch(final IOException e) {
				;
			}
		}
		{ // try only the specific language
			filePath = "html-" + language + "/" + pageName;
			try {
				assets.open(filePath).close();
				return "file:///android_asset/" + filePath;
			} catch(final IOException e) {
				;
			}
		}
		// The default folder is returned without checking that the page exists.
		return "file:///android_asset/html/".concat(pageName);
	}
	
	private static void addTabWithFactory(
		TabHost targetTabHost,
		String targetTabTitle,
		TabHost.TabContentFactory factory) {
		View tabView = LayoutInflater.from(targetTabHost.getContext()).inflate(R.layout.tab, null);
		((TextView)tabView.findViewById(R.id.tabText)).setText(targetTabTitle);
		targetTabHost.addTab(targetTabHost.newTabSpec(targetTabTitle).setIndicator(tabView).setContent(factory));
	}
	
	@Override
	public final void switchTab(final int delta) {
		final int tab = tabHost.getCurrentTab() + delta;
		// Tabs 0 to 2 exist, so a swipe past either end is ignored.
		if (tab >= 0 && tab <= 2)
			tabHost.setCurrentTab(tab);
	}

	@Override
	public final void onCreate(final Bundle state) {
		super.onCreate(state);
		
		ActionBar actionBar = getActionBar();
		Objects.requireNonNull(actionBar);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		setTitle(R.string.mainactivity_label);
		
		{
			// An "email" request returns before the tab host is fetched or tabs are added.
			if (getIntent().getDataString() != null &&
				getIntent().getDataString().equals("email")) {
				CalcContext.sendEmail(this);
				finish();
				return;
			}
		}
		
		tabHost = getTabHost();
		final int tabContentBackColor =
			getResources().getColor(R.color.theme_dark_tab_content_bg);

		tabHost.setBackgroundColor(tabContentBackColor);

		addTabWithFactory(tabHost, CalcContext.getString (R.string.info_help),
			new WebTabFactory(this, tabContentBackColor, 0));
		addTabWithFactory(tabHost, CalcContext.getString (R.string.info_faq),
			new WebTabFactory(this, tabContentBackColor, 1));
		addTabWithFactory(tabHost, CalcContext.getString (R.string.info_changes),
			new TextTabFactory(this));
		
		// Restores the tab chosen in an earlier InfoActivity during this process, or tab 0 on the
		// first launch.
		tabHost.setCurrentTab(lastTab); // focus the last selected tab
		
		if (getIntent().getDataString() != null &&
			getIntent().getDataString().equals("changelog")) {
			// A "changelog" request overrides the restored tab.
			tabHost.setCurrentTab(2); // focus the Changes tab
		}
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return false;
	}
	
	@Override
	protected final void onPause() {
		// Saved before super.onPause() so the next onCreate can select it.
		lastTab = tabHost.getCurrentTab(); // save the last selected tab
		StartupManager.suppressAutoClean();
		super.onPause();
	}
}
