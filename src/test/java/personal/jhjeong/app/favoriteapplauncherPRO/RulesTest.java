/*
 * Pins down, mostly without opening a screen, the rules behind rankings and lists. Covers which
 * usage RankingStore counts, how the display and favourite lists treat must-be and excluded apps,
 * and how a saved ranking and a launcher key are parsed. Also covers which tile layout a widget
 * picks, how a short report total is formatted, and that a rebound Today card shows its pie again.
 * Each test installs and uses its own apps through Phone, and prefs is the default shared
 * preferences file they share.
 */
package personal.jhjeong.app.favoriteapplauncherPRO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;
import java.util.Map;

import personal.jhjeong.app.favoriteapplauncherPRO.MainActivity.AppEntry;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Phone.app());

    @Test
    public void rankingLeavesOutHomeScreensStaleDaysAndMonthsAndEverythingWithoutUsageAccess() {
        Phone.install("com.ex.mail", "Mail");
        Phone.install("com.ex.home", "Home");
        // An extra CATEGORY_HOME filter makes Home a home-screen app, which the ranking must leave
        // out despite its 900 s.
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        shadowOf(Phone.app().getPackageManager()).addIntentFilterForActivity(new ComponentName("com.ex.home", "com.ex.home.Main"), home);
        Phone.use("com.ex.mail", 300);
        Phone.use("com.ex.home", 900);
        Phone.install("com.ex.old", "Old");
        long now = System.currentTimeMillis();
        // Old's daily bucket ended a day ago and its monthly bucket ended 95 days ago. Both are
        // stale, so neither may count.
        Phone.use(UsageStatsManager.INTERVAL_DAILY, "com.ex.old", now - 2 * 86_400_000L, now - 86_400_000L, 500);
        Phone.use(UsageStatsManager.INTERVAL_MONTHLY, "com.ex.old", now - 100 * 86_400_000L, now - 95 * 86_400_000L, 500);

        RankingStore store = new RankingStore(Phone.app());
        Map<String, AppEntry> day = store.getRecentUsage().get(0).entries;
        // hitCount carries the foreground seconds: 300 s gives 300.
        assertEquals(300, day.get("com.ex.mail").hitCount);
        assertFalse(day.containsKey("com.ex.home"));
        assertFalse(day.containsKey("com.ex.old"));
        Map<String, AppEntry> month = store.getLongUsage().entries;
        assertFalse(month.containsKey("com.ex.home"));
        assertFalse(month.containsKey("com.ex.old"));

        AppOpsManager appOps = (AppOpsManager) Phone.app().getSystemService(Context.APP_OPS_SERVICE);
        // With usage access denied, a new store's day entries are empty.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), Phone.app().getPackageName(), AppOpsManager.MODE_IGNORED);
        assertTrue(new RankingStore(Phone.app()).getRecentUsage().get(0).entries.isEmpty());
    }

    @Test
    public void displayListDropsExcludedAppsThatTheFavouritesKeep() {
        Phone.install("com.ex.mail", "Mail");
        Phone.install("com.ex.maps", "Maps");
        Phone.install("com.ex.news", "News");
        Phone.use("com.ex.mail", 100);
        Phone.use("com.ex.maps", 200);
        MainActivity.addExclude(Phone.app(), "com.ex.maps", "com.ex.maps.Main", "Maps");
        MainActivity.addMustbe(Phone.app(), "com.ex.news", "com.ex.news.Main", "News");

        // News, the must-be, leads with MUST_BE_HITS and Mail follows. Maps is excluded and
        // dropped, which leaves two entries.
        List<AppEntry> display = MainActivity.getDisplayList(Phone.app());
        assertEquals(2, display.size());
        assertEquals(MainActivity.MUST_BE_HITS, display.get(0).hitCount);
        assertEquals("com.ex.mail", display.get(1).packageName);
        // The favourite list keeps all three apps. Excluded Maps (200 s) comes right after the
        // must-be, ahead of Mail (100 s).
        List<AppEntry> favorites = MainActivity.computeFavoriteList(Phone.app());
        assertEquals(3, favorites.size());
        assertEquals(AppEntry.EntryType.TYPE_MUST_BE, favorites.get(0).entryType);
        assertEquals(AppEntry.EntryType.TYPE_EXCLUDED, favorites.get(1).entryType);
    }

    @Test
    public void savedRankingKeepsEachPackagesFirstPlace() {
        assertTrue(MainActivity.loadYesterdayRanking(prefs).isEmpty());
        // In "a/b/a", a's first place (0) wins over its later repeat, and b gets 1.
        prefs.edit().putString(MainActivity.YESTERDAY_RANKING, "a/b/a").commit();
        Map<String, Integer> ranks = MainActivity.loadYesterdayRanking(prefs);
        assertEquals(Integer.valueOf(0), ranks.get("a"));
        assertEquals(Integer.valueOf(1), ranks.get("b"));
    }

    @Test
    public void keysWithoutTheDelimiterNameNoApp() {
        // A joined key splits back into its two parts. A string without the delimiter, or a null
        // key, gives null.
        String key = AppLauncher.KeyCodec.join("com.ex", "com.ex.Main");
        assertEquals("com.ex", AppLauncher.KeyCodec.getPackageName(key));
        assertEquals("com.ex.Main", AppLauncher.KeyCodec.getActivityName(key));
        assertNull(AppLauncher.KeyCodec.getPackageName("com.ex"));
        assertNull(AppLauncher.KeyCodec.getActivityName(null));
    }

    @Test
    public void tileCountPicksTheLayoutThatHoldsIt() {
        for (int i = 0; i < 12; i++) {
            Phone.install("com.ex.app" + i, "App " + i);
            // Twelve apps with usage from 100 to 111 s, so every one has a distinct rank.
            Phone.use("com.ex.app" + i, 100 + i);
        }
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Phone.app()));
        int id = widgets.createWidget(FavoriteFolderWidget.class, R.layout.metro8);
        // Each pair is a requested tile count and the cell count of the layout expected to hold
        // it: 6→8, 9→11, 12→16.
        int[][] countAndCells = {{6, 8}, {9, 11}, {12, 16}};
        for (int[] pair : countAndCells) {
            // Widget settings are stored under the widget id as a "/"-separated string, and only
            // the third field, the tile count, changes here.
            prefs.edit().putString(String.valueOf(id), "T/true/" + pair[0] + "/0").commit();
            FavoriteFolderWidget.updateAll(Phone.app());
            // LAYOUT_IDS_INTERNAL is indexed by cell count minus one. The chosen layout's view is
            // present, and the next larger one's is absent, except after 16, which has no larger
            // one.
            assertTrue(widgets.getViewFor(id).findViewById(FavoriteFolderWidget.LAYOUT_IDS_INTERNAL[pair[1] - 1]) != null);
            if (pair[1] < 16)
                assertNull(widgets.getViewFor(id).findViewById(FavoriteFolderWidget.LAYOUT_IDS_INTERNAL[pair[1]]));
        }
    }

    @Test
    public void shortDailyTotalsShowAsTwoDigits() {
        Phone.install("com.ex.mail", "Mail");
        Phone.use("com.ex.mail", 7);
        // Posts the report directly, without going through the alarm.
        DailyReportNotifier.postDailyReport(Phone.app());
        NotificationManager notifications = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification report = shadowOf(notifications).getNotification(1);
        // A 7 s total shows as "07" with no minutes part, unlike the "3:55" format for longer
        // totals.
        assertEquals("1 apps used, 07 in all", report.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aTodayCardRecycledFromAnEmptyWindowShowsItsPieAgain() throws Exception {
        Phone.install("com.ex.mail", "Mail");
        long now = System.currentTimeMillis();
        // Mail's only usage is a weekly bucket from two days ago, so the day has nothing while the
        // week has Mail.
        Phone.use(UsageStatsManager.INTERVAL_WEEKLY, "com.ex.mail", now - 2 * 86_400_000L, now - 86_400_000L, 600);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView today = activity.pagerAdapter.todayFragment().recyclerView;
        // Waits for at least two cards, so that position 1 exists to bind.
        Phone.settle(() -> today.getChildCount() > 1);

        // The day has no usage, the week has Mail; binding the day's card to the week is what
        // recycling does.
        RecyclerView.ViewHolder card = today.findViewHolderForAdapterPosition(0);
        assertEquals(View.GONE, card.itemView.findViewById(R.id.pieHolder).getVisibility());
        // Rebinding the day's holder to position 1 does what recycling does, and the pie must
        // become visible again.
        today.getAdapter().bindViewHolder(card, 1);
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.pieHolder).getVisibility());
    }
}
