/*
 * Posts a notification summing up the most recent usage snapshot from RankingStore: its date, how
 * many apps were used and the total of their hit counts. Tapping it opens YesterdaySummary in a
 * new task.
 */
package personal.jhjeong.app.favoriteapplauncherPRO;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;

import java.util.Collection;

public final class DailyReportNotifier {
    static void postDailyReport(Context context) {
        RankingStore rankingStore = new RankingStore(context);
        // Requires at least one snapshot; element 0 is the one reported.
        RankingStore.RankingSnapshot report = rankingStore.getRecentUsage().get(0);
        Collection<MainActivity.AppEntry> appEntries = report.entries.values();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        /**
         * 되돌아갈 수 있는 Pending 만들기
         */
        PendingIntent reportIntent = PendingIntent.getActivity(
                context,
                0,
                new Intent(context, YesterdaySummary.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("lastPage", 1),
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        // Adds up hitCount over all entries; the total is formatted below.
        int totalSeconds = 0;
        for (MainActivity.AppEntry appEntry : appEntries)
            totalSeconds += appEntry.hitCount;

        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.favor4);
        builder.setColor(ContextCompat.getColor(context, R.color.green));
        builder.setTicker(context.getString(R.string.pref_daily_report_title));
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(context.getString(R.string.summary_usage_title, DateUtils.formatDateTime(context, report.startTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR)));
        // Totals above 60 show as quotient and remainder of 60, so 135 gives "2:15". Otherwise the
        // total shows as two digits, so 7 gives "07" and 60 gives "60".
        builder.setContentText(context.getString(R.string.summary_usage_label, appEntries.size(), (totalSeconds > 60) ? String.format("%d:%02d", totalSeconds / 60, totalSeconds % 60) : String.format("%02d", totalSeconds)));
        builder.setDefaults(Notification.DEFAULT_VIBRATE);
        builder.setContentIntent(reportIntent);
        // Tapping the notification dismisses it.
        builder.setAutoCancel(true);
        Notification notification = builder.build();

        notification.contentView.setImageViewResource(android.R.id.icon, R.drawable.favor0);
        // Cancelling id 1 first removes any earlier report, so the new one is posted afresh
        // instead of updating the old one.
        notificationManager.cancel(1);
        notificationManager.notify(1, notification);
    }
}
