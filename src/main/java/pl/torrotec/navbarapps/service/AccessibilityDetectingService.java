package pl.torrotec.navbarapps.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import pl.torrotec.navbarapps.controller.CachedNavBarController;

/**
 * Foreground-app detection through accessibility: each window state change is handed to the
 * controller as package and class name.
 */
public class AccessibilityDetectingService extends AccessibilityService {
    /**
     * Static so that other classes can read it without binding; true from connection until unbind.
     */
    public static boolean isRunning = false;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        isRunning = true;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Only a switch of the window in front matters; changes inside a window are ignored.
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
            return;
        // An event without a package cannot be matched to an app, so it is dropped.
        if (event.getPackageName() == null)
            return;
        // The class name can be missing; the controller then receives null.
        String className = event.getClassName() != null ? event.getClassName().toString() : null;
        CachedNavBarController.getInstance(this).onWindowChanged(event.getPackageName().toString(), className);
    }

    @Override
    public void onInterrupt() {
        // nothing is spoken or fed back, so there is nothing to interrupt
    }

    @Override
    public boolean onUnbind(Intent intent) {
        isRunning = false;
        return super.onUnbind(intent);
    }
}
