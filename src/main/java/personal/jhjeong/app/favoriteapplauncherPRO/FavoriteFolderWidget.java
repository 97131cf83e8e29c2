/*
 * Draws tile-grid widgets, each showing a window of the display list that starts at a stored
 * offset. One of four layouts is chosen by the stored count (5, 8, 11 or 16 cells). Each widget's
 * settings live under its id as "name/showNames/count/offset", and its colors under id plus
 * ":colors" as background, font and one color per cell. updateWidgets assigns the static prefs
 * field before buildViews reads it. The static bitmap helpers here are also used by the pie
 * widget.
 */
package personal.jhjeong.app.favoriteapplauncherPRO;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Iterator;
import java.util.List;

import personal.jhjeong.app.favoriteapplauncherPRO.MainActivity.AppEntry;

public class FavoriteFolderWidget extends AppWidgetProvider {
    /**
     * Shared by all calls. buildViews relies on updateWidgets having assigned it first.
     */
    static SharedPreferences prefs;

    /**
     * Cell containers indexed by cell position. The length, 16, is also the multiplier in each
     * cell's request code.
     */
    static int[] LAYOUT_IDS_INTERNAL = {
            R.id.layoutFavor0,
            R.id.layoutFavor1,
            R.id.layoutFavor2,
            R.id.layoutFavor3,
            R.id.layoutFavor4,
            R.id.layoutFavor5,
            R.id.layoutFavor6,
            R.id.layoutFavor7,
            R.id.layoutFavor8,
            R.id.layoutFavor9,
            R.id.layoutFavor10,
            R.id.layoutFavor11,
            R.id.layoutFavor12,
            R.id.layoutFavor13,
            R.id.layoutFavor14,
            R.id.layoutFavor15
    };

    static int[] IMAGE_IDS_INTERNAL = {
            R.id.imageFavor0,
            R.id.imageFavor1,
            R.id.imageFavor2,
            R.id.imageFavor3,
            R.id.imageFavor4,
            R.id.imageFavor5,
            R.id.imageFavor6,
            R.id.imageFavor7,
            R.id.imageFavor8,
            R.id.imageFavor9,
            R.id.imageFavor10,
            R.id.imageFavor11,
            R.id.imageFavor12,
            R.id.imageFavor13,
            R.id.imageFavor14,
            R.id.imageFavor15
    };
    /**
     * Only cells 0 to 2 have a label view. Later cells show an icon only.
     */
    static int[] TEXT_IDS_INTERNAL = {
            R.id.textFavor0,
            R.id.textFavor1,
            R.id.textFavor2,
    };

