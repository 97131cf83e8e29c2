/*
 * Lets the user edit one tile widget's title, item-label switch, tile count, tile skip and
 * eighteen colors through a preference screen. onCreate unpacks the widget's two stored records,
 * under the widget id and under the id plus ":colors", into shared working keys that the
 * preference screen edits. While the activity is resumed, each change to those keys is packed back
 * into both records, and FavoriteFolderWidget.updateAll refreshes the widgets. Below Honeycomb or
 * on screens that are not extra large, the preferences go straight on the activity; otherwise
 * headers are loaded. A toolbar is inserted above the list either way.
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

public class WidgetConfigurationForTile extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

    /**
     * Read from the launching intent, and 0 when the extra is absent. Its decimal string is the
     * key of both stored records.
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
        // Headers only in multi-pane mode; in single pane, onPostCreate adds the preferences
        // itself.
        if (!isSinglePane(this)) {
            loadHeadersFromResource(R.xml.pref_headers_tile, target);
        }
    }

    /**
     * Attaches the shared summary listener and calls it once with the stored string, so the
     * summary shows before any change. Only preferences stored as strings fit this getString read.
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
    public static class TileWeidgetPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_widget_tile);

            bindSummary(findPreference("widgetTitle"));
            bindSummary(findPreference("widgetTileCount"));
            bindSummary(findPreference("widgetTileSkip"));
        }
    }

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
     * A ListPreference shows the label of its matching entry, or no summary when none matches;
     * other preferences show the raw value. Returning true accepts every change.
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
        return TileWeidgetPreferenceFragment.class.getName().equals(fragmentName);
    }

    @Override
    public boolean onIsMultiPane() {
        // True only on extra large screens at Honeycomb or later.
        return isXLargeScreen(this) && !isSinglePane(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        widgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

        SharedPreferences.Editor editor = prefs.edit();

        // The record has the form "title/showLabel/count/skip". Without a record, the default is
        // the folder name, "true", "8" and "0".
        String title = prefs.getString(String.valueOf(widgetId), String.format("%s/%s/%d/%d",
                getString(R.string.folder_name),
                Boolean.TRUE.toString(),
                8, 0));
        // Indexes 0 to 3 are read below, so a stored record needs at least four parts. Only the
        // last three slashes split it, so a title may hold a "/".
        String[] values = title.split("/(?=([^/]*/){0,2}[^/]*$)");

        // Eighteen colors in order: background, title, then sixteen tile colors. WHITE and BLACK
        // format as -1 and -16777216.
        String defaultColors = String.format("%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d",
            Color.WHITE,
            Color.BLACK,
            Color.rgb(176, 176, 0),
            Color.rgb(128, 192, 24),
            Color.rgb(128, 192, 24),
            Color.rgb(128, 0, 128),
            Color.rgb(0, 128, 0),
            Color.rgb(0, 160, 255),
            Color.rgb(128, 0, 128),
            Color.rgb(0, 128, 0),
            Color.rgb(0, 128, 0),
            Color.rgb(128, 192, 24),
            Color.rgb(128, 192, 24),
            Color.rgb(0, 160, 255),
            Color.rgb(0, 160, 255),
            Color.rgb(207, 128, 96),
            Color.rgb(207, 128, 96),
            Color.rgb(176, 176, 0)
        );
        String colors = prefs.getString(String.valueOf(widgetId) + ":colors", defaultColors);
        // Indexes 0 to 17 are read below, so a stored color record needs eighteen parts.
        String[] colorValues = colors.split("/");

        // Count and skip stay strings, the label flag is parsed to a boolean, and the colors are
        // parsed to ints.
        editor
                .putString("widgetTitle", values[0])
                .putBoolean("widgetShowItemLabel", Boolean.parseBoolean(values[1]))
                .putString("widgetTileCount", values[2])
                .putString("widgetTileSkip", values[3])
                .putInt("widgetColorBG", Integer.parseInt(colorValues[0]))
                .putInt("widgetColorTitle", Integer.parseInt(colorValues[1]));
        // Tile color i comes from colorValues[i + 2]. So i = 0 reads index 2 and i = 15 reads
        // index 17, after the background and title colors.
        for(int i = 0; i < 16; i++)
            editor.putInt("widgetColor" + i, Integer.parseInt(colorValues[i + 2]));
        // Committed before onPostCreate builds the preferences and before onResume registers the
        // listener, so these writes are shown but not packed back.
        editor.commit();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if(isSinglePane(this))
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                this.getListView().setFitsSystemWindows(true);
            }
            addPreferencesFromResource(R.xml.pref_widget_tile);

            bindSummary(findPreference("widgetTitle"));
            bindSummary(findPreference("widgetTileCount"));
            bindSummary(findPreference("widgetTileSkip"));
        }

        // inflate the bar first
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        // Inflated without attaching, so it can be inserted at index 0.
        View bar = LayoutInflater.from(this).inflate(R.layout.setting_toolbar, root, false);
        root.addView(bar, 0); // insert at top

        Toolbar toolbar = (Toolbar) bar.findViewById(R.id.toolbar);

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
        super.onResume();
        // Listening only while resumed keeps the initial writes in onCreate from being packed
        // back.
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
        // The widgetColor prefix covers the background color, the title color and all sixteen tile
        // colors.
        if(key.equals("widgetTileCount") || key.equals("widgetTileSkip") || key.equals("widgetTitle") || key.equals("widgetShowItemLabel") || key.startsWith("widgetColor")) {
            String appWidgetId = String.valueOf(widgetId);
            // Each fallback here matches the default onCreate uses for a widget without a record.
            String count = sharedPreferences.getString(
                    "widgetTileCount",
                    "8"
            );

            String skip = sharedPreferences.getString(
                    "widgetTileSkip",
                    "0"
            );

            String title = sharedPreferences.getString(
                    "widgetTitle",
                    getString(R.string.folder_name)
            );

            boolean showItemLabel = sharedPreferences.getBoolean(
                    "widgetShowItemLabel",
                    true
            );

            // Background and title come first. The sixteen tile colors are then read by their keys
            // directly, falling back to white, so the string keeps the eighteen-part layout that
            // onCreate splits.
            String colors = String.format("%d/%d",
                    sharedPreferences.getInt("widgetColorBG", Color.WHITE),
                    sharedPreferences.getInt("widgetColorTitle", Color.BLACK)
            );
            for(int i = 0; i < 16; i ++) {
                colors += String.format("/%d", sharedPreferences.getInt("widgetColor" + i , Color.WHITE));
            }
            // For example, title "Games" with labels shown, count "8" and skip "0" packs to
            // "Games/true/8/0".
            title = String.format("%s/%s/%s/%s", title, String.valueOf(showItemLabel), count, skip);
            // Two separate synchronous commits, one per record.
            prefs.edit().putString(appWidgetId, title).commit();
            prefs.edit().putString(appWidgetId + ":colors", colors).commit();

            // Redraws every tile widget so the change shows at once.
            FavoriteFolderWidget.updateAll(this);
        }
    }
}
