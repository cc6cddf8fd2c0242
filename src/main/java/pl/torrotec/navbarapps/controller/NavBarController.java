package pl.torrotec.navbarapps.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.torrotec.navbarapps.service.AccessibilityDetectingService;
import pl.torrotec.navbarapps.service.ColoringNavigationBarService_;
import pl.torrotec.navbarapps.utils.AppColorManager;
import pl.torrotec.navbarapps.utils.OnToggleListener;
import pl.torrotec.navbarapps.utils.Preferences;

/**
 * One shared controller; the pref, bean and context fields are injected before initialize runs.
 */
@EBean(scope = EBean.Scope.Singleton)
public class NavBarController {
    /** remembers the most recent packages */
    public static ArrayList<String> recentPackages = new ArrayList<>();

    @Pref
    Preferences prefs;
    AppColorManager colorLookup;
    @Bean
    RecentUsageMonitor usageMonitor;
    @RootContext
    Context context;

    /** the rendering mode of the navigation bar */
    private ColoringMode mode = ColoringMode.ColorPackage;

    private DetectionMethod detectionMethod = DetectionMethod.MethodTasks;

    private ArrayList<ColorListener> listeners = new ArrayList<>();
    /** listens for toggle and visibility events */
    private OnToggleListener listener = null;
    /** blacklist from the shared preferences */
    private ArrayList<String> blacklist = null;

    private String lastPackage = null;
    private String lastClassName = null;

    /**
     * The mask drops the alpha byte, so 0x80FF0000 becomes "#FF0000".
     */
    String toHexColor(int color) {
        return String.format("#%06X", (0xFFFFFF & color));
    }

    @AfterInject
    void initialize() {
        colorLookup = new AppColorManager(context, prefs);
        // Don't start if already running
        if (!ColoringNavigationBarService_.isRunning) {
            Intent startIntent = null;

            // From API 23 the overlay service starts only with overlay permission; without it
            // nothing is started here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(context)) {
                    startIntent = new Intent(context, ColoringNavigationBarService_.class);
                    context.startService(startIntent);
                }
            } else {
                startIntent = new Intent(context, ColoringNavigationBarService_.class);
                context.startService(startIntent);
            }
        }
        // initial load of the blacklist
        loadBlacklist();
        //reload the blacklist on this broadcast
        LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver,
                new IntentFilter("BROADCAST_BLACKLIST_REFRESH"));
        // Runs after the blacklist has been loaded so that polled packages are filtered from the
        // start.
        refreshDetectionMethod();
    }

    @Background
    void applyPackageColor(String packageName) {
        if (packageName == null) return;
        try {
            switch (mode) {
                case ColorPackage:
                    notifyColorChanged(colorLookup.getNavigationColor(packageName));
                    //remember the given package in a record of recently used packages
                    try {
                        // colour tasks for quick window changes run at the same time
                        synchronized (recentPackages) {
                            //ensure no duplicate packages exist
                            if (!recentPackages.contains(packageName)) {
                                //only remember 10 recent packages, making room only for a new one
                                if (recentPackages.size() >= 10) recentPackages.remove(0);
                                recentPackages.add(packageName);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        } catch (Exception e) {}
    }

    /** The usage poll calls this from its background loop; the listeners update views. */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void onWindowChanged(String packageName, String className) {
        if (packageName == null) return;

        //activity resumed, do not detect this one
        if (this.lastPackage != null && this.lastClassName != null) {
            if (this.lastPackage.equalsIgnoreCase(packageName)) {
                return;
            }
        }

        //blacklisted app, don't care what they're doing
        if (blacklist != null && blacklist.contains(packageName)) return;

        //notify the toggle listener about the current package
        if (this.listener != null) this.listener.onEnabledChanged(colorLookup.isLauncher(packageName));

        try {
            //handle package installer / settings application
            if ((packageName.equals("com.android.settings") && className != null &&
                    className.equals("android.app.AlertDialog")) ||
                    packageName.equals("com.google.android.packageinstaller")) {

                if (listeners != null) {
                    for (ColorListener l : listeners) l.onVisibilityChanged(true);
                }
            } else {
                if (listeners != null) {
                    for (ColorListener l : listeners) l.onVisibilityChanged(false);
                }
            }

            // The default IME setting holds a component name that contains the package name, so a
            // substring test matches it. With no default IME no package is the keyboard.
            String currentIme = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
            //the soft keyboard package is one in focus, don't do anything at all
            if (currentIme != null && currentIme.contains(packageName)) return;

            // Runs on a background thread; listeners are then notified on the UI thread.
            this.applyPackageColor(packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addListener(ColorListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void setListener(OnToggleListener listener) {
        this.listener = listener;
    }

    public void setOverlayVisible(boolean visible) {
        if (listener != null) listener.onVisibleChanged(visible);
    }

    public void unregister() {
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver);
        } catch (Exception e) {}
    }

    @UiThread
    void notifyColorChanged(int color) {
        if (this.listeners == null) return;
        for (ColorListener listener : listeners) listener.onColorChanged(color);
    }

    /**
     * load the blacklist
     */
    void loadBlacklist() {
        // A missing key gives an empty blacklist. A parse error is swallowed and leaves the
        // previous list in place.
        try {
            String json = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                    .getString("blacklistedApps", null);

            if (json == null) this.blacklist = new ArrayList<>();
            else {
                this.blacklist = new Gson()
                        .fromJson(json, new TypeToken<ArrayList<String>>() {}.getType());
            }
        } catch (Exception e) {}
    }

    public boolean isServiceRunning() {
        if (detectionMethod == DetectionMethod.MethodAccessibility) {
            return AccessibilityDetectingService.isRunning;
        } else if (detectionMethod == DetectionMethod.MethodTasks) {
            return usageMonitor.hasUsageAccess();
        }
        return false;
    }

    public DetectionMethod getDetectionMethod() {
        return detectionMethod;
    }

    /**
     * Stops first so that only the new mode polls. A pref value of 1 selects task polling; any
     * other value selects accessibility.
     */
    @UiThread
    public void refreshDetectionMethod() {
        usageMonitor.stopMonitoring();

        if (prefs.detectionMode().get() == 1) {
            detectionMethod = DetectionMethod.MethodTasks;
            usageMonitor.startMonitoring();
        } else {
            detectionMethod = DetectionMethod.MethodAccessibility;
        }
    }

    /**
     * interface for telling an attached service when the color of the nav bar needs to change
     */
    public interface ColorListener {
        public void onColorChanged(int color);
        public void onVisibilityChanged(boolean hide);
    }

    /**
     * available rendering modes
     */
    public enum ColoringMode {
        ColorPackage
    }

    public enum DetectionMethod {
        MethodAccessibility,
        MethodTasks
    }
    /**
     * Reloads the blacklist when a "BROADCAST_BLACKLIST_REFRESH" local broadcast arrives.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                loadBlacklist();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

}
