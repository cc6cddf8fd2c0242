/*
 * Read-only holder: with no setters or constructor, its fields stay null and false unless
 * something fills them by reflection.
 */
package pl.torrotec.navbarapps.model;

/**
 * A shared navigation-bar image listed in the storage bucket.
 */
public class FirebaseCustomImage {
    private String name;
    private String filename;
    private String imagePreview;
    private boolean subscription;

    public String getName() {
        return name;
    }

    public String getFilename() {
        return filename;
    }

    public String getImagePreview() {
        return imagePreview;
    }

    public boolean isSubscription() {
        return subscription;
    }
}
