/*
 * Its only handler is bound by StartWelcomeFragment_.
 */
package pl.torrotec.navbarapps.fragment;

import android.support.v4.app.Fragment;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.StartActivity;

/**
 * First onboarding page; its button moves on to the next page.
 */
@EFragment(R.layout.fragment_start_welcome)
public class StartWelcomeFragment extends Fragment {

    @Click
    void welcomeNextButton() {
        // The cast throws in any host other than StartActivity; selectFragment and then goToPage
        // both get page index 1.
        StartActivity activity = (StartActivity) getActivity();
        activity.selectFragment(1);
        activity.goToPage(1);
    }
}
