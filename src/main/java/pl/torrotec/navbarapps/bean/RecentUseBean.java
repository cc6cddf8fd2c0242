/*
 * Polls Android usage statistics for the most recently used app and reports it to
 * ActiveColoringBean.appChanged with no class name, every checkingTime milliseconds. The loop runs
 * as a background task tagged recentusebean; start cancels any task under that tag before queuing
 * a new one, stop only cancels, and the loop also ends by itself once the detection method is no
 * longer MethodTasks. Without usage access it keeps waiting and rechecks the permission each tick.
 */
package pl.torrotec.navbarapps.bean;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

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
public class RecentUseBean {


    @Bean
    ActiveColoringBean activeColoringBean;

    @RootContext
    Context context;

    /**
     * Poll interval in milliseconds, so about two checks a second.
     */
    int checkingTime = 500;
    String lastUsedApp = null;
    String tag = "RecentUseBean";

    @SystemService
    UsageStatsManager usageStatsManager;


    /**
     * Opens the system usage access settings screen, where the user grants the permission
     * isServiceEnabled checks.
     */
    public void askForPermission(Activity activity) {
        activity.startActivity(new Intent("android.settings.USAGE_ACCESS_SETTINGS"));
    }

    /**
     * Follows the detection method ActiveColoringBean holds at this moment; during that bean's own
     * setup it is still the MethodTasks default, so polling starts.
     */
    @AfterInject
    void inject(){
        if(activeColoringBean!=null){
            if(activeColoringBean.getColorDetectionMethod()== ActiveColoringBean.ColorDetectionMethod.MethodTasks)
                start();
            else
                stop();
        }
    }

    /**
     * True only when app ops reports MODE_ALLOWED for usage stats on this app's uid; default or
     * denied modes, or a failed package lookup, give false.
     */
    public boolean isServiceEnabled() {
        boolean serviceEnabled = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
            serviceEnabled = (mode == AppOpsManager.MODE_ALLOWED);
        } catch (PackageManager.NameNotFoundException e) {}
        return serviceEnabled;
    }

    @Background(id="recentusebean")
    void runBackground() {
        while(activeColoringBean!=null && activeColoringBean.getColorDetectionMethod()== ActiveColoringBean.ColorDetectionMethod.MethodTasks) {
            try {
                if (!isServiceEnabled()) {
                    Thread.sleep(checkingTime);
                    continue;
                }

                String foregroundPackage = getTopPackage();
                // If we get a valid response ...
                if (foregroundPackage != null) {
                    // If this package name is different from the last-seen
                    if (lastUsedApp == null || !lastUsedApp.equals(foregroundPackage)) {
                        lastUsedApp = foregroundPackage;
                    }
                    // Called on every successful poll, changed or not; lastUsedApp only records
                    // the latest package.
                    activeColoringBean.appChanged(lastUsedApp, null);
                }
                Thread.sleep(checkingTime);
            } catch (InterruptedException ex) {
                // cancelled by start or stop: end here, as stop below would cancel the loop that
                // replaces this one
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Reached when the method is no longer MethodTasks; cancels anything still queued under
        // the tag.
        stop();
    }
    public void start(){
        // Interrupts a running loop queued on BackgroundExecutor under this id, so only one polls.
        BackgroundExecutor.cancelAll("recentusebean", true);
        runBackground();
    }
    public void stop(){
        BackgroundExecutor.cancelAll("recentusebean", true);
    }

    private String getTopPackage() {
        String foregroundPkg = null;

             // We get usage stats for the last 5 seconds
                 long timeNow = System.currentTimeMillis();
                 // Only the last 5000 ms are queried, so an app idle longer than that drops out;
                 // an empty result gives null.
                 List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, timeNow - 5000, timeNow);


             // Sort the stats by the last time used
                 if (stats == null || stats.size() == 0) {
                return null;
            }
               // Orders by lastTimeUsed, newest first: entries used at 3000 and 1000 come out as
               // 3000, 1000, so index 0 is the foreground guess.
               Collections.sort(stats, new Comparator<UsageStats>() {

                 public int compare(UsageStats first, UsageStats second) {
                       if (first.getLastTimeUsed() > second.getLastTimeUsed()) {
                         return -1;
                    }
                      return (first.getLastTimeUsed() == second.getLastTimeUsed()) ? 0 : 1;
                }
            });
         foregroundPkg = stats.get(0).getPackageName();


        return foregroundPkg;
    }
}
