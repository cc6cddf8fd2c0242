/*
 * Lets the user choose apps whose system bars are hidden, stores them as a JSON list in
 * preferences, and writes the matching "policy_control" value to global settings whenever the list
 * or a setting changes. The stored list is what counts: adding, deleting or picking an app saves
 * it, calls applyPolicy, then calls showLoading. showLoading hides the list, rebuilds descriptions
 * and icons on a background thread, and fills the adapter on the UI thread. Writing settings needs
 * WRITE_SECURE_SETTINGS. Without it the screen shows a notice that can copy the adb grant command,
 * and it polls every two seconds until the permission appears.
 */
package pl.torrotec.navbarapps.settings;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.torrotec.navbarapps.App;
import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.ui.adapters.HideNavbarAdapter;
import pl.torrotec.navbarapps.model.AppDescription;
import pl.torrotec.navbarapps.model.HideNavbarApp;
import pl.torrotec.navbarapps.utils.DividerItemDecoration;
import pl.torrotec.navbarapps.utils.NavbarUtils;
import pl.torrotec.navbarapps.utils.Preferences;
import pl.torrotec.navbarapps.view.CustomToolbar;

@EActivity(R.layout.activity_hidenavbar)
public class HideNavbarActivity extends AppCompatActivity implements HideNavbarAdapter.HideNavbarListener{

    @ViewById
    CustomToolbar toolbar;

    @ViewById
    View permissionNeeded;
    @ViewById
    View progressBar;
    @ViewById
    View floatingActionButton;
    @ViewById
    RecyclerView recyclerView;
    @ViewById
    AdView adView;

    @Pref
    Preferences pref;

    /**
     * Rows shown in the list, in stored order, so an adapter position equals an index in the
     * stored list. Each background load replaces the whole list.
     */
    ArrayList<AppDescription> apps = new ArrayList<>();
    /**
     * Divider currently attached to recyclerView, kept so a reload can remove it before it adds a
     * new one.
     */
    DividerItemDecoration decoration = null;

    /**
     * Permission state read once in init. The polling runnable compares against it but never
     * updates it.
     */
    boolean hasPermission = false;

