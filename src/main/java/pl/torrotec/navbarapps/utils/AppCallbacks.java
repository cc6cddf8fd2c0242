package pl.torrotec.navbarapps.utils;

import java.util.ArrayList;
import java.util.Locale;

import pl.torrotec.navbarapps.model.AppDescription;
import pl.torrotec.navbarapps.ui.adapters.AppListAdapter;

/**
 * Filters an AppListAdapter's apps by name. It keeps the full list it was given (the same
 * instance, so apps added to it later are searched too) and hands the adapter the matches.
 */
public class AppCallbacks {
    private final ArrayList<AppDescription> allApps;
    private final AppListAdapter adapter;

    public AppCallbacks(ArrayList<AppDescription> apps, AppListAdapter adapter) {
        this.allApps = apps;
        this.adapter = adapter;
    }

    /** Shows the apps whose name contains s, ignoring case; an empty s shows them all. */
    public void filter(String s) {
        // A null s throws. Both sides are lowercased with the default locale, and surrounding
        // spaces in the query are ignored.
        String query = s.trim().toLowerCase(Locale.getDefault());
        ArrayList<AppDescription> matches = new ArrayList<>();
        for (AppDescription app : allApps) {
            if (app.getAppName().toLowerCase(Locale.getDefault()).contains(query)) {
                matches.add(app);
            }
        }
        // The adapter gets a new list on each call, so allApps itself is never shrunk.
        adapter.setApps(matches);
        adapter.notifyDataSetChanged();
    }
}
