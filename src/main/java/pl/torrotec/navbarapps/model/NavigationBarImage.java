package pl.torrotec.navbarapps.model;

/**
 * A saved navigation-bar image: built in (TYPE_LOCAL, a drawable resource) or downloaded (a file
 * loaded through its long path, a "file://" uri). path is the value stored in navbarImagePath.
 */
public class NavigationBarImage {
    /**
     * type says which field holds the image: resource for TYPE_LOCAL, imageLongPath for
     * TYPE_DOWNLOADED.
     */
    public static final int TYPE_LOCAL = 0;
    public static final int TYPE_DOWNLOADED = 1;

    private int type;
    /**
     * 0 until set, and 0 is never a valid resource id.
     */
    private int resource;
    private String path;
    private String imageLongPath;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getResource() {
        return resource;
    }

    public void setResource(int resource) {
        this.resource = resource;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getImageLongPath() {
        return imageLongPath;
    }

    public void setImageLongPath(String imageLongPath) {
        this.imageLongPath = imageLongPath;
    }
}
