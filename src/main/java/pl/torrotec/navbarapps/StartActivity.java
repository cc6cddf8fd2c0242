/*
 * Decides what the app shows at launch: an onboarding pager, a jump straight to MainActivity_, or
 * a notice that the device has no navigation bar. setupViews runs after the layout fields are
 * injected. It applies night mode from the stored preference, converts a stored image index into
 * an image name, and clears dynamic shortcuts. Only then does it detect a navigation bar and
 * choose a path. The pager adapter is created only on the onboarding path, which is why
 * selectFragment checks it for null. Activity results are passed on by hand to every attached
 * fragment.
 */
package pl.torrotec.navbarapps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.torrotec.navbarapps.pager.StartPagerAdapter;
import pl.torrotec.navbarapps.utils.NavbarUtils;
import pl.torrotec.navbarapps.utils.Preferences;

@EActivity(R.layout.activity_start)
public class StartActivity extends AppCompatActivity {
    @ViewById
    ViewPager pager;
    @ViewById
    View noNavbarView;
    /**
     * Stays null unless the onboarding pager is shown.
     */
    StartPagerAdapter pagerAdapter;

    @Pref
    Preferences prefs;

    @AfterViews
    void setupViews() {
        // Night mode is set from the stored preference each time the views are set up, so a change
        // to darkMode shows on a later start.
        if (prefs.darkMode().get()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        // a stored image index is converted once into an image name, then reset to -666
        if (prefs.navbarImageIndex().get() != -666) {
            prefs.edit().navbarImagePath().put(NavbarUtils.getNavbarImageName(prefs.navbarImageIndex().get())).apply();
            prefs.edit().navbarImageIndex().put(-666).apply();
        }
        // ShortcutManager exists only from Android 7.1, so older versions skip clearing the
        // dynamic shortcuts.
        if (NavbarUtils.isAndroid71OrLater()) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            shortcutManager.removeAllDynamicShortcuts();
        }
        if (hasNavigationBar()) {
            noNavbarView.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);
            // On Android 6.0+ the overlay permission decides: without it the user goes through the
            // pager, and once it is granted onboarding counts as finished. Older versions grant
            // overlays at install, so the firstLaunch flag decides instead; it is only read here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    pager.setAdapter(pagerAdapter = new StartPagerAdapter(this, getSupportFragmentManager()));
                } else {
                    // finish() comes before start so this activity is not left in the back stack
                    // under MainActivity_.
                    finish();
                    MainActivity_.intent(this).start();
                }
            } else {
                if (prefs.firstLaunch().get()) {
                    pager.setAdapter(pagerAdapter = new StartPagerAdapter(this, getSupportFragmentManager()));
                } else {
                    finish();
                    MainActivity_.intent(this).start();
                }
            }
        } else {
            // With no navigation bar only the notice is shown and no adapter is created.
            noNavbarView.setVisibility(View.VISIBLE);
            pager.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when the pager was never set up, for example after the no-navbar or
     * skip-to-main paths.
     */
    public void selectFragment(int page) {
        if (pagerAdapter == null)
            return;
        pagerAdapter.selectFragment(page);
    }

    public void goToPage(int index) {
        pager.setCurrentItem(index);
    }

    /**
     * Checks the system boolean config_showNavigationBar first, looked up by name in the android
     * package (an id of 0 means it is absent). If that gives no answer, it compares the real
     * screen size with the size left to the app.
     */
    boolean hasNavigationBar() {
        Resources res = getResources();

        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0 && res.getBoolean(id)) {
            return true;
        }
        // getRealMetrics includes the area under system bars and getMetrics does not. For example,
        // a real size of 1080x1920 against a usable 1080x1794 gives true, because 126 px are
        // taken.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = windowManager.getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        d.getRealMetrics(realDisplayMetrics);
        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        d.getMetrics(displayMetrics);
        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;
        return (realWidth > displayWidth) || (realHeight > displayHeight);
    }

    @Click
    void onCloseClicked() {
        finish();
    }

    /**
     * Results are passed to every attached fragment. If one of them throws, the exception is
     * printed and the loop stops, but the activity does not crash.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
