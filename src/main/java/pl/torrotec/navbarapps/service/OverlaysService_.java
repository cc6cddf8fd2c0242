package pl.torrotec.navbarapps.service;

import android.content.Context;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ServiceIntentBuilder;

import pl.torrotec.navbarapps.controller.CachedNavBarController;
import pl.torrotec.navbarapps.utils.Preferences;

/**
 * Subclass that supplies prefs and controller and moves the show/hide calls onto the UI
 * thread. The service must be started as this class for injection to happen.
 */
public final class OverlaysService_ extends OverlaysService {


    /**
     * This must run before super.onCreate, which reads prefs and controller right away.
     */
    private void injectDependencies() {
        prefs = new Preferences(this);
        controller = CachedNavBarController.getInstance(this);
    }

    @Override
    void showOverlays() {
        // This is posted with no delay, so the visibility change happens after the caller returns
        // and not during the call.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlaysService_.super.showOverlays();
            }
        }, 0L);
    }

    @Override
    void hideOverlays() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlaysService_.super.hideOverlays();
            }
        }, 0L);
    }

    @Override
    public void onCreate() {
        injectDependencies();
        super.onCreate();
    }

    public static OverlaysServiceBuilder builder(Context context) {
        return new OverlaysServiceBuilder(context);
    }

    public static class OverlaysServiceBuilder extends ServiceIntentBuilder<OverlaysServiceBuilder> {
        public OverlaysServiceBuilder(Context context) {
            super(context, OverlaysService_.class);
        }
    }
}
