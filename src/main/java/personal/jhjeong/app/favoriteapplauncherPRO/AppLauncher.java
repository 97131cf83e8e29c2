/*
 * Builds the list of launchable activities on the device and shows it in a picker dialog, so the
 * user can add an app to the exclude list or the must-be list. A show method opens a progress
 * dialog and starts a builder on a new thread. The builder queries the package manager once and
 * caches the entries in apps and appsByActivity. It hands that map to PackageRemovalReceiver,
 * filters out apps already stored in either list, and posts the sorted result to the handler. The
 * handler dismisses the progress dialog, shows the list through AppListAdapter, and passes the
 * tapped entry to the matching listener; KeyCodec packs and splits the package and activity names
 * used as stored keys.
 */
package personal.jhjeong.app.favoriteapplauncherPRO;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import personal.jhjeong.app.favoriteapplauncherPRO.MainActivity.AppEntry;

/**
 * 런처 앱 목록을 불러오고 선택 대화상자를 보여주는 클래스
 */
public final class AppLauncher {
    /**
     * Receives the package name, activity class name and label of the entry the user tapped in a
     * picker; the handler calls excludeListener or mustBeListener, so the matching field must be
     * set before a pick is made.
     */
    public interface OnAppEditedListener {
        public void onAppPicked(
            String packageName,
            String activityName,
            String label
        );
    }

    final Context context;

    /* 앱 로딩 상태 관리 */
    final int msgLoad = 0;

    /**
     * Set by startPicker before the builder thread starts and dismissed by the handler when the
     * list arrives or a dismiss message is handled.
     */
    ProgressDialog progressDialog = null;

    /* 액티비티 정보 리스트 */
    List<ResolveInfo> resolveInfos;

    /* 초기화할 때 사용 */
    final int msgReset = 0;

    /* 제외할 앱을 선택할 때 사용 */
    final int msgShowExclude = 1;
    /**
     * Called by the exclude picker's click handler; any later assignment replaces it, so only the
     * latest listener receives picks.
     */
    OnAppEditedListener excludeListener;

    /* 반드시 포함할 앱을 선택할 때 사용 */
    final int msgShowMustbe = 2;
    /**
     * Called by the must-be picker's click handler in the same way.
     */
    OnAppEditedListener mustBeListener;

    /**
     * Handled by dismissing progressDialog; a message with value 0 queues this one.
     */
    final int msgDismiss = 3;

    /**
     * Orders entries by label ignoring case; used both for the cached apps list and for each
     * picker list.
     */
    Comparator<AppEntry> labelComparator = new Comparator<AppEntry>() {
        @Override
        public int compare(AppEntry a0, AppEntry a1) {
            String lhs = a0.label;
            String rhs = a1.label;
            return lhs.compareToIgnoreCase(rhs);
        }
    };

    /* 런처로 설치된 패키지 정보 */
    PackageManager packageManager;

    /* 검색된 런처 앱 정보 */
    ArrayList<AppEntry> apps;
    /**
     * Keyed by activity class name and filled together with apps; two launcher activities with the
     * same class name in different packages share one key, and the one resolved later wins.
     */
    HashMap<String, AppEntry> appsByActivity;

    /**
     * Only stores the context and package manager; no query runs until a picker is shown.
     */
    AppLauncher(Context context) {
        this.context = context;
        packageManager = this.context.getPackageManager();

        apps = new ArrayList<AppEntry>();
        appsByActivity = new HashMap<String, AppEntry>();
    }

    /**
     * Shows the progress dialog and builds the exclude picker's list on a worker thread; the
     * handler then shows the picker.
     */
    void showExcludePicker() {
        startPicker(new ExcludeListBuilder(this));
    }

    /**
     * The same for the must-be picker.
     */
    void showMustbePicker() {
        startPicker(new MustbeListBuilder(this));
    }

    /**
     * The progress dialog is shown on the caller's thread before the worker starts, so the handler
     * has a dialog to dismiss when the list arrives.
     */
    private void startPicker(Runnable listBuilder) {
        progressDialog = ProgressDialog.show(context, null, context.getString(R.string.loading_label));
        new Thread(listBuilder).start();
    }

    /**
     * Runs on a worker thread: it fills the shared caches on first use, then builds the exclude
     * picker's candidates, which are all cached entries minus those stored under appExclude or
     * appMustbe.
     */
    final static class ExcludeListBuilder implements Runnable {
        final AppLauncher launcher;
        final int layoutId;

        ExcludeListBuilder(AppLauncher appLauncher) {
            launcher = appLauncher;
            layoutId = R.layout.app;
        }

