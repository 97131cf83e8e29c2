/*
 * Drives MainActivity through its four tabs on a phone with Mail, Maps and Game used for 3000,
 * 2000 and 1000 seconds. Each test opens the activity and waits until the Today list has rows. It
 * then reads tab contents through helpers that idle the main looper and lay the list out at a
 * fixed size, so that row views exist to inspect. Row menus and toolbar pickers change an app's
 * must-be or excluded state, and the tests check that both the favourites and the matching tab
 * follow the change. The activity field is set by open() or directly by a test before any helper
 * reads it.
 */
package personal.jhjeong.app.favoriteapplauncherPRO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Null until open() or a test builds the activity; every tab helper below dereferences it.
     */
    MainActivity activity;

    @Before
    public void phone() {
        // Runs before each test, so every test starts with the same three installed and used apps.
        Phone.installThreeUsedApps();
    }

    void open() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Today list fills in after start-up rather than at once. Settle polls the looper for
        // up to ten seconds and fails with "did not settle" if the list stays empty.
        Phone.settle(() -> today().getChildCount() > 0);
    }

    RecyclerView favorites() {
        return activity.pagerAdapter.favoriteFragment().recyclerView;
    }

    RecyclerView today() {
        return activity.pagerAdapter.todayFragment().recyclerView;
    }

    ListView mustbes() {
        return activity.pagerAdapter.getMustApplicationFragment().listView;
    }

    ListView excludes() {
        return activity.pagerAdapter.getExcludeApplicationFragment().listView;
    }

    /**
     * A RecyclerView creates row views only during layout, so the list is measured and laid out
     * over a tall area first. The names are then read from each row's TextHumanName in row order.
     */
    List<String> names(RecyclerView list) {
        Phone.idle();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        String[] names = new String[list.getChildCount()];
        for (int i = 0; i < names.length; i++)
            names[i] = ((TextView) list.getChildAt(i).findViewById(R.id.TextHumanName)).getText().toString();
        return Arrays.asList(names);
    }

    List<String> names(ListView list) {
        Phone.idle();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        // Texts containing "@" are the package@activity lines seen in rows such as
        // "com.ex.game@Main". Dropping them leaves only the labels.
        return Phone.texts(list).stream().filter(t -> !t.contains("@")).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void opensWithFourFilledTabs() throws Exception {
        // Stored before open() so the activity reads both settings when it starts.
        MainActivity.addMustbe(Phone.app(), "com.ex.game", "com.ex.game.Main", "Game");
        MainActivity.addExclude(Phone.app(), "com.ex.maps", "com.ex.maps.Main", "Maps");
        open();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(Arrays.asList("Favorites", "Today", "Must-be", "Excluded"), Phone.texts(tabs));
        // Game, the must-be, leads, and the excluded Maps still appears among the favourites.
        assertEquals(Arrays.asList("Game", "Mail", "Maps"), names(favorites()));
        assertTrue(Phone.texts(today()).contains("Mail"));
        assertEquals(Arrays.asList("Game"), names(mustbes()));
        assertEquals(Arrays.asList("Maps"), names(excludes()));
    }

    @Test
    public void withoutUsageAccessOpensTheUsageAccessSettings() throws Exception {
        AppOpsManager appOps = (AppOpsManager) Phone.app().getSystemService(Context.APP_OPS_SERVICE);
        // Setting MODE_IGNORED on the usage-stats operation for this app's uid denies it usage
        // access.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), Phone.app().getPackageName(), AppOpsManager.MODE_IGNORED);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Without usage access, the activity is expected to start the usage access settings screen
        // right away.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void favoriteRowsShowTheirTypeShareAndTrend() throws Exception {
        Phone.install("com.ex.news", "News");
        MainActivity.addMustbe(Phone.app(), "com.ex.news", "com.ex.news.Main", "News");
        MainActivity.addExclude(Phone.app(), "com.ex.maps", "com.ex.maps.Main", "Maps");
        // favoriteMax is stored as a string. Yesterday's ranking is package names joined by "/",
        // with News first, Game second and Mail third.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
                .putString("favoriteMax", "2")
                .putString(MainActivity.YESTERDAY_RANKING, "com.ex.news/com.ex.game/com.ex.mail").commit();
        open();

        // News leads as the must-be, Mail follows on usage, excluded Maps comes next, and Game
        // falls past the two-favourite limit.
        assertEquals(Arrays.asList("News", "Mail", "Maps", "Game"), names(favorites()));
        View news = favorites().getChildAt(0), mail = favorites().getChildAt(1), maps = favorites().getChildAt(2), game = favorites().getChildAt(3);
        assertTrue(Phone.texts(news).contains("Always in favorites"));
        // Mail has half of the 6000 seconds and climbed from third place to second.
        assertTrue(Phone.texts(mail).containsAll(Arrays.asList("50%", "Up since yesterday", "Installed Sep 13, 2020, updated Nov 14, 2023")));
        assertNotNull(((ImageView) mail.findViewById(R.id.pie)).getDrawable());
        assertEquals(View.VISIBLE, mail.findViewById(R.id.slope).getVisibility());
        TextView mapsName = maps.findViewById(R.id.TextHumanName);
        // A set strike-through paint flag is how an excluded name is marked.
        assertTrue((mapsName.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertTrue(Phone.texts(maps).contains("Excluded from favorites"));
        // Past the two favourites, Game is greyed as other, with no share or trend.
        TextView gameName = game.findViewById(R.id.TextHumanName);
        assertEquals(activity.getResources().getColor(R.color.text_weak), gameName.getCurrentTextColor());
        // Game's full text list has no share or trend text, only its label, its package@activity
        // line and its install line.
        assertEquals(Arrays.asList("Game", "com.ex.game@Main", "Installed Sep 13, 2020, updated Nov 14, 2023"), Phone.texts(game));
    }

    /**
     * The list is laid out first because rowWith searches only existing child views. Clicking
     * R.id.row opens the popup menu, and choose taps the item with that title.
     */
    void rowMenu(String app, String item) {
        names(favorites());
        Phone.rowWith(favorites(), app).findViewById(R.id.row).performClick();
        Phone.choose(item);
    }

    /**
     * Looks the row up again after a fresh layout, so the view reflects the latest binding.
     */
    TextView name(String app) {
        names(favorites());
        return Phone.rowWith(favorites(), app).findViewById(R.id.TextHumanName);
    }

    @Test
    public void favoriteRowMenuChangesTheRowAndTheOtherTabs() throws Exception {
        open();
        rowMenu("Maps", "Exclude");
        assertTrue((name("Maps").getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(Arrays.asList("Maps"), names(excludes()));

        // Undoing the exclusion clears the strike-through and empties the Excluded tab.
        rowMenu("Maps", "Undo exclusion");
        assertFalse((name("Maps").getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(Arrays.asList(), names(excludes()));

        rowMenu("Game", "Keep as must-be");
        // As a must-be, Game moves to the top.
        assertEquals(Arrays.asList("Game", "Mail", "Maps"), names(favorites()));
        assertTrue(Phone.texts(favorites().getChildAt(0)).contains("Always in favorites"));
        assertEquals(Arrays.asList("Game"), names(mustbes()));

        rowMenu("Game", "Undo must-be");
        // Once the must-be is undone, Game drops back to third on its 1000 seconds.
        assertEquals(Arrays.asList("Mail", "Maps", "Game"), names(favorites()));
        assertEquals(Arrays.asList(), names(mustbes()));

        rowMenu("Mail", "Run");
        // Run starts the row's launcher activity, which is com.ex.mail.Main for Mail.
        assertEquals("com.ex.mail.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void todayCardsSwitchBetweenPercentagesAndDurations() throws Exception {
        open();
        View card = today().getChildAt(0);
        // Today shows shares to one decimal: Mail 3000/6000 = 50.0%, Game 1000/6000 = 16.7%.
        assertTrue(Phone.texts(card).containsAll(Arrays.asList("Mail", "50.0%", "Game", "16.7%")));

        card.findViewById(R.id.row).performClick();
        // A tap switches the card to durations, and settle is needed because the change appears
        // only after the looper runs. Mail's 3000 s shows as 50m, and Game's 1000 s (16 min 40 s)
        // shows as 16m.
        Phone.settle(() -> Phone.texts(today().getChildAt(0)).contains("50m"));
        assertTrue(Phone.texts(today().getChildAt(0)).contains("16m"));

        today().getChildAt(0).findViewById(R.id.row).performClick();
        // A second tap switches the card back to percentages.
        Phone.settle(() -> Phone.texts(today().getChildAt(0)).contains("50.0%"));
    }

    AlertDialog picker(int menuItem) throws Exception {
        shadowOf(activity).clickMenuItem(menuItem);
        // ProgressDialog extends AlertDialog, so it is ruled out explicitly; the wait ends only
        // when the latest dialog is the picker itself.
        Phone.settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void pick(AlertDialog picker, String app) {
        ListView list = picker.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Picker items are AppEntry objects matched by label. A missing label ends in an
            // AssertionError naming the app.
            if (((MainActivity.AppEntry) list.getAdapter().getItem(i)).label.equals(app)) {
                list.performItemClick(null, i, i);
                Phone.idle();
                return;
            }
        }
        throw new AssertionError("no " + app + " in the picker");
    }

    void listMenu(ListView list, String app, String item) {
        View row = Phone.rowWith(list, app);
        // The row's child index is used as its list position, which matches while the list is laid
        // out from its top.
        list.performItemClick(row, list.indexOfChild(row), 0);
        Phone.choose(item);
    }

    @Test
    public void mustBePickerAddsAnAppAndItsRowMenuRemovesIt() throws Exception {
        open();
        // Picking Game makes it a must-be, so it also leads the favourites.
        pick(picker(R.id.action_add_mustbe), "Game");
        assertEquals(Arrays.asList("Game"), names(mustbes()));
        assertEquals(Arrays.asList("Game", "Mail", "Maps"), names(favorites()));
        // Once an app is a must-be, the picker no longer offers it.
        AlertDialog again = picker(R.id.action_add_mustbe);
        // Checks that Game is absent from the picker's item texts.
        assertFalse(Phone.texts(again.getListView()).contains("Game"));
        again.dismiss();

        listMenu(mustbes(), "Game", "Remove");
        assertEquals(Arrays.asList(), names(mustbes()));
        // Removing the must-be restores plain usage order, with Game last.
        assertEquals(Arrays.asList("Mail", "Maps", "Game"), names(favorites()));
    }

    @Test
    public void excludePickerAddsAnAppAndItsRowMenuRemovesIt() throws Exception {
        open();
        pick(picker(R.id.action_add_exclude), "Maps");
        assertEquals(Arrays.asList("Maps"), names(excludes()));
        // Excluding through the picker strikes through the name on the Favorites tab as well.
        assertTrue((name("Maps").getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        listMenu(excludes(), "Maps", "Remove");
        assertEquals(Arrays.asList(), names(excludes()));
        // Removal from the Excluded tab clears the strike-through again.
        assertFalse((name("Maps").getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
    }
}
