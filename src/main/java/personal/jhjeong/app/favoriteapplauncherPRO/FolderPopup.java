/*
 * Shows a folder's LauncherItem list as a centered popup, either as a fixed metro tile grid or as
 * a table of icon-and-title cells that wraps into rows and scrolls. The constructor picks and
 * inflates the layout once, from the item count it is given. The items list is filled afterwards,
 * and show lays it out, sizes the superclass's popupWindow from screen density or measured cells,
 * and displays it centered over anchorView.
 */
package personal.jhjeong.app.favoriteapplauncherPRO;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class FolderPopup extends PopupHelper {
	final View contentView;
	ArrayList<LauncherItem> items = new ArrayList<>();
	boolean metroLayout;
	private final Context context;
	private int columnsPerRow;
	private TableLayout table;
	private ScrollView scroll;
	private int itemWidth;
	private float density;
	private final LayoutInflater inflater;
	private boolean darkTheme = true;
	private int defaultColumns;
	private int screenWidth;
	private int screenHeight;

	public FolderPopup(View anchor, boolean metroLayout, int itemCount) {
		super(anchor);
		this.context = anchor.getContext();
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.metroLayout = metroLayout;
		// Thresholds match those in show: under 6 items gives metro5, under 8 metro8, under 12
		// metro11, otherwise metro. itemCount here must agree with items.size() at show time so
		// the filled cells exist in the inflated layout.
		if (metroLayout) {
			if (itemCount < 6)
				this.contentView = this.inflater.inflate(R.layout.metro5, null);
			else if (itemCount < 8)
				this.contentView = this.inflater.inflate(R.layout.metro8, null);
			else if (itemCount < 12)
				this.contentView = this.inflater.inflate(R.layout.metro11, null);
			else
				this.contentView = this.inflater.inflate(R.layout.metro, null);
			setContentView(this.contentView);
			this.contentView.findViewById(R.id.imageFace).setBackgroundColor(Color.argb(0xC0, 0xFF, 0xFF, 0xFF));
			((ImageView) this.contentView.findViewById(R.id.imageMyself)).setImageResource(R.drawable.favor3);
		} else {
			// With darkTheme set, the folder layout and black titles are used; otherwise folder_g
			// and white titles.
			this.contentView = this.inflater.inflate(this.darkTheme ? R.layout.folder : R.layout.folder_g, null);
			setContentView(this.contentView);
			this.table = (TableLayout) this.contentView.findViewById(R.id.tableLayout);
			this.scroll = (ScrollView) this.contentView.findViewById(R.id.scrollView);
		}
		this.defaultColumns = 3;
	}

	public final void show() {
		int[] location = new int[2];
		prepare();
		anchorView.getLocationOnScreen(location);
		if (metroLayout) {
			int height = 200;
			Display display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			// Height in dp rises with the item count: 200 up to 7 items, 240 up to 11, 250 beyond.
			// Width is 320 dp, and both are scaled by density.
			if (this.items.size() <= 7)
				height = 200;
			else if (this.items.size() <= 11)
				height = 240;
			else
				height = 250;
			// Cell counts 5, 7, 11 and 16 fill the layout picked in the constructor, and items
			// past the sixteenth get no cell.
			if (this.items.size() < 6)
				fillMetroIcons(items, 5);
			else if (this.items.size() < 8)
				fillMetroIcons(items, 7);
			else if (this.items.size() < 12)
				fillMetroIcons(items, 11);
			else
				fillMetroIcons(items, 16);
			display.getMetrics(metrics);
			applyAnimationStyle();
			popupWindow.setWidth((int) (320 * metrics.density));
			popupWindow.setHeight((int) (height * metrics.density));
		} else {
			// Must run first, since it measures the first cell and sets columnsPerRow, itemWidth,
			// density and screenHeight, which are used below.
			addActionItems();
			if (this.items.size() > this.columnsPerRow) {
				this.table.getChildAt(0).measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
				int h1 = this.table.getChildAt(0).getMeasuredHeight();
				this.table.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
				int h2 = this.table.getMeasuredHeight();
				if (h1 + h2 > this.screenHeight) {
					ViewGroup.LayoutParams params = this.scroll.getLayoutParams();
					// The scroll height is a whole number of rows, one fewer than fit on screen. A
					// screenHeight of 1920 and a row height of 300 fit 6 rows, so 5 are kept, or
					// 1500 px.
					params.height = h1 * (this.screenHeight / h1 - 1);
					this.scroll.setLayoutParams(params);
				}
			}
			applyAnimationStyle();
			if (this.items.size() == 0) {
				popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
			} else {
				TableRow tableRow = (TableRow) this.table.getChildAt(0);
				// Width is the first row's cells plus an 8 dp margin, and adding 0.999 before
				// truncating rounds up. Five 200 px cells at density 1.33 give 1010.64, so the
				// width is 1011.
				popupWindow.setWidth((int) ((tableRow.getChildCount() * this.itemWidth) + 8 * this.density + 0.999));
			}
		}
		popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
	}

	private void applyAnimationStyle() {
		popupWindow.setAnimationStyle(R.style.Animations_PopCenterMenu_Center);
	}

	private void fillMetroIcons(List<LauncherItem> items, int requiredItemCount) {
		// Cells past the item count are made invisible so they keep their place in the grid.
		// Captions are set only for indices that have a text id.
		for (int itemIndex = 0; itemIndex < requiredItemCount; itemIndex++) {
			View cellLayout = contentView.findViewById(FavoriteFolderWidget.LAYOUT_IDS_INTERNAL[itemIndex]);
			ImageView cellImage = (ImageView) contentView.findViewById(FavoriteFolderWidget.IMAGE_IDS_INTERNAL[itemIndex]);
			LauncherItem item;
			if (itemIndex >= items.size())
				item = null;
			else
				item = items.get(itemIndex);
			if (item == null) {
				cellLayout.setVisibility(View.INVISIBLE);
			} else {
				cellLayout.setVisibility(View.VISIBLE);
				cellImage.setImageDrawable(item.icon);
				if (itemIndex < FavoriteFolderWidget.TEXT_IDS_INTERNAL.length)
					((TextView) this.contentView.findViewById(FavoriteFolderWidget.TEXT_IDS_INTERNAL[itemIndex])).setText(item.title);
				cellLayout.setOnClickListener(item.clickListener);
			}
		}
	}

	private void addActionItems() {
		String title;
		Drawable icon;
		Drawable selectedIcon;
		View.OnClickListener listener;
		// Each call appends a cell for every item to the table.
		for (int i = 0; i < this.items.size(); i++) {
			title = this.items.get(i).title;
			icon = this.items.get(i).icon;
			selectedIcon = this.items.get(i).selectedIcon;
			listener = this.items.get(i).clickListener;
			final LinearLayout container = (LinearLayout) this.inflater.inflate(R.layout.action_item_folder, null);
			ImageView img = (ImageView) container.findViewById(R.id.icon);
			TextView text = (TextView) container.findViewById(R.id.title);
			if (icon != null) {
				if (selectedIcon != null) {
					img.setBackgroundDrawable(selectedIcon);
				}
				img.setImageDrawable(icon);
			}
			text.setTextColor(this.darkTheme ? Color.BLACK : Color.WHITE);
			if (title != null) {
				text.setText(title);
			} else {
				text.setText("");
			}
			if (listener != null) {
				container.setOnClickListener(listener);
			}
			container.setFocusable(true);
			container.setClickable(true);

			// On an empty table this asks for index -1, which getChildAt answers with null, and
			// the null check below turns that into the first row.
			TableRow parent = (TableRow) this.table.getChildAt(this.table.getChildCount() - 1);
			// Screen size and cell width are read once, from the first cell. A 1080 px screen at
			// density 3 with 200 px cells gives (1080 - 24) / 200, truncated to 5 columns.
			if (this.table.getChildCount() == 0) {
				Display display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				DisplayMetrics metrics = new DisplayMetrics();
				display.getMetrics(metrics);
				this.density = metrics.density;
				this.screenWidth = display.getWidth();
				this.screenHeight = display.getHeight();
				container.measure(0, WindowManager.LayoutParams.WRAP_CONTENT);
				this.itemWidth = container.getMeasuredWidth();
				this.columnsPerRow = (int) ((this.screenWidth - (8 * this.density)) / this.itemWidth);
			}
			if (parent == null) {
				parent = new TableRow(this.context);
				this.table.addView(parent);
			}
			// A full row starts a new one, so cells wrap every columnsPerRow items.
			if (parent.getChildCount() >= this.columnsPerRow) {
				parent = new TableRow(this.context);
				this.table.addView(parent);
			}
			parent.addView(container);
		}
	}
}
