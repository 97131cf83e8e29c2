/*
 * Holds one launcher entry's title, normal and selected icons, and click handler.
 */
package personal.jhjeong.app.favoriteapplauncherPRO;

import android.graphics.drawable.Drawable;
import android.view.View;

public final class LauncherItem {
    String title;
    Drawable icon;
    Drawable selectedIcon;
    View.OnClickListener clickListener;
}
