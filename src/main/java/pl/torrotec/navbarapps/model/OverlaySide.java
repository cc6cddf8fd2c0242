package pl.torrotec.navbarapps.model;

/**
 * One edge image of an overlay. image is its file name, both in the local overlay folder and in
 * the storage bucket's folder named after the overlay's id.
 */
public class OverlaySide {
    /**
     * The same name is used locally and in the bucket, so getOverlayFile(context, image) finds the
     * downloaded copy.
     */
    private String image;

    public String getImage() {
        return image;
    }

    /** The image's path in the storage bucket: "<overlay id>/<image>". */
    public String getLink(OverlayItem item) {
        // Id "a1" with image "top.png" gives "a1/top.png".
        return item.getId() + "/" + image;
    }
}
