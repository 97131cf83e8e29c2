/*
 * Wraps a PopupWindow tied to an anchor view. A content view must be set first; prepare then sets
 * the background, wrap-content size, touch and focus flags and outside touch, and the touch
 * interceptor dismisses the window on any touch outside it.
 */
package personal.jhjeong.app.favoriteapplauncherPRO;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class PopupHelper {

    private Drawable background = null;
    private View contentView;

    protected final View anchorView;
    protected final WindowManager windowManager;
    protected final PopupWindow popupWindow;
    /**
     * Read only in prepare, so a change takes effect the next time prepare runs.
     */
    protected boolean focusable = true;

    public PopupHelper(View anchor) {
        anchorView = anchor;

        popupWindow = new PopupWindow(anchor.getContext());
        // ACTION_OUTSIDE arrives because prepare enables outside touches; consuming it closes the
        // popup.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });

        windowManager = (WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    protected final void prepare() {
        // Throws until setContentView has supplied a view.
        if (contentView == null)
            throw new IllegalStateException("setContentView was not called with a view to display.");

        if (background == null) {
            // A background is always installed: an empty BitmapDrawable when none was given.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        } else {
            popupWindow.setBackgroundDrawable(background);
        }

        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(focusable);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(contentView);
    }

    /**
     * Also stores the view so prepare can check it and set it again.
     */
    public final void setContentView(View root) {
        contentView = root;
        popupWindow.setContentView(contentView);
    }

    public final void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        popupWindow.setOnDismissListener(listener);
    }

    public final void dismiss() {
        popupWindow.dismiss();
    }
}
