/*
 * Lets the user edit one pie widget's title and two colors through a preference screen. onCreate
 * unpacks the widget's stored records, kept under the widget id and under the id plus ":colors",
 * into shared working keys that the preference screen edits. While the activity is resumed, every
 * change to those keys is packed back into the widget's records, and all pie widgets are
 * refreshed. Below Honeycomb or on screens that are not extra large, onPostCreate places the
 * preferences straight on the activity; otherwise headers are used. In both cases a toolbar is
 * inserted above the list.
 */
package personal.jhjeong.app.favoriteapplauncherPRO;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

public class WidgetConfigurationForPie extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

    /**
     * Read from the launching intent, and 0 when the extra is absent. Its decimal string is the
     * key of the widget's stored records.
     */
    int widgetId;
    /**
     * Default shared preferences, the same store the preference screen writes its working keys to.
     */
    private SharedPreferences prefs;

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target)
    {
        // In single-pane mode no headers are loaded, because onPostCreate adds the preferences to
        // the activity directly.
        if (!isSinglePane(this)) {
            loadHeadersFromResource(R.xml.pref_headers_pie, target);
        }
    }

    /**
     * Attaches the shared summary listener and calls it once with the stored value, so the summary
     * is filled before any change. The value is read with getString, so this suits only
     * preferences stored as strings.
     */
    private static void bindSummary(Preference preference)
    {
        preference.setOnPreferenceChangeListener(summaryListener);
        summaryListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class PieWeidgetPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_widget_pie);

            bindSummary(findPreference("widgetTitle"));
        }
    }

    /**
     * Masks the size bits of screenLayout. Because the size constants rise with size, >= also
     * accepts any size above extra large.
     */
    private static boolean isXLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    private static boolean isSinglePane(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                || !isXLargeScreen(context);
    }

    /**
     * Shared by every bound preference. A ListPreference shows the label of the entry whose value
     * matches, or no summary when none matches. Any other preference shows the raw value. It
     * always returns true, so every change is accepted.
     */
    private static Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);

                preference.setSummary(index >= 0 ? listPreference.getEntries()[index]
                        : null);

            } else {
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return PieWeidgetPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * True only on extra large screens running Honeycomb or later, which is exactly the opposite
     * of isSinglePane.
     */
    @Override
    public boolean onIsMultiPane() {
        return isXLargeScreen(this) && !isSinglePane(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        widgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

        // With no record yet, the folder name string is used. The whole record is the working
        // title: a limit of one keeps any "/" in it.
        String title = prefs.getString(String.valueOf(widgetId), getString(R.string.folder_name));
        String[] values = title.split("/", 1);

        // Color.WHITE is -1 and Color.BLACK is -16777216, so the default is "-1/-16777216". This
        // splits back into the background color and then the title color.
        String defaultColors = String.format("%d/%d", Color.WHITE, Color.BLACK);
        String colors = prefs.getString(String.valueOf(widgetId) + ":colors", defaultColors);
        String[] colorValues = colors.split("/");

        // Committed synchronously so the preferences built in onPostCreate show this widget's
        // values. The change listener is only registered in onResume, so these writes are not
        // packed back.
        prefs.edit()
                .putString("widgetTitle", values[0])
                .putInt("widgetColorBG", Integer.parseInt(colorValues[0]))
                .putInt("widgetColorTitle", Integer.parseInt(colorValues[1]))
                .commit();
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // In single pane the preferences go straight on the activity, and on API 19 and later the
        // list also fits system windows.
        if(isSinglePane(this))
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                this.getListView().setFitsSystemWindows(true);
            }
            addPreferencesFromResource(R.xml.pref_widget_pie);

            bindSummary(findPreference("widgetTitle"));
        }

        // inflate the bar first
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        // Inflated without attaching, so it can be inserted at index 0 instead of appended.
        View bar = LayoutInflater.from(this).inflate(R.layout.setting_toolbar, root, false);
        root.addView(bar, 0); // insert at top

        Toolbar toolbar = (Toolbar) bar.findViewById(R.id.toolbar);

        // The navigation button only closes the screen, since every change has already been packed
        // into the widget's records.
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                finish();
            }
        });

        root.setFitsSystemWindows(true);
    }

    @Override
    protected void onResume()
    {
        // Listening only while resumed keeps the initial writes in onCreate from being packed
        // back.
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause()
    {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Reacts to the title and to any key beginning with widgetColor, which covers both
        // widgetColorBG and widgetColorTitle.
        if(key.equals("widgetTitle") || key.startsWith("widgetColor")) {
            String appWidgetId = String.valueOf(widgetId);
            String title = sharedPreferences.getString(
                    "widgetTitle",
                    getString(R.string.folder_name)
            );

            // Packs the colors as "background/title", the same layout onCreate splits.
            String titleColors = String.format("%d/%d",
                    sharedPreferences.getInt("widgetColorBG", Color.WHITE),
                    sharedPreferences.getInt("widgetColorTitle", Color.BLACK)
            );

            // Two separate synchronous commits: the title goes under the widget id, and the colors
            // under the id plus ":colors".
            prefs.edit().putString(appWidgetId, title).commit();
            prefs.edit().putString(appWidgetId + ":colors", titleColors).commit();

            // Redraws every pie widget so the change shows at once.
            FavoriteFolderPieWidget.updateAll(this);
        }
    }
}
