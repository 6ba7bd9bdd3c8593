package my.android.calc;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import calc.app.CalcContext;

/**
 * Action 0 shows the pro dialog, 1 opens the web page, any other value opens the market.
 */
final class AboutClickListener implements View.OnClickListener{

    public final int action;
	final AboutActivity activity;

    public AboutClickListener(AboutActivity activity, int action){
        this.action = action;
    	this.activity = activity;
    }

	@Override
	public final void onClick(View v) {
		switch (this.action) {
			// About pro version
			case 0: {
				CalcContext.logEvent(0);
				this.activity.showDialog(12);
				break;
			}
			// About homepage
			case 1: {
				// Opening the page is best effort; any failure, such as no browser, is ignored.
				try {
					this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CalcContext.getString(R.string.web))));
				}
				catch (Exception e) {
					// No handler for this intent on this phone
				}
				break;
			}
			// go to the android market
			default:
				CalcContext.openMarket(this.activity);
				return;
		}
	}

}
