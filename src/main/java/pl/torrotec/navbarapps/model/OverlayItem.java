package pl.torrotec.navbarapps.model;

import android.content.Context;

import java.io.File;

import pl.torrotec.navbarapps.utils.NavbarUtils;

/**
 * An edge overlay from overlays.json: up to four side images. downloaded is worked out on the
 * device, so it is not part of the JSON.
 */
public class OverlayItem {
    private String id;
    private String title;
    /**
     * Starts as an empty string rather than null, so getDescription has a value even when the data
     * leaves it out.
     */
    private String description = "";
    private String previewLink;
    private boolean free;
    private OverlaySide overlayTop;
    private OverlaySide overlayRight;
    private OverlaySide overlayBottom;
    private OverlaySide overlayLeft;
    /**
     * transient keeps it out of serialisation; only checkIfDownloaded sets it.
     */
    private transient boolean downloaded;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPreviewLink() {
        return previewLink;
    }

    public boolean isFree() {
        return free;
    }

    public OverlaySide getOverlayTop() {
        return overlayTop;
    }

    public OverlaySide getOverlayRight() {
        return overlayRight;
    }

    public OverlaySide getOverlayBottom() {
        return overlayBottom;
    }

    public OverlaySide getOverlayLeft() {
        return overlayLeft;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    /**
     * Downloaded means the overlay's saved JSON and every side's image are in the overlay folder;
     * an empty image file (made before its download finished) does not count.
     */
    public void checkIfDownloaded(Context context) {
        // The && chain stops at the first missing piece, so the later sides are not checked.
        downloaded = NavbarUtils.getOverlayFile(context, id + ".json").isFile()
                && sideSaved(context, overlayTop) && sideSaved(context, overlayRight)
                && sideSaved(context, overlayBottom) && sideSaved(context, overlayLeft);
    }

    private static boolean sideSaved(Context context, OverlaySide side) {
        // An absent side needs no file, so an overlay with fewer than four sides can still count
        // as downloaded.
        if (side == null) {
            return true;
        }
        File file = NavbarUtils.getOverlayFile(context, side.getImage());
        // File.length is 0 for a file that does not exist, so this one test rules out both a
        // missing and an empty file.
        return file != null && file.length() > 0;
    }
}
