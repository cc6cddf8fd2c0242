package pl.torrotec.navbarapps.utils;

/**
 * Reports a tapped row by its position (the adapters' item callback).
 */
public interface OnColorChangedListener {
    /**
     * This is called with a row position, not a colour value.
     */
    void onColorChanged(int position);
}
