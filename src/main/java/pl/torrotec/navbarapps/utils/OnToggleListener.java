package pl.torrotec.navbarapps.utils;

/**
 * Told by NavBarController whether the foreground app is the launcher and whether the overlays
 * should be visible.
 */
public interface OnToggleListener {
    /**
     * The two flags arrive in separate calls, and neither implies the other.
     */
    void onEnabledChanged(boolean enabled);

    void onVisibleChanged(boolean visible);
}
