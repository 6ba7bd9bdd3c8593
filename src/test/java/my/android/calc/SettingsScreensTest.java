/*
 * Robolectric tests for the settings screens, the help screen and the about screen, opened from
 * the main screen's menu or from settings rows. screen(data) opens SettingsActivity directly, with
 * the sub-screen name as intent data, or the main settings screen when the data is empty. tap
 * finds a row by its key, intent data or target class, clicks it and returns the intent it
 * started. open checks that intent's target and builds that activity. choose taps a list row and
 * picks an item in the dialog it opens, and shown checks the message of the latest alert dialog.
 * Some tests touch shared state: SettingsActivity.changedPreferences, the stored preferences, and
 * the default Locale, which the language test restores at the end.
 */
package my.android.calc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.*;
import android.webkit.WebView;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.Locale;

import calc.app.CalcContext;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static my.android.calc.CalcTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Test
    public void settingsOpenFromTheMenuAndEachSubScreenFromItsEntry() {
        // Menu item 4 starts settings. Each sub-screen row is then opened, and a preference of
        // that sub-screen must be found in it.
        SettingsActivity settings = open(menu(start(), 4), SettingsActivity.class);
        String[][] screens = {{"calculation", "float_accuracy"}, {"view", "ui_theme"}, {"controls", "hotbut_usage"}, {"storage", "history_click"}};
        for (String[] screen : screens)
            assertNotNull(screen[0], open(tap(settings, screen[0]), SettingsActivity.class).findPreference(screen[1]));
    }

    @Test
    public void changeOnASubScreenIsAppliedWhenTheMainScreenResumes() {
        ActivityController<MainActivity> main = agreed();
        // After the choice the main screen shows that priority is off, and the key is recorded as
        // changed for the main screen to apply.
        choose(screen("calculation"), "operations_priority", 1); // "0": left to right
        shown(R.string.message_oper_priority_disabled);
        assertTrue(SettingsActivity.changedPreferences.containsKey("operations_priority"));
        // The change applies on resume: left to right, 2+3 = 5 and 5×4 = 20, where normal priority
        // would give 14.
        main.pause().resume();
        press(main.get(), R.array.feat_2, R.array.feat_plus, R.array.feat_3, R.array.feat_mul, R.array.feat_4);
        assertEquals("20", text(main.get(), R.id.result));
    }

    @Test
    public void proOnlyValuesShowDialog14AndAreNotStored() {
        // Each case holds the sub-screen, the key, the list index picked and the value that must
        // still be stored afterwards. Choosing the value shows the pro-only message, and the key
        // is never recorded as changed.
        String[][] cases = {{"view", "allow_count_lines", "4", "5"}, {"storage", "history_number_limit", "3", "50"}, {"calculation", "radix_num_size", "4", "32"}};
        for (String[] c : cases) {
            SettingsActivity settings = screen(c[0]);
            choose(settings, c[1], Integer.parseInt(c[2]));
            shown(R.string.message_pro_version_only);
            assertEquals(c[3], PreferenceManager.getDefaultSharedPreferences(settings).getString(c[1], null));
            assertFalse(SettingsActivity.changedPreferences.containsKey(c[1]));
        }
        SettingsActivity view = screen("view");
        // Returning false rejects the value, so this theme is not saved; the dialog shown instead
        // leads to a second one.
        assertFalse(view.onPreferenceChange(view.findPreference("ui_theme"), "night*"));
        click(ShadowDialog.getLatestDialog(), BUTTON_POSITIVE); // Details
        shown(R.string.message_news_pro);
    }

    @Test
    public void listChoicesSetSummaryAndDependentEntries() {
        SettingsActivity view = screen("view");
        // Index 0 hides the result panel, sets the summary to Hidden and disables the memory
        // option. Index 1 turns that option back on.
        choose(view, "realtime_result_panel", 0);
        assertEquals("Hidden", view.findPreference("realtime_result_panel").getSummary().toString());
        assertFalse(view.findPreference("allow_mem_show").isEnabled());
        choose(view, "realtime_result_panel", 1);
        assertTrue(view.findPreference("allow_mem_show").isEnabled());
        assertTrue(screen("calculation").findPreference("percent_method").getSummary().toString().contains("200+10% = 220"));
    }

    @Test
    public void languageChoiceSetsTheLocaleAndRestartsTheMainScreen() {
        // The default locale is saved here and set back at the end, so later tests run in the
        // locale they started with.
        Locale before = Locale.getDefault();
        ActivityController<MainActivity> main = agreed();
        choose(screen("view"), "language", 1); // English, no country
        // On resume the main screen applies the new language, sets the default locale and restarts
        // itself with an intent for MainActivity.
        main.pause().resume();
        assertEquals(new Locale("en"), Locale.getDefault());
        assertTrue(main.get().isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        CalcContext.preferences.edit().putString("language", "pt-BR").commit();
        ((CalcApplication) main.get().getApplication()).restartOnLanguageChange(null, null);
        assertEquals(new Locale("pt", "BR"), Locale.getDefault());
        Locale.setDefault(before);
    }

    @Test
    public void settingsLinksOpenProDialogHomepageDonationsAndMarket() {
        SettingsActivity settings = screen("");
        tap(settings, "about_pro_version");
        shown(R.string.message_news_pro);
        // Each row starts a VIEW intent whose data is the link. Action and data are compared as
        // one string so a failure shows both.
        String[][] links = {{"homepage", str(R.string.web)}, {"buy_me_coffee", "https://www.buymeacoffee.com/sample-user"},
                {"boosty_support", "https://boosty.to/sample-user/donate"}, {"about_android_market", "market://details?id=my.android.calc"}};
        for (String[] link : links) {
            Intent intent = tap(settings, link[0]);
            assertEquals(Intent.ACTION_VIEW + " " + link[1], intent.getAction() + " " + intent.getDataString());
        }
    }

    @Test
    public void marketLinkWithoutStoreShowsProblem() {
        start();
        // With activity checking on, starting an intent that no activity can handle fails, so the
        // store link takes its error path and shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(screen(""), "about_android_market");
        assertEquals(str(R.string.market_problem), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpScreenShowsHelpFaqAndChangesTabs() throws Exception {
        // Menu item 3 opens the help screen. Tabs 0 and 1 are web views loading help.html and
        // faq.html from the app assets.
        InfoActivity info = open(menu(start(), 3), InfoActivity.class);
        TabHost tabs = info.getTabHost();
        for (int tab = 0; tab < 2; tab++) {
            tabs.setCurrentTab(tab);
            WebView page = (WebView) tabs.getCurrentView();
            String url = shadowOf(page).getLastLoadedUrl();
            assertEquals("file:///android_asset/html/" + (tab == 0 ? "help.html" : "faq.html"), url);
            info.getAssets().open(url.substring(22)).close(); // the page exists
            // JavaScript is enabled only on the FAQ tab.
            assertEquals(tab == 1, page.getSettings().getJavaScriptEnabled());
        }
        tabs.setCurrentTab(2);
        // Tab 2 is a scroll view whose first child shows the history text.
        assertEquals(str(R.string.text_tab_history), ((TextView) ((ScrollView) tabs.getCurrentView()).getChildAt(0)).getText().toString());
    }

    @Test
    public void settingsEntriesOpenChangesTabAndSendMail() {
        start();
        SettingsActivity settings = screen("");
        // The changelog row opens the info screen on tab 2. The email row opens it only to start a
        // chooser wrapping a SENDTO intent, after which it finishes.
        assertEquals(2, open(tap(settings, "changelog"), InfoActivity.class).getTabHost().getCurrentTab());
        InfoActivity mail = open(tap(settings, "email"), InfoActivity.class);
        Intent chooser = shadowOf(mail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertTrue(mail.isFinishing());
    }

    @Test
    public void helpScreenReopensOnTheTabLastSwipedTo() {
        start();
        // The first screen is moved to tab 0 and then switched to tab 1 before pausing, so a
        // second instance must open on tab 1.
        ActivityController<InfoActivity> first = Robolectric.buildActivity(InfoActivity.class).setup();
        first.get().getTabHost().setCurrentTab(0);
        first.get().switchTab(1);
        first.pause();
        assertEquals(1, Robolectric.buildActivity(InfoActivity.class).setup().get().getTabHost().getCurrentTab());
    }

    @Test
    public void aboutScreenShowsVersionAndOpensItsLinks() {
        start();
        // The about row is matched by its intent's target class, since it has no intent data.
        AboutActivity about = open(tap(screen(""), AboutActivity.class.getName()), AboutActivity.class);
        assertEquals("1.3.22", ((TextView) about.findViewById(R.id.version_name)).getText().toString());
        // help_project shows the pro dialog. The web view opens the site from R.string.web, and
        // the view with id email starts the store link.
        about.findViewById(R.id.help_project).performClick();
        shown(R.string.message_news_pro);
        about.findViewById(R.id.web).performClick();
        assertEquals(str(R.string.web), shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.email).performClick();
        assertEquals("market://details?id=my.android.calc", shadowOf(about).getNextStartedActivity().getDataString());
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void shown(int message) {
        assertEquals(str(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static void pick(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /**
     * Launches the main screen and accepts its first dialog, returning the controller so tests can
     * pause and resume it.
     */
    private static ActivityController<MainActivity> agreed() {
        ActivityController<MainActivity> main = launch();
        click(ShadowDialog.getLatestDialog(), BUTTON_POSITIVE);
        return main;
    }

    /** Picks an item of the main screen's menu button dialog; returns the started intent. */
    private static Intent menu(MainActivity main, int item) {
        // The menu button opens a dialog listing the menu; picking an item starts an activity,
        // whose intent is returned.
        main.findViewById(R.id.infopane_menu).performClick();
        idle();
        pick(item);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Asserts the intent targets the given activity class, then builds and sets up that activity
     * with it.
     */
    private static <T extends Activity> T open(Intent intent, Class<T> type) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static SettingsActivity screen(String data) {
        // Empty data means no data, which opens the main settings screen; otherwise the data names
        // a sub-screen.
        return Robolectric.buildActivity(SettingsActivity.class, new Intent().setData(data.isEmpty() ? null : Uri.parse(data))).setup().get();
    }

    /** Taps the row with this key, intent data or intent target; returns the intent it started. */
    private static Intent tap(PreferenceActivity activity, String id) {
        // Only rows of this screen's root adapter are searched. A row with no intent matches on
        // its key, one with data on its data string, and any other on its target class name.
        ListAdapter rows = activity.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Preference row = (Preference) rows.getItem(i);
            Intent in = row.getIntent();
            if (id.equals(in == null ? row.getKey() : in.getData() != null ? in.getDataString() : in.getComponent().getClassName())) {
                activity.getListView().performItemClick(null, i, i);
                idle();
                // Returns null when the row starts nothing, for example when it opens a dialog
                // instead.
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        throw new AssertionError("no entry " + id);
    }

    /**
     * Taps the list row and picks item index in the dialog that opens; the value tied to each
     * index depends on the preference.
     */
    private static void choose(PreferenceActivity activity, String key, int index) {
        tap(activity, key);
        pick(index);
    }
}
