package pl.torrotec.navbarapps.model;

/**
 * An app whose navigation bar is hidden; stored as JSON in the hideNavbarApps pref.
 */
public class HideNavbarApp {
    /**
     * Both fields stay null until their setters run or the stored JSON fills them.
     */
    private String packageName;
    private String appName;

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
}