    @Override
    public void onUpdate(Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        (new RankingStore(context)).refresh(false);
        // Calls the static updateAll, which redraws every instance of this provider, not only the
        // ids passed in.
        this.updateAll(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Clears the settings record and the colors record for each deleted widget.
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (int appWidgetId : appWidgetIds) {
            ed.remove(String.valueOf(appWidgetId));
            ed.remove(String.valueOf(appWidgetId) + ":colors");
        }
        ed.commit();
    }

    static void updateAll(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, FavoriteFolderWidget.class));
        if (appWidgetIds == null || appWidgetIds.length <= 0)
            return;
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Parses each widget's settings, moves a shared-list iterator forward by the offset, picks a
     * layout by count and pushes the result.
     */
    private static void updateWidgets(Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        List<MainActivity.AppEntry> appEntries = MainActivity.getDisplayList(context);

        for (int i = 0; i < appWidgetIds.length; i++) {
            // Per-widget settings are stored as "name/showNames/count/offset". The default is the
            // folder name, names shown, 8 apps and offset 0. Only the last three slashes split it,
            // so a name may hold a "/".
            String[] infos = prefs.getString(String.valueOf(appWidgetIds[i]),
                    String.format("%s/%s/%d/%d",
                            context.getString(R.string.folder_name),
                            Boolean.TRUE.toString(),
                            8,
                            0
                    )).split("/(?=([^/]*/){0,2}[^/]*$)");
            RemoteViews row = null;
            // Fields 2 and 3 are the app count and the offset, both parsed as decimal integers.
            int favoriteSize = Integer.parseInt(infos[2]);
            int offset = Integer.parseInt(infos[3]);
            Iterator<MainActivity.AppEntry> iterator = appEntries.iterator();
            // The count is clamped against the whole list, not against what is left after the
            // offset. Cells that find the iterator exhausted are hidden in buildViews.
            favoriteSize = Math.min(appEntries.size(), favoriteSize);
            // The post-decrement skips exactly offset entries, and stops early if the list ends
            // first. For example, offset 2 starts the tiles at the third entry.
            while (offset-- > 0 && iterator.hasNext()) {
                iterator.next();
            }
            // The smallest layout that holds the count is chosen. For example, a count of 7 uses
            // metro8 with 8 cells, and 12 or more uses the 16-cell layout.
            if (favoriteSize < 6)
                row = buildViews(context, appWidgetIds[i], iterator, 5, infos, R.layout.metro5);
            else if (favoriteSize < 9)
                row = buildViews(context, appWidgetIds[i], iterator, 8, infos, R.layout.metro8);
            else if (favoriteSize < 12)
                row = buildViews(context, appWidgetIds[i], iterator, 11, infos, R.layout.metro11);
            else
                row = buildViews(context, appWidgetIds[i], iterator, 16, infos, R.layout.metro);
            appWidgetManager.updateAppWidget(appWidgetIds[i], row);
        } // For
    }

