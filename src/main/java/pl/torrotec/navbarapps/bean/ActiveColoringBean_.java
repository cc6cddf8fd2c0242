/*
 * Supplies the process-wide ActiveColoringBean: fills its injected fields by hand, runs
 * afterInject, and reroutes methods so checkAppDetectionMethod and useColor run on the main thread
 * and findAndUseColor on a background executor.
 */
package pl.torrotec.navbarapps.bean;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.torrotec.navbarapps.utils.Preferences;

public final class ActiveColoringBean_
    extends ActiveColoringBean
{

    private static ActiveColoringBean_ instance_;
    private Context context_;

    private ActiveColoringBean_(Context context) {
        context_ = context;
    }

    public static ActiveColoringBean_ getInstance_(Context context) {
        if (instance_ == null) {
            // Suspends the current view-change notifier while the bean is built and puts it back
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Holds the application context, not the caller's. instance_ is set before init_ runs,
            // so the RecentUseBean_ built inside init_ gets this same, not yet fully set up
            // instance back instead of recursing.
            instance_ = new ActiveColoringBean_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        preferences = new Preferences(context_);
        recentUseBean = RecentUseBean_.getInstance_(context_);
        context = context_;
        afterInject();
    }

    @Override
    public void checkAppDetectionMethod() {
        // Posted with no delay, so callers return before the mode is actually switched.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ActiveColoringBean_.super.checkAppDetectionMethod();
            }

        }, 0L);
    }

    @Override
    void findAndUseColor(final String appPackageName) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ActiveColoringBean_.super.findAndUseColor(appPackageName);
                } catch (final Throwable e) {
                    // Errors thrown by the bean's code go to the default uncaught handler rather
                    // than vanishing inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void useColor(final int color) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ActiveColoringBean_.super.useColor(color);
            }

        }, 0L);
    }

}
