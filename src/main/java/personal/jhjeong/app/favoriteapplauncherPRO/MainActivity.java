/*
 * Builds the launcher's four-tab screen and keeps the static list logic that the tabs, widgets and
 * folder popup share. onCreate reads the favourite limit, asks for usage access when it is
 * missing, and refreshes rankings, widgets and the daily alarm through BootCompletion. It then
 * sets up the pager and posts loadTabs, which fills the tabs once the pager has added its
 * fragments. The must-be and excluded sets live in their own SharedPreferences files, keyed by
 * KeyCodec.join of package and activity. rankedList merges those sets with RankingStore's
 * long-usage ranking.
 */
package personal.jhjeong.app.favoriteapplauncherPRO;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import personal.jhjeong.app.favoriteapplauncherPRO.MainActivity.AppEntry.EntryType;

/**
 * The launcher screen: four tabs (favourites, today, must-be, excluded) in a ViewPager under a
 * Toolbar. Its static members keep the must-be and excluded sets and build the ranked lists that
 * the tabs, the widgets and the folder popup read.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Editions, told apart by the end of the package name.
     */
    static final class Edition {
        /**
         * The values getEdition returns; LITE is the fallback when neither suffix matches.
         */
        static final int LITE = 0;
        static final int PRO = 1;
        static final int SPECIAL = 2;
    }

    /**
     * One app in a list. RankingStore serializes snapshots of these.
     */
    public static final class AppEntry implements Serializable {
        public enum EntryType {TYPE_DEFAULT, TYPE_MUST_BE, TYPE_EXCLUDED, TYPE_OTHER}

        String label;
        String packageName;
        String activityName;
        /**
         * The key sortByRank orders by; loadEntries gives 0, and the display list overwrites
         * must-be entries with MUST_BE_HITS.
         */
        int hitCount;
        EntryType entryType;

        AppEntry(String label, String packageName, String activityName, int hitCount) {
            this(label, packageName, activityName, hitCount, EntryType.TYPE_DEFAULT);
        }

        AppEntry(String label, String packageName, String activityName, int hitCount, EntryType entryType) {
            this.label = label;
            this.packageName = packageName;
            this.activityName = activityName;
            this.hitCount = hitCount;
            this.entryType = entryType;
        }
    }

    /**
     * The hit count that marks a must-be entry in the display list; the pie widget shows it as a
     * star.
     */
    static final int MUST_BE_HITS = 2147483;
    /**
     * Default preference that holds the display list's packages as saved the day before, in
     * order, separated by "/".
     */
    static final String YESTERDAY_RANKING = "yesterdayRanking";

    /**
     * Replaced on every onCreate; the options menu hands its picker actions to whichever instance
     * was built last.
     */
    static AppLauncher launcher;
    /**
     * Stays 8 until an onCreate parses the stored "favoriteMax" string.
     */
    static int favoriteMax = 8;

    TabPagerAdapter pagerAdapter;

    static int getEdition(Context context) {
        String packageName = context.getPackageName();
        // "PRO" is tested before "SPECIAL", so a package such as this one, ending in "PRO",
        // reports Edition.PRO.
        if (packageName.endsWith("PRO"))
            return Edition.PRO;
        if (packageName.endsWith("SPECIAL"))
            return Edition.SPECIAL;
        return Edition.LITE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // The limit is stored as a string preference, so it is parsed here; the default "8"
        // matches the field's initial value.
        favoriteMax = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("favoriteMax", "8"));
        // The settings screen is only opened, not waited for; the refresh below runs either way.
        if (!RankingStore.checkUsagePermission(this))
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        BootCompletion.refresh(this);
        launcher = new AppLauncher(this);

        // The adapter records each fragment the pager instantiates, so loadTabs can reach them
        // later.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // Every tab stays alive, since each tab's row menus change the lists of the others.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(pagerAdapter);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
        // The pager adds its fragments in its first layout; the tabs are filled after that.
        pager.post(new Runnable() {
            @Override
            public void run() {
                // Runs after the pager's first layout, when the adapter's tabs array holds all
                // four fragments; earlier, the casts in loadTabs would return null.
                loadTabs();
            }
        });
    }

    /**
     * Reloads the three set-based tabs synchronously on the UI thread, then rebuilds the today tab
     * on a worker thread.
     */
    final void loadTabs() {
        FavoriteApplicationFragment favorites = pagerAdapter.favoriteFragment();
        favorites.reloadData();
        favorites.adapter.notifyDataSetChanged();
        MustApplicationFragment mustbes = pagerAdapter.getMustApplicationFragment();
        mustbes.reloadItems();
        mustbes.adapter.notifyDataSetChanged();
        ExcludeApplicationFragment excludes = pagerAdapter.getExcludeApplicationFragment();
        excludes.reloadApps();
        excludes.adapter.notifyDataSetChanged();

        final TodayApplicationFragment today = pagerAdapter.todayFragment();
        new Thread() {
            @Override
            public void run() {
                // refresh(true) also renews the daily and weekly snapshots, which loadSummaries
                // reads next, so the two calls must keep this order.
                new RankingStore(MainActivity.this).refresh(true);
                today.loadSummaries();
                // The adapter's change notice has to come from the UI thread, so only that step is
                // posted back.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        today.adapter.notifyDataSetChanged();
                    }
                });
            }
        }.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_exclude:
                launcher.showExcludePicker();
                return true;
            case R.id.action_add_mustbe:
                launcher.showMustbePicker();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Add and remove both work by key, so adding the same app twice leaves one entry whose label
     * is the latest one given.
     */
    static void addExclude(Context context, String packageName, String activityName, String label) {
        putEntry(context, "appExclude", packageName, activityName, label);
    }

    static void removeExclude(Context context, String packageName, String activityName) {
        removeEntry(context, "appExclude", packageName, activityName);
    }

    static List<AppEntry> loadExcludes(Context context) {
        return loadEntries(context, "appExclude", EntryType.TYPE_EXCLUDED);
    }

    /**
     * Returns the entry the caller can show straight away, with hit count 0, as loadMustbes would
     * build it.
     */
    static AppEntry addMustbe(Context context, String packageName, String activityName, String label) {
        putEntry(context, "appMustbe", packageName, activityName, label);
        return new AppEntry(label, packageName, activityName, 0, EntryType.TYPE_MUST_BE);
    }

    static void removeMustbe(Context context, String packageName, String activityName) {
        removeEntry(context, "appMustbe", packageName, activityName);
    }

    static List<AppEntry> loadMustbes(Context context) {
        return loadEntries(context, "appMustbe", EntryType.TYPE_MUST_BE);
    }

    private static void putEntry(Context context, String set, String packageName, String activityName, String label) {
        // commit() writes synchronously, so a following loadEntries or rankedList call already
        // sees the change.
        context.getSharedPreferences(set, Context.MODE_PRIVATE).edit()
                .putString(AppLauncher.KeyCodec.join(packageName, activityName), label).commit();
    }

    private static void removeEntry(Context context, String set, String packageName, String activityName) {
        context.getSharedPreferences(set, Context.MODE_PRIVATE).edit()
                .remove(AppLauncher.KeyCodec.join(packageName, activityName)).commit();
    }

    /**
     * The set's entries sorted by label, each with hit count 0.
     */
    private static List<AppEntry> loadEntries(Context context, String set, EntryType type) {
        List<AppEntry> entries = new ArrayList<>();
        for (Map.Entry<String, ?> stored : context.getSharedPreferences(set, Context.MODE_PRIVATE).getAll().entrySet()) {
            // The stored value is the label; the key splits back into package and activity through
            // KeyCodec.
            entries.add(new AppEntry(String.valueOf(stored.getValue()),
                    AppLauncher.KeyCodec.getPackageName(stored.getKey()),
                    AppLauncher.KeyCodec.getActivityName(stored.getKey()), 0, type));
        }
        Collections.sort(entries, new Comparator<AppEntry>() {
            @Override
            public int compare(AppEntry lhs, AppEntry rhs) {
                // Case is ignored, so "maps" sorts after "Mail" rather than before every
                // capitalised label.
                return lhs.label.compareToIgnoreCase(rhs.label);
            }
        });
        return entries;
    }

    /**
     * The favourites tab's list: must-be apps first, then the apps of the long-usage ranking by
     * hit count, the excluded ones kept as TYPE_EXCLUDED.
     */
    static List<AppEntry> computeFavoriteList(Context context) {
        return rankedList(context, true);
    }

    /**
     * What the widgets and the folder popup show: must-be apps first, marked by MUST_BE_HITS, then
     * the apps of the long-usage ranking by hit count, without the excluded ones.
     */
    static List<AppEntry> getDisplayList(Context context) {
        return rankedList(context, false);
    }

    private static List<AppEntry> rankedList(Context context, boolean keepExcluded) {
        // These are the raw joined keys, compared below against keys joined the same way from each
        // ranked entry.
        Set<String> excluded = context.getSharedPreferences("appExclude", Context.MODE_PRIVATE).getAll().keySet();
        Set<String> mustbe = context.getSharedPreferences("appMustbe", Context.MODE_PRIVATE).getAll().keySet();
        List<AppEntry> list = new ArrayList<>();
        for (AppEntry entry : loadMustbes(context)) {
            // Only the display list marks must-be apps with MUST_BE_HITS; the favourites tab keeps
            // them at 0.
            if (!keepExcluded)
                entry.hitCount = MUST_BE_HITS;
            list.add(entry);
        }
        // For example, with must-be Clock, ranking Mail 30, Maps 20, Clock 10 and Maps excluded:
        // the display list is Clock (MUST_BE_HITS), Mail, while the favourites list is Clock (0),
        // Mail, Maps (TYPE_EXCLUDED).
        for (AppEntry entry : sortByRank(new RankingStore(context).getLongUsage().entries)) {
            String key = AppLauncher.KeyCodec.join(entry.packageName, entry.activityName);
            // Must-be apps were already added at the head, so their ranked copies are skipped to
            // avoid listing them twice.
            if (mustbe.contains(key))
                continue;
            if (excluded.contains(key)) {
                if (!keepExcluded)
                    continue;
                // The favourites tab keeps the excluded app but retypes the ranked entry object
                // itself.
                entry.entryType = EntryType.TYPE_EXCLUDED;
            }
            list.add(entry);
        }
        return list;
    }

    /**
     * The entries by hit count, highest first.
     */
    static List<AppEntry> sortByRank(Map<String, AppEntry> entries) {
        // Collections.sort is stable, so entries with equal hit counts keep the map's iteration
        // order.
        List<AppEntry> sorted = new ArrayList<>(entries.values());
        Collections.sort(sorted, new Comparator<AppEntry>() {
            @Override
            public int compare(AppEntry lhs, AppEntry rhs) {
                // The arguments are swapped for a descending order: hit counts 30, 10 and 20 come
                // out as 30, 20, 10.
                return Integer.compare(rhs.hitCount, lhs.hitCount);
            }
        });
        return sorted;
    }

    /**
     * Package name to its position in the ranking saved the day before; empty when none is saved.
     */
    static Map<String, Integer> loadYesterdayRanking(SharedPreferences prefs) {
        Map<String, Integer> ranks = new HashMap<>();
        String saved = prefs.getString(YESTERDAY_RANKING, "");
        // Without a saved string the map stays empty, so callers find no position for any package.
        if (saved.length() > 0) {
            String[] packages = saved.split("/");
            for (int i = 0; i < packages.length; i++) {
                // A package saved more than once keeps its first position: "a/b/a" gives a at 0
                // and b at 1.
                if (!ranks.containsKey(packages[i]))
                    ranks.put(packages[i], i);
            }
        }
        return ranks;
    }

    /**
     * The four tabs in their newInstance order; it keeps the fragments that the pager adds, also
     * those that the fragment manager restores.
     */
    final class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * Entries stay null until the pager instantiates each position; fragments the manager
         * restores also pass through super.instantiateItem and land here.
         */
        final Fragment[] tabs = new Fragment[4];
        final int[] titles = {R.string.tab_favorite, R.string.tab_today, R.string.tab_mustbe, R.string.tab_exclude};

        TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return FavoriteApplicationFragment.newInstance();
                case 1:
                    return TodayApplicationFragment.newInstance();
                case 2:
                    return MustApplicationFragment.newInstance();
                default:
                    return ExcludeApplicationFragment.newInstance();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the existing fragment when one with this position's tag is already
            // attached, so after a restore the array points at the live fragments, not new ones.
            tabs[position] = (Fragment) super.instantiateItem(container, position);
            return tabs[position];
        }

        @Override
        public int getCount() {
            // Always 4, the length of the tabs array.
            return tabs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(titles[position]);
        }

        /**
         * These casts hold only because the slots follow getItem's order: favourites, today,
         * must-be, excluded.
         */
        FavoriteApplicationFragment favoriteFragment() {
            return (FavoriteApplicationFragment) tabs[0];
        }

        TodayApplicationFragment todayFragment() {
            return (TodayApplicationFragment) tabs[1];
        }

        MustApplicationFragment getMustApplicationFragment() {
            return (MustApplicationFragment) tabs[2];
        }

        ExcludeApplicationFragment getExcludeApplicationFragment() {
            return (ExcludeApplicationFragment) tabs[3];
        }
    }
}
