/*
 * Keeps a timestamped debug log in a private SharedPreferences file, with one entry per key. log
 * stores the current time in milliseconds as the key and the message as the value, and only does
 * so for the special edition. getEntriesAfter reads the entries back newest first and deletes
 * older ones from storage.
 */
package personal.jhjeong.app.favoriteapplauncherPRO;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

public final class LogStore {
    Context context;
    SharedPreferences prefs;
    /**
     * The edition is read once, in the constructor, and this instance does not re-read it.
     */
    int level;

    public LogStore(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences("myLog", Context.MODE_PRIVATE);
        level = MainActivity.getEdition(this.context);
    }

    public final void log(final String message) {

        if (level == MainActivity.Edition.SPECIAL) {
            // Two messages logged in the same millisecond share a key, so the later one replaces
            // the earlier.
            prefs.edit().putString(String.valueOf((new Date()).getTime()), message).apply();
            Log.i("MyLog", message);
        }
    }

    final List<LogEntry> getEntriesAfter(final long afterTime) {
        Set<String> keySet = prefs.getAll().keySet();
        List<LogEntry> entries = new ArrayList<>();
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keySet) {
            // Every key parses because log is the only writer shown for this file and it stores
            // only numeric keys.
            final long time = Long.parseLong(key);
            final String message = prefs.getString(key, "");

            if (time >= afterTime) {
                LogEntry entry = new LogEntry();
                entry.timeMillis = time;
                entry.message = message;
                entries.add(entry);
            } else {
                // Pruning is a side effect of reading: entries older than afterTime are removed,
                // and apply commits the removals asynchronously after the loop.
                editor.remove(key);
            }
        }
        editor.apply();
        Collections.sort(entries, new Comparator<LogEntry>() {
            @Override
            public int compare(LogEntry lhs, LogEntry rhs) {
                // The comparison is reversed so larger times come first: entries at 300 and 100
                // come back as 300, then 100.
                return lhs.timeMillis < rhs.timeMillis ? 1 : (lhs.timeMillis > rhs.timeMillis ? -1 : 0);
            }
        });
        return entries;
    }

    static final class LogEntry {
        long timeMillis;
        String message;
    }
}