        public final void run() {
            // Queried only while null, so later runs reuse the first result of this query.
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
                // Runs only while apps is empty, so the entry list is built once; each ResolveInfo
                // becomes an entry with hitCount 0, added to the list and to the map under its
                // activity class name.
                for (int i = 0; i < launcher.resolveInfos.size(); i++) {
                    ResolveInfo res = launcher.resolveInfos.get(i);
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
            Set<String> excludeKeys = exclude.getAll().keySet();

            /* exclude 목록에 해당하는 것은 제거한다. */
            ArrayList<AppEntry> list = new ArrayList<AppEntry>();
            // Stored keys are KeyCodec.join strings, so the activity part is used as the map key:
            // a key of com.ex|||com.ex.Main removes com.ex.Main, and a key without the delimiter
            // gives null and removes nothing.
            for (String e : excludeKeys) {
                copiedApps.remove(
                    AppLauncher.KeyCodec.getActivityName(e)
                );
            }

            /* mustBe 목록에 해당하는 것도 제거한다. */
            SharedPreferences aPref = launcher.context.getSharedPreferences("appMustbe", Context.MODE_PRIVATE);
            // Must-be apps are dropped too, so an app stored in either list never appears as a
            // candidate.
            Set keys = aPref.getAll().keySet();
            Iterator iterator = keys.iterator();
            while (iterator.hasNext()){
                String key = iterator.next().toString();
                copiedApps.remove(AppLauncher.KeyCodec.getActivityName(key));
            }

            // HashMap iteration order is arbitrary, which is why the copy is sorted again below.
            for (String activityName : copiedApps.keySet()) {
                list.add(copiedApps.get(activityName));
            }
            Collections.sort(list, launcher.labelComparator);
            // The layout id travels in arg2 and the list in obj; the handler reads both back to
            // build the adapter on its own thread.
            Message msg = launcher.handler.obtainMessage(
                launcher.msgShowExclude,
                0,
                layoutId,
                list
            );
            launcher.handler.sendMessage(msg);
        }
    }

    /**
     * Mirrors ExcludeListBuilder with the two stored lists removed in the opposite order, which
     * yields the same candidate set, and posts msgShowMustbe so the tap goes to mustBeListener.
     */
    final static class MustbeListBuilder implements Runnable {
        final AppLauncher launcher;
        final int layoutId;

        MustbeListBuilder(AppLauncher appLauncher) {
            launcher = appLauncher;
            layoutId = R.layout.app;
        }

        public final void run() {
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
                    ResolveInfo res = launcher.resolveInfos.get(i);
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
            Set<String> mustbeKeys = mustbe.getAll().keySet();

            /* mustBe 목록에 해당하는 것은 제거한다. */
            ArrayList<AppEntry> list = new ArrayList<AppEntry>();
            for (String e : mustbeKeys) {
                copiedApps.remove(
                    AppLauncher.KeyCodec.getActivityName(e)
                );
            }

            /* exclude 목록에 해당하는 것도 제거한다. */
            SharedPreferences aPref = launcher.context.getSharedPreferences("appExclude", Context.MODE_PRIVATE);

            Set keys = aPref.getAll().keySet();
            Iterator iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next().toString();
                copiedApps.remove(AppLauncher.KeyCodec.getActivityName(key));
            }


            for (String activityName : copiedApps.keySet()) {
                list.add(copiedApps.get(activityName));
            }
            Collections.sort(list, launcher.labelComparator);

            Message msg = launcher.handler.obtainMessage(
                launcher.msgShowMustbe,
                0,
                layoutId,
                list
            );
            launcher.handler.sendMessage(msg);
        }
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the AppLauncher; the dialogs are shown there, so that thread must have a looper,
     * normally the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == msgDismiss) {
                progressDialog.dismiss();
            }

            // Value 0 does not dismiss directly but queues msgDismiss with no delay.
            if (msg.what == msgReset) {
                sendMessageDelayed(obtainMessage(msgDismiss), 0);
            } else if (msg.what == msgShowExclude) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                final ArrayList<AppEntry> list = (ArrayList<AppEntry>) msg.obj;

