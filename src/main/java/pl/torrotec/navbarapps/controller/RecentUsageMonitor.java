/*
 * Finds the foreground app by polling usage stats and reports it to NavBarController. A background
 * loop with id "recentusebean" sleeps pollIntervalMs between passes. Each pass checks usage
 * access, takes the most recently used package of the last five seconds and passes it to
 * onWindowChanged. startMonitoring cancels any loop with that id before starting one. The loop
 * ends when the controller's detection method is no longer MethodTasks, or when it is interrupted.
 */
package pl.torrotec.navbarapps.controller;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.api.BackgroundExecutor;

@EBean
public class RecentUsageMonitor {
    @Bean
    NavBarController colorController;
    @SystemService
    UsageStatsManager usageStatsManager;
    @RootContext
    Context context;

    /**
     * Sleep between polls, also used while waiting for usage access.
     */
    int pollIntervalMs = 500;
    /**
     * Last package seen by the poll; it is passed on every pass, whether or not it changed.
     */
    String currentPackage = null;
    String tag = "RecentUseBean";

    /** get the most recently used package */
    private String getForegroundPackage() {
        long time = System.currentTimeMillis();

        // Query window runs from five seconds ago to now.
        List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST,
                time - 1000 * 5, time);

        // null when no app was used within the window.
        if (stats == null || stats.size() == 0) return null;

        // Sorts by last use, newest first, so index 0 is the foreground app; equal times compare
        // as 0.
        Collections.sort(stats, new Comparator<UsageStats>() {
            @Override
            public int compare(UsageStats first, UsageStats second) {
                if (first.getLastTimeUsed() > second.getLastTimeUsed()) {
                    return -1;
                } else if (first.getLastTimeUsed() == second.getLastTimeUsed()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        return stats.get(0).getPackageName();
    }

    @AfterInject
    void initialize() {
        // Without a controller the monitor neither starts nor stops.
        if (this.colorController == null) return;

        if (this.colorController.getDetectionMethod() == NavBarController.DetectionMethod.MethodTasks) {
            startMonitoring();
        } else {
            stopMonitoring();
        }
    }

    /**
     * Opens the system screen where the user grants usage access, which hasUsageAccess checks.
     */
    public void openUsageAccessSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }

    @Background(id = "recentusebean")
    void pollForegroundApps() {
        // The detection method is read again on every pass, so switching to accessibility ends the
        // loop after the current sleep.
        while (this.colorController != null &&
                this.colorController.getDetectionMethod() == NavBarController.DetectionMethod.MethodTasks) {
            try {
                boolean hasPermission = hasUsageAccess();
                // Without access the loop only waits and checks again; it does not query.
                if (!hasPermission) {
                    Thread.sleep(pollIntervalMs);
                    continue;
                }

                String foregroundPackage = getForegroundPackage();

                if (foregroundPackage != null) {
                    //remember the latest polled foreground package
                    if (currentPackage == null || !currentPackage.equals(foregroundPackage)) {
                        currentPackage = foregroundPackage;
                    }
                    // No class name is known from usage stats, so null is passed.
                    this.colorController.onWindowChanged(currentPackage, null);
                }

                Thread.sleep(pollIntervalMs);
            } catch (InterruptedException e) {
                // cancelled by startMonitoring or stopMonitoring: end here, as stopMonitoring
                // below would cancel the loop that replaces this one
                return;
            } catch (Exception e) {
                // Other errors are logged and the loop goes on to the next pass.
                e.printStackTrace();
            }
        }
        // Reached only when the loop condition fails, and it cancels any task with this id.
        stopMonitoring();
    }

    public void startMonitoring() {
        // Interrupting the running loop wakes its sleep with InterruptedException, so only the new
        // loop keeps polling.
        BackgroundExecutor.cancelAll("recentusebean", true);
        pollForegroundApps();
    }

    public void stopMonitoring() {
        BackgroundExecutor.cancelAll("recentusebean", true);
    }

    /**
     * Checks the usage-stats app op for this app's own uid and package; only MODE_ALLOWED counts
     * as access.
     */
    public boolean hasUsageAccess() {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager =(AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName);
            return (mode == AppOpsManager.MODE_ALLOWED);
        } catch (PackageManager.NameNotFoundException e) {
            // If this app's own package cannot be found, it reports no access.
            return false;
        }
    }
}
