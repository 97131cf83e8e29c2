/*
 * Shows app usage for several time windows as cards, each with a pie chart and a legend of apps.
 * loadSummaries reads ranking snapshots from RankingStore, keeps the top apps of each window and
 * turns their hit counts into percentages of the window total. It fills the summaries list that
 * SummaryAdapter was given in onCreateView, and it loads icons through that adapter, so
 * onCreateView must run first. Each card's chart takes its slice paints from colors, so legend
 * swatches match slices by index. Tapping a card goes through PositionClickListener to
 * clickCallback, which switches that card between percentages and durations.
 */
package personal.jhjeong.app.favoriteapplauncherPRO;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TodayApplicationFragment extends Fragment {

    Context context;
    LayoutInflater layoutInflater;
    View rootView;
    SharedPreferences prefs;
    PackageManager packageManager;
    AppLauncher appCatalog;

    RecyclerView recyclerView;
    SummaryAdapter adapter;
    /**
     * Shared with the adapter by reference, so loadSummaries clears and refills it in place.
     */
    ArrayList<UsageSummary> summaries = new ArrayList<>();
    /**
     * Slice colors in rank order; with 28 entries, at most 27 apps get a slice and the last slot
     * is kept apart for the remainder row.
     */
    int[] colors = {-8934912, -16724531, -1164660, -65281, -256,
            -11365, -5592406, -16711936, -10039894, -7658926,
            -7667573, -7632128, -1208031, -723724, -9728477,
            -11367541, -2461482, -7722014, -4343957, -7650048,
            -8355712, -16751616, -6815745, -3338122, -11199861,
            -1331, -11365, -1381654};

    public static TodayApplicationFragment newInstance() {
        TodayApplicationFragment fragment = new TodayApplicationFragment();
        Bundle args = new Bundle();
        args.putInt("TodayApplicationFragment", 2);
        fragment.setArguments(args);
        return fragment;
    }

    public TodayApplicationFragment() {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();

        context = getActivity();
        packageManager = context.getPackageManager();
        setHasOptionsMenu(true);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup rootContainer, Bundle savedInstanceState) {
        layoutInflater = inflater;
        rootView = layoutInflater.inflate(R.layout.fragment_today_application, rootContainer, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        appCatalog = MainActivity.launcher;

        recyclerView = (RecyclerView) rootView.findViewById(R.id.appList);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new SummaryAdapter(context, layoutInflater, summaries, colors, clickCallback);
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    /**
     * Builds one summary per non-null snapshot, in this order: the stored earlyMorning snapshot
     * when present, then the recent windows, then the long window.
     */
    final void loadSummaries() {
        List<RankingStore.RankingSnapshot> snapshots = new ArrayList<>();
        RankingStore store = new RankingStore(context);
        // Labels are picked by position in snapshots, so the array needs one entry per snapshot.
        // The label a window gets shifts by one when there is no earlyMorning snapshot.
        String[] labels = getResources().getStringArray(R.array.today_duration_labels);

        summaries.clear();
        RankingStore.RankingSnapshot earlySnapshot = (RankingStore.RankingSnapshot) store.load("earlyMorning");
        if (earlySnapshot != null) snapshots.add(earlySnapshot);
        snapshots.addAll(store.getRecentUsage());
        snapshots.add(store.getLongUsage());

        for (int i = 0; i < snapshots.size(); i++) {
            RankingStore.RankingSnapshot snapshot = snapshots.get(i);
            // A null snapshot, such as a missing long-usage result, is skipped but still uses up
            // its label index.
            if (snapshot == null) continue;
            int totalCount = 0;
            List<MainActivity.AppEntry> entries = MainActivity.sortByRank(snapshot.entries);
            UsageSummary summary = new UsageSummary();
            summary.label = String.format("%s: %s ~ %s", labels[i],
                    DateUtils.formatDateTime(context, snapshot.startTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_TIME),
                    DateUtils.formatDateTime(context, snapshot.endTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_TIME));
            summary.startTime = snapshot.startTime;
            summary.endTime = snapshot.endTime;

            // Caps the shown apps at colors.length - 1, which is 27 here; a window with 40 ranked
            // apps shows 27 and counts the rest only in the total.
            int count = Math.min(colors.length - 1 /*except etc.*/, entries.size());
            for (int j = 0; j < entries.size(); j++) {
                MainActivity.AppEntry entry = entries.get(j);
                // Icons are loaded for every ranked app, shown or not, which fills the adapter's
                // cache before binding.
                adapter.loadIcon(entry.packageName);
                if (j < count) {
                    summary.items.add(entry);
                }
                // The total covers all ranked apps, not only the shown ones, so the shown
                // percentages can add up to less than 100.
                totalCount += entry.hitCount;
            }
            // A zero total becomes 1 so the division cannot fail; every percentage is then 0.
            totalCount = totalCount == 0 ? 1 : totalCount;
            for (int j = 0; j < count; j++) {
                // With shown hit counts of 30 and 10 and a total of 50, this gives 60.0 and 20.0,
                // leaving 20 for the remainder row.
                summary.percentages.add(summary.items.get(j).hitCount * 100.f / totalCount);
            }
            summaries.add(summary);
        }
        // This needs at least two summaries. When the first two windows share a start time, the
        // first is dropped.
        if (summaries.get(0).startTime == summaries.get(1).startTime) {
            summaries.remove(0);
        }
    }

    /**
     * Flips one card between percentages and durations and rebinds only that position.
     */
    private PositionClickListener.PositionCallback clickCallback = new PositionClickListener.PositionCallback() {
        @Override
        public void onPositionClicked(int position) {
            UsageSummary summary = summaries.get(position);
            summary.expanded = !summary.expanded;
            adapter.notifyItemChanged(position);
        }
    };

    /**
     * Stores the adapter position fixed at bind time; onBindViewHolder sets a new one on each
     * bind, so the position follows the holder.
     */
    public static final class PositionClickListener implements View.OnClickListener {
        private int position;
        private PositionCallback callback;

        public PositionClickListener(int position, PositionCallback callback) {
            this.position = position;
            this.callback = callback;
        }

        @Override
        public final void onClick(View view) {
            callback.onPositionClicked(position);
        }

        public interface PositionCallback {
            void onPositionClicked(int position);
        }
    }

    static final class UsageSummary {
        String label;
        long startTime;
        long endTime;
        /**
         * items and percentages are parallel lists of equal length, with entry j of one belonging
         * to entry j of the other. expanded starts true, so cards first show percentages.
         */
        List<MainActivity.AppEntry> items = new ArrayList<>();
        List<Float> percentages = new ArrayList<>();
        boolean expanded = true;
    }

    /**
     * Binds each UsageSummary to a today_summary card and caches launcher icons by package name.
     */
    static final class SummaryAdapter extends RecyclerView.Adapter {
        Context context;
        LayoutInflater inflater;
        List<UsageSummary> summaries;
        int layoutRes;
        int[] colors;
        private PositionClickListener.PositionCallback callback;
        PackageManager packageManager;
        Map<String, Drawable> iconCache;

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            SummaryViewHolder h = (SummaryViewHolder) viewHolder;
            UsageSummary summary = summaries.get(position);
            if (summary == null) return;
            h.row.setOnClickListener(new PositionClickListener(position, callback));
            h.dateRange.setText(position + 1 + ". " + summary.label);
            PieChartView chart;
            View row;
            // A window with no ranked apps hides the chart and shows a single row with the
            // no-available label.
            if (summary.items.size() == 0) {
                h.pieHolder.setVisibility(View.GONE);
                row = inflater.inflate(R.layout.app_info, null);
                row.findViewById(R.id.icon).setVisibility(View.GONE);
                ((TextView) row.findViewById(R.id.name)).setText(R.string.no_available_label);
                row.findViewById(R.id.percent).setVisibility(View.GONE);
                h.appList.removeAllViews();
                h.appList.addView(row);
            } else {
                // A recycled holder already has a chart. It is reused, and its values are
                // overwritten below; it is shown again if an empty window hid it.
                h.pieHolder.setVisibility(View.VISIBLE);
                if (h.pieHolder.getChildCount() == 0) {
                    chart = new PieChartView(context, colors);
                    chart.values = new float[colors.length];
                    chart.setDrawingCacheEnabled(true);
                    chart.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
                    h.pieHolder.addView(chart);
                } else {
                    chart = (PieChartView) h.pieHolder.getChildAt(0);
                }
                h.appList.removeAllViews();
                float sum = 0.f;
                for (int i = 0; i < summary.items.size(); i++) {
                    MainActivity.AppEntry entry = summary.items.get(i);
                    row = inflater.inflate(R.layout.app_info, null);
                    // The swatch takes its color from the slice paint at the same index, so row i
                    // matches slice i of the pie.
                    int color = chart.slicePaints[i].getColor();
                    row.findViewById(R.id.color).setBackgroundColor(color);
                    ((ImageView) row.findViewById(R.id.icon)).setImageDrawable(loadIcon(entry.packageName));
                    ((TextView) row.findViewById(R.id.name)).setText(entry.label);
                    // Expanded cards show each app's share of the window. Collapsed cards read
                    // hitCount as seconds and show the largest whole unit.
                    if (summary.expanded) {
                        ((TextView) row.findViewById(R.id.percent)).setText(String.format("%.1f%%", summary.percentages.get(i)));
                    } else {
                        // whole minutes
                        long duration = entry.hitCount / 60;
                        // For a hitCount of 5400 the duration is 90 minutes and the text is 1h;
                        // for 200000 it is 3333 minutes and the text is 2d; for 45 it is 0 and the
                        // text is 45s.
                        if (duration >= 24 * 60) {
                            ((TextView) row.findViewById(R.id.percent)).setText(String.format("%dd", duration / (24 * 60)));
                        } else if (duration >= 60) {
                            ((TextView) row.findViewById(R.id.percent)).setText(String.format("%dh", duration / 60));
                        } else if (duration > 0) {
                            ((TextView) row.findViewById(R.id.percent)).setText(String.format("%dm", duration));
                        } else {
                            ((TextView) row.findViewById(R.id.percent)).setText(String.format("%ds", entry.hitCount));
                        }
                    }
                    h.appList.addView(row);
                    sum += summary.percentages.get(i);
                }
                // The 99.9 threshold allows for float rounding in the sum; with shown shares of 60
                // and 20, the remainder row reads 20.0%.
                if (sum < 99.9f) {
                    row = inflater.inflate(R.layout.app_info, null);
                    ((ImageView) row.findViewById(R.id.icon)).setImageResource(R.drawable.etc);
                    ((TextView) row.findViewById(R.id.name)).setText(R.string.etc_app_label);
                    ((TextView) row.findViewById(R.id.percent)).setText(String.format("%.1f%%", 100.f - sum));
                    h.appList.addView(row);
                }
                // The values are copied into the chart's fixed-size array with the rest set to
                // zero, and invalidate redraws the chart. The remainder has no slice, so that part
                // of the circle stays unpainted.
                chart.setValues(summary.percentages);
                chart.invalidate();
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(layoutRes, viewGroup, false);
            return new SummaryViewHolder(v);
        }

        public SummaryAdapter(Context context, LayoutInflater inflater, List<UsageSummary> summaries, int[] colors, PositionClickListener.PositionCallback callback) {
            this.context = context;
            this.inflater = inflater;
            this.layoutRes = R.layout.today_summary;
            this.summaries = summaries;
            this.colors = colors;
            this.callback = callback;
            this.packageManager = context.getPackageManager();
            this.iconCache = new HashMap<>();
        }

        @Override
        public final int getItemCount() {
            return summaries.size();
        }

        /**
         * Returns the cached icon when there is one; otherwise it resolves the package's launch
         * activity and caches that activity's icon.
         */
        final Drawable loadIcon(String packageName) {
            Drawable icon;
            if (iconCache.containsKey(packageName)) {
                icon = iconCache.get(packageName);
            } else {
                Intent intent = packageManager.getLaunchIntentForPackage(packageName);
                try {
                    ActivityInfo activityInfo = packageManager.getActivityInfo(new ComponentName(packageName, intent.getComponent().getClassName()), PackageManager.GET_META_DATA);
                    icon = activityInfo.loadIcon(packageManager);
                    iconCache.put(packageName, icon);
                } catch (Exception e) {
                    // Any failure, including a package with no launch intent, falls back to the
                    // missing icon. That icon is not cached, so the lookup is tried again on the
                    // next call.
                    icon = context.getResources().getDrawable(R.drawable.missing_icon);
                }
            }
            return icon;
        }
    }

    /**
     * Draws values as a pie of percentage slices, one per paint, in index order.
     */
    static final class PieChartView extends View {
        Paint[] slicePaints;
        Paint borderPaint;
        float[] values; // value : 비율

        // 파이를 구성하는 조각의 Paint를 생성, 배열에 담음
        private void initSlicePaints(int[] colors) {
            // There is one paint per color, so values and slicePaints must have the same length;
            // the adapter sizes values to colors.length for this.
            slicePaints = new Paint[colors.length];

            for (int i = 0; i < colors.length; i++) {
                // 객체생성
                slicePaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);

                // style (STROKE: 테두리, FILL: 채우기, FILL_AND_STROKE: 둘다)
                slicePaints[i].setStyle(Paint.Style.FILL_AND_STROKE);

                // color: 색상
                slicePaints[i].setColor(colors[i]);
            }
        }

        /**
         * values.size() must be at most the array length; loadSummaries keeps it at 27 or fewer
         * for 28 colors.
         */
        public final void setValues(List<Float> values) {
            for (int i = 0; i < values.size(); i++) {
                this.values[i] = values.get(i);
            }
            // Setting the tail to zero clears slices left over from a card bound earlier to this
            // recycled chart.
            for (int i = values.size(); i < this.values.length; i++) {
                this.values[i] = 0;
            }
        }

        public PieChartView(Context context, int[] colors) {
            super(context);
            this.initSlicePaints(colors);

            this.borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // border use STROKE style
            this.borderPaint.setStyle(Paint.Style.STROKE);
            // border "Style.STROKE width
            this.borderPaint.setStrokeWidth(3); // 테두리 굵기 3.0
            // border "Style.STROKE color
            this.borderPaint.setColor(Color.GRAY);
        }

        @Override
        protected final void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // The circle uses the shorter side as its diameter, centered, with the rect inset 2
            // pixels on each side. For example, 400 by 300 gives a radius of 300 and a rect from
            // 52,2 to 348,298.
            int x = canvas.getWidth();
            int y = canvas.getHeight();
            // 넓이, 높이 중 좁은쪽으로 원을 만들겠다라는 의도.
            int radius = Math.min(x, y);

            // rect: circle의 border를 그리는 모든 좌표값을 지니는 변수.
            RectF rect = new RectF(
                    2 + (x - radius)/2, // 위/X
                    2 + (y - radius)/2, // 위/Y
                    x - (2 + (x - radius)/2), // 아래/X
                    y - (2 +(y - radius)/2) // 아래/Y
            );

            // Slices start at -90 degrees, the top of the circle, and run clockwise. Each percent
            // is 3.6 degrees, so a value of 25 sweeps 90 degrees and the next slice starts at 0.
            float start = 0;
            for (int i = 0; i < values.length; i++) {
                canvas.drawArc(rect, -90 + start, values[i] * 360.0f / 100.0f, true, slicePaints[i]);
                start += values[i] * 360.0f / 100.0f;
            }
        }
    }

    /**
     * Holds the card's views from today_summary: the clickable row, the header text, the chart
     * container and the legend list.
     */
    static final class SummaryViewHolder extends RecyclerView.ViewHolder {
        View row;
        TextView dateRange;
        LinearLayout pieHolder;
        LinearLayout appList;

        SummaryViewHolder(View itemView) {
            super(itemView);
            row = itemView.findViewById(R.id.row);
            dateRange = (TextView) itemView.findViewById(R.id.date_range);
            pieHolder = (LinearLayout) itemView.findViewById(R.id.pieHolder);
            appList = (LinearLayout) itemView.findViewById(R.id.appList);
        }
    }
}
