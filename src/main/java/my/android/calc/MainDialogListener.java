/*
 * Handles main-screen dialog presses, choosing behavior by the action code fixed at construction.
 * Actions dismiss a one-time notice, clear history with or without closing, open the system
 * app-details page, restart or finish the activity, and record license consent time. A two-step
 * volume-button question uses action 8 to store the picked index and the default action to save
 * it.
 */
package my.android.calc;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Calendar;

import calc.app.CalcContext;
import dialogs.StartupManager;
import app.keypad.KeyboardController;

final class MainDialogListener implements DialogInterface.OnClickListener {

	public MainDialogListener(MainActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		switch(this.action){
			case 0:
		    	// suppress radix info
		    	StartupManager.setFlag("state_radix_info_disabled");
			    break;
			case 1:
				MainActivity.clearHistory(this.activity, false);
				this.activity.finish();
				break;
			case 2:
				MainActivity.clearHistory(this.activity, true);
				break;
			case 3:
				this.activity.finish();
	    		break;
			case 4: {
				// open application details settings
				ComponentName component = new ComponentName(this.activity.getApplicationContext(), MainActivity.class);
				// Opens the system app-details page for this package, then closes the calculator.
				this.activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
						Uri.parse("package:" + component.getPackageName())));
				this.activity.finish();
				break;
			}
			case 5:	// restart activity
			    try{
			    	// The intent is read before finish and relaunched afterward. A missing target
			    	// activity is silently ignored.
			    	Intent intent = this.activity.getIntent();
			     	this.activity.finish();
		    	    this.activity.startActivity(intent);
			    }
			    catch(ActivityNotFoundException e){
			    }
			    break;
			case 6:
				this.activity.finish();
				break;
			case 7: {
				SharedPreferences.Editor ed = CalcContext.preferences.edit();
				// Consent is saved as the current time in milliseconds.
				ed.putLong("license_consent", Calendar.getInstance().getTimeInMillis());
				ed.commit();
				break;
			}
			case 8:
		    	// remember selected volume buttons option
				MainActivity.hwVolumeIndex = which;
				break;
			// Index 0 enables volume keys. The ASK_use_volume_buttons flag is written as true in
			// the same commit as the choice.
			default:{
		    	// asked for using volume buttons
				KeyboardController.useVolumeButtons = 
					 MainActivity.hwVolumeIndex == 0;		
				SharedPreferences.Editor ed = CalcContext.preferences.edit();
			    ed.putBoolean("ASK_use_volume_buttons", true);
			    ed.putBoolean("use_volume_buttons", KeyboardController.useVolumeButtons);
			    ed.commit();
			    break;
			}
		}

	}

	public final int action;						// what to do in this listener?
	final MainActivity activity;
}
