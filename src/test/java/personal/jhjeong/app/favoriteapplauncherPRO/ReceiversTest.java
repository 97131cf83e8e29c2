/*
 * Exercises the broadcast receivers and the daily alarm they set. Boot completion refreshes both
 * widget kinds and schedules a repeating daily alarm. Firing that alarm saves yesterday's ranking
 * and posts a report whose tap opens YesterdaySummary. Removing a package drops it from the
 * pickers. Each test starts with Mail and Maps installed but unused, and adds usage before the
 * broadcast whose effect it checks.
 */
package personal.jhjeong.app.favoriteapplauncherPRO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    @Before
    public void phone() {
        Phone.install("com.ex.mail", "Mail");
        Phone.install("com.ex.maps", "Maps");
    }

    /**
     * Sends BOOT_COMPLETED explicitly to BootCompletion, then idles so the receiver's main-thread
     * work runs. Returns the next scheduled alarm, which is null if none was set.
     */
    ShadowAlarmManager.ScheduledAlarm bootAndUse() {
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(Phone.app(), BootCompletion.class));
        Phone.idle();
        AlarmManager alarms = (AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE);
        return shadowOf(alarms).getNextScheduledAlarm();
    }

    @Test
    public void bootRefreshesBothWidgetKindsAndSetsTheDailyAlarm() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Phone.app()));
        // Both widgets are created while Mail has no usage, so the tile widget starts without
        // Mail.
        int tiles = widgets.createWidget(FavoriteFolderWidget.class, R.layout.metro8);
        int pie = widgets.createWidget(FavoriteFolderPieWidget.class, R.layout.pie);
        assertFalse(Phone.texts(widgets.getViewFor(tiles)).contains("Mail"));
        // The first pie drawable is kept so the test can check that the boot refresh replaces it.
        Drawable pieBefore = ((ImageView) widgets.getViewFor(pie).findViewById(R.id.pie)).getDrawable();
        // Usage is added after the widgets exist, so only the boot refresh can bring Mail onto
        // them.
        Phone.use("com.ex.mail", 3000);

        ShadowAlarmManager.ScheduledAlarm alarm = bootAndUse();
        assertTrue(Phone.texts(widgets.getViewFor(tiles)).contains("Mail"));
        assertNotSame(pieBefore, ((ImageView) widgets.getViewFor(pie).findViewById(R.id.pie)).getDrawable());
        assertNotNull(alarm);
        // The alarm repeats once a day and first fires in the future.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
    }

    @Test
    public void dailyAlarmSavesTheRankingAndPostsTheReportThatOpensTheSummary() throws Exception {
        // 135 + 100 = 235 s, shown as 3:55 in the report; Mail's share is 135/235 = 57.4%.
        Phone.use("com.ex.mail", 135);
        Phone.use("com.ex.maps", 100);
        // Sending the alarm's PendingIntent directly stands in for the alarm firing.
        bootAndUse().operation.send();
        Phone.idle();

        // Mail ranks first with index 0, so Maps holds index 1.
        assertEquals(Integer.valueOf(1), MainActivity.loadYesterdayRanking(PreferenceManager.getDefaultSharedPreferences(Phone.app())).get("com.ex.maps"));
        NotificationManager notifications = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification report = shadowOf(notifications).getNotification(1);
        assertEquals("2 apps used, 3:55 in all", report.extras.getString(Notification.EXTRA_TEXT));

        report.contentIntent.send();
        Intent tapped = shadowOf(Phone.app()).getNextStartedActivity();
        // The summary is built from the very intent that tapping the notification started.
        YesterdaySummary summary = Robolectric.buildActivity(YesterdaySummary.class, tapped).setup().get();
        // The expected title date comes from the start time of the first recent-usage window,
        // shown without a year.
        String date = DateUtils.formatDateTime(summary, new RankingStore(summary).getRecentUsage().get(0).startTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
        assertEquals("Usage summary: " + date, ((Toolbar) summary.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(View.GONE, summary.findViewById(R.id.adHolder).getVisibility());
        // Waits until the intro view is hidden, which is when the usage cards have loaded.
        Phone.settle(() -> summary.findViewById(R.id.intro).getVisibility() == View.GONE);
        RecyclerView cards = summary.findViewById(R.id.appList);
        assertTrue(Phone.texts(cards).containsAll(Arrays.asList("Mail", "57.4%", "Maps")));

        shadowOf(summary).clickMenuItem(R.id.action_main);
        assertEquals(MainActivity.class.getName(), shadowOf(summary).getNextStartedActivity().getComponent().getClassName());
        // Opening the main screen from the summary also finishes the summary.
        assertTrue(summary.isFinishing());
    }

    @Test
    public void removedPackageLeavesThePickers() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_add_exclude);
        // Comparing the exact class rules out ProgressDialog, a subclass of AlertDialog.
        Phone.settle(() -> ShadowDialog.getLatestDialog().getClass() == AlertDialog.class);
        assertTrue(Phone.texts(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).contains("Maps"));
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(Phone.app().getPackageManager()).deletePackage("com.ex.maps");
        // The package manager forgets Maps first. The removal broadcast then names it in a
        // package: URI and is sent explicitly to PackageRemovalReceiver.
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.ex.maps")).setClass(Phone.app(), PackageRemovalReceiver.class));
        Phone.idle();

        // Resetting keeps getLatestDialog from returning the dismissed exclude picker, and the
        // null check below covers the time before the new picker shows.
        ShadowDialog.reset();
        shadowOf(activity).clickMenuItem(R.id.action_add_mustbe);
        Phone.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().getClass() == AlertDialog.class);
        ListView picker = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The picker is laid out so that its rows exist as views whose texts can be read.
        picker.measure(0, 0);
        picker.layout(0, 0, 1080, 5000);
        assertTrue(Phone.texts(picker).contains("Mail"));
        assertFalse(Phone.texts(picker).contains("Maps"));
    }
}
