/*
 * A singleton version of NavBarController that wires its own dependencies and moves work onto the
 * right threads. getInstance builds the one instance from the application context, then creates
 * Preferences and a RecentUsageMonitorBean and runs initialize. applyPackageColor runs on
 * BackgroundExecutor. onWindowChanged, notifyColorChanged and refreshDetectionMethod run on the
 * main thread through UiThreadExecutor, so listener callbacks and monitor restarts happen there.
 */
package pl.torrotec.navbarapps.controller;

import android.content.Context;
import android.os.Looper;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.torrotec.navbarapps.utils.Preferences;

public final class CachedNavBarController extends NavBarController {

    private static CachedNavBarController instance;

    private Context context_;

    public static CachedNavBarController getInstance(final Context context) {
        if (instance == null) {
            // The notifier is cleared while the instance is built and restored afterwards.
            final OnViewChangedNotifier previousValue = OnViewChangedNotifier.replaceNotifier(null);
            // instance is assigned before setupDependencies, so the monitor's call back into
            // getInstance returns this object and does not build a second one.
            instance = new CachedNavBarController(context.getApplicationContext());
            instance.setupDependencies();
            OnViewChangedNotifier.replaceNotifier(previousValue);
        }
        return instance;
    }

    private CachedNavBarController(final Context context) {
        this.context_ = context;
    }

    private void setupDependencies() {
        this.prefs = new Preferences(this.context_);
        this.usageMonitor = RecentUsageMonitorBean.create(this.context_);
        // context must be set before initialize, which reads it.
        context = this.context_;
        this.initialize();
    }

    @Override
    void applyPackageColor(final String packageName) {
        final BackgroundExecutor.Task task;
        task = new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    CachedNavBarController.super.applyPackageColor(packageName);
                } catch (Throwable e) {
                    // Errors go to the default uncaught handler and are not swallowed on the
                    // background thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        };
        BackgroundExecutor.execute(task);
    }

    @Override
    public void onWindowChanged(final String packageName, final String className) {
        // On the main thread the call runs at once, in order with the caller; from other threads,
        // such as the usage poll, it is posted.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            CachedNavBarController.super.onWindowChanged(packageName, className);
            return;
        }
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                CachedNavBarController.super.onWindowChanged(packageName, className);
            }
        }, 0L);
    }

    @Override
    void notifyColorChanged(final int color) {
        // Posted even from the main thread; applyPackageColor calls this from its background task.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                CachedNavBarController.super.notifyColorChanged(color);
            }
        }, 0L);
    }

    @Override
    public void refreshDetectionMethod() {
        // Queued and not run inline, so when initialize calls it the monitor restart happens after
        // getInstance has returned.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                CachedNavBarController.super.refreshDetectionMethod();
            }

        }, 0L);
    }
}
