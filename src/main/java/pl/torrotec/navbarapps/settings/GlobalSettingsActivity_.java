/*
 * Extends GlobalSettingsActivity with view binding and builders for starting it. onCreate makes
 * its own notifier current, init_ creates prefs and registers this activity, the parent's onCreate
 * runs, the previous notifier is restored, and setting the layout binds the four views and runs
 * setupViews. The static intent methods return an IntentBuilder aimed at this subclass.
 */
package pl.torrotec.navbarapps.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Switch;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.utils.Preferences;
import pl.torrotec.navbarapps.view.CustomToolbar;

/**
 * Subclass that wires views and preferences around GlobalSettingsActivity; the manifest must
 * declare this class.
 */
public final class GlobalSettingsActivity_ extends GlobalSettingsActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-activity notifier; it is current only inside onCreate, so registrations made at other
     * times go to other notifiers.
     */
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    public static GlobalSettingsActivity_.IntentBuilder intent(Context context) {
        return new GlobalSettingsActivity_.IntentBuilder(context);
    }

    public static GlobalSettingsActivity_.IntentBuilder intent(Fragment fragment) {
        return new GlobalSettingsActivity_.IntentBuilder(fragment);
    }

    public static GlobalSettingsActivity_.IntentBuilder intent(android.support.v4.app.Fragment supportFragment) {
        return new GlobalSettingsActivity_.IntentBuilder(supportFragment);
    }

    /**
     * Preferences must exist before setupViews, which reads them as soon as the layout is set.
     */
    private void init_(Bundle savedInstanceState) {
        // Sets the field inherited from GlobalSettingsActivity; here super.prefs names the same
        // field as plain prefs.
        super.prefs = new Preferences(this);
        // Registers with whichever notifier is current, which onCreate has made this activity's
        // own.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast; a view of another type under keyboardDetectionSwitch, for example, fails
        // with ClassCastException in onViewChanged.
        return ((T)findViewById(id));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        init_(savedInstanceState);
        // Once the parent's onCreate returns, the previous notifier is put back so later
        // registrations elsewhere do not land on this one.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires onViewChanged, which binds views and then calls setupViews.
        setContentView(R.layout.activity_global_settings);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each id must exist in the layout, as setupViews calls methods on all four fields and
        // only runs after they are set.
        toolbar = ((CustomToolbar) hasViews.internalFindViewById(R.id.toolbar));
        detectionGroup = ((RadioGroup) hasViews.internalFindViewById(R.id.detectionGroup));
        keyboardDetectionSwitch = ((Switch) hasViews.internalFindViewById(R.id.keyboardDetectionSwitch));
        darkModeSwitch = ((Switch) hasViews.internalFindViewById(R.id.darkModeSwitch));
        setupViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every overload notifies, so replacing the content view binds again and reruns
        // setupViews, which re-reads prefs and attaches new listeners.
        notifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        notifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        notifier.notifyViewChanged(this);
    }

    public static class IntentBuilder
        extends ActivityIntentBuilder<GlobalSettingsActivity_.IntentBuilder>
    {

        /**
         * At most one of the two fragment fields is set, by the constructor that was used; both
         * stay null after the context constructor.
         */
        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public IntentBuilder(Context context) {
            super(context, GlobalSettingsActivity_.class);
        }

        public IntentBuilder(Fragment fragment) {
            // The fragment's host activity is the context for the intent.
            super(fragment.getActivity(), GlobalSettingsActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), GlobalSettingsActivity_.class);
            supportFragment = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The support fragment is preferred, then the platform fragment, then the context;
            // only the support path leaves out lastOptions.
            if (supportFragment!= null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // There is no activity to return a result to, so requestCode is unused.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
