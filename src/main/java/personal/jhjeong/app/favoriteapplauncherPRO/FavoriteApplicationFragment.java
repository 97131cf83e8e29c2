/*
 * Shows the ranked favorite-app list in a RecyclerView, and gives each row a popup menu that
 * launches the app or moves it in and out of the must-be and excluded sets. reloadData rebuilds
 * the shared appEntries list from MainActivity.computeFavoriteList, caps and re-types it, and
 * hands usage-share, rank and yesterday's-rank maps to AppListAdapter. The adapter binds each row
 * by entry type and draws a usage ring. Row clicks go through ItemClickListener to
 * itemClickCallback, which builds an ActionMenuPopup whose menu depends on the entry type. Menu
 * actions update MainActivity's stored sets, the sibling must-be and exclude fragments, and then
 * this list.
 */
package personal.jhjeong.app.favoriteapplauncherPRO;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import personal.jhjeong.app.favoriteapplauncherPRO.MainActivity.AppEntry;
import personal.jhjeong.app.favoriteapplauncherPRO.MainActivity.AppEntry.EntryType;

public final class FavoriteApplicationFragment extends Fragment {

	RecyclerView recyclerView;
	AppListAdapter adapter;
	Context context;
	SharedPreferences prefs;
	/**
	 * The adapter holds this same list by reference, and reloadData clears and refills it in
	 * place, so the adapter never needs a new list.
	 */
	ArrayList<MainActivity.AppEntry> appEntries = new ArrayList<>();
	LayoutInflater inflater;
	View rootView;
	/**
	 * Runs for a row click, where position is the adapter index captured at bind time. The popup
	 * is anchored on that row's dotted line.
	 */
	private ItemClickListener.ItemClickCallback itemClickCallback = new ItemClickListener.ItemClickCallback() {
		@Override
		public final void onItemClick(View v, final int position) {
			ActionMenuPopup helper = new ActionMenuPopup(context, v.findViewById(R.id.dotted_line));
			final AppEntry appEntry = adapter.items.get(position);
			// Must-be entries, excluded entries and all other types each inflate a separate menu
			// resource.
			if (appEntry.entryType == EntryType.TYPE_MUST_BE)
				helper.inflateMenu(R.menu.context_favorite_m);
			else if (appEntry.entryType == EntryType.TYPE_EXCLUDED)
				helper.inflateMenu(R.menu.context_favorite_e);
			else
				helper.inflateMenu(R.menu.context_favorite);
			helper.listener = new ActionMenuPopup.ItemSelectListener() {
				@Override
				public boolean onItemSelected(MenuItem menuItem) {
					switch (menuItem.getItemId()) {
						case R.id.context_run:
							try {
								// Launches the entry's exact package and activity; any exception
								// is caught and shown as a launch-failed message instead of
								// propagating.
								startActivity(new Intent().setClassName(appEntry.packageName, appEntry.activityName));
							} catch (Exception e) {
								// The bar is recolored green with white text before it is
								// shown.
								Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.coordinator), getString(R.string.launch_failed_label, appEntry.label), Snackbar.LENGTH_SHORT);
								View snackbarView = snackbar.getView();
								snackbarView.setBackgroundColor(getResources().getColor(R.color.green));
								TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
								textView.setTextColor(Color.WHITE);
								snackbar.show();
							}
							break;
						case R.id.context_include:
							MainActivity mainActivity = (MainActivity) getActivity();
							// Stores the app as must-be and adds the returned entry to the must-be
							// fragment's list. This list is then reloaded because must-be entries
							// count toward the favorite cap in reloadData, so types and ranks here
							// can shift.
							MainActivity.AppEntry mustEntry = MainActivity.addMustbe(context, appEntry.packageName, appEntry.activityName, appEntry.label);
							MustApplicationFragment mustApplicationFragment = mainActivity.pagerAdapter.getMustApplicationFragment();
							mustApplicationFragment.items.add(mustEntry);
							mustApplicationFragment.adapter.notifyDataSetChanged();
							reloadData();
							adapter.refreshAll();
							break;
						case R.id.context_exclude:
							mainActivity = (MainActivity) getActivity();
							MainActivity.addExclude(context, appEntry.packageName, appEntry.activityName, appEntry.label);
							ExcludeApplicationFragment excludeApplicationFragment = mainActivity.pagerAdapter.getExcludeApplicationFragment();
							// The same entry object goes into the exclude fragment's list, so the
							// type toggle below is seen by both lists.
							excludeApplicationFragment.apps.add(appEntry);
							excludeApplicationFragment.adapter.notifyDataSetChanged();
							// Only this row is rebound and no reload is done, so ranks and
							// percentages stay as last computed.
							adapter.updateExcludeState(appEntry, position);
							break;
						case R.id.context_undo_exclude:
							mainActivity = (MainActivity) getActivity();
							MainActivity.removeExclude(context, appEntry.packageName, appEntry.activityName);
							excludeApplicationFragment = mainActivity.pagerAdapter.getExcludeApplicationFragment();
							excludeApplicationFragment.removeEntry(appEntry);
							adapter.updateExcludeState(appEntry, position);
							break;
						case R.id.context_undo_must:
							mainActivity = (MainActivity) getActivity();
							MainActivity.removeMustbe(context, appEntry.packageName, appEntry.activityName);
							mustApplicationFragment = mainActivity.pagerAdapter.getMustApplicationFragment();
							mustApplicationFragment.removeItem(appEntry);
							// Reloads so the entry comes back with whatever type
							// computeFavoriteList now gives it, then rebinds all rows.
							reloadData();
							adapter.refreshAll();
							break;
					}
					// Every menu item is reported as unhandled to the menu, whichever branch ran.
					return false;
				}
			};
			helper.popupHelper.show();
		}
	};

	public static FavoriteApplicationFragment newInstance() {
		FavoriteApplicationFragment fragment = new FavoriteApplicationFragment();
		Bundle args = new Bundle();
		args.putInt("FavoriteApplicationFragment", 1);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hosting activity becomes the context for prefs, the adapter and every popup created
		// on row clicks.
		context = getActivity();
		setHasOptionsMenu(true);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The adapter's three maps stay null until reloadData assigns them, so reloadData must run
		// before any default row is bound.
		this.adapter = new AppListAdapter(context, this.appEntries, itemClickCallback);
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		//noinspection ConstantConditions
		rootView = this.inflater.inflate(R.layout.fragment_favorite_application, container, false);
		this.recyclerView = (RecyclerView) rootView.findViewById(R.id.appList);
		this.recyclerView.setLayoutManager(new LinearLayoutManager(context));
		this.recyclerView.setItemAnimator(new DefaultItemAnimator());
		this.recyclerView.setAdapter(this.adapter);
		return rootView;
	}

	/**
	 * Rebuilds appEntries from computeFavoriteList in its order, keeping at most 32 entries. For
	 * each package it computes a share of the summed hit counts as a (start, size) pair in
	 * percent, which the adapter draws as a ring segment. For hit counts 30 and 10 the raw pairs
	 * are (0, 30) and (30, 10), the total is 40, and after scaling they become (0, 75) and (75,
	 * 25).
	 */
	final void reloadData() {
		List<AppEntry> entries;
		entries = MainActivity.computeFavoriteList(context);

		// compute usage percents for each app
		Map<String, Pair<Float, Float>> packagePercentIndex = new HashMap<>();
		Map<String, Integer> packageRankIndex = new HashMap<>();
		this.appEntries.clear();
		float startTotalTime = 0;
		float endTotalTime = 0;
		int appCount = 0;
		for (AppEntry entry : entries) {
			// Only default and must-be entries raise the count. Once it passes favoriteMax, that
			// entry and every later one become other, excluded ones included. With favoriteMax 3,
			// the fourth counted entry and all entries after it are other.
			if (entry.entryType == EntryType.TYPE_DEFAULT || entry.entryType == EntryType.TYPE_MUST_BE)
				appCount++;
			// mark the entry as Other if appCount is greater than favoriteMax
			if (appCount > MainActivity.favoriteMax)
				entry.entryType = EntryType.TYPE_OTHER;

			// Start is the running hit total before this entry, so consecutive entries lie end to
			// end around the ring.
			packagePercentIndex.put(entry.packageName, new Pair<>(startTotalTime, (float) entry.hitCount));

			startTotalTime += entry.hitCount;
			// The total only covers entries actually reached, so entries past the 32 limit don't
			// enter the percentages.
			endTotalTime += entry.hitCount;

			// build ranks index from specified count
			packageRankIndex.put(entry.packageName, appCount);
			// add filtered items

			this.appEntries.add(new AppEntry(entry.label, entry.packageName, entry.activityName, entry.hitCount, entry.entryType));
			// limit the list to 32 entries
			if (this.appEntries.size() >= 32) {
				// The check runs after adding, so the list holds exactly 32 entries when the
				// source has more.
				break;
			}
		}

		// 퍼센트 조정
		if (endTotalTime > 0) {
			// Skipped when every hit count is zero, which leaves all pairs at (0, 0) and avoids
			// dividing by zero.
			for (String cPackage : packagePercentIndex.keySet())
				packagePercentIndex.put(cPackage, new Pair<>(packagePercentIndex.get(cPackage).first * 100 / endTotalTime, (packagePercentIndex.get(cPackage).second * 100 / endTotalTime)));
		}
		// set usage percents
		adapter.usagePercents = packagePercentIndex;
		// The maps are replaced only here and are read during binding, so callers follow
		// reloadData with a refresh of the rows.
		adapter.previousRanks = MainActivity.loadYesterdayRanking(prefs);
		adapter.ranks = packageRankIndex;
	}

	/**
	 * Looks up each child view of a row once, when the row is inflated, so binding reuses the
	 * references.
	 */
	static final class AppViewHolder extends RecyclerView.ViewHolder {
		CardView card;
		View row;
		ImageView icon;
		TextView nameText;
		TextView packageText;
		TextView infoText;
		TextView descText;
		View dottedLine;

		ImageView pieChart;
		TextView percentText;
		RelativeLayout pieHolder;

		TextView rankText;
		ImageView slope;
		ImageView badge;

		AppViewHolder(View v) {
			super(v);
			this.card = (CardView) v.findViewById(R.id.card);
			this.row = v.findViewById(R.id.row);
			this.rankText = (TextView) v.findViewById(R.id.rank);
			this.badge = (ImageView) v.findViewById(R.id.badge);
			this.slope = (ImageView) v.findViewById(R.id.slope);
			this.icon = (ImageView) v.findViewById(R.id.ImageIcon);
			this.nameText = (TextView) v.findViewById(R.id.TextHumanName);
			this.packageText = (TextView) v.findViewById(R.id.TextPackageName);
			this.infoText = (TextView) v.findViewById(R.id.info);
			this.descText = (TextView) v.findViewById(R.id.desc);
			this.dottedLine = v.findViewById(R.id.dotted_line);

			this.pieHolder = (RelativeLayout) v.findViewById(R.id.pieHolder);
			this.pieChart = (ImageView) v.findViewById(R.id.pie);
			this.percentText = (TextView) v.findViewById(R.id.percent);
		}
	}

	/**
	 * Binds AppEntry rows from items using the maps that reloadData assigns. Every bind first
	 * resets badge, slope, dotted line and description visibility, so a recycled row doesn't keep
	 * an earlier row's state before the type branch styles it.
	 */
	static final class AppListAdapter extends RecyclerView.Adapter {
		int normalTextColor;
		int weakTextColor;
		int greenColor;
		ArrayList<MainActivity.AppEntry> items;
		private ItemClickListener.ItemClickCallback clickCallback;
		int layoutId;
		Map<String, Pair<Float, Float>> usagePercents;
		Map<String, Integer> previousRanks;
		Map<String, Integer> ranks;
		Context context;
		private PackageManager packageManager;

		public AppListAdapter(Context context, ArrayList<MainActivity.AppEntry> items, ItemClickListener.ItemClickCallback clickListener) {
			this.context = context;
			this.layoutId = R.layout.favorite_app;
			this.items = items;
			this.packageManager = this.context.getPackageManager();
			this.normalTextColor = this.context.getResources().getColor(R.color.text_normal);
			this.weakTextColor = this.context.getResources().getColor(R.color.text_weak);
			this.greenColor = this.context.getResources().getColor(R.color.green);
			this.clickCallback = clickListener;
		}

		@Override
		public final int getItemCount() {
			return this.items.size();
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int idx) {
			AppViewHolder holder = (AppViewHolder) viewHolder;
			AppEntry item = this.items.get(idx);
			if (item != null) {
				// When the activity name starts with the package name and a dot, the label shows
				// "package@rest", where the rest is what follows the package and the dot. For
				// example, a.b and a.b.Main give a.b@Main.
				String packageLabel = item.activityName;
				if (item.activityName.startsWith(item.packageName + "."))
					packageLabel = String.format("%s@%s", item.packageName, item.activityName.substring(item.packageName.length() + 1));
				// A new listener carrying this bind's index is set each time, so a recycled row
				// reports its current position.
				holder.row.setOnClickListener(new ItemClickListener(idx, this.clickCallback));
				Drawable appIcon = loadAppIcon(item.packageName, item.activityName);
				holder.icon.setImageDrawable(appIcon);
				holder.nameText.setText(item.label);
				holder.packageText.setText(packageLabel);
				holder.infoText.setText(formatInstallTime(item.packageName));
				holder.badge.setVisibility(View.INVISIBLE);
				holder.slope.setVisibility(View.INVISIBLE);
				holder.dottedLine.setVisibility(View.VISIBLE);
				holder.descText.setVisibility(View.VISIBLE);
				// Default rows get the trend badge, percentage and ring. Must-be, excluded and
				// other rows hide the pie and only get text styling.
				if (item.entryType == MainActivity.AppEntry.EntryType.TYPE_DEFAULT) {
					// Compares the row index with yesterday's stored rank: trend is -1 for up or
					// new, 1 for down and 0 for unchanged. With prevRank 5 and idx 2 the row is
					// ascending, trend is -1, and the up icon shows.
					Integer prevRank = previousRanks.get(item.packageName);
					float currentUsagePercent = usagePercents.get(item.packageName).second;
					int trend = prevRank == null ? -1 : 0;
					String desc;
					if (prevRank == null)
						desc = context.getString(R.string.desc_newly_label);
					else if (idx < prevRank) {
						desc = context.getString(R.string.desc_ascending_label);
						trend = -1;
					} else if (idx > prevRank) {
						desc = context.getString(R.string.desc_descending_label);
						trend = 1;
					} else {
						desc = context.getString(R.string.desc_stable_label);
					}
					if (trend == 0) {
						holder.badge.setVisibility(View.INVISIBLE);
						holder.slope.setVisibility(View.INVISIBLE);
					} else {
						holder.badge.setVisibility(View.VISIBLE);
						holder.slope.setVisibility(View.VISIBLE);
						holder.slope.setImageResource(trend < 0 ? R.drawable.ic_trending_up_white_24dp : R.drawable.ic_trending_down_white_24dp);
					}
					holder.nameText.setTextColor(this.normalTextColor);
					holder.nameText.setPaintFlags(holder.nameText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
					holder.pieHolder.setVisibility(View.VISIBLE);
					// Rounds the share up, so 12.1 percent reads 13%.
					holder.percentText.setText(((int) Math.ceil(usagePercents.get(item.packageName).second)) + "%");
					// draw the usage share as a ring segment
					ImageView imageView = holder.pieChart;
					float startPercent = usagePercents.get(item.packageName).first;
					float percentage = usagePercents.get(item.packageName).second;
					// The ring is drawn into a fresh 160 by 160 pixel bitmap on each bind.
					int outerR = 160;
					Bitmap bitmap = Bitmap.createBitmap(outerR, outerR, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
					Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
					// The 18 px inset is half the 36 px green stroke, so the thicker arc stays
					// inside the 160 px bitmap.
					RectF rectangle = new RectF(18.0F, 18.0F, 142.0F, 142.0F);
					paint1.setStrokeWidth(5F * 4);
					paint2.setStrokeWidth(9F * 4);
					paint1.setStyle(Paint.Style.STROKE);
					paint2.setStyle(Paint.Style.STROKE);
					paint1.setColor(context.getResources().getColor(R.color.gray_light)); //gray
					paint2.setColor(context.getResources().getColor(R.color.green)); //green
					int color2;
					//noinspection ConstantConditions
					color2 = (trend == 0) ? 0xFF99CC00 : ((trend > 0) ? 0xFF0000FF : 0xFFFF0000);
					paint2.setShadowLayer(0, 0, 0, color2);
					// Both arcs are measured from -90 degrees, the top, and sweep clockwise: first
					// a full gray track, then the green segment at this entry's offset. With start
					// 75 and share 25 the segment spans the 180 to 270 degree part of the circle.
					canvas.drawArc(rectangle, -90, 360, false, paint1);
					canvas.drawArc(rectangle, -90 + 360 * startPercent / 100, 360 * percentage / 100, false, paint2);
					imageView.setImageBitmap(bitmap);
					holder.descText.setTextColor(this.normalTextColor);
					holder.descText.setText(desc);
				} else if (item.entryType == AppEntry.EntryType.TYPE_MUST_BE) {
					holder.badge.setVisibility(View.INVISIBLE);
					holder.slope.setVisibility(View.INVISIBLE);
					holder.nameText.setTextColor(this.normalTextColor);
					holder.nameText.setPaintFlags(holder.nameText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
					holder.pieHolder.setVisibility(View.GONE);
					holder.descText.setTextColor(this.normalTextColor);
					holder.descText.setText(R.string.desc_include_label);
				} else if (item.entryType == AppEntry.EntryType.TYPE_EXCLUDED) {
					holder.badge.setVisibility(View.INVISIBLE);
					holder.slope.setVisibility(View.INVISIBLE);
					holder.nameText.setTextColor(this.weakTextColor);
					holder.nameText.setPaintFlags(holder.nameText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					holder.pieHolder.setVisibility(View.GONE);
					holder.descText.setTextColor(this.weakTextColor);
					holder.descText.setText(R.string.desc_exclude_label);
				} else if (item.entryType == AppEntry.EntryType.TYPE_OTHER) {
					// The slope visibility is left as the reset above set it.
					holder.rankText.setText("");
					holder.badge.setVisibility(View.INVISIBLE);
					holder.nameText.setTextColor(this.weakTextColor);
					holder.nameText.setPaintFlags(holder.nameText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
					holder.pieHolder.setVisibility(View.GONE);
					holder.descText.setTextColor(this.weakTextColor);
					holder.dottedLine.setVisibility(View.GONE);
					holder.descText.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(this.layoutId, viewGroup, false);
			return new AppViewHolder(view);
		}

		/**
		 * Toggles an entry's type in place. Leaving the excluded state it becomes default only if
		 * an entry with the same package and activity is in the display list, and other otherwise.
		 */
		final void updateExcludeState(AppEntry appEntry, final int position) {
			if (appEntry.entryType == EntryType.TYPE_EXCLUDED) {
				List<AppEntry> list = MainActivity.getDisplayList(this.context);
				appEntry.entryType = EntryType.TYPE_OTHER;
				for (AppEntry sItem : list) {
					// The match is by package and activity, so two apps with the same label stay
					// apart.
					if (sItem.packageName.equals(appEntry.packageName) && sItem.activityName.equals(appEntry.activityName)) {
						appEntry.entryType = EntryType.TYPE_DEFAULT;
						break;
					}
				}
			} else {
				appEntry.entryType = EntryType.TYPE_EXCLUDED;
			}
			this.notifyItemChanged(position);
		}

		/**
		 * An unknown package or activity falls back to the bundled missing icon instead of failing
		 * the bind.
		 */
		private Drawable loadAppIcon(String packageName, String className) {
			Drawable appIcon = null;
			try {
				ComponentName componentName = new ComponentName(packageName, className);
				appIcon = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA).loadIcon(packageManager);
			} catch (PackageManager.NameNotFoundException e) {
				appIcon = this.context.getResources().getDrawable(R.drawable.missing_icon);
			}
			return appIcon;
		}

		/**
		 * Gives first-install and last-update dates in abbreviated form, or the uninstalled label
		 * when the package can't be found.
		 */
		private String formatInstallTime(String appPackageName) {
			String formattedString = "";
			try {
				PackageInfo pi = packageManager.getPackageInfo(appPackageName, 0);
				formattedString = this.context.getString(R.string.desc_installtime_label, formatDate(pi.firstInstallTime), formatDate(pi.lastUpdateTime));
			} catch (PackageManager.NameNotFoundException e) {
				formattedString = this.context.getString(R.string.uninstalled_label);
			}
			return formattedString;
		}

		private String formatDate(long time) {
			return DateUtils.formatDateTime(this.context, time, DateUtils.FORMAT_ABBREV_ALL);
		}

		/**
		 * Rebinds rows 0 to items.size() - 1 in place, without sending any insert or remove
		 * notices.
		 */
		final void refreshAll() {
			this.notifyItemRangeChanged(0, this.items.size());
		}
	}

	// forwards a row click together with its position
	public static final class ItemClickListener implements View.OnClickListener {
		/**
		 * Fixed at construction, which is why onBindViewHolder makes a new listener on each bind.
		 */
		private int position;
		private ItemClickCallback callback;

		public ItemClickListener(int idx, ItemClickCallback clickListener) {
			position = idx;
			callback = clickListener;
		}

		@Override
		public final void onClick(View view) {
			callback.onItemClick(view, position);
		}

		public static interface ItemClickCallback {
			void onItemClick(View view, int i);
		}
	}
}
