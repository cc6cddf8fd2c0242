package pl.torrotec.navbarapps.service;

import pl.torrotec.navbarapps.controller.CachedNavBarController;
import pl.torrotec.navbarapps.utils.Preferences;

/**
 * Subclass that supplies prefs and the controller. The service must be started as this class for
 * injection to happen; isRunning is the base class's static.
 */
public final class ColoringNavigationBarService_ extends ColoringNavigationBarService {

    /**
     * This must run before super.onCreate, which reads prefs and the controller right away.
     */
    private void injectDependencies() {
        prefs = new Preferences(this);
        controller = CachedNavBarController.getInstance(this);
    }

    @Override
    public void onCreate() {
        injectDependencies();
        // Injection must come first: with these two calls swapped, super.onCreate would read prefs
        // and controller while they are still null.
        super.onCreate();
    }
}
