/*
 * Applies the user's chosen language to the app's default locale and base resources when the app
 * starts, on every configuration change, and when an activity reports changed preferences. The
 * system language and country codes are held as fields and used as the fallback when no language
 * is chosen. They are seeded from the default locale at construction and refreshed on each
 * configuration change. restartOnLanguageChange lets an activity reapply the language and restart
 * itself with its own intent.
 */
package my.android.calc;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import calc.app.CalcContext;

import java.util.Hashtable;
import java.util.Locale;

public class CalcApplication extends Application {
    /**
     * System language and country codes, used only when the 'language' preference is empty.
     */
    private String languageCode = Locale.getDefault().getLanguage();
    private String countryCode = Locale.getDefault().getCountry();

    /**
     * An empty preference uses the saved system codes. A value such as 'pt-BR' splits into
     * language 'pt' and country 'BR'. Any other value, including one with three dash parts, is
     * used whole as the language.
     */
    private void applyLanguage() {
        Locale locale;
        // Fills CalcContext.preferences if it is still unset, so later callers reuse the same
        // instance.
        if (CalcContext.preferences == null) {
            CalcContext.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        String language = CalcContext.preferences.getString("language", "");
        if ("".equals(language)) {
            locale = new Locale(this.languageCode, this.countryCode);
        } else {
            String[] languageParts = language.split("-");
            if (languageParts.length == 2) {
                locale = new Locale(languageParts[0], languageParts[1]);
            } else {
                locale = new Locale(language);
            }
        }
        Locale.setDefault(locale);
        Resources resources = getBaseContext().getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public final void restartOnLanguageChange(Hashtable preferenceChanges, Activity context) {
        // A null map applies the language without restarting. A non-null map does something only
        // when it contains 'language', and then restarts the given activity with its own intent,
        // if there is one.
        if (preferenceChanges == null || preferenceChanges.containsKey("language")) {
            applyLanguage();
            if (preferenceChanges != null && context != null) {
                Intent intent = context.getIntent();
                context.finish();
                context.startActivity(intent);
            }
        }
    }

    @Override // android.app.Application
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new system locale is recorded before reapplying, so a language chosen in preferences
        // still takes precedence over the system one.
        this.languageCode = newConfig.locale.getLanguage();
        this.countryCode = newConfig.locale.getCountry();
        applyLanguage();
    }

    @Override // android.app.Application
    public final void onCreate() {
        super.onCreate();
        applyLanguage();
    }
}
