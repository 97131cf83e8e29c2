/*
 * Tests the favourites home-screen widgets, tile and pie, under Robolectric, by driving them
 * through the shadow AppWidgetManager and reading what they render and launch. Each test first
 * writes the widget's records into the default shared preferences, then creates or deletes a
 * widget and checks the resulting views, the intents fired by taps, or the preferences left
 * behind.
 */
package personal.jhjeong.app.favoriteapplauncherPRO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    ShadowAppWidgetManager widgets;
    SharedPreferences prefs;

    /**
     * Runs before every test, so each test starts with the three used apps installed and fresh
     * handles on the shadow widget manager and the preferences.
     */
    @Before
    public void phone() {
        Phone.installThreeUsedApps();
        widgets = shadowOf(AppWidgetManager.getInstance(Phone.app()));
        prefs = PreferenceManager.getDefaultSharedPreferences(Phone.app());
    }

    View tile(int id, int cell) {
        // Maps a cell index to its view id through FavoriteFolderWidget.LAYOUT_IDS_INTERNAL and
        // looks it up in the widget's current view.
        return widgets.getViewFor(id).findViewById(FavoriteFolderWidget.LAYOUT_IDS_INTERNAL[cell]);
    }

    Intent tap(View view) {
        // Idling after the click lets the pending intent be delivered, and each call takes the
        // next started activity off the queue, so taps are checked in order.
        view.performClick();
        Phone.idle();
        return shadowOf(Phone.app()).getNextStartedActivity();
    }

    @Test
    public void tileWidgetShowsTheFavouritesByCountAndSkip() {
        prefs.edit().putString("1", "Work/true/5/1").commit();
        int id = widgets.createWidget(FavoriteFolderWidget.class, R.layout.metro8);
        assertEquals(1, id);

        View view = widgets.getViewFor(id);
        // Five tiles pick the five-cell layout; skipping Mail leaves Maps and Game.
        assertNotNull(view.findViewById(R.id.layoutFavor4));
        assertEquals(null, view.findViewById(R.id.layoutFavor5));
        assertEquals(Arrays.asList("Work", "Maps", "Game"), Phone.texts(view));
        // Only Maps and Game remain after the skip, so the third cell has nothing to show.
        assertEquals(View.INVISIBLE, tile(id, 2).getVisibility());

        Intent launch = tap(tile(id, 0));
        assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("com.ex.maps", launch.getStringExtra("package"));
        assertEquals("com.ex.game", tap(tile(id, 1)).getStringExtra("package"));
        assertEquals(MainActivity.class.getName(), tap(view.findViewById(R.id.textName)).getComponent().getClassName());
        Intent configure = tap(view.findViewById(R.id.imageMyself));
        assertEquals(WidgetConfigurationForTile.class.getName(), configure.getComponent().getClassName());
        assertEquals(id, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void deletedWidgetRecordsAreRemoved() {
        int id = widgets.createWidget(FavoriteFolderWidget.class, R.layout.metro8);
        // These records are written after creation because the id is known only then; both the
        // plain id key and the ":colors" key must be cleared on delete.
        prefs.edit().putString(String.valueOf(id), "Work/true/5/1").putString(id + ":colors", "1/2").commit();
        // The explicit class routes the broadcast to the provider; idling then delivers it before
        // the checks.
        Phone.app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(Phone.app(), FavoriteFolderWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        Phone.idle();

        assertFalse(prefs.contains(String.valueOf(id)));
        assertFalse(prefs.contains(id + ":colors"));
    }

    @Test
    public void pieWidgetShowsSlicesAndMarkedLegendRows() {
        MainActivity.addMustbe(Phone.app(), "com.ex.game", "com.ex.game.Main", "Game");
        // Yesterday's order is Game, Maps, Mail, and the rows below are compared against it.
        prefs.edit().putString(MainActivity.YESTERDAY_RANKING, "com.ex.game/com.ex.maps/com.ex.mail").commit();
        int id = widgets.createWidget(FavoriteFolderPieWidget.class, R.layout.pie);
        View view = widgets.getViewFor(id);
        assertEquals(Arrays.asList("Favorites"), Phone.texts(view).subList(0, 1));
        assertNotNull(((android.widget.ImageView) view.findViewById(R.id.pie)).getDrawable());

        Intent service = new Intent(Phone.app(), FavoriteFolderPieWidget.FavoriteFolderPieWidgetService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(FavoriteFolderPieWidget.FavoriteFolderPieWidgetService.class).onGetViewFactory(service);
        // Under the RemoteViewsFactory contract, onDataSetChanged runs before getCount and
        // getViewAt.
        rows.onDataSetChanged();
        assertEquals(3, rows.getCount());
        FrameLayout parent = new FrameLayout(Phone.app());
        View star = rows.getViewAt(0).apply(Phone.app(), parent);
        View mail = rows.getViewAt(1).apply(Phone.app(), parent);
        View maps = rows.getViewAt(2).apply(Phone.app(), parent);
        assertEquals(Arrays.asList("Game"), Phone.texts(star));
        assertEquals(View.GONE, star.findViewById(R.id.rank).getVisibility());
        // Mail climbed from third to second: up; Maps fell from second to third: down.
        assertEquals(R.drawable.ic_trending_up_black_24dp, shadowOf(((android.widget.ImageView) mail.findViewById(R.id.rank)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_trending_down_black_24dp, shadowOf(((android.widget.ImageView) maps.findViewById(R.id.rank)).getDrawable()).getCreatedFromResId());
    }
}