    /**
     * Reads the stored JSON list. It returns an empty list when nothing is stored or when parsing
     * throws, so callers can iterate without checking the preference first.
     */
    public static ArrayList<HideNavbarApp> loadApps(Preferences preferences) {

        if (preferences.hideNavbarApps().getOr(null) == null) {
            return new ArrayList<>();
        }

        ArrayList<HideNavbarApp> result;
        try {
            Gson gson = new Gson();
            result = gson.fromJson(preferences.hideNavbarApps().get(), new TypeToken<ArrayList<HideNavbarApp>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            result = new ArrayList<>();
        }
        return result;
    }

    /**
     * Builds the policy_control value from the mode, enabled and all-apps settings plus the stored
     * list. It does nothing without WRITE_SECURE_SETTINGS, and any exception, including one from
     * the settings write, is only logged.
     */
    public static void applyPolicy(Context context, Preferences pref) {
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {

                // Mode 1 selects full and mode 2 selects status; any other value keeps navigation.
                String command = "immersive.navigation=";
                if (pref.hideNavbarMode().get() == 1) {
                    command = "immersive.full=";
                } else if (pref.hideNavbarMode().get() == 2) {
                    command = "immersive.status=";
                }

                if (pref.hideNavbarEnabled().get()) {

                    StringBuilder allpackages;

                    // In all-apps mode the listed packages are exceptions marked with "-". For
                    // example, mode 1 with a.b and c.d gives "immersive.full=apps,-a.b,-c.d,"
                    // before trimming.
                    if (pref.hideNavbarAllApps().get()) {
                        allpackages = new StringBuilder(command + "apps,");

                        for (HideNavbarApp app : loadApps(pref)) {
                            allpackages.append("-" + app.getPackageName() + ",");
                        }
                    } else {
                        // With an empty list this leaves just "immersive.navigation=".
                        allpackages = new StringBuilder(command);

                        // Otherwise only the listed packages are affected. For example, mode 0
                        // with a.b and c.d gives "immersive.navigation=a.b,c.d," before trimming.
                        for (HideNavbarApp app : loadApps(pref)) {
                            allpackages.append(app.getPackageName() + ",");
                        }
                    }

                    String alllist = allpackages.toString();

                    // Drops the trailing comma, which every branch above leaves unless the list
                    // of apps to hide is empty.
                    String cmd = alllist.endsWith(",") ? alllist.substring(0, alllist.length() - 1) : alllist;

                    Settings.Global.putString(context.getContentResolver(), "policy_control", cmd);


                } else {
                    // When the feature is disabled, a fixed value replaces any package list,
                    // whatever is stored.
                    Settings.Global.putString(context.getContentResolver(), "policy_control", "null*");

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSettingsChanged() {
        // Adapter callback after a setting is toggled. The new preference values are already
        // stored, so re-applying the policy is enough.
        applyPolicy(this, pref);
    }

    @Override
    public void onAppDeleted(int index) {
        // index is an adapter position and must be within apps. The stored list is then rebuilt
        // from apps rather than edited, which keeps the two aligned.
        apps.remove(index);


        ArrayList<HideNavbarApp> list = new ArrayList<>();

        for (AppDescription appDescription : apps) {

            HideNavbarApp hnapp = new HideNavbarApp();
            hnapp.setPackageName(appDescription.getPackageName());
            hnapp.setAppName(appDescription.getAppName());

            list.add(hnapp);
        }

        saveApps(pref,list);
        applyPolicy(this, pref);
        // Reloads from the list just saved, so the adapter shows exactly what is stored.
        showLoading();
    }

    /**
     * Replaces the whole stored list with the JSON of list, so loadApps and applyPolicy see the
     * new contents.
     */
    public void saveApps(Preferences pref, ArrayList<HideNavbarApp> list) {
        Gson gson = new Gson();
        pref.edit().hideNavbarApps().put(gson.toJson(list)).apply();
    }


    /**
     * Appends app unless list.contains reports it already present, in which case nothing is saved.
     */
    public void addApp(Preferences prefs, HideNavbarApp app) {

        ArrayList<HideNavbarApp> list = loadApps(prefs);
        if (!list.contains(app)) {
            list.add(app);
            saveApps(prefs, list);
        }

    }

    /**
     * Runs once the views are bound. It styles the toolbar and status bar, sets up ads and the
     * list, shows the permission notice if needed, and starts the first load.
     */
    @AfterViews
    void init() {

        toolbar.setShowHomeAsUp(this, true);


        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);

        if (App.isPremium) {
            adView.setVisibility(View.GONE);
        } else {
            adView.setVisibility(View.VISIBLE);
        }

        // An ad is requested even when the view is hidden for premium users.
        adView.loadAd(NavbarUtils.createAdRequest());


        Window window = getWindow();
        toolbar.refreshStyle();
        toolbar.setLightContent(false);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorHideNavbar));
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorHideNavbarDark));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Clearing all system UI flags removes the light status bar flag, so status bar icons
            // draw light over the dark status color.
            window.getDecorView().setSystemUiVisibility(0);
        }

        updatePermissionView();

        hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED;

        if (!hasPermission) {

            // Poll until the permission is granted, e.g. via adb
            permissionNeeded.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (isFinishing())
                        return;

                    if (permissionNeeded == null)
                        return;

                    boolean newPermission = ContextCompat.checkSelfPermission(HideNavbarActivity.this, Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED;

                    // hasPermission stays false here, so the first granted check differs from it
                    // and refreshes the notice and button. The loop then stops rescheduling.
                    if (newPermission != hasPermission) {
                        updatePermissionView();
                    }

                    if (!newPermission) {
                        // Re-posts itself every 2000 ms while the permission is denied. The
                        // isFinishing check above ends the loop once the activity closes.
                        permissionNeeded.postDelayed(this, 2000);
                    }
                }
            }, 2000);
        }

        showLoading();
    }

    /**
     * Shows the spinner and hides the list, then starts the background load, which finishes by
     * calling updateAdapter.
     */
    @UiThread
    void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);


        loadAppDescriptions();
    }

    /**
     * Runs off the UI thread; apps is replaced only by a fully loaded list, which UI code may read
     * or change meanwhile.
     */
    @Background
    void loadAppDescriptions() {


        // Reads preferences directly, so it sees any list saved just before showLoading was
        // called.
        ArrayList<HideNavbarApp> list = HideNavbarActivity.loadApps(pref);
        ArrayList<AppDescription> loaded = new ArrayList<>();

        for (HideNavbarApp storedApp : list) {
            AppDescription ad = new AppDescription();
            ad.setAppName(storedApp.getAppName());
            ad.setPackageName(storedApp.getPackageName());


            // This can be a bit slow and throw some errors
            // So lets run it on the background thread
            try {
                // Throws when the package is no longer installed. The entry is still added below,
                // with its stored name and no icon.
                ApplicationInfo app = getPackageManager().getApplicationInfo(storedApp.getPackageName(), 0);

                Resources resources = getPackageManager().getResourcesForApplication(app);
                Configuration config = resources.getConfiguration();
                Configuration originalConfig = new Configuration(config);
                // Temporarily forces high density so the icon is resolved at that density. The
                // original configuration is restored afterwards, so the app's Resources are left
                // as they were found.
                config.densityDpi = DisplayMetrics.DENSITY_HIGH;
                DisplayMetrics metrics = resources.getDisplayMetrics();

                resources.updateConfiguration(config, metrics);
                ad.setIco(resources.getDrawable(app.icon));
                resources.updateConfiguration(originalConfig, metrics);


            } catch (Exception e) {
                e.printStackTrace();
            }

            loaded.add(ad);
        }

        apps = loaded;
        updateAdapter();

    }

    /**
     * Rebuilds the list from apps with a new adapter each time, passing this activity as the
     * listener for deletions and setting changes.
     */
    @UiThread
    void updateAdapter() {
        // Removing the old divider first stops dividers from stacking up on every reload. An empty
        // list gets no divider.
        if (decoration != null) {
            recyclerView.removeItemDecoration(decoration);
            decoration = null;
        }

        if (apps != null && apps.size() > 0) {
            decoration = new DividerItemDecoration(this, R.drawable.divider_light);
            recyclerView.addItemDecoration(decoration);
        }

        recyclerView.setAdapter(new HideNavbarAdapter(this, apps, this, pref));
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @UiThread
    void updatePermissionView() {
        // Checks the permission itself, so the result is right whatever hasPermission holds. The
        // add button shows only while the permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
            permissionNeeded.setVisibility(View.GONE);
            floatingActionButton.setVisibility(View.VISIBLE);
        } else {
            permissionNeeded.setVisibility(View.VISIBLE);
            floatingActionButton.setVisibility(View.GONE);
        }
    }

    @Click
    void pickApps() {
        ArrayList<String> blacklistedPackages = new ArrayList<>();

        // Already chosen packages are passed so the picker can exclude them; apps is empty until
        // the first load finishes.
        for (AppDescription description : apps) {
            blacklistedPackages.add(description.getPackageName());
        }

        // Request code 1 is the only code onActivityResult accepts.
        AppPickerActivity_.intent(this).blacklistedPackages(blacklistedPackages).startForResult(1);
    }

    @Click
    void showManualDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.hidenavbar_dialog_message);
        builder.setTitle(R.string.hidenavbar_enable_manually);

        builder.setNegativeButton(R.string.close, null);
        builder.setPositiveButton(R.string.hidenavbar_copy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // The copied command grants WRITE_SECURE_SETTINGS to this app's package name
                    // as reported at runtime.
                    ClipData clip = ClipData.newPlainText("Navbar Apps", "adb shell pm grant " + getPackageName() + " android.permission.WRITE_SECURE_SETTINGS");
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(HideNavbarActivity.this, R.string.hidenavbar_command_copied, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });


        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful picker result counts. Both extras must be present, or the pick is
        // ignored.
        if (resultCode == RESULT_OK && requestCode == 1) {
            String packageName = data.getStringExtra(AppPickerActivity.EXTRA_PACKAGE_NAME);
            String appName = data.getStringExtra(AppPickerActivity.EXTRA_APP_NAME);

            if (packageName != null && appName != null) {
                HideNavbarApp app = new HideNavbarApp();
                app.setAppName(appName);
                app.setPackageName(packageName);
                // Follows the same save, apply and reload order as onAppDeleted.
                addApp(pref, app);
                applyPolicy(this, pref);
                showLoading();
            }
        }
    }

}
