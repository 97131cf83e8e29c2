/*
 * Wraps a support-library MenuBuilder in a MenuPopupHelper that is anchored to a view and forced
 * to show icons. The instance is the builder's callback: selections go to the public listener
 * field, and submenus open in new popups on the same anchor. Callers call inflateMenu, set
 * listener, then call show on popupHelper.
 */
package personal.jhjeong.app.favoriteapplauncherPRO;

import android.content.Context;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.view.menu.MenuPresenter;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public final class ActionMenuPopup implements MenuBuilder.Callback, MenuPresenter.Callback {
	MenuPopupHelper popupHelper;
	ItemSelectListener listener;
	private Context context;
	private MenuBuilder menuBuilder;
	private View anchor;

	public ActionMenuPopup(Context context, View anchor) {
		this.context = context;
		this.menuBuilder = new MenuBuilder(context);

		this.menuBuilder.setCallback(this);

		this.anchor = anchor;
		this.popupHelper = new MenuPopupHelper(this.context, this.menuBuilder, anchor);
		this.popupHelper.setForceShowIcon(true);
	}

	public final void inflateMenu(int menu) {
		MenuInflater inflater = new SupportMenuInflater(this.context);
		inflater.inflate(menu, this.menuBuilder);
	}

	@Override
	public final boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem item) {
		// With no listener, the selection is reported as unhandled by returning false.
		if (this.listener != null)
			return this.listener.onItemSelected(item);
		return false;
	}

	@Override
	public final void onCloseMenu(MenuBuilder menuBuilder, boolean allMenusAreClosing) {
	}

	@Override
	public final boolean onOpenSubMenu(MenuBuilder subMenu) {
		if (subMenu == null)
			return false;

		// A submenu with no visible items is reported as handled, and no popup is shown for it.
		if (!subMenu.hasVisibleItems())
			return true;

		new MenuPopupHelper(this.context, subMenu, anchor).show();
		return true;
	}

	@Override
	public final void onMenuModeChange(MenuBuilder menu) {

	}

	public interface ItemSelectListener {
		public boolean onItemSelected(MenuItem item);
	}
}
