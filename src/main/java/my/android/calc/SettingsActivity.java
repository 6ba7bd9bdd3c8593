/*
 * Shows one of several preference screens, chosen by the launching intent's data string, and keeps
 * each summary in step with its value. onPreferenceChange can veto certain values with dialog 14.
 * It then marks the key in a static table, updates dependent options and rewrites the summary.
 * initPreferenceSummaries does the same setup once at creation for every leaf preference,
 * recursing into groups.
 */
package my.android.calc;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.widget.ListView;

import java.util.Hashtable;
import java.util.Objects;

import dialogs.StartupManager;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener{

	/**
	 * Keys changed on this screen, each mapped to TRUE. It is cleared in every onCreate and, being
	 * static, outlives the activity instance.
	 */
	public static Hashtable changedPreferences = new Hashtable();
	
	
	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		// Vetoes themes whose value ends in *, and limits above 5 lines, 50 history records or
		// radix size 48. Returning false leaves the stored value unchanged.
		if((preference.getKey().equals("ui_theme") && ((String)newValue).endsWith("*")) 
		|| (preference.getKey().equals("allow_count_lines") && Integer.parseInt((String)newValue)>5)
		|| (preference.getKey().equals("history_number_limit") && Integer.parseInt((String)newValue)>50)
		|| (preference.getKey().equals("radix_num_size") && Integer.parseInt((String)newValue)>48)
		){
			this.showDialog(14);
			return false;
	 	}
		
		// message for disable operations priority 
		if(preference.getKey().equals("operations_priority") && newValue.toString().equals("0")){
			// Setting priority to 0 only shows a notice; the change still goes ahead.
			AlertDialog.Builder builder = new AlertDialog.Builder(this).
							setIcon(android.R.drawable.ic_dialog_alert).
							setTitle(R.string.dialog_you_know_title).
							setMessage(R.string.message_oper_priority_disabled).
							setNegativeButton("OK", null).
							setCancelable(false);
			builder.show();
		}
	 	
		// Recorded before any list lookup, so every accepted change is marked even when no summary
		// is written.
		changedPreferences.put(preference.getKey(), Boolean.TRUE);

		if(preference instanceof ListPreference) {
			// For list preferences, look up the correct display value in
			// the preference's 'entries' list.
			ListPreference listPreference = (ListPreference)preference;
			// The chosen value's index gives the entry text for the summary and drives dependent
			// enabling, where index 0 disables the dependent.
			int index = listPreference.findIndexOfValue((String)newValue);

			// Set the summary to reflect the new value.
			newValue = listPreference.getEntries()[index];
			
			this.updateDependentPreference(preference, index);
			
		}else if(!(preference instanceof EditTextPreference))
			return true;
		
		 // Set the summary to reflect the new value.
    	SettingsActivity.setSummarySafely(preference, newValue.toString());
    	// Reached only by list and edit-text preferences. Other kinds returned true earlier with
    	// their summary untouched.
    	return true;
	}
	
	@Override
	public final boolean onPreferenceClick(Preference preference) {
		// The theme entry reloads the theme setting and closes settings. Both paths return false,
		// so the click is never reported as consumed.
		if("ui_theme".equals(preference.getKey())){
				MainActivity.loadThemeSetting(this);
		 		this.finish();
		 		return false;
    	}

		if(preference instanceof ListPreference){
			ListView listView = ((AlertDialog)((ListPreference)preference).getDialog()).getListView();
			int pos = listView.getSelectedItemPosition();
			listView.setSelection(0);
			listView.setSelection(pos);
		}
		return false;
	}
	
	/**
	 * Enables a dependent preference only when the controlling list is not on its first entry. The
	 * real-time result panel gates memory display, the line count gates font autotuning, and the
	 * digit separator gates the grouping method.
	 */
	private final void updateDependentPreference(Preference preference, int index){
		if(preference.getKey().equals("realtime_result_panel")){
			Preference dependent = this.findPreference("allow_mem_show");
    		dependent.setEnabled(index!=0);
		}
		else if(preference.getKey().equals("allow_count_lines")){
			Preference dependent = this.findPreference("fontsize_autotuning");
    		dependent.setEnabled(index!=0);
		}
		else if(preference.getKey().equals("digit_grouping_separator")){
			Preference dependent = this.findPreference("digit_grouping_method");
    		dependent.setEnabled(index!=0);
		}
	}
	
	// falls back to escaped or replaced '%' when the summary text is rejected
	private static void setSummarySafely(Preference preference, String value) {
		// getSummary is read back right after each setSummary so that a failure from a stray %
		// surfaces inside the try. On failure, % is first doubled, then replaced by P.
		try {
	    	preference.setSummary(value);
	    	preference.getSummary();
	    }
	    catch(Exception e) {
	    	try {
	    		preference.setSummary(value.replace("%", "%%"));
	    		preference.getSummary();
	    	}
	    	catch(Exception e2) {
	    		preference.setSummary(value.replace("%", "P"));
	    	}
	    }
    }

	/**
	 * Recursive, so preferences inside categories and nested screens are handled. Groups
	 * themselves get no summary or listener.
	 */
	private void initPreferenceSummaries(PreferenceGroup group) {

		int preferenceCount = group.getPreferenceCount();
		for (int index = 0; index < preferenceCount; index++) {
			Preference preference = group.getPreference(index);
			if (preference instanceof PreferenceGroup) {
				this.initPreferenceSummaries((PreferenceGroup) preference);
				continue;
			}
			Object label = null;
			if (preference instanceof EditTextPreference) {
				EditTextPreference editTextPreference = (EditTextPreference)preference;
				label = editTextPreference.getText();
				
			} else if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference)preference;
				label = listPreference.getEntry();
	
				// Applies dependent enablement from the saved value at startup, matching what
				// onPreferenceChange does on later changes.
				int valueIndex = listPreference.findIndexOfValue(listPreference.getValue());
				updateDependentPreference(preference, valueIndex);
				preference.setOnPreferenceClickListener(this);
			}

			// Preferences with no text or no chosen entry keep their existing summary but still
			// get the change listener.
			if (label != null) {
				// Set the summary using the label, which should always be defined.
				setSummarySafely(preference, label.toString());
			}
			// Set up a listener whenever a key changes this also resets dependent options.
			preference.setOnPreferenceChangeListener(this);
		}
	}
	
    @Override
    public final void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Defaults to the main settings XML. Known data strings select a sub-screen, and unknown
    	// ones keep the default.
    	int id = R.xml.settings;
    	// Preferences menu
    	String action = this.getIntent().getDataString();
    	// A null data string becomes empty, so the string switch does not throw and the
    	// root-screen check below works.
    	if(action==null){
    		action = "";
    	}
    	switch(action){
			case "calculation": 	id = R.xml.settings_calculation;	break;
			case "storage": id = R.xml.settings_storage; break;
			case "view": id = R.xml.settings_view; break;
			case "controls": id = R.xml.settings_controls; break;
    	}
    	this.addPreferencesFromResource(id);
    	this.setRequestedOrientation(MainActivity.screenOrientation);
    	ActionBar actionBar = this.getActionBar();
    	// Throws at once if the window has no action bar, before the up-button call.
    	Objects.requireNonNull(actionBar);
    	actionBar.setDisplayHomeAsUpEnabled(true);
    	
    	// The link preferences are looked up only for the root screen, where no data string was
    	// given.
    	if(action.equals("")){
	    	this.findPreference("about_pro_version").setOnPreferenceClickListener(new PrefClickListener(this, 0));
	        ComponentName marketActivity = new ComponentName(this, MainActivity.class);
	        this.findPreference("about_android_market").setOnPreferenceClickListener(new MarketClickListener(this, marketActivity));
			this.findPreference("homepage").setOnPreferenceClickListener(new PrefClickListener(this, 1));
	       	this.findPreference("buy_me_coffee").setOnPreferenceClickListener(new PrefClickListener(this, 2));
    	   	this.findPreference("boosty_support").setOnPreferenceClickListener(new PrefClickListener(this, 3));
    	}
    	// reset changes trap
    	changedPreferences.clear();
    	
    	// Walks the loaded hierarchy to fill summaries, set dependent enablement and attach this
    	// activity as change listener.
    	this.initPreferenceSummaries(this.getPreferenceScreen());
    }

	@Override
	protected final Dialog onCreateDialog(int id) {
		// Every dialog id, including 14 shown for a vetoed value, is built by
		// StartupManager.createProDialog.
		return StartupManager.createProDialog(this, id);
	}

	@Override
	protected final void onPause(){
		StartupManager.suppressAutoClean();
		super.onPause();
	}
	
    @Override
    protected final void onResume() {
    	super.onResume();
    	// Closes this screen right away when MainActivity has a restart pending.
    	if (MainActivity.restartPending) {
    		this.finish();
    	}
    }

}
