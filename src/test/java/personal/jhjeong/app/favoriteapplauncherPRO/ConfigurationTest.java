/*
 * Robolectric tests for the widget configuration screens. Each test creates a tile or pie widget,
 * opens its settings from the widget's "more" icon, and edits preferences. It then checks the
 * packed records in the default preferences, stored under the widget id and under id plus
 * ":colors", and the redrawn widget views. The setup gives Mail 3000 units of use, so the widgets
 * have an app to draw.
 */
package personal.jhjeong.app.favoriteapplauncherPRO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    ShadowAppWidgetManager widgets;
    SharedPreferences prefs;

    @Before
    public void phone() {
        Phone.install("com.ex.mail", "Mail");
        Phone.use("com.ex.mail", 3000);
        widgets = shadowOf(AppWidgetManager.getInstance(Phone.app()));
        prefs = PreferenceManager.getDefaultSharedPreferences(Phone.app());
    }

    /** Opens the configuration screen from the widget's "more" icon. */
    <T extends PreferenceActivity> T configure(Class<T> screen, int widgetId) {
        // Clicking imageMyself must start the configuration activity; its intent, which carries
        // the widget id, builds the screen under test.
        widgets.getViewFor(widgetId).findViewById(R.id.imageMyself).performClick();
        Phone.idle();
        Intent intent = shadowOf(Phone.app()).getNextStartedActivity();
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @SuppressWarnings("deprecation")
    void edit(PreferenceActivity screen, String key, String text) {
        ((EditTextPreference) screen.findPreference(key)).setText(text);
        Phone.idle();
    }

    @Test
    @SuppressWarnings("deprecation")
    public void tileSettingsArePackedIntoTheWidgetRecordsAndRedrawn() {
        int id = widgets.createWidget(FavoriteFolderWidget.class, R.layout.metro8);
        WidgetConfigurationForTile screen = configure(WidgetConfigurationForTile.class, id);
        assertNotNull(screen.findViewById(R.id.toolbar));

        // The title keeps its own "/", and the record is still read from the front: title,
        // item-label flag, tile count, skip.
        edit(screen, "widgetTitle", "Games/Kids");
        edit(screen, "widgetTileCount", "12");
        edit(screen, "widgetTileSkip", "2");
        edit(screen, "widgetColor0", "#FF0000FF");
        assertEquals("Games/Kids/true/12/2", prefs.getString(String.valueOf(id), null));
        String[] colors = prefs.getString(id + ":colors", "").split("/");
        // The tile widget's colour record always holds 18 "/"-separated ints after an edit.
        assertEquals(18, colors.length);
        assertEquals(String.valueOf(Color.BLUE), colors[2]);

        // With skip back at 0, the first tile's background is expected to show the colour set for
        // widgetColor0.
        edit(screen, "widgetTileSkip", "0");
        View view = widgets.getViewFor(id);
        assertEquals("Games/Kids", ((TextView) view.findViewById(R.id.textName)).getText().toString());
        assertEquals(Color.BLUE, ((ColorDrawable) view.findViewById(R.id.layoutFavor0).getBackground()).getColor());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void itemLabelSwitchFlipsWhenConfirmed() {
        int id = widgets.createWidget(FavoriteFolderWidget.class, R.layout.metro8);
        WidgetConfigurationForTile screen = configure(WidgetConfigurationForTile.class, id);
        YesNoPreference labels = (YesNoPreference) screen.findPreference("widgetShowItemLabel");
        List<Object> told = new ArrayList<>();
        labels.setOnPreferenceChangeListener((preference, value) -> told.add(value));

        ListView list = screen.getListView();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        // Position 1 of the preference list is the item-label switch; clicking it opens the
        // YesNoPreference confirmation dialog.
        list.performItemClick(null, 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();

        // Confirming flips the default true to false, the listener hears exactly one change, and
        // the record's flag field follows.
        assertEquals(false, prefs.getBoolean("widgetShowItemLabel", true));
        assertEquals(1, told.size());
        assertEquals(false, told.get(0));
        assertEquals("Favorites/false/8/0", prefs.getString(String.valueOf(id), null));
        // Labels switched off hide the first tile's text entirely (GONE, not INVISIBLE).
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.textFavor0).getVisibility());
    }

    @Test
    public void pieSettingsArePackedIntoTheWidgetRecordsAndRedrawn() {
        int id = widgets.createWidget(FavoriteFolderPieWidget.class, R.layout.pie);
        WidgetConfigurationForPie screen = configure(WidgetConfigurationForPie.class, id);

        edit(screen, "widgetTitle", "Daily/Work");
        edit(screen, "widgetColorTitle", "#FFFF0000");
        // The pie record holds only the title, even one containing "/".
        assertEquals("Daily/Work", prefs.getString(String.valueOf(id), null));
        // Background, then title colour; the background stays at its white default.
        assertEquals(Color.WHITE + "/" + Color.RED, prefs.getString(id + ":colors", null));
        TextView title = widgets.getViewFor(id).findViewById(R.id.textName);
        assertEquals("Daily/Work", title.getText().toString());
        assertEquals(Color.RED, title.getCurrentTextColor());

        // Text that is no colour leaves the record as it was.
        for (String text : new String[] {"blue-ish", ""}) {
            // Neither text parses as a colour, so ColorPreference persists nothing and the colour
            // record keeps its earlier value.
            edit(screen, "widgetColorBG", text);
            assertEquals(Color.WHITE + "/" + Color.RED, prefs.getString(id + ":colors", null));
        }
    }

    /** On an extra large screen the settings sit in the header's fragment, not on the activity. */
    @Test
    @Config(qualifiers = "xlarge")
    @SuppressWarnings("deprecation")
    public void bothScreensPackTheirSettingsFromTheHeadersFragment() {
        int tile = widgets.createWidget(FavoriteFolderWidget.class, R.layout.metro8);
        PreferenceActivity screen = configure(WidgetConfigurationForTile.class, tile);
        ((EditTextPreference) ((PreferenceFragment) screen.getFragmentManager().getFragments().get(0)).findPreference("widgetTitle")).setText("Games");
        // Only the title was edited, so the other fields show their defaults: labels on, 8 tiles,
        // skip 0.
        assertEquals("Games/true/8/0", prefs.getString(String.valueOf(tile), null));

        int pie = widgets.createWidget(FavoriteFolderPieWidget.class, R.layout.pie);
        screen = configure(WidgetConfigurationForPie.class, pie);
        ((EditTextPreference) ((PreferenceFragment) screen.getFragmentManager().getFragments().get(0)).findPreference("widgetTitle")).setText("Daily");
        assertEquals("Daily", prefs.getString(String.valueOf(pie), null));
    }
}
