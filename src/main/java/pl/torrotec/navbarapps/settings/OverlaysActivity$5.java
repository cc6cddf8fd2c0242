package pl.torrotec.navbarapps.settings;

/**
 * Holds the activity for the subscription dialog's listener (OverlaysActivity$5$1).
 */
class OverlaysActivity$5 {
    final OverlaysActivity activity;

    OverlaysActivity$5(OverlaysActivity activity) {
        this.activity = activity;
    }
}
