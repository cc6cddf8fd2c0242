/*
 * Wires OverlaysActivity at runtime. onCreate creates prefs, registers for view changes and sets
 * the layout. Every setContentView call then fires onViewChanged, which looks up the views by id
 * and calls setupViews. The parent's @UiThread methods are overridden here to post the parent call
 * to the main thread. IntentBuilder_ builds intents that start this subclass from a context, a
 * platform fragment or a support fragment.
 */
package pl.torrotec.navbarapps.settings;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.utils.Preferences;
import pl.torrotec.navbarapps.view.CustomToolbar;

public final class OverlaysActivity_ extends OverlaysActivity implements HasViews, OnViewChangedListener {
    /**
     * Holds the listeners registered during init_ and notifies them each time content is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public static OverlaysActivity_. IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static OverlaysActivity_. IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static OverlaysActivity_. IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    private void init_(Bundle savedInstanceState) {
        // Created before super.onCreate, so prefs exists before any view callback uses it.
        prefs = new Preferences(this);

        // Registers with whichever notifier is current, which onCreate has swapped to this
        // activity's own.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    void showSaveError(final ProgressDialog dialog) {
        // Wraps the parent call in a Runnable posted to the main thread with an empty id and no
        // delay. showToast, loadOverlays and showError repeat the same pattern.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlaysActivity_.super.showSaveError(dialog);
            }
        }, 0L);
    }

    @Override
    void showToast(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlaysActivity_.super.showToast(message);
            }
        }, 0L);
    }

    @Override
    void loadOverlays() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlaysActivity_.super.loadOverlays();
            }
        }, 0L);
    }

    @Override
    void showError() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OverlaysActivity_.super.showError();
            }
        }, 0L);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap routes the registration in init_ to this activity's notifier, and the previous
        // notifier is restored before setContentView fires it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout leads through setContentView to onViewChanged, and so to setupViews.
        setContentView(R.layout.activity_overlays);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = ((CustomToolbar) hasViews.internalFindViewById(R.id.toolbar));
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        progressBar = hasViews.internalFindViewById(R.id.progressBar);
        errorView = hasViews.internalFindViewById(R.id.errorView);
        adView = ((AdView) hasViews.internalFindViewById(R.id.adView));
        // setupViews runs only after every view field has been assigned.
        setupViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView overload notifies listeners, so replacing the content binds the
        // views again and reruns setupViews.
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

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {
        private Fragment fragment_;
        private android.support.v4.app.Fragment supportFragment_;

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's host activity as the context, so the fragment must already be
            // attached.
            super(fragment.getActivity(), OverlaysActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(Context context) {
            super(context, OverlaysActivity_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment supportFragment) {
            super(supportFragment.getActivity(), OverlaysActivity_.class);
            supportFragment_ = supportFragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Starts for a result through the support fragment first, then the platform fragment,
            // then the context if it is an Activity. A non-Activity context falls back to a plain
            // start, where requestCode is ignored.
            if (supportFragment_ != null) {
                supportFragment_.startActivityForResult(intent,requestCode);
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
