/*
 * Shows long toasts through one shared static reference and cancels the toast still on screen
 * first, so rapid calls replace the message instead of queueing behind it.
 */
package personal.jhjeong.app.favoriteapplauncherPRO;

import android.content.Context;
import android.widget.Toast;

final class ToastHelper {
    static Toast toast = null;

    static void showToast(Context context, String text) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.show();
    }

    static void showResizeGuide(Context context) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, R.string.resize_guide_label, Toast.LENGTH_LONG);
        toast.show();
    }

}
