/*
 * Draws a home-screen widget that shows a pie chart of launch counts for the top entries of the
 * display list, with a list of those apps under it. onUpdate refreshes the RankingStore, and
 * onUpdate and updateAll both hand off to updateWidgets. updateWidgets reads the shared
 * preferences and builds the header, the pie bitmap and the list binding for each widget instance.
 * The list is filled by FavoriteFolderPieWidgetService through PieRemoteViewsFactory. Each factory
 * row takes the same PIE_COLORS index as its pie slice and an arrow that compares the app's
 * current position with yesterday's rank. The per-widget preference keys written for a widget (its
 * id, and its id plus ":colors") are removed in onDeleted.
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
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import personal.jhjeong.app.favoriteapplauncherPRO.MainActivity.AppEntry;

public class FavoriteFolderPieWidget extends AppWidgetProvider {
    // Pie slice colors
    static final int PIE_COLORS[] = new int[]{
            0xFF669900,
            0xFFFFD800,
            0xFFFF6A00,
            0xFFFF7F7F,
            0xFFFF7FED,
            0xFFB200FF,
            0xFFA17FFF,
            0xFF4800FF,
            0xFF0094FF,
            0xFF00FFFF,
            0xFFFF0000,
            0xFF00FF00,
            0xFF0000FF,
            0xFF5B7F00,
            0xFF808080,
            0xFFA0A0A0,
            0xFF303030,
            0xFFFFFFFF,
    };
    // 서비스 바인딩
    static public class FavoriteFolderPieWidgetService extends RemoteViewsService {
        /**
         * Each list binding gets its own factory, built with the application context and the
         * service intent, which carries the widget id as an extra.
         */
        @Override
        public RemoteViewsFactory onGetViewFactory(Intent intent) {
            return new PieRemoteViewsFactory(this.getApplicationContext(), intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        (new RankingStore(context)).refresh(false);
        // Runs after the RankingStore refresh, so the views are built after it. The false argument
        // is passed through unchanged.
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Removes the same two keys that updateWidgets reads: the title under the bare widget id,
        // and the colors under the id plus ":colors". commit writes them synchronously before the
        // method returns.
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (int appWidgetId : appWidgetIds) {
            ed.remove(String.valueOf(appWidgetId));
            ed.remove(appWidgetId + ":colors");
        }
        ed.commit();
    }

    /**
     * Redraws every placed instance of this provider outside the onUpdate broadcast, and returns
     * early when none is placed.
     */
    static void updateAll(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, FavoriteFolderPieWidget.class));
        if (appWidgetIds == null || appWidgetIds.length <= 0)
            return;
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Builds the complete RemoteViews for each widget id and pushes it. The showTitle and
     * favoriteMax preferences and the display list are read once and shared by all instances. Only
     * the title and colors are read per widget.
     */
    private static void updateWidgets(Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean showTitle = prefs.getBoolean("showTitle", true);
        // favoriteMax is stored as a string preference, so it is parsed here. The default is 8.
        int favoriteMax = Integer.parseInt(prefs.getString("favoriteMax", "8"));
        List<MainActivity.AppEntry> appEntries = MainActivity.getDisplayList(context);

        // Clamps the slice count to the list length so that drawPie never reads past the end. For
        // example, 8 requested with 5 entries gives 5 slices.
        favoriteMax = Math.min(favoriteMax, appEntries.size());

        for (int i = 0; i < appWidgetIds.length; i++) {

            Bundle bundle = new Bundle();

            Intent serviceIntent = new Intent(context, FavoriteFolderPieWidgetService.class);
            Intent clickIntent = new Intent(context, LauncherActivity.class);

            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.pie);

            //레이블과 색상을 가져온다.
            // The whole record is the title: a limit of one keeps any "/" in it.
            String[] titleParts = prefs.getString(String.valueOf(appWidgetIds[i]), context.getString(R.string.folder_name)).split("/", 1);
            // The colors record holds "background/font" as signed decimal ints. The default
            // formats Color.WHITE as -1, and parseInt accepts the minus sign.
            String[] colorPair = prefs.getString(appWidgetIds[i] + ":colors", String.format("%d/%d", Color.WHITE, Color.BLACK)).split("/");
            int bgColor = Integer.parseInt(colorPair[0]);
            int fontColor = Integer.parseInt(colorPair[1]);
            //서비스로 전달될 인텐트 설정.
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Intents that differ only in their extras compare as equal. Putting the intent's own
            // URI in its data makes each widget id's intent distinct, so each widget gets its own
            // list binding.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

            //앱실행 (타이틀)
            Intent launcherIntent = new Intent(context, MainActivity.class);

            //설정 (톱니바퀴)
            bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // The settings screen receives the widget id. Using the id as the request code keeps
            // each widget's gear PendingIntent separate under FLAG_UPDATE_CURRENT.
            Intent configIntent = new Intent(context, WidgetConfigurationForPie.class).putExtras(bundle);

            //More
            row.setOnClickPendingIntent(R.id.imageMyself, PendingIntent.getActivity(context, appWidgetIds[i], configIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            // The more icon is multiplied by the font color so that it matches the title text.
            row.setImageViewBitmap(R.id.imageMyself, FavoriteFolderWidget.tintedMoreIcon(context, fontColor));

            //TITLE
            row.setTextViewText(R.id.textName, titleParts[0]);
            row.setTextColor(R.id.textName, fontColor);
            // Every widget shares request code 0 here, which is harmless because the launcher
            // intent carries no per-widget extras.
            row.setOnClickPendingIntent(R.id.textName, PendingIntent.getActivity(context, 0, launcherIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            row.setViewVisibility(R.id.layoutHeader, showTitle ? View.VISIBLE : View.GONE);
            // The header background is a one-pixel bitmap filled with the stored background color.
            row.setImageViewBitmap(R.id.imageFace, FavoriteFolderWidget.solidColorBitmap(bgColor));
            row.setImageViewBitmap(R.id.pie, drawPie(appEntries, favoriteMax));

            // 서비스 설정 및 바인딩
            row.setRemoteAdapter(R.id.listView, serviceIntent);
            // 빈 리스트일 때는 empty 뷰를 설정한다.
            row.setEmptyView(R.id.listView, R.id.empty);

            // 어떤 인텐트가 실행되야 하는지 리스트 위젯에 설정해준다.
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // This is the template intent for every list row. Each row's fill-in intent from
            // getViewAt adds label, package and activity on top of it.
            row.setPendingIntentTemplate(R.id.listView, PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            // Makes the factory run onDataSetChanged, which reloads the entries, maxCount and
            // trends before the rows are rebuilt.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.listView);
            appWidgetManager.updateAppWidget(appWidgetIds[i], row);
        }

    }

    /**
     * Draws wedges on a 192x192 bitmap, sized by each entry's share of the summed hit count,
     * starting at 12 o'clock and going clockwise. Entries with hitCount MUST_BE_HITS get a zero
     * sweep and add nothing to the base. For example, hits 30 and 10 give a base of 40 and 75% and
     * 25%, so the sweeps are 270 and 90 degrees.
     */
    private static Bitmap drawPie(List<MainActivity.AppEntry> appEntries, int favoriteMax) {
        Bitmap bitmap = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // 그릴준비
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        //원의 중심점 및 반지름 구하기
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        // The bitmap is square, so r equals w, both offsets are 0, and the oval becomes the
        // rectangle (2,2,190,190), inset 2 px from each edge.
        int r = Math.min(w, h);
        RectF rect = new RectF(2 + (w - r) / 2, 2 + (h - r) / 2,
                w - ((w - r) / 2 + 2), h - ((h - r) / 2 + 2));

        float mSlice[] = new float[favoriteMax];

        // 스타일 지정
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // 베이스 전체 카운트 구하기 (starred entries, marked by hit count 2147483, are left out)
        int baseCount = 0;
        for (int i = 0; i < mSlice.length; i++) {
            // The sum covers only the first favoriteMax entries, which are the same entries that
            // get slices.
            baseCount += (appEntries.get(i).hitCount == MainActivity.MUST_BE_HITS ? 0 : appEntries.get(i).hitCount);
        }

        // 비율을 구한다.
        for (int i = 0; i < mSlice.length; i++) {
            // Each slice is kept as a percentage of baseCount and is turned into degrees when
            // drawn.
            mSlice[i] = (appEntries.get(i).hitCount == MainActivity.MUST_BE_HITS ? 0 : (appEntries.get(i).hitCount * 100.0f / baseCount));
        }

        float angle = 0;
        for (int i = 0; i < mSlice.length; i++) {
            // 각 조각의 새로운 색상
            paint.setColor(PIE_COLORS[i]);

            // useCenter true closes each arc through the center, which is what makes it a filled
            // wedge rather than a band.
            canvas.drawArc(rect, -90 + angle, 360.0f * mSlice[i] / 100, true, paint);

            // 각 슬라이스의 시작각도 표시
            angle += 360.0f * mSlice[i] / 100;
        }
        return bitmap;
    }


    /**
     * Supplies the list rows in display-list order, up to maxCount. Each row shows a color swatch,
     * the icon, the label and a rank-trend arrow, and carries a fill-in intent for launching.
     */
    static final class PieRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

        private Context context;
        private int widgetId;
        SharedPreferences prefs;
        PackageManager packageManager;
        private List<AppEntry> items;
        Map<String, PieRemoteViewsFactory.RankTrend> rankMap;
        /**
         * Starts at 8 in the constructor and is replaced by the favoriteMax preference in
         * onDataSetChanged.
         */
        int maxCount;

        public PieRemoteViewsFactory(Context context, Intent intent) {
            this.context = context;
            this.widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
            this.packageManager = context.getPackageManager();
            this.items = MainActivity.getDisplayList(this.context);
            this.maxCount = 8;
            loadRanks();
        }

        /**
         * Rebuilds rankMap by package name. The current rank is the index i in the display list,
         * and entries of type TYPE_EXCLUDED are counted but get no trend. A package with no rank
         * from yesterday, or with a larger index yesterday, counts as UP. For example, an app at
         * index 4 yesterday and 2 today is UP, and one at 2 yesterday and 4 today is DONW.
         */
        private void loadRanks() {
            final List<AppEntry> appEntries = MainActivity.getDisplayList(this.context);
            final Map<String, Integer> yesterdayRanks = MainActivity.loadYesterdayRanking(this.prefs);
            this.rankMap = new HashMap<String, RankTrend>();
            // 순위 상승/하강을 구한다.
            for (int i = 0; i < appEntries.size(); i++) {
                AppEntry entry = appEntries.get(i);
                if (entry.entryType != AppEntry.EntryType.TYPE_EXCLUDED) {
                    if (entry.hitCount == MainActivity.MUST_BE_HITS) {
                        rankMap.put(entry.packageName, PieRemoteViewsFactory.RankTrend.STAR);
                    } else {
                        Integer prevRank = yesterdayRanks.get(entry.packageName);
                        if (prevRank == null || prevRank > i) {
                            rankMap.put(entry.packageName, PieRemoteViewsFactory.RankTrend.UP);
                        } else if (prevRank < i) {
                            rankMap.put(entry.packageName, PieRemoteViewsFactory.RankTrend.DONW);
                        } else {
                            rankMap.put(entry.packageName, PieRemoteViewsFactory.RankTrend.STABLE);
                        }
                    }
                }
            }
        }

        @Override
        public void onCreate() {

        }

        @Override
        public void onDataSetChanged() {
            // The preference is read on every data change, so a new favoriteMax takes effect
            // without rebuilding the factory.
            maxCount = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this.context).getString("favoriteMax", "8"));
            items = MainActivity.getDisplayList(this.context);
            loadRanks();
        }

        @Override
        public void onDestroy() {

        }

        @Override
        public int getCount() {
            // Shows at most maxCount rows, and fewer when the list is shorter.
            return Math.min(items.size(), maxCount);
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.pie_list_row);
            AppEntry appEntry = items.get(position);
            // Uses the same index as drawPie, so each row's swatch matches its wedge.
            int color = PIE_COLORS[position];
            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);
            canvas.drawColor(color);
            row.setImageViewBitmap(R.id.color, bitmap);
            try {
                // Looks up the label and icon of the stored activity. NameNotFoundException sends
                // the row to the catch block.
                ActivityInfo ai = packageManager.getActivityInfo(new ComponentName(appEntry.packageName, appEntry.activityName), PackageManager.GET_META_DATA);
                String label = ai.loadLabel(packageManager).toString();
                // drawIcon treats 64 as a cell position of 7 or more, so the icon is drawn at its
                // smallest size of 64 px.
                row.setImageViewBitmap(R.id.icon, FavoriteFolderWidget.drawIcon(ai.loadIcon(packageManager), 64));
                row.setTextViewText(R.id.name, label);
                row.setTextColor(R.id.name, Color.BLACK);
                // 순위 상승/하강을 표시한다.
                if (this.rankMap != null) {
                    PieRemoteViewsFactory.RankTrend trend = this.rankMap.get(appEntry.packageName);
                    // Made visible first so that a reused row does not stay hidden. STABLE and
                    // STAR hide it again, and UP and DONW set the arrow image.
                    row.setViewVisibility(R.id.rank, View.VISIBLE);
                    if (trend == PieRemoteViewsFactory.RankTrend.STABLE || trend == PieRemoteViewsFactory.RankTrend.STAR) {
                        row.setViewVisibility(R.id.rank, View.GONE);
                    } else if (trend == PieRemoteViewsFactory.RankTrend.UP) {
                        row.setImageViewResource(R.id.rank, R.drawable.ic_trending_up_black_24dp);
                    } else if (trend == PieRemoteViewsFactory.RankTrend.DONW) {
                        row.setImageViewResource(R.id.rank, R.drawable.ic_trending_down_black_24dp);
                    }
                } else {
                    row.setViewVisibility(R.id.rank, View.GONE);
                }
                final Intent intent = new Intent(this.context, LauncherActivity.class);
                intent.putExtra("label", label);
                intent.putExtra("package", appEntry.packageName);
                intent.putExtra("activity", appEntry.activityName);
                // Make it possible to distinguish the individual on-click
                // action of a given item
                row.setOnClickFillInIntent(R.id.app_info, intent);
            } catch (PackageManager.NameNotFoundException e) {
                // The app could not be resolved, so the row shows the placeholder icon and the
                // uninstalled label and hides the trend. Its fill-in intent has no label.
                row.setImageViewResource(R.id.icon, R.drawable.missing_icon);
                row.setTextViewText(R.id.name, this.context.getString(R.string.uninstalled_label));
                row.setViewVisibility(R.id.rank, View.GONE);
                // Make it possible to distinguish the individual on-click
                // action of a given item
                Intent intent = new Intent();
                intent.putExtra("package", appEntry.packageName);
                intent.putExtra("activity", appEntry.activityName);
                row.setOnClickFillInIntent(R.id.app_info, intent);
            }
            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, which change whenever the list order changes, so they are
            // reported as not stable.
            return false;
        }

        /**
         * STAR marks entries with hitCount MUST_BE_HITS. These never show an arrow.
         */
        enum RankTrend {STABLE, UP, DONW, STAR}
    }
}