    /**
     * Fills up to cellCount cells from the iterator in order. Each filled cell gets its own
     * background color, icon, optional label and launch intent.
     */
    private static RemoteViews buildViews(Context context, int appWidgetId, Iterator<AppEntry> appEntries, int cellCount, String[] infos, int layout) {

        Bundle bundle = new Bundle();
        // Background, font, then one color for each of the 16 cells, for 18 values in all. Cell i
        // reads colors[2 + i].
        String defaultColors = String.format("%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d/%d",
                Color.WHITE, // BG Color
                Color.BLACK, // Font Color
                // Others
                0xFFB0B000,
                0xFF80C018,
                0xFF80C018,
                0xFF800080,
                0xFF008000,
                0xFF00A0FF,
                0xFF800080,
                0xFF008000,
                0xFF008000,
                0xFF80C018,
                0xFF80C018,
                0xFF00A0FF,
                0xFF00A0FF,
                0xFFCF8060,
                0xFFCF8060,
                0xFFB0B000
        );
        String[] colors = prefs.getString(appWidgetId + ":colors", defaultColors).split("/");
        int bgColor = Integer.parseInt(colors[0]);
        int fontColor = Integer.parseInt(colors[1]);
        boolean showTitle = prefs.getBoolean("showTitle", true);
        // Field 1 is "true" or "false". parseBoolean ignores case and treats anything else as
        // false.
        boolean showNames = Boolean.parseBoolean(infos[1]);
        PackageManager packageManager = context.getPackageManager();
        RemoteViews row = new RemoteViews(context.getPackageName(), layout);
        bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Using the widget id as the request code keeps each widget's settings PendingIntent
        // separate.
        row.setOnClickPendingIntent(R.id.imageMyself, PendingIntent.getActivity(context, appWidgetId, new Intent(context, WidgetConfigurationForTile.class).putExtras(bundle), PendingIntent.FLAG_UPDATE_CURRENT));
        row.setImageViewBitmap(R.id.imageMyself, FavoriteFolderWidget.tintedMoreIcon(context, fontColor));

        Intent launcherIntent = new Intent(context, MainActivity.class);
        row.setViewVisibility(R.id.layoutHeader, showTitle ? View.VISIBLE : View.GONE);
        row.setImageViewBitmap(R.id.imageFace, solidColorBitmap(bgColor));
        row.setOnClickPendingIntent(R.id.textName, PendingIntent.getActivity(context, 0, launcherIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        row.setTextViewText(R.id.textName, infos[0]);
        row.setTextColor(R.id.textName, fontColor);

        for (int i = 0; i < cellCount; i++) {
            // INVISIBLE rather than GONE, so the empty cell still takes its place in the grid.
            if (!appEntries.hasNext()) {
                row.setViewVisibility(LAYOUT_IDS_INTERNAL[i], View.INVISIBLE);
            } else {
                AppEntry appEntry = appEntries.next();
                try {
                    ActivityInfo ai = packageManager.getActivityInfo(new ComponentName(appEntry.packageName, appEntry.activityName), PackageManager.GET_META_DATA);
                    String label = ai.loadLabel(packageManager).toString();
                    row.setViewVisibility(LAYOUT_IDS_INTERNAL[i], View.VISIBLE);
                    // The background is set through RemoteViews by method name, using this cell's
                    // color from the colors record.
                    row.setInt(LAYOUT_IDS_INTERNAL[i], "setBackgroundColor", Integer.parseInt(colors[2 + i]));
                    // The cell index is passed as the position, so cells 0 to 2 get large icons
                    // and later cells get smaller ones.
                    row.setImageViewBitmap(IMAGE_IDS_INTERNAL[i], drawIcon(ai.loadIcon(packageManager), i));
                    if (i < TEXT_IDS_INTERNAL.length) {
                        row.setTextViewText(TEXT_IDS_INTERNAL[i], label);
                        row.setTextColor(TEXT_IDS_INTERNAL[i], fontColor);
                        row.setViewVisibility(TEXT_IDS_INTERNAL[i], (showNames ? View.VISIBLE : View.GONE));
                    }
                    Intent intent = new Intent(context, LauncherActivity.class);
                    intent.putExtra("label", label);
                    intent.putExtra("package", appEntry.packageName);
                    intent.putExtra("activity", appEntry.activityName);
                    // For example, widget 5 and cell 3 give request code 5 * 16 + 3 = 83. Cell
                    // indexes stay below 16, so codes from different widgets do not collide.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The widget and cell as the request code give each cell its own PendingIntent,
                    // so the extras of one cell are not overwritten by another.
                    row.setOnClickPendingIntent(LAYOUT_IDS_INTERNAL[i], PendingIntent.getActivity(
                            context,
                            appWidgetId * LAYOUT_IDS_INTERNAL.length + i,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    ));
                } catch (PackageManager.NameNotFoundException e) {
                    // The iterator has already moved past the missing app, so this cell stays
                    // hidden and is not filled by the next entry.
                    row.setViewVisibility(LAYOUT_IDS_INTERNAL[i], View.INVISIBLE);
                }
            }
        }

        return row;
    }

    /**
     * Draws the icon at 192 px for positions 0 to 2, 128 px for 3 to 6, and 64 px otherwise.
     */
    static Bitmap drawIcon(Drawable drawable, int position) {
        int sz = 64;
        if (position < 3) sz = 192;
        else if (position < 7) sz = 128;
        Bitmap bitmap = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable paints into its bounds, so these bounds scale it to fill the whole bitmap.
        drawable.setBounds(0, 0, sz, sz);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns a one-pixel bitmap of the given color, used for the background views.
     */
    static Bitmap solidColorBitmap(int color) {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        canvas.drawColor(color);
        return bitmap;
    }

    /**
     * Redraws the white more icon through a MULTIPLY filter. The white areas take on the given
     * color, so a black font color gives a black icon.
     */
    static Bitmap tintedMoreIcon(Context ctx, int color) {
        Bitmap resBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_more_horiz_white_24dp);
        Bitmap resultBitmap = Bitmap.createBitmap(resBitmap.getWidth(), resBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(resultBitmap);
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
        Paint paint = new Paint();
        paint.setColorFilter(filter);
        canvas.drawBitmap(resBitmap, 0, 0, paint);
        return resultBitmap;
    }
}
