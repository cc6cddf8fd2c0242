package pl.torrotec.navbarapps.fragment;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.StartActivity;

/**
 * Asks for the overlay permission (API 23+) and moves on to the next page once it is granted.
 */
@EFragment(R.layout.fragment_start_drawover)
public class StartDrawOverFragment extends Fragment {

    static final int REQUEST_DRAW_OVER = 5469;

    /**
     * Started from the activity, so the result comes back to StartActivity, which passes it on to
     * every fragment.
     */
    @Click
    void drawOverButton() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getActivity().getPackageName()));
        getActivity().startActivityForResult(intent, REQUEST_DRAW_OVER);
    }

    /**
     * The settings screen gives no useful result code, so the permission itself is checked.
     */
    @OnActivityResult(REQUEST_DRAW_OVER)
    void onDrawOverResult() {
        StartActivity activity = (StartActivity) getActivity();
        // Settings.canDrawOverlays exists only from API 23, the only level where this page is
        // shown. Without the permission the user stays here and can press the button again.
        if (Settings.canDrawOverlays(activity)) {
            // Page 2 is the accessibility page, which follows this one.
            activity.selectFragment(2);
            activity.goToPage(2);
        }
    }
}
