/*
 * Its only handler is bound by StartFinishFragment_, which also sets prefs before any click.
 */
package pl.torrotec.navbarapps.fragment;

import android.support.v4.app.Fragment;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.torrotec.navbarapps.MainActivity_;
import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.utils.Preferences;

/**
 * Last onboarding page: ends the first launch and opens the main screen.
 */
@EFragment(R.layout.fragment_start_finish)
public class StartFinishFragment extends Fragment {

    @Pref
    Preferences prefs;

    @Click
    void finishButton() {
        // apply stores the flag in memory at once and on disk later; finish then drops the
        // onboarding activity from the back stack.
        prefs.edit().firstLaunch().put(false).apply();
        MainActivity_.intent(getActivity()).start();
        getActivity().finish();
    }
}
