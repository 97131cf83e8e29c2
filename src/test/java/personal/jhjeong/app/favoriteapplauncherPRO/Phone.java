package personal.jhjeong.app.favoriteapplauncherPRO;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager;

/**
 * The phone that the tests run on: launcher apps installed, with their usage.
 */
final class Phone {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs a launcher app whose activity is packageName + ".Main". */
    static void install(String packageName, String label) {
        PackageManager pm = app().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = 1_600_000_000_000L;
        info.lastUpdateTime = 1_700_000_000_000L;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(pm).installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        ActivityInfo activity = shadowOf(pm).addActivityIfNotPresent(component);
        activity.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(component, filter);
    }

    /** Gives the app the same foreground time in the last day, week and month. */
    static void use(String packageName, long seconds) {
        long now = System.currentTimeMillis();
        for (int interval : new int[]{UsageStatsManager.INTERVAL_DAILY, UsageStatsManager.INTERVAL_WEEKLY, UsageStatsManager.INTERVAL_MONTHLY}) {
            use(interval, packageName, now - 3_600_000L, now - 60_000L, seconds);
        }
    }

    /** Gives the app foreground time in one bucket of the interval, from first to last. */
    static void use(int interval, String packageName, long first, long last, long seconds) {
        UsageStatsManager usage = (UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addUsageStats(interval, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(packageName)
                .setFirstTimeStamp(first)
                .setLastTimeStamp(last)
                .setTotalTimeInForeground(seconds * 1000)
                .build());
    }

    /** Mail, Maps and Game, used for 3000, 2000 and 1000 seconds. */
    static void installThreeUsedApps() {
        install("com.ex.mail", "Mail");
        install("com.ex.maps", "Maps");
        install("com.ex.game", "Game");
        use("com.ex.mail", 3000);
        use("com.ex.maps", 2000);
        use("com.ex.game", 1000);
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper, its clock going on, until the condition holds, letting worker threads finish meanwhile. */
    static void settle(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        do {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (done.call())
                return;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("did not settle");
    }

    /** The texts of the visible text views under the view, in screen order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** The first visible view under the view whose texts include the text. */
    static View rowWith(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        throw new AssertionError("no row with " + text + " in " + texts(list));
    }

    /** Taps the item with the title in the popup menu on screen. */
    static void choose(String title) {
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        ListView list = (ListView) find(popup.getContentView(), ListView.class);
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(title)) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static View find(View view, Class<?> type) {
        if (type.isInstance(view))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
