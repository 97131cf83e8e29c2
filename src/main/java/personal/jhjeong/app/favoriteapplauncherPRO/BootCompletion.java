package personal.jhjeong.app.favoriteapplauncherPRO;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * After boot, and whenever a tab removes a must-be or excluded app, refreshes the long-usage
 * ranking and both widget kinds and sets the daily alarm. The alarm comes back here: it saves the
 * display list's order as yesterday's ranking and posts the daily report.
 */
public class BootCompletion extends BroadcastReceiver {
    static final String ACTION_DAILY_REPORT = "personal.jhjeong.app.favoriteapplauncherPRO.DAILY_REPORT";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_DAILY_REPORT.equals(intent.getAction())) {
            List<String> packages = new ArrayList<>();
            for (MainActivity.AppEntry entry : MainActivity.getDisplayList(context))
                packages.add(entry.packageName);
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(MainActivity.YESTERDAY_RANKING, TextUtils.join("/", packages)).commit();
            // The report sums up the latest day, so the daily and weekly snapshots are renewed.
            new RankingStore(context).refresh(true);
            DailyReportNotifier.postDailyReport(context);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            refresh(context);
        }
    }

    static void refresh(Context context) {
        new RankingStore(context).refresh(false);
        FavoriteFolderWidget.updateAll(context);
        FavoriteFolderPieWidget.updateAll(context);

        // Daily from the next midnight on; setting it again replaces the earlier alarm.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        PendingIntent report = PendingIntent.getBroadcast(context, 0,
                new Intent(context, BootCompletion.class).setAction(ACTION_DAILY_REPORT),
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC, midnight.getTimeInMillis(), AlarmManager.INTERVAL_DAY, report);
    }
}
