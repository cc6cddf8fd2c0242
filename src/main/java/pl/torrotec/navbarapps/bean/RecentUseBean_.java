/*
 * Builds a new RecentUseBean on each getInstance_ call and wires it by hand: usage stats service,
 * the shared ActiveColoringBean, the context, then inject, which may start polling at once. rebind
 * reruns the same wiring with another context. runBackground queues the loop on BackgroundExecutor
 * under the recentusebean id, which start and stop cancel by.
 */
package pl.torrotec.navbarapps.bean;

import android.app.usage.UsageStatsManager;
import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;

public final class RecentUseBean_
    extends RecentUseBean
{

    private Context context_;

    private RecentUseBean_(Context context) {
        context_ = context;
        init_();
    }

    public static RecentUseBean_ getInstance_(Context context) {
        return new RecentUseBean_(context);
    }

    private void init_() {
        usageStatsManager = ((UsageStatsManager) context_.getSystemService(Context.USAGE_STATS_SERVICE));
        activeColoringBean = ActiveColoringBean_.getInstance_(context_);
        context = context_;
        inject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    void runBackground() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("recentusebean", 0L, "") {
            @Override
            public void execute() {
                try {
                    RecentUseBean_.super.runBackground();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
