package personal.jhjeong.app.favoriteapplauncherPRO;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The app's Application; it holds the analytics tracker that the screens report to.
 */
public class FavoriteFolderApplication extends Application {
    private Tracker tracker;

    synchronized Tracker getTracker() {
        if (tracker == null)
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        return tracker;
    }
}
