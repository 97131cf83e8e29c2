package personal.jhjeong.app.favoriteapplauncherPRO;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import personal.jhjeong.app.favoriteapplauncherPRO.MainActivity.AppEntry;

/**
 * 런처 앱 목록을 불러오고 선택 대화상자를 보여주는 클래스
 */
public final class AppLauncher {
    /**
     * Callback for a row picked in a picker dialog; it receives the entry's package name, activity
     * class name and label.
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
     * Must be assigned before any dismiss, exclude or mustBe message reaches the handler, because
     * each of those branches dismisses it.
     */
    ProgressDialog progressDialog = null;

    /* 액티비티 정보 리스트 */
    List<ResolveInfo> resolveInfos;

    /* 초기화할 때 사용 */
    final int msgReset = 0;

    /* 제외할 앱을 선택할 때 사용 */
    final int msgShowExclude = 1;
    /**
     * Must be set before an exclude picker is shown, because the dialog's click handler calls it
     * directly.
     */
    OnAppEditedListener excludeListener;

    /* 반드시 포함할 앱을 선택할 때 사용 */
    final int msgShowMustbe = 2;
    /**
     * Must be set before a mustBe picker is shown, for the same reason as excludeListener.
     */
    OnAppEditedListener mustBeListener;

    final int msgDismiss = 3;

    /**
     * Orders by label, ignoring case. A null label throws here, so every entry needs one.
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
     * Keyed by activity class name only. If two packages share a class name, only the entry stored
     * later is kept.
     */
    HashMap<String, AppEntry> appsByActivity;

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
        startPicker(new AppLauncher$3(this));
    }

    /**
     * The same for the must-be picker.
     */
    void showMustbePicker() {
        startPicker(new AppLauncher$4(this));
    }

    private void startPicker(Runnable listBuilder) {
        progressDialog = ProgressDialog.show(context, null, context.getString(R.string.loading_label));
        new Thread(listBuilder).start();
    }

    /**
     * Runs on the looper of the thread that created this launcher, so picker lists built in a
     * Runnable become dialogs here. arg2 carries the row layout and obj carries the filtered,
     * sorted list.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == msgDismiss) {
                progressDialog.dismiss();
            }

            if (msg.what == msgReset) {
                int size = apps.size();
                sendMessageDelayed(obtainMessage(msgDismiss), 0);
            } else if (msg.what == msgShowExclude) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // The click handler indexes this same list, so dialog positions match list order.
                final ArrayList<AppEntry> list = (ArrayList<AppEntry>) msg.obj;

                progressDialog.dismiss();
                builder.setTitle(R.string.pick_label);
                builder.setAdapter(
                    new AppListAdapter(context, msg.arg2, list),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AppEntry app = (AppEntry) list.get(which);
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
                            AppEntry app = (AppEntry) list.get(which);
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
        Context context;
        int layoutId;
        ArrayList<AppEntry> items;
        PackageManager packageManager;

        /**
         * Holds the caller's list by reference; changes to it show up after notifyDataSetChanged.
         */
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
         * Reuses convertView and the ViewHolder in its tag, so findViewById runs only when a row
         * is first inflated.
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
                holder.icon.setImageDrawable(
                    getIcon3(appEntry.packageName, appEntry.activityName)
                );
                holder.humanName.setText(appEntry.label);
                holder.packageName.setText(activityName);

                // This adapter always hides the rank field of the row layout.
                holder.rank.setVisibility(View.GONE);
            } // END

            return rowView;
        } // END getView()

        /**
         * Looks up the icon of this exact activity. If the activity no longer exists, the bundled
         * missing_icon is returned instead.
         */
        private Drawable getIcon3(String packageName, String activityName) {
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
        } // END getIcon3()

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
         * Keys look like package|||activity, e.g. join("com.ex", "com.ex.Main") gives
         * "com.ex|||com.ex.Main". Neither part may contain the delimiter, since splitting uses its
         * first occurrence.
         */
        private static final String delimiter = "|||";

        static String join(String packageName, String activityName) {
            return packageName + delimiter + activityName;
        }

        /**
         * Returns the text after the first delimiter. A null key or a key without the delimiter
         * gives null.
         */
        static String getActivityName(String string) {
            String packageName = null;
            if (string != null) {
                int index = string.indexOf(delimiter);
                if (index != -1) {
                    packageName = string.substring(
                        index + delimiter.length()
                    );
                }
            }
            return packageName;
        }

        /**
         * Returns the text before the first delimiter, with the same null cases as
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
