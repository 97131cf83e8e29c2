/*
 * Builds app-usage rankings from UsageStatsManager and caches them in the default
 * SharedPreferences as Base64-encoded Java serialization. buildRecentUsage makes a daily and a
 * weekly snapshot, stored together under recentUsageList. buildLongUsage weighs monthly buckets by
 * how recent they are, merges in the weekly snapshot, and is stored under longUsageList. The
 * getters return the cached object and build a fresh one on a miss without saving it, while
 * refresh rebuilds and saves. Home-screen packages are filtered out, and without usage access
 * every query returns an empty list, so the snapshots come out empty.
 */
package personal.jhjeong.app.favoriteapplauncherPRO;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Provides API for accessing cached values of favorite and recent application
 * SharePreferences.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class RankingStore {
    /**
     * Snapshot Object.
     */
    public static final class RankingSnapshot implements Serializable {
        /**
         * Start and end, in milliseconds, of the period the snapshot covers; a recent snapshot
         * that kept no bucket has startTime Long.MAX_VALUE.
         */
        long startTime;
        long endTime;
        /**
         * Keyed by package name, one entry per package, with hitCount as the ranking score.
         */
        Map<String, MainActivity.AppEntry> entries;
    }

    Context context;

    PackageManager packageManager;
    HashSet<String> launcherPackages;

    UsageStatsManager usageStatsManager = null;

    SharedPreferences prefs;

    /**
     * Checked once in the constructor; if access is granted later, this instance keeps returning
     * empty queries.
     */
    boolean hasUsageAccess;

    RankingStore(Context c) {
        context = c;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (usageStatsManager == null) {
            usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        }

        if (packageManager == null) {
            packageManager = context.getPackageManager();
        }
        // The launcher set must exist before any build, since isLauncherPackage reads it directly.
        loadLauncherPackages();
        hasUsageAccess = checkUsagePermission(context);
    }

    /**
     * Load snapshot from SharePreferences.
     * Returns null if nothing is cached or it cannot be read.
     */
    public Object load(String key) {
        /* load from SharePreference */
        String b64data = prefs.getString(key, "");
        // A missing key reads as an empty string and yields null.
        if (b64data.length() > 0) {
            // Any decode or deserialization failure, including malformed Base64, falls through to
            // the null return, so a corrupt cache behaves like no cache.
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(
                    Base64.decode(b64data, Base64.DEFAULT)
                );
                ObjectInputStream ois = new ObjectInputStream(bais);
                return ois.readObject();
            } catch (IOException e) {
            } catch (ClassNotFoundException e) {
            } catch (ClassCastException e) {
            } catch (IllegalArgumentException ex) {
            }
        }

        return null;
    }

    /**
     * Save snapshot to SharePreferences.
     */
    public boolean save(String key, Object obj) {
        /* Serialize object */
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);
        } catch (IOException e) {
            return false;
        }

        /* Base64 encoding and save */
        byte[] bytes = baos.toByteArray();
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // true means the value was queued rather than written.
        prefs
            .edit()
            .putString(
                key,
                Base64.encodeToString(bytes, Base64.DEFAULT)
            )
            .apply();
        return true;
    }

    /**
     * recent true refreshes the daily and weekly list; false refreshes the monthly snapshot.
     */
    public RankingStore refresh(boolean recent) {
        // Returns this so calls can be chained.
        if (recent) {
            save("recentUsageList", buildRecentUsage());
        } else {
            save("longUsageList", buildLongUsage());
        }
        return this;
    }

    public RankingSnapshot getLongUsage() {
        // A miss builds a new snapshot but does not save it, so each miss rebuilds until
        // refresh(false) runs.
        RankingSnapshot snapshot = (RankingSnapshot) load("longUsageList");
        if (snapshot == null) {
            snapshot = buildLongUsage();
        }
        return snapshot;
    }

    /**
     * Retrieve from cache or build it what don't have cached obj.
     */
    public List<RankingSnapshot> getRecentUsage() {
        @SuppressWarnings("unchecked")
        List<RankingSnapshot> snapshot
            = (List<RankingSnapshot>) load("recentUsageList");
        if (snapshot == null) {
            snapshot = buildRecentUsage();
        }
        return snapshot;
    }

    private RankingSnapshot buildLongUsage() {
        Calendar calendar = Calendar.getInstance();
        RankingSnapshot snapshot = new RankingSnapshot();

        /* hold for result */
        Map<String, MainActivity.AppEntry> result = new HashMap<String, MainActivity.AppEntry>();

        // All monthly buckets from the epoch to now; which ones count is decided by the weights
        // below.
        List<UsageStats> stats = queryUsage(
            UsageStatsManager.INTERVAL_MONTHLY,
            0,
            calendar.getTimeInMillis()
        );

        // Calendar.MONTH is zero-based. monthOfEnd is the current month, so the 30-day window
        // applies; monthBefore is the month before it, and December (11) comes before January.
        int monthOfEnd = calendar.get(Calendar.MONTH);
        int monthBefore = monthOfEnd - 1;
        if (monthBefore < 0) {
            monthBefore = 11;
        }

        int dayOfEnd = calendar.get(Calendar.DAY_OF_MONTH);

        /* get the recent usage */
        List<RankingSnapshot> recentUsage = getRecentUsage();
        // Index 1 is the weekly snapshot built by buildRecentUsage; on a cache miss this also
        // rebuilds the recent lists.
        Map<String, MainActivity.AppEntry> recentValues = recentUsage.get(1).entries;

        // monthOfEnd was read from this same calendar, so the first branch applies and startTime
        // is 2,592,000,000 ms, 30 days, before now.
        if (monthOfEnd == calendar.get(Calendar.MONTH)) {
            /* one month interval */
            snapshot.startTime
                = calendar.getTimeInMillis() - 2592000000L;
        } else if (monthOfEnd - 1 == calendar.get(Calendar.MONTH) &&
            dayOfEnd < 15)
        {
            /* extend back into the previous month */
            snapshot.startTime
                = calendar.getTimeInMillis() - DateUtils.DAY_IN_MILLIS * (calendar.get(Calendar.DAY_OF_MONTH) + 30);
        }

        // hitCount is foreground milliseconds divided by 1000 and truncated; 90500 ms gives 90.
        // A bucket that ends in the current month weighs 1.0, one that ends in the month before
        // 0.5 before the 15th, and any older one nothing.
        Calendar bucketEnd = Calendar.getInstance();
        for (UsageStats usageInfo : stats) {
            /* weight for ranking */
            float rankingWeight = 0.0F;
            // A bucket's month is taken from its last timestamp.
            bucketEnd.setTimeInMillis(usageInfo.getLastTimeStamp());
            if (monthOfEnd == bucketEnd.get(Calendar.MONTH)) {
                rankingWeight = 1.0F;
            } else if (monthBefore == bucketEnd.get(Calendar.MONTH)) {
                if (dayOfEnd < 15) {
                    rankingWeight = 0.5F;
                }
            }

            if (rankingWeight == 0) {
                continue;
            }

            /* filter the launcher packages */
            if (isLauncherPackage(usageInfo.getPackageName())) {
                // Home-screen apps never enter the ranking.
                continue;
            }

            /* get the activities */
            Map<String, MainActivity.AppEntry> e = queryActivities(
                usageInfo.getPackageName(),
                (int) (usageInfo.getTotalTimeInForeground() / 1000L)
            );

            /* ranking counter by rankingWeight */
            for (MainActivity.AppEntry ae : e.values()) {
                // Entries merge per package: the first is scaled in place and later ones add their
                // scaled count. A 200 s bucket this month, then a 90 s bucket last month before
                // the 15th, give 200 + 45 = 245.
                MainActivity.AppEntry same = result.get(ae.packageName);
                if (same == null) {
                    ae.hitCount = (int) (ae.hitCount * rankingWeight);
                    result.put(ae.packageName, ae);
                } else {
                    same.hitCount =
                        (int) (same.hitCount + ae.hitCount * rankingWeight);
                }
            }
        } // END for

        /* merge the weekly recent usage with weight 0.1 */
        for (MainActivity.AppEntry weeklyEntry : recentValues.values()) {
            /* add store value from hitCount to result */
            if (!result.containsKey(weeklyEntry.packageName)) {
                // A weekly app missing from the monthly result enters with its full weekly count;
                // below, an app already present gains a tenth of its weekly count, truncated, so
                // 245 with a weekly 40 becomes 249.
                result.put(weeklyEntry.packageName, weeklyEntry);
                continue;
            }

            /* get the existing hitCount from result */
            MainActivity.AppEntry usageEntry = result.get(weeklyEntry.packageName);

            /* ranking counter + 0.1 weight */
            usageEntry.hitCount = (int) (usageEntry.hitCount + weeklyEntry.hitCount * 0.1);
        } // END for

        snapshot.entries = result;
        // endTime is the build time, because the calendar is never advanced.
        snapshot.endTime = calendar.getTimeInMillis();

        return snapshot;
    }

    private List<RankingSnapshot> buildRecentUsage() {
        Calendar calendar = Calendar.getInstance();
        List<RankingSnapshot> resultList = new ArrayList<RankingSnapshot>();

        /* retrieve for one day */
        RankingSnapshot snapshot = new RankingSnapshot();
        // Zero serves only as the query start; the loop below recomputes startTime.
        snapshot.startTime = 0;
        snapshot.endTime = calendar.getTimeInMillis();
        snapshot.entries = new HashMap<String, MainActivity.AppEntry>();

        List<UsageStats> stats = queryUsage(
            UsageStatsManager.INTERVAL_DAILY,
            snapshot.startTime,
            snapshot.endTime
        );
        // Reset so Math.min can find the earliest kept bucket; it stays Long.MAX_VALUE if every
        // bucket is skipped.
        snapshot.startTime = Long.MAX_VALUE;
        // Only daily buckets whose first timestamp lies within 90,000,000 ms, 25 hours, of endTime
        // are kept.
        for (UsageStats usageInfo : stats) {
            /* date proximity check */
            if (snapshot.endTime - usageInfo.getFirstTimeStamp() > 90000000L) {
                continue;
            }

            snapshot.startTime = Math.min(
                snapshot.startTime,
                usageInfo.getFirstTimeStamp()
            );

            /* filter the launcher packages */
            if (isLauncherPackage(usageInfo.getPackageName())) {
                // Launcher packages are skipped only after they have widened startTime, so they
                // still affect the reported period.
                continue;
            }

            /* get the activities */
            Map<String, MainActivity.AppEntry> e = queryActivities(
                usageInfo.getPackageName(),
                (int) (usageInfo.getTotalTimeInForeground() / 1000L)
            );

            // putAll replaces an earlier entry for the same package, so its count is the later
            // bucket's, not a sum.
            snapshot.entries.putAll(e);
        }
        resultList.add(snapshot);

        /* retrieve for one week */
        snapshot = new RankingSnapshot();
        snapshot.startTime = 0;
        snapshot.endTime = calendar.getTimeInMillis();
        snapshot.entries = new HashMap<String, MainActivity.AppEntry>();

        stats = queryUsage(
            UsageStatsManager.INTERVAL_WEEKLY,
            snapshot.startTime,
            snapshot.endTime
        );

        snapshot.startTime = Long.MAX_VALUE;
        // Same as the daily pass, but weekly buckets are kept only within 691,200,000 ms, 8 days,
        // of endTime.
        for (UsageStats usageInfo : stats) {
            /* date proximity check */
            if (snapshot.endTime - usageInfo.getFirstTimeStamp() > 691200000L) {
                continue;
            }

            snapshot.startTime = Math.min(
                snapshot.startTime,
                usageInfo.getFirstTimeStamp()
            );

            /* filter the launcher packages */
            if (isLauncherPackage(usageInfo.getPackageName())) {
                continue;
            }

            /* get the activities */
            Map<String, MainActivity.AppEntry> e = queryActivities(
                usageInfo.getPackageName(),
                (int) (usageInfo.getTotalTimeInForeground() / 1000L)
            );

            snapshot.entries.putAll(e);
        }
        resultList.add(snapshot);

        // Daily snapshot first, weekly second; buildLongUsage relies on index 1.
        return resultList;
    }

    /* check permission and retrieve usage data */
    @SuppressWarnings("deprecation")
    private List<UsageStats> queryUsage(
        int interval,
        long begin,
        long end) {

        // Without usage access an empty list is returned, so builds finish with no entries.
        return hasUsageAccess ?
            usageStatsManager.queryUsageStats(interval, begin, end) :
            new ArrayList<UsageStats>();
    }

    private void loadLauncherPackages() {
        /*************************************
         * Load the installed launcher info.
         *
         * activity			packageName
         * ---------------------------------
         * net.daum.android.launcher.HomeLauncher -> net.daum.android.launcher
         * com.lge.launcher2.Launcher -> com.lge.launcher2
         **************************************/
        Intent HOME = new Intent(Intent.ACTION_MAIN, null);
        HOME.addCategory(Intent.CATEGORY_HOME);
        // Every activity answering the home intent marks its package as a launcher.
        List<ResolveInfo> ril = packageManager.queryIntentActivities(HOME, 0);

        launcherPackages = new HashSet<String>();
        for (ResolveInfo ri : ril) {
            String packageName = ri.activityInfo.applicationInfo.packageName;
            launcherPackages.add(packageName);
        }
    }

    private boolean isLauncherPackage(String packageName) {
        return launcherPackages.contains(packageName);
    }

    private Map<String, MainActivity.AppEntry> queryActivities(
        String packageName,
        int hitCount
    ) {
        /* result */
        Map<String, MainActivity.AppEntry> map = new HashMap<String, MainActivity.AppEntry>();

        /* retrieve the activities in a package */
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(packageName);

        // Only launcher-category activities of the package count, so a package without one
        // contributes nothing.
        List<ResolveInfo> ril = packageManager.queryIntentActivities(intent, 0);

        for (ResolveInfo ri : ril) {
            MainActivity.AppEntry entry = new MainActivity.AppEntry(
                ri.activityInfo.loadLabel(packageManager).toString(),
                packageName,
                ri.activityInfo.name,
                hitCount);
            // Keyed by package name, so when a package has several launcher activities only the
            // last one resolved is kept, carrying the full hitCount.
            map.put(packageName, entry);
        }

        return map;
    }

    /**
     * Only MODE_ALLOWED for this app's uid counts as access; checkOpNoThrow reports a denial
     * through the mode rather than an exception.
     */
    public static boolean checkUsagePermission(Context c) {
        AppOpsManager appOpsManager = (AppOpsManager)
            c.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOpsManager.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(),
            c.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
        // MODE_DEFAULT (int) will return false!
    }
}

/* EOF */
