/*
 * Gives StartAccessibilityFragment its view, its prefs and its click handlers. During onCreate it
 * sets prefs and registers itself with its own notifier, and onCreateView inflates the layout when
 * the base returns none. onViewCreated fires the notifier, so onViewChanged finds both buttons and
 * routes their clicks to accessibilityButton and usageAccessButton. contentView_ backs every
 * lookup and is cleared in onDestroyView.
 */
package pl.torrotec.navbarapps.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.utils.Preferences;

/**
 * Inflates R.layout.fragment_start_accessibility and binds the clicks of StartAccessibilityFragment.
 * StartPagerAdapter creates this class.
 */
public final class StartAccessibilityFragment_ extends StartAccessibilityFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers with this fragment's own notifier only while onCreate runs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate so prefs is set before the base class runs; the click
        // handlers that write detectionMode depend on it.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restoring the previous notifier keeps later registrations by other views out of this
        // one.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no layout, so every lookup yields
        // null.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fragment's own onCreateView returns null and StartAccessibilityFragment does not
        // override it, so the layout is inflated here; attachToRoot false leaves adding it to the
        // container to the fragment manager.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_start_accessibility, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new Preferences(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds once the layout returned by onCreateView is in place.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        View view_accessibilityButton = hasViews.internalFindViewById(R.id.accessibilityButton);
        // A layout without this id leaves the button unbound rather than failing.
        if (view_accessibilityButton!= null) {
            view_accessibilityButton.setOnClickListener(new android.view.View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    StartAccessibilityFragment_.this.accessibilityButton();
                }

            });
        }
        View view_usageAccessButton = hasViews.internalFindViewById(R.id.usageAccessButton);
        if (view_usageAccessButton!= null) {
            view_usageAccessButton.setOnClickListener(new android.view.View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    StartAccessibilityFragment_.this.usageAccessButton();
                }

            });
        }
    }

}
