package personal.jhjeong.app.favoriteapplauncherPRO;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.PopupWindow;

import java.util.List;

import personal.jhjeong.app.favoriteapplauncherPRO.MainActivity.AppEntry;

/**
 * Started by a widget tile or pie row with the extras "package" and "activity", it starts that app
 * and finishes. Started without them, from its own launcher entry, it shows the favourites in a
 * folder popup and finishes when the popup closes.
 */
public class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String packageName = intent.getStringExtra("package");
        if (packageName != null) {
            launch(intent.getStringExtra("label"), packageName, intent.getStringExtra("activity"));
            finish();
            return;
        }
        final View content = findViewById(android.R.id.content);
        // A popup needs its anchor in a window, which the content view is once it has been laid out.
        content.post(new Runnable() {
            @Override
            public void run() {
                showFolder(content);
            }
        });
    }

    private void showFolder(View anchor) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        List<AppEntry> entries = MainActivity.getDisplayList(this);
        entries = entries.subList(0, Math.min(Integer.parseInt(prefs.getString("favoriteMax", "8")), entries.size()));
        final FolderPopup popup = new FolderPopup(anchor, prefs.getBoolean("metroLayout", true), entries.size());
        PackageManager packageManager = getPackageManager();
        for (final AppEntry entry : entries) {
            LauncherItem item = new LauncherItem();
            item.title = entry.label;
            try {
                item.icon = packageManager.getActivityInfo(new ComponentName(entry.packageName, entry.activityName), 0).loadIcon(packageManager);
            } catch (PackageManager.NameNotFoundException e) {
                item.icon = getResources().getDrawable(R.drawable.missing_icon);
            }
            item.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launch(entry.label, entry.packageName, entry.activityName);
                    popup.dismiss();
                }
            };
            popup.items.add(item);
        }
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                finish();
            }
        });
        popup.show();
    }

    /**
     * Starts the activity, or reports it when it can't be found, as for an app that is gone.
     */
    private void launch(String label, String packageName, String activityName) {
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(packageName, activityName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (getPackageManager().resolveActivity(intent, 0) == null) {
            ToastHelper.showToast(this, getString(R.string.launch_failed_label, label != null ? label : packageName));
            return;
        }
        startActivity(intent);
    }
}
