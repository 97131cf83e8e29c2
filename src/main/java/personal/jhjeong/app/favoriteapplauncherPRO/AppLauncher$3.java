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

final class AppLauncher$3 implements Runnable {
    final AppLauncher launcher;
    final int layoutId;

    AppLauncher$3(AppLauncher appLauncher) {
        launcher = appLauncher;
        layoutId = R.layout.app;
    }

    /**
     * Builds the exclude picker: launcher activities that are in neither the exclude nor the
     * mustBe preferences, sorted by label, then handed to the handler to show.
     */
    public final void run() {
        // The launcher query and the entry cache are filled once per AppLauncher. Later runs reuse
        // them and do not query again.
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


        /* AppEntry 해시를 복사하고 exclude, mustBe 목록에 해당하는 것은 제거한다. */
        HashMap<String, AppEntry> copiedApps = new HashMap<String, AppEntry>(launcher.appsByActivity);

        /* exclude 목록 */
        SharedPreferences exclude = launcher.context.getSharedPreferences(
            "appExclude",
            Context.MODE_PRIVATE
        );
        // Removal works on a copy, so the shared appsByActivity cache keeps every entry. Only the
        // activity part of each KeyCodec key is used; a key without the delimiter yields null,
        // which matches no activity.
        Set<String> excludeKeys = exclude.getAll().keySet();

        /* exclude 목록에 해당하는 것은 제거한다. */
        ArrayList<AppEntry> list = new ArrayList<AppEntry>();
        for (String e : excludeKeys) {
            copiedApps.remove(
                AppLauncher.KeyCodec.getActivityName(e)
            );
        }

        /* mustBe 목록에 해당하는 것도 제거한다. */
        SharedPreferences aPref = launcher.context.getSharedPreferences("appMustbe", 0);
        Set keys = aPref.getAll().keySet();
        Iterator iterator = keys.iterator();
        while (iterator.hasNext()){
            String key = iterator.next().toString();
            copiedApps.remove(AppLauncher.KeyCodec.getActivityName(key));
        }

        for (String activityName : copiedApps.keySet()) {
            AppEntry AppEntry = copiedApps.get(activityName);
            list.add(AppEntry);
        }
        Collections.sort(list, launcher.labelComparator);
        // The handler reads the row layout from arg2 and the list from obj; arg1 is not read.
        Message msg = launcher.handler.obtainMessage(
            launcher.msgShowExclude,
            0,
            layoutId,
            list
        );
        launcher.handler.sendMessage(msg);
    }
}

/* EOF */
