/*
 * Shows the launchable apps as a searchable list and returns the one the user taps. initViews
 * shows a progress view and starts loadApps, which queries launcher activities off the UI thread,
 * skips repeated and blacklisted packages, sorts the rest by label and passes them to showApps on
 * the UI thread. The search box filters the adapter once the adapter exists. A row tap arrives
 * through onColorChanged, which returns the package and the label and finishes the activity.
 */
package pl.torrotec.navbarapps.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.model.AppDescription;
import pl.torrotec.navbarapps.ui.adapters.AppListAdapter;
import pl.torrotec.navbarapps.utils.DividerItemDecoration;
import pl.torrotec.navbarapps.utils.OnColorChangedListener;
import pl.torrotec.navbarapps.view.CustomToolbar;

/**
 * Lists the launchable apps, minus the packages it is given; a tap returns the app's package and
 * name as the result.
 */
@EActivity(R.layout.activity_app_picker)
public class AppPickerActivity extends AppCompatActivity implements OnColorChangedListener {
    /**
     * Keys under which the caller, ActiveAppColorActivity, reads the picked package and name from
     * the result intent.
     */
    public static final String EXTRA_PACKAGE_NAME = "packageName";
    public static final String EXTRA_APP_NAME = "appName";

    @ViewById
    CustomToolbar toolbar;

    @ViewById
    EditText searchText;

    @ViewById
    RecyclerView recyclerView;

    @ViewById
    View progressView;

    /**
     * Packages left out of the list, e.g. the ones already chosen.
     */
    @Extra
    ArrayList<String> blacklistedPackages;

    /**
     * Null until showApps runs, which is why the search watcher checks it before filtering.
     */
    AppListAdapter adapter;

    @AfterViews
    void initViews() {
        toolbar.setShowHomeAsUp(this, true);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, R.drawable.divider_custom_images));

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text typed before loading finishes is not filtered here; showApps applies it
                // once the adapter is ready.
                if (adapter != null)
                    adapter.filter(s.toString());
            }
        });

        // The list stays hidden behind the progress view until showApps swaps the two.
        progressView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        loadApps();
    }

    @Background
    void loadApps() {
        PackageManager packageManager = getPackageManager();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // queryIntentActivities returns one entry per launcher activity, so a package with two
        // launcher icons appears twice in this list.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(launcherIntent, 0);
        ArrayList<String> added = new ArrayList<>();
        ArrayList<AppDescription> apps = new ArrayList<>();

        for (ResolveInfo info : activities) {
            String packageName = info.activityInfo.packageName;

            // added keeps only the first entry for each package; for example, two launcher
            // activities of one package give a single row, labelled with the application's label
            // rather than an activity's.
            if (added.contains(packageName))
                continue;
            // The extra can be absent when the picker is started without a blacklist, and then
            // nothing is excluded.
            if (blacklistedPackages != null && blacklistedPackages.contains(packageName))
                continue;
            added.add(packageName);

            AppDescription description = new AppDescription();
            description.setPackageName(packageName);
            description.setAppName(info.activityInfo.applicationInfo.loadLabel(packageManager).toString());
            description.setIco(info.activityInfo.applicationInfo.loadIcon(packageManager));

            apps.add(description);
        }

        // Sorting by label ignores case, so "app" and "Browser" sort with "app" first.
        Collections.sort(apps, new Comparator<AppDescription>() {
            @Override
            public int compare(AppDescription first, AppDescription second) {
                return first.getAppName().compareToIgnoreCase(second.getAppName());
            }
        });

        // loadApps runs in the background, so the views are touched only in showApps, which runs
        // on the UI thread.
        showApps(apps);
    }

    @UiThread
    void showApps(ArrayList<AppDescription> apps) {
        adapter = new AppListAdapter(this, apps, this);
        recyclerView.setAdapter(adapter);

        // Text typed while the list was loading applies at once.
        if (searchText.getText().length() > 0)
            adapter.filter(searchText.getText().toString());

        progressView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * A tap on a row: returns the app at that position of the (possibly filtered) list.
     */
    @Override
    public void onColorChanged(int position) {
        AppDescription description = adapter.getItem(position);

        Intent result = new Intent();
        result.putExtra(EXTRA_PACKAGE_NAME, description.getPackageName());
        result.putExtra(EXTRA_APP_NAME, description.getAppName());

        // finish hands this intent to the caller's onActivityResult with RESULT_OK; leaving with
        // back instead gives the caller a cancelled result and no data.
        setResult(RESULT_OK, result);
        finish();
    }
}
