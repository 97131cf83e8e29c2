/*
 * Checks LogStore against the preferences file "myLog" that it writes to. A record is kept only
 * when the context reports the special-edition package name. Reading the entries after a cutoff
 * returns the newer ones, newest first, and the older ones are removed from the file afterwards.
 */
package personal.jhjeong.app.favoriteapplauncherPRO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogStoreTest {
    /**
     * Reads the same file that LogStore writes, so the assertions see what was stored; the first
     * test relies on this file starting empty.
     */
    SharedPreferences log = Phone.app().getSharedPreferences("myLog", Context.MODE_PRIVATE);

    @Test
    public void recordsOnlyInTheSpecialEdition() {
        new LogStore(Phone.app()).log("pro");
        assertTrue(log.getAll().isEmpty());

        // Overriding only getPackageName is enough for LogStore to treat this context as the
        // special edition.
        Context special = new ContextWrapper(Phone.app()) {
            @Override
            public String getPackageName() {
                return "personal.jhjeong.app.favoriteapplauncherSPECIAL";
            }
        };
        new LogStore(special).log("special");
        assertEquals("special", log.getAll().values().iterator().next());
    }

    @Test
    public void entriesAfterComeNewestFirstAndOlderOnesAreDropped() {
        // Keys are times in milliseconds, written as strings. With a cutoff of 2000, "2000" and
        // "3000" are kept, so an entry at exactly the cutoff counts as after it.
        log.edit().putString("1000", "old").putString("2000", "middle").putString("3000", "new").commit();
        List<LogStore.LogEntry> entries = new LogStore(Phone.app()).getEntriesAfter(2000);

        assertEquals(2, entries.size());
        assertEquals("new", entries.get(0).message);
        assertEquals(2000, entries.get(1).timeMillis);
        // The older entry is removed only once the main looper runs. After idling, three stored
        // entries minus the one before 2000 leaves two.
        Phone.idle();
        assertEquals(2, log.getAll().size());
    }
}
