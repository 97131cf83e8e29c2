package personal.jhjeong.app.favoriteapplauncherPRO;

import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here: creates MainActivity as Android would, lets it
 * settle and prints what the screen shows, each tab with its rows. Not part of the test run; start
 * it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.settle(() -> activity.pagerAdapter.todayFragment().adapter.getItemCount() > 0);
        Phone.idle();

        System.out.println(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        for (int tab = 0; tab < activity.pagerAdapter.getCount(); tab++) {
            System.out.println("[" + activity.pagerAdapter.getPageTitle(tab) + "]");
            Fragment fragment = activity.pagerAdapter.tabs[tab];
            ViewGroup page = (ViewGroup) fragment.getView();
            page.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
            page.layout(0, 0, 1080, 5000);
            // A list's rows, or the page itself when the list is empty and its empty view shows.
            ViewGroup found = (ViewGroup) Phone.find(page, AbsListView.class);
            ViewGroup list = found != null && found.getChildCount() > 0 ? found : page;
            for (int row = 0; row < list.getChildCount(); row++) {
                if (list.getChildAt(row).getVisibility() == View.VISIBLE)
                    System.out.println("  " + String.join(" | ", Phone.texts(list.getChildAt(row))));
            }
        }
    }
}
