/*
 * Handles two main-screen buttons of the theme picker. Action 0 opens the menu, and any other
 * action applies MainActivity.selectedTheme.
 */
package my.android.calc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

final class ThemeClickListener implements View.OnClickListener{

    final MainActivity activity;
	public final int action;

   public ThemeClickListener(MainActivity activity, int action){
        this.action = action;
    	this.activity = activity;
    }

	@Override
	public final void onClick(View v) {
		switch(this.action){
			case 0:{
				this.activity.showMenu();
				break;
			}
			default:
				// Names ending in * are refused with dialog 14. Otherwise the theme is committed
				// to preferences and the activity is relaunched with its own intent so the new
				// style applies.
				if (MainActivity.selectedTheme.endsWith("*")) {
					this.activity.showDialog(14);
				}
				else {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
					SharedPreferences.Editor ed = prefs.edit();
					ed.putString("ui_theme", MainActivity.selectedTheme);
					ed.commit();
					// Cleared once saved, before the activity restarts.
					MainActivity.selectedTheme = null;
					
					Intent intent = this.activity.getIntent();
					this.activity.finish();
					this.activity.startActivity(intent);
				}
				break;
		}
	}

	
	
}
