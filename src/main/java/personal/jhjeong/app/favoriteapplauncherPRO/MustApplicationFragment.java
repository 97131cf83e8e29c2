/*
 * Shows the list of mustbe apps and lets the user add or remove them. Additions arrive through a
 * listener that onCreateView installs on the shared launcher, and removals come from a popup menu
 * on each row. After either change the stored list is updated through MainActivity. Both the
 * favorite fragment and this list are then reloaded and their adapters notified, and a removal
 * also calls BootCompletion.refresh. items is the one list the adapter holds, so it is refilled in
 * place rather than replaced.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public final class MustApplicationFragment extends Fragment {

    Context context;
    LayoutInflater layoutInflater;
    View rootView;
    SharedPreferences prefs;
    AppLauncher appCatalog;

    ArrayList<MainActivity.AppEntry> items = new ArrayList<>();
    ListView listView;
    AppLauncher.AppListAdapter adapter;

    public static MustApplicationFragment newInstance() {
        MustApplicationFragment fragment = new MustApplicationFragment();
        Bundle args = new Bundle();
        args.putInt("MustApplicationFragment", 3);
        fragment.setArguments(args);
        return fragment;
    }

    public MustApplicationFragment() {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();

        // context is taken from the activity here, before onCreateView, which uses it for
        // preferences, the adapter and the popups.
        context = getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup rootContainer, Bundle savedInstanceState) {
        layoutInflater = inflater;
        rootView = layoutInflater.inflate(R.layout.fragment_must_application, rootContainer, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        appCatalog = MainActivity.launcher;

        // This assignment replaces any listener installed earlier, so only the most recently
        // created view receives picks from the launcher.
        appCatalog.mustBeListener = new AppLauncher.OnAppEditedListener() {
            @Override
            public final void onAppPicked(String packageName, String activityName, String label) {
                MainActivity activity = (MainActivity) getActivity();
                MainActivity.addMustbe(context, packageName, activityName, label);
                // Both pages read the mustbe store, so each one reloads its data and then notifies
                // its adapter; reloading alone does not redraw.
                activity.pagerAdapter.favoriteFragment().reloadData();
                activity.pagerAdapter.favoriteFragment().adapter.notifyDataSetChanged();
                reloadItems();
                adapter.notifyDataSetChanged();
            }
        };

        listView = (ListView) rootView.findViewById(R.id.appList);
        // An empty view is displayed only when it is in the layout, so it is also added to the
        // list's parent; it then appears whenever items is empty.
        listView.setEmptyView(inflater.inflate(R.layout.none, null));
        ((ViewGroup) listView.getParent()).addView(listView.getEmptyView());
        // The adapter keeps a reference to items, which is why reloadItems and removeItem change
        // this list instead of assigning a new one.
        adapter = new AppLauncher.AppListAdapter(context, R.layout.app, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final ActionMenuPopup popup = new ActionMenuPopup(context, view);
                popup.inflateMenu(R.menu.context_mustbe);
                // The entry is captured when the row is tapped, so the menu acts on that row's app
                // even if the list is reloaded before an item is chosen.
                final MainActivity.AppEntry entry = items.get(position);
                popup.listener = new ActionMenuPopup.ItemSelectListener() {
                    @Override
                    public boolean onItemSelected(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.context_run:
                                // This branch only shows a green snackbar with the entry's label
                                // and white text; it does not change the stored list.
                                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.coordinator),
                                        getString(R.string.list_updated, entry.label), Snackbar.LENGTH_SHORT);
                                View snackBarView = snackbar.getView();
                                snackBarView.setBackgroundColor(getResources().getColor(R.color.green));
                                TextView tv = (TextView) snackBarView.findViewById(R.id.snackbar_text);
                                tv.setTextColor(Color.WHITE);
                                snackbar.show();
                                break;

                            case R.id.context_remove:
                                MainActivity activity = (MainActivity) getActivity();
                                // The entry is removed by package and activity name, and then both
                                // lists are refreshed in the same order as after a pick.
                                MainActivity.removeMustbe(context, entry.packageName, entry.activityName);
                                activity.pagerAdapter.favoriteFragment().reloadData();
                                activity.pagerAdapter.favoriteFragment().adapter.notifyDataSetChanged();
                                reloadItems();
                                adapter.notifyDataSetChanged();

                                // This runs only on removal, after the stored list has changed;
                                // picks do not call it.
                                BootCompletion.refresh(context);
                                break;
                        }
                        // The same false result is returned for every menu item, whether or not it
                        // was handled.
                        return false;
                    }
                };
                popup.popupHelper.show();
            }
        });
        return rootView;
    }

    /**
     * Removes only the first entry whose package and activity names are equal to the given
     * entry's, and leaves the stored list untouched.
     */
    final void removeItem(MainActivity.AppEntry entry) {
        for (MainActivity.AppEntry item : items) {
            if (entry.packageName.equals(item.packageName) && entry.activityName.equals(item.activityName)) {
                items.remove(item);
                // The break is required: continuing a for-each over an ArrayList after removing
                // from it throws ConcurrentModificationException.
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Refills the list the adapter already holds; callers then call notifyDataSetChanged, as the
     * pick and remove handlers do.
     */
    final void reloadItems() {
        items.clear();
        items.addAll(MainActivity.loadMustbes(context));
    }
}
