/*
 * Shows the apps on a stored package blacklist and lets the user add or remove entries. resetList
 * shows the progress view and clears the list on the UI thread. loadBlacklistedApps then resolves
 * each stored package name into a label and icon on a background thread, skipping packages that
 * cannot be resolved. updateList then shows either the adapter or the empty view. Adding an app
 * through AppPickerActivity (request 1) and removing one through a confirmation dialog both
 * persist through NavbarUtils, broadcast blacklistRefreshAction, and reload the list from storage.
 */
package pl.torrotec.navbarapps.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.model.AppDescription;
import pl.torrotec.navbarapps.ui.adapters.BlacklistAdapter;
import pl.torrotec.navbarapps.utils.DividerItemDecoration;
import pl.torrotec.navbarapps.utils.NavbarUtils;
import pl.torrotec.navbarapps.utils.OnColorChangedListener;
import pl.torrotec.navbarapps.utils.Preferences;
import pl.torrotec.navbarapps.view.CustomToolbar;

@EActivity(R.layout.activity_settings_blacklist)
public class BlacklistActivity extends AppCompatActivity implements OnColorChangedListener {
    /**
     * Local broadcast sent after the stored blacklist changes.
     */
    public static final String blacklistRefreshAction = "BROADCAST_BLACKLIST_REFRESH";

    @ViewById
    CustomToolbar toolbar;

    @ViewById
    RecyclerView recyclerView;

    @ViewById
    View emptyView, progressView;

    @ViewById
    TextView descriptionText;

    @ViewById
    FloatingActionButton addButton;

    @Pref
    Preferences prefs;

    Gson gson = new Gson();

    /**
     * Holds only the entries that resolved during the last load; loadBlacklistedApps replaces it
     * as a whole.
     */
    ArrayList<AppDescription> blacklistedApps = new ArrayList<AppDescription>();

    @AfterViews
    void initViews() {
        // API 24 and later take the flagged fromHtml; older releases use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            descriptionText.setText(Html.fromHtml(getString(R.string.info_blacklist_description), Html.FROM_HTML_MODE_LEGACY));
        else
            descriptionText.setText(Html.fromHtml(getString(R.string.info_blacklist_description)));
        toolbar.setShowHomeAsUp(this, true);

        // A fixed size lets RecyclerView skip re-measuring itself when its items change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, R.drawable.divider_custom_images));

        resetList();
    }

    @Override
    public void onColorChanged(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.blacklist_remove_title);
        builder.setMessage(R.string.blacklist_remove_description);
        builder.setNegativeButton(R.string.no, null);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                blacklistedApps.remove(position);

                NavbarUtils.savePackageList(prefs, blacklistedApps);
                LocalBroadcastManager.getInstance(BlacklistActivity.this).sendBroadcast(new Intent(blacklistRefreshAction));

                // Reloads from storage instead of updating the adapter, so the screen shows what
                // was saved.
                resetList();
            }
        });
        builder.create().show();
    }

    @UiThread
    void resetList() {
        // Only the progress view stays visible while loading.
        progressView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        // The adapter is detached before the list is cleared.
        recyclerView.setAdapter(null);
        blacklistedApps.clear();

        // Because loadBlacklistedApps is a background method, this call returns immediately.
        loadBlacklistedApps();
    }

    @Background
    void loadBlacklistedApps() {
        List<String> packages = NavbarUtils.loadPackageList(prefs);
        // built apart and swapped in whole, as the screen reads and clears the shown list meanwhile
        ArrayList<AppDescription> loaded = new ArrayList<AppDescription>();

        for (String packageName : packages) {
            try {
                // A package that is no longer installed makes this throw; the catch below just
                // skips it. A null result is treated the same way.
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, 0);

                if (appInfo == null)
                    throw new Exception();

                AppDescription description = new AppDescription();

                description.setPackageName(appInfo.packageName);

                description.setAppName(getPackageManager().getApplicationLabel(appInfo).toString());

                Drawable icon = getPackageManager().getApplicationIcon(appInfo.packageName);

                description.setIco(icon);

                loaded.add(description);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // updateList is a UI-thread method, so the swapped list is displayed on the main thread.
        blacklistedApps = loaded;
        updateList();
    }

    @UiThread
    void updateList() {
        progressView.setVisibility(View.GONE);
        // A null or empty list shows the empty view and leaves no adapter attached.
        if (blacklistedApps == null || blacklistedApps.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }

        // The activity is passed as the row listener, which routes taps to onColorChanged.
        BlacklistAdapter adapter = new BlacklistAdapter(this, blacklistedApps, this);
        recyclerView.setAdapter(adapter);

        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    @Click
    void openAppPicker() {
        // Sends the currently listed package names to the picker; before the first load finishes,
        // this list is empty.
        ArrayList<String> list = new ArrayList<>();

        if (blacklistedApps != null) {
            for (AppDescription description : blacklistedApps)
                list.add(description.getPackageName());
        }

        AppPickerActivity_.intent(this).blacklistedPackages(list)
                .startForResult(1);
    }

    @Click
    void openActiveAppColors() {
        ActiveAppColorActivity_.intent(this).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // The picker returns a package name and a label. No icon is set, because the
                    // reload below resolves the icon again.
                    String packageName = data.getStringExtra(AppPickerActivity.EXTRA_PACKAGE_NAME);
                    String appName = data.getStringExtra(AppPickerActivity.EXTRA_APP_NAME);

                    AppDescription description = new AppDescription();
                    description.setAppName(appName);
                    description.setPackageName(packageName);

                    NavbarUtils.addPackageToList(prefs, description);

                    LocalBroadcastManager.getInstance(BlacklistActivity.this).sendBroadcast(new Intent(blacklistRefreshAction));

                    resetList();
                    break;
            }
        }
    }
}
