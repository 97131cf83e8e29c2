/*
 * Shows the apps stored in the exclude list and lets the user change it. Picks from the shared
 * AppLauncher's exclude picker arrive through the listener installed in onCreateView, which stores
 * the app with MainActivity.addExclude. Tapping a row opens a popup menu whose remove action
 * deletes the app with removeExclude. After either change the favorite tab reloads, this list is
 * rebuilt from storage by reloadApps, and the adapter is notified each time.
 */
package personal.jhjeong.app.favoriteapplauncherPRO;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import personal.jhjeong.app.favoriteapplauncherPRO.MainActivity.AppEntry;

public final class ExcludeApplicationFragment extends Fragment {
    View rootView;
    ListView listView;
    LayoutInflater inflater;
    Context context;
    SharedPreferences prefs;
    AppLauncher.AppListAdapter adapter;

    AppLauncher appLoader;

    ArrayList<AppEntry> apps = new ArrayList<AppEntry>();

    /**
     * Stores the int 4 under the class name as the argument bundle; onCreate fetches the arguments
     * but does not read the value.
     */
    public static ExcludeApplicationFragment newInstance() {
        ExcludeApplicationFragment fragment =
            new ExcludeApplicationFragment();

        Bundle args = new Bundle();
        args.putInt(
            "ExcludeApplicationFragment",
            4
        );
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getArguments();
        // The activity is kept as the context for preferences, the adapter, popups and the
        // stored-list calls made later.
        context = this.getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        this.inflater = inflater;

        rootView = inflater.inflate(
            R.layout.fragment_exclude_application,
            container,
            false
        );
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // MainActivity.launcher is shared, so assigning excludeListener here replaces any listener
        // set earlier; the newest view receives exclude picks.
        appLoader = MainActivity.launcher;
        appLoader.excludeListener = new AppLauncher.OnAppEditedListener() {
            /* 사용자가 어떤 앱을 선택했을 때 호출 */
            @Override
            public void onAppPicked(
                String packageName,
                String activityName,
                String label
            ) {
                // The host activity is read when a pick arrives and cast to MainActivity, whose
                // pager adapter supplies the favorite tab.
                MainActivity activity = (MainActivity) getActivity();

                /* exclude 목록에 추가 */
                MainActivity.addExclude(
                    context,
                    packageName,
                    activityName,
                    label
                );

                /* Default 탭 */
                activity.pagerAdapter.favoriteFragment().reloadData();
                activity.pagerAdapter.favoriteFragment().adapter.notifyDataSetChanged();

                // apps is cleared and refilled in place, so the adapter created below sees the new
                // contents once it is notified.
                ExcludeApplicationFragment.this.reloadApps();
                ExcludeApplicationFragment.this.adapter.notifyDataSetChanged();
            } // END onAppPicked()
        };


        listView = (ListView) rootView.findViewById(R.id.appList);

        // The empty view is added to the list's parent as a sibling, since ListView only toggles
        // its visibility and does not attach it; the cast assumes that parent is a ViewGroup.
        View emptyView = inflater.inflate(R.layout.none, null);
        listView.setEmptyView(emptyView);

        ViewParent viewParent = listView.getParent();
        ViewGroup viewGroup = (ViewGroup) viewParent;
        viewGroup.addView(listView.getEmptyView());
        // The adapter wraps the apps field itself, which stays empty until reloadApps fills it.
        adapter = new AppLauncher.AppListAdapter(context, R.layout.app, apps);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                AdapterView<?> parent,
                View view,
                int position,
                long id) {

                /* 선택한 app entry */
                final AppEntry entry = apps.get(position);

                /* context menu */
                ActionMenuPopup popup = new ActionMenuPopup(context, view);
                popup.inflateMenu(R.menu.context_exclude);
                popup.listener = new ActionMenuPopup.ItemSelectListener() {
                    @Override
                    public boolean onItemSelected(MenuItem item) {
                        MainActivity activity;

                        switch (item.getItemId()) {
                            case R.id.context_remove:
                                activity = (MainActivity) getActivity();

                                /* exclude 목록에서 제거 */
                                MainActivity.removeExclude(
                                    context,
                                    entry.packageName,
                                    entry.activityName
                                );

                                activity.pagerAdapter.favoriteFragment().reloadData();
                                activity.pagerAdapter.favoriteFragment().adapter.notifyDataSetChanged();

                                ExcludeApplicationFragment.this.reloadApps();
                                ExcludeApplicationFragment.this.adapter.notifyDataSetChanged();

                                BootCompletion.refresh(context);
                                break;

                            case R.id.context_run:
                                // Run shows a green snackbar on the activity's coordinator view,
                                // with list_updated formatted with the entry's label.
                                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.coordinator), getString(R.string.list_updated, entry.label), Snackbar.LENGTH_SHORT);
                                View view = snackbar.getView();
                                view.setBackgroundColor(getResources().getColor(R.color.green));
                                TextView text = (TextView)view.findViewById(R.id.snackbar_text);
                                text.setTextColor(Color.WHITE);

                                snackbar.show();
                                break;
                            default:
                                break;
                        }
                        // Returns false for every item.
                        return false;
                    }
                };
                popup.popupHelper.show();
            }
        });

        return rootView;
    }

    /**
     * Finds the first entry with the same package and activity names and removes that object; with
     * no match, remove(null) leaves the list unchanged unless it holds a null.
     */
    final void removeEntry(AppEntry entry) {
        AppEntry delEntry = null;
        for (AppEntry e : this.apps) {
            if (entry.packageName.equals(e.packageName) &&
                entry.activityName.equals(e.activityName))
            {
                delEntry = e;
                break;
            }
        }
        this.apps.remove(delEntry);
        this.adapter.notifyDataSetChanged();
    }

    /* exclude 목록을 읽어들인다.*/
    final void reloadApps() {
        // Clearing and adding keeps the same list object the adapter holds; assigning a new list
        // to the field would leave the adapter on the old one.
        this.apps.clear();
        this.apps.addAll(MainActivity.loadExcludes(this.context));
    }
}
