package pl.torrotec.navbarapps;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: sets up Universal Image Loader and holds the purchase state the screens set
 * from the billing service.
 */
public class App extends Application {
    /** the one-time premium purchase: no ads, premium battery styles */
    public static boolean isPremium = false;
    /** the subscription: paid overlays and shared images */
    public static boolean premiumUnlocked = false;

    /**
     * The purchase flags above start false in every new process, until a screen sets them again
     * from billing.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process before any activity, so every screen can use
        // ImageLoader.getInstance() without configuring it.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
