/*
 * Subclass of MusicEqualizerActivity that fills its prefs and view fields through
 * AndroidAnnotations' notifier. onCreate makes this activity's notifier the current one. It then
 * lets init_ create the Preferences and register the activity as a listener, runs the base
 * onCreate, restores the old notifier and sets the layout. Each setContentView override notifies
 * after the content is set, so onViewChanged looks up the nine views and calls initViews.
 * IntentBuilder_ builds intents aimed at this class and starts them from a Context, a framework
 * Fragment or a support Fragment.
 */
package pl.torrotec.navbarapps.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.utils.Preferences;
import pl.torrotec.navbarapps.view.CustomToolbar;
import pl.torrotec.navbarapps.view.MusicEqualizerColorView;
import pl.torrotec.navbarapps.view.MusicEqualizerPreviewView;
import pl.torrotec.navbarapps.view.MusicEqualizerSizeView;

/**
 * Binds MusicEqualizerActivity's views from R.layout.activity_settings_musicequalizer and sets
 * its preferences before onCreate.
 */
public final class MusicEqualizerActivity_ extends MusicEqualizerActivity implements HasViews, OnViewChangedListener {
    /**
     * Holds the listeners registered while it is the current notifier; in this class that is only
     * the activity itself, added by init_.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public static MusicEqualizerActivity_.IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static MusicEqualizerActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static MusicEqualizerActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    /**
     * Must run while onViewChangedNotifier_ is current, since registerOnViewChangedListener adds
     * to whichever notifier is current; prefs is set here, so the base onCreate can already read
     * it.
     */
    private void init_(Bundle savedInstanceState) {
        prefs = new Preferences(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked: asking for the wrong view type fails with ClassCastException at
        // the caller's assignment, and an id missing from the layout gives null.
        return (T) findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current; putting it back after
        // super.onCreate keeps registrations made elsewhere from landing on this activity's
        // notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set only after super.onCreate, so the view fields are still null while the base onCreate
        // runs; they are bound when this call triggers onViewChanged.
        setContentView(R.layout.activity_settings_musicequalizer);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = ((CustomToolbar) hasViews.internalFindViewById(R.id.toolbar));
        styleRoundedView = ((MusicEqualizerPreviewView) hasViews.internalFindViewById(R.id.styleRoundedView));
        styleNormalView = ((MusicEqualizerPreviewView) hasViews.internalFindViewById(R.id.styleNormalView));
        styleNormalWideView = ((MusicEqualizerPreviewView) hasViews.internalFindViewById(R.id.styleNormalWideView));
        sizeSmallView = ((MusicEqualizerSizeView) hasViews.internalFindViewById(R.id.sizeSmallView));
        sizeNormalView = ((MusicEqualizerSizeView) hasViews.internalFindViewById(R.id.sizeNormalView));
        sizeBigView = ((MusicEqualizerSizeView) hasViews.internalFindViewById(R.id.sizeBigView));
        mainColorView = ((MusicEqualizerColorView) hasViews.internalFindViewById(R.id.mainColorView));
        runningAppColorCheckBox = ((CheckBox) hasViews.internalFindViewById(R.id.runningAppColorCheckBox));
        // Runs after all nine fields are assigned; any later setContentView call repeats the
        // lookups and calls initViews again.
        initViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies after the super call so findViewById searches the new content.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * At most one of fragment_ and supportFragment_ is set, chosen by the constructor; the context
     * comes from the given Context or from the fragment's activity.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {
        private Fragment fragment_;
        private android.support.v4.app.Fragment supportFragment_;

        public IntentBuilder_(Context context) {
            super(context, MusicEqualizerActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), MusicEqualizerActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment supportFragment) {
            super(supportFragment.getActivity(), MusicEqualizerActivity_.class);
            supportFragment_ = supportFragment;
        }

        /**
         * Tries the support fragment first, then the framework fragment, then an Activity context.
         * A plain Context falls back to startActivity, so requestCode is dropped and no result
         * comes back. The support fragment path does not pass lastOptions.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (supportFragment_ != null) {
                supportFragment_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }
    }
}
