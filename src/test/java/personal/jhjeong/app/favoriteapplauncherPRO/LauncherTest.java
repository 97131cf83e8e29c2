/*
 * Robolectric tests for LauncherActivity in its two modes. With "package" and "activity" extras it
 * starts that app, or shows a toast when the app cannot be resolved. Without extras it shows the
 * favourites in a folder popup, as tiles or as a table. The setup installs Mail and Maps and gives
 * Mail more use than Maps, so the favourites come out as Mail, then Maps.
 */
package personal.jhjeong.app.favoriteapplauncherPRO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TableLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Before
    public void phone() {
        Phone.install("com.ex.mail", "Mail");
        Phone.install("com.ex.maps", "Maps");
        Phone.use("com.ex.mail", 3000);
        Phone.use("com.ex.maps", 2000);
    }

    LauncherActivity launch(Intent intent) {
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
    }

    Intent forApp(String packageName) {
        // The label is always "Mail", so the toast for a missing package also names Mail.
        return new Intent(Phone.app(), LauncherActivity.class)
                .putExtra("label", "Mail")
                .putExtra("package", packageName)
                .putExtra("activity", packageName + ".Main");
    }

    @Test
    public void startsTheWidgetsAppAndFinishes() {
        LauncherActivity activity = launch(forApp("com.ex.mail"));
        assertEquals("com.ex.mail.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reportsAnAppThatIsGone() {
        LauncherActivity activity = launch(forApp("com.ex.gone"));
        // com.ex.gone was never installed, so resolveActivity finds nothing and no activity is
        // started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals("Mail can't be started: it may have been removed", ShadowToast.getTextOfLatestToast());
    }

    PopupWindow folder(LauncherActivity activity) {
        // The popup is shown from a posted runnable, so the looper has to run before it exists.
        Phone.idle();
        PopupWindow popup = shadowOf(Phone.app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    @Test
    public void showsTheFavouritesAsTilesAndStartsATappedOne() {
        LauncherActivity activity = launch(new Intent(Phone.app(), LauncherActivity.class));
        PopupWindow popup = folder(activity);
        View tiles = popup.getContentView();
        assertEquals(Arrays.asList("Mail", "Maps"), Phone.texts(tiles));
        // Only two favourites exist, so the third tile stays invisible.
        assertEquals(View.INVISIBLE, tiles.findViewById(R.id.layoutFavor2).getVisibility());

        // The second tile holds Maps, the lower-ranked app; clicking it starts Maps, dismisses the
        // popup, and the dismiss listener finishes the activity.
        tiles.findViewById(R.id.layoutFavor1).performClick();
        Phone.idle();
        assertEquals("com.ex.maps.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(popup.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsTheFavouritesAsATableWhenMetroLayoutIsOff() {
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putBoolean("metroLayout", false).commit();
        LauncherActivity activity = launch(new Intent(Phone.app(), LauncherActivity.class));
        TableLayout table = (TableLayout) Phone.find(folder(activity).getContentView(), TableLayout.class);
        assertEquals(Arrays.asList("Mail", "Maps"), Phone.texts(table));

        // The first cell of the first table row holds the top-ranked app, Mail.
        View mail = ((ViewGroup) table.getChildAt(0)).getChildAt(0);
        assertEquals(Arrays.asList("Mail"), Phone.texts(mail));
        mail.performClick();
        Phone.idle();
        assertEquals("com.ex.mail.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
