/*
 * Shows the about screen: the app version name from StartupManager and three tappable entries,
 * each handled by an AboutClickListener built with index 0, 1 or 2. The web and email texts get an
 * underline across their whole text and stay clickable. Any dialog requested by id is built by
 * StartupManager.createProDialog.
 */
package my.android.calc;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Window;
import android.widget.TextView;

import dialogs.StartupManager;

public class AboutActivity extends Activity {
    @Override // android.app.Activity
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FEATURE_NO_TITLE must be requested before setContentView or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about);
        ((TextView) findViewById(R.id.version_name)).setText(StartupManager.getAppVersionName(this));
        findViewById(R.id.help_project).setOnClickListener(new AboutClickListener(this, 0));
        TextView tv = (TextView) findViewById(R.id.web);
        // The underline covers the text the layout already supplies, from index 0 to its full
        // length, so the wording itself is unchanged.
        SpannableString link = new SpannableString(tv.getText());
        link.setSpan(new UnderlineSpan(), 0, link.length(), 0);
        tv.setText(link);
        tv.setOnClickListener(new AboutClickListener(this, 1));
        TextView etv = (TextView) findViewById(R.id.email);
        SpannableString linkemail = new SpannableString(etv.getText());
        linkemail.setSpan(new UnderlineSpan(), 0, linkemail.length(), 0);
        etv.setText(linkemail);
        etv.setOnClickListener(new AboutClickListener(this, 2));
    }

    /**
     * Every dialog id is handed to StartupManager unchanged.
     */
    @Override // android.app.Activity
    protected final Dialog onCreateDialog(int id) {
        return StartupManager.createProDialog(this, id);
    }
}
