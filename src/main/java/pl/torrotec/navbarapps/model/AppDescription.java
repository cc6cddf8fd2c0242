/*
 * Plain holder filled through setters; each field is null until set, and getIco returns the same
 * Drawable that was stored.
 */
package pl.torrotec.navbarapps.model;

import android.graphics.drawable.Drawable;

/**
 * An installed app as the lists show it: package, label and icon.
 */
public class AppDescription {
    private String packageName;
    private String appName;
    /**
     * The icon as a ready Drawable, not a resource id.
     */
    private Drawable ico;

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

    public Drawable getIco() {
        return ico;
    }

    public void setIco(Drawable ico) {
        this.ico = ico;
    }
}
