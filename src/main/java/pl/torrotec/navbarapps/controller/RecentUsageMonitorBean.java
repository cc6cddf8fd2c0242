/*
 * A hand-wired RecentUsageMonitor. The constructor and setContext set the context, fill the usage
 * stats service and the controller singleton, and then run initialize, which starts or stops
 * polling. pollForegroundApps wraps the base loop in a BackgroundExecutor task with id
 * "recentusebean", the id that startMonitoring and stopMonitoring cancel.
 */
package pl.torrotec.navbarapps.controller;

import android.app.usage.UsageStatsManager;
import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;

public final class RecentUsageMonitorBean extends RecentUsageMonitor {

    public static RecentUsageMonitorBean create(final Context context) {
        return new RecentUsageMonitorBean(context);
    }

    private RecentUsageMonitorBean(final Context context) {
        // context_ must be set before injection, which reads it.
        this.context_ = context;
        this.injectDependencies();
    }

    @Override
    void pollForegroundApps() {
        // The task id must match the one passed to cancelAll, or start and stop could not reach
        // this loop.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("recentusebean", 0L, "") {
            @Override
            public void execute() {
                try {
                    RecentUsageMonitorBean.super.pollForegroundApps();
                } catch (Throwable e) {
                    // Failures in the loop go to the default uncaught handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    private void injectDependencies() {
        this.usageStatsManager = ((UsageStatsManager)this.context_.getSystemService(Context.USAGE_STATS_SERVICE));
        // All monitors share the single controller instance.
        this.colorController = CachedNavBarController.getInstance(this.context_);
        this.context = this.context_;
        // initialize runs last because it reads colorController.
        this.initialize();
    }

    private Context context_;

    /**
     * Each call injects again and reruns initialize, which restarts or stops the poll loop.
     */
    public void setContext (Context context) {
        this.context_ = context;
        this.injectDependencies();
    }
}
