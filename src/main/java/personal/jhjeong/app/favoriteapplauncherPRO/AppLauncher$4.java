package personal.jhjeong.app.favoriteapplauncherPRO;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import personal.jhjeong.app.favoriteapplauncherPRO.MainActivity.AppEntry;

final class AppLauncher$4 implements Runnable {
    final AppLauncher launcher;
    final int layoutId;

    AppLauncher$4(AppLauncher appLauncher) {
        launcher = appLauncher;
        layoutId = R.layout.app;
    }

    /**
     * Builds the mustBe picker: launcher activities that are in neither the mustBe nor the exclude
     * preferences, sorted by label.
     */
    public final void run() {
        // Shares the one-time launcher query and entry cache with the exclude picker; whichever
        // runs first fills them.
        if (launcher.resolveInfos == null) {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launcher.resolveInfos = launcher.packageManager.queryIntentActivities(
                mainIntent,
                0
            );
        }

        /* 인스톨된 런처 정보 중에서 AppEntry 목록을 만든다. */
        if (launcher.apps.size() == 0) {
            for (int i = 0; i < launcher.resolveInfos.size(); i++) {
                ResolveInfo res = (ResolveInfo) launcher.resolveInfos.get(i);
                AppEntry app = new AppEntry(
                    res.activityInfo.loadLabel(
                        launcher.packageManager
                    ).toString(),
                    res.activityInfo.applicationInfo.packageName,
                    res.activityInfo.name,
                    0
                );
                launcher.apps.add(app);
                launcher.appsByActivity.put(
                    res.activityInfo.name,
                    app
                );
            } // END for

            /* apps내에서 이름순으로 정렬한다. */
            Collections.sort(launcher.apps, launcher.labelComparator);

            // mark : AppEntry 해시를 보존하고 있는 곳
            PackageRemovalReceiver.setApps(
                launcher.context,
                launcher.appsByActivity
            );
        } // END if: initialize apps


        /* AppEntry 해시를 복사하고 mustBe 목록에 해당하는 것은 제거한다. */
        HashMap<String, AppEntry> copiedApps = new HashMap<String, AppEntry>(launcher.appsByActivity);

        /* mustBe 목록 */
        SharedPreferences mustbe = launcher.context.getSharedPreferences(
            "appMustbe",
            Context.MODE_PRIVATE
        );
        // Removal works on a copy, so the shared appsByActivity cache is untouched. A key without
        // the delimiter yields null and removes no activity.
        Set<String> mustbeKeys = mustbe.getAll().keySet();

        /* mustBe 목록에 해당하는 것은 제거한다. */
        ArrayList<AppEntry> list = new ArrayList<AppEntry>();
        for (String e : mustbeKeys) {
            copiedApps.remove(
                AppLauncher.KeyCodec.getActivityName(e)
            );
        }

        /* exclude 목록에 해당하는 것도 제거한다. */
        SharedPreferences aPref = launcher.context.getSharedPreferences("appExclude", 0);

        Set keys = aPref.getAll().keySet();
        Iterator iterator = keys.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next().toString();
            copiedApps.remove(AppLauncher.KeyCodec.getActivityName(key));
        }


        for (String activityName : copiedApps.keySet()) {
            AppEntry AppEntry = copiedApps.get(activityName);
            list.add(AppEntry);
        }
        Collections.sort(list, launcher.labelComparator);

        // The handler reads the row layout from arg2 and the list from obj; this message opens the
        // dialog that reports to mustBeListener.
        Message msg = launcher.handler.obtainMessage(
            launcher.msgShowMustbe,
            0,
            layoutId,
            list
        );
        launcher.handler.sendMessage(msg);
    }
}

/* EOF */
