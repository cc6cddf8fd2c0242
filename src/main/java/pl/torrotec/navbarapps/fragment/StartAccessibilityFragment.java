package pl.torrotec.navbarapps.fragment;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.StartActivity;
import pl.torrotec.navbarapps.utils.Preferences;

/**
 * Lets the user pick how the foreground app is detected, opens the matching system screen and
 * moves on to the finish page.
 */
@EFragment(R.layout.fragment_start_accessibility)
public class StartAccessibilityFragment extends Fragment {

    @Pref
    Preferences prefs;

    @Click
    void accessibilityButton() {
        // Detection mode 0 is accessibility and 1 usage access. The pager moves on before the
        // settings screen opens, so the finish page is showing when the user comes back.
        prefs.edit().detectionMode().put(0).apply();
        moveOn();
        startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    @Click
    void usageAccessButton() {
        prefs.edit().detectionMode().put(1).apply();
        moveOn();
        startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }

    /**
     * This page is third with the draw-over page (API 23+) and second without it, as
     * StartPagerAdapter builds them.
     */
    void moveOn() {
        StartActivity activity = (StartActivity) getActivity();
        // With the draw-over page: welcome 0, draw-over 1, this 2, finish 3. Without it: welcome
        // 0, this 1, finish 2.
        int finishPage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 3 : 2;
        activity.selectFragment(finishPage);
        activity.goToPage(finishPage);
    }
}
