package personal.jhjeong.app.favoriteapplauncherPRO;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Iterator;

import personal.jhjeong.app.favoriteapplauncherPRO.MainActivity.AppEntry;

/**
 * Keeps the pickers' app hash, which AppLauncher hands over once it is built, and takes a removed
 * package's entries out of it.
 */
public class PackageRemovalReceiver extends BroadcastReceiver {
    static HashMap<String, AppEntry> apps;

    static void setApps(Context context, HashMap<String, AppEntry> appsByActivity) {
        apps = appsByActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (apps == null)
            return;
        String packageName = intent.getData().getSchemeSpecificPart();
        Iterator<AppEntry> iterator = apps.values().iterator();
        while (iterator.hasNext()) {
            if (packageName.equals(iterator.next().packageName))
                iterator.remove();
        }
    }
}
