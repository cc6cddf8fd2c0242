package pl.torrotec.navbarapps.model;

/**
 * A colour the user chose for one app; stored as JSON in the customColors pref.
 */
public class CustomColor {
    private String packageName;
    private String appName;
    /**
     * 0 until setColor runs; the other fields stay null until set.
     */
    private int color;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