                // The progress dialog is closed just before the picker opens.
                progressDialog.dismiss();
                builder.setTitle(R.string.pick_label);
                builder.setAdapter(
                    new AppListAdapter(context, msg.arg2, list),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // which is a position in the sorted list, matching the adapter's row
                            // order.
                            AppEntry app = list.get(which);
                            excludeListener.onAppPicked(
                                app.packageName,
                                app.activityName,
                                app.label
                            );
                        }
                    }
                );
                builder.create().show();
            } else if (msg.what == msgShowMustbe) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                final ArrayList<AppEntry> list = (ArrayList<AppEntry>) msg.obj;

                progressDialog.dismiss();
                builder.setTitle(R.string.pick_label);
                builder.setAdapter(
                    new AppListAdapter(context, msg.arg2, list),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AppEntry app = list.get(which);
                            mustBeListener.onAppPicked(
                                app.packageName,
                                app.activityName,
                                app.label
                            );
                        }
                    }
                );
                builder.create().show();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * App Adapter
     */
    final static class AppListAdapter extends ArrayAdapter<AppEntry> {
        /**
         * items is the same list given to the superclass, so getView and the adapter's count
         * agree; callers change the list in place and then call notifyDataSetChanged.
         */
        Context context;
        int layoutId;
        ArrayList<AppEntry> items;
        PackageManager packageManager;

        public AppListAdapter(
            Context context,
            int layoutId,
            ArrayList<AppEntry> apps) {
            super(context, layoutId, apps);

            this.context = context;
            this.layoutId = layoutId;
            this.items = apps;
            this.packageManager = this.context.getPackageManager();
        }

        /**
         * Rows are reused: a new row is inflated only when convertView is null, and its ViewHolder
         * is stored as the tag so later binds skip the view lookups.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            /* rowView를 만들어 놓지 않은 경우 새로 만들어 놓고 */
            if (rowView == null) {
                LayoutInflater inflater;
                inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE
                );
                // Inflated without a parent, so the list does not apply the row root's layout
                // parameters.
                rowView = inflater.inflate(this.layoutId, null);

                /* rowView에 ViewHolder를 forwarding 해놓는다. */
                ViewHolder holder = new ViewHolder();
                holder.icon = (ImageView)rowView.findViewById(R.id.ImageIcon);
                holder.humanName = (TextView)rowView.findViewById(
                    R.id.TextHumanName
                );
                holder.packageName = (TextView)rowView.findViewById(
                    R.id.TextPackageName
                );
                holder.rank = (TextView)rowView.findViewById(
                    R.id.rank
                );
                rowView.setTag(holder);
            }

            AppEntry appEntry = this.items.get(position);
            // A null entry leaves a recycled row showing its previous content. The shortened form
            // is used only when the class name starts with the package name and a dot: package
            // com.ex with activity com.ex.Main shows as com.ex@Main.
            if (appEntry != null) {
                /* 클래스 이름이 패키지 이름을 포함하는 경우 줄여서 보여주자 */
                String activityName = !appEntry.activityName.startsWith(
                    appEntry.packageName + "."
                ) ? appEntry.activityName : String.format(
                    "%s@%s",
                    appEntry.packageName,
                    appEntry.activityName.substring(
                        appEntry.packageName.length() + 1
                    )
                );

                ViewHolder holder = (ViewHolder) rowView.getTag();
                // The icon is looked up through the package manager on every bind rather than
                // stored in the entry.
                holder.icon.setImageDrawable(
                    getIcon(appEntry.packageName, appEntry.activityName)
                );
                holder.humanName.setText(appEntry.label);
                holder.packageName.setText(activityName);

                // The rank field is hidden because picker rows show no ranking.
                holder.rank.setVisibility(View.GONE);
            } // END

            return rowView;
        } // END getView()

        /**
         * Resolves the activity's own icon; if the package or activity is no longer installed,
         * NameNotFoundException is caught and the missing_icon drawable is returned instead.
         */
        private Drawable getIcon(String packageName, String activityName) {
            Drawable icon = null;
            PackageManager pm = this.packageManager;
            try {
                ComponentName cn = new ComponentName(packageName, activityName);
                ActivityInfo ai = pm.getActivityInfo(
                    cn,
                    PackageManager.GET_META_DATA
                );
                icon = ai.loadIcon(pm);
            } catch (PackageManager.NameNotFoundException nnfe) {
                Resources resources = this.context.getResources();
                icon = resources.getDrawable(R.drawable.missing_icon);
            }
            return icon;
        } // END getIcon()

    } // END AppListAdapter

    /**
     * App ViewHolder
     */
    final static class ViewHolder {
        ImageView icon;
        TextView humanName;
        TextView packageName;
        TextView rank;
    }

    /**
     * 패키지 이름과 액티비티 이름을 하나의 키로 묶고 나눈다.
     */
    final static class KeyCodec {
        /**
         * Keys look like package|||activity: joining com.ex and com.ex.Main gives
         * com.ex|||com.ex.Main.
         */
        private static final String delimiter = "|||";

        static String join(String packageName, String activityName) {
            return packageName + delimiter + activityName;
        }

        /**
         * Splits at the first delimiter and returns the rest; a null input, or one without the
         * delimiter, gives null.
         */
        static String getActivityName(String string) {
            String activityName = null;
            if (string != null) {
                int index = string.indexOf(delimiter);
                if (index != -1) {
                    activityName = string.substring(
                        index + delimiter.length()
                    );
                }
            }
            return activityName;
        }

        /**
         * Returns the text before the first delimiter, or null under the same conditions as
         * getActivityName.
         */
        static String getPackageName(String string) {
            String packageName = null;
            if (string != null) {
                int index = string.indexOf(delimiter);
                if (index != -1) {
                    packageName = string.substring(0, index);
                }
            }
            return packageName;
        }
    } // END KeyCodec
}

/* EOF */
