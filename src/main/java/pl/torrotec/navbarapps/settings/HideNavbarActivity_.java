/*
 * Subclasses HideNavbarActivity and does its annotation wiring. In onCreate it swaps in its own
 * view notifier, creates the Preferences and registers itself. setContentView then fires
 * onViewChanged, which looks up every view, attaches click handlers and calls init. Methods meant
 * for the UI thread are re-posted through UiThreadExecutor, and loadAppDescriptions is handed to
 * BackgroundExecutor. Because pref is set before the layout is inflated, the first showLoading and
 * background load can read it. IntentBuilder starts this activity from a context or from either
 * kind of fragment.
 */
package pl.torrotec.navbarapps.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.utils.Preferences;

public final class HideNavbarActivity_ extends HideNavbarActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier that the setContentView overrides use to call onViewChanged on this
     * activity.
     */
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    public static HideNavbarActivity_.IntentBuilder intentBuilder(Fragment fragment) {
        return new HideNavbarActivity_.IntentBuilder(fragment);
    }

    public static HideNavbarActivity_.IntentBuilder intentBuilder(Context context) {
        return new HideNavbarActivity_.IntentBuilder(context);
    }

    public static HideNavbarActivity_.IntentBuilder intentBuilder(android.support.v4.app.Fragment fragment) {
        return new HideNavbarActivity_.IntentBuilder(fragment);
    }

    /**
     * Must run while notifier is the current static notifier, because the static register call
     * attaches this activity to whichever notifier is current.
     */
    private void initPrefs(Bundle savedInstanceState) {
        super.pref = new Preferences(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    void showLoading() {
        // Posts the parent body to the UI thread with no delay, so the background load and other
        // threads can call it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                HideNavbarActivity_.super.showLoading();
            }
        }, 0L);
    }

    @Override
    void loadAppDescriptions() {
        // Runs the parent body on a BackgroundExecutor thread. Any Throwable is passed to the
        // default uncaught exception handler as an uncaught error.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    HideNavbarActivity_.super.loadAppDescriptions();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void updateAdapter() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                HideNavbarActivity_.super.updateAdapter();
            }
        }, 0L);
    }

    @Override
    void updatePermissionView() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                HideNavbarActivity_.super.updatePermissionView();
            }
        }, 0L);
    }

    /**
     * Unchecked cast: the caller's expected type must match the view at that id, or a
     * ClassCastException follows where the result is used.
     */
    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        return ((T)findViewById(id));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is restored after super.onCreate, so only registrations made
        // during this setup go to this activity's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        initPrefs(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflating the layout triggers onViewChanged and so init, which means init runs at the
        // end of onCreate.
        setContentView(R.layout.activity_hidenavbar);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = hasViews.internalFindViewById(R.id.toolbar);
        permissionNeeded = hasViews.internalFindViewById(R.id.permissionNeeded);
        progressBar = hasViews.internalFindViewById(R.id.progressBar);
        floatingActionButton = hasViews.internalFindViewById(R.id.floatingActionButton);
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        adView = ((com.google.android.gms.ads.AdView) hasViews.internalFindViewById(R.id.adView));
        // buttonManually has no field; it only gets a click handler.
        View view_buttonManually = hasViews.internalFindViewById(R.id.buttonManually);
        // A view missing from the layout leaves its field null and gets no handler.
        if (floatingActionButton!= null) {
            floatingActionButton.setOnClickListener(new android.view.View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    HideNavbarActivity_.this.pickApps();
                }

            });
        }
        if (view_buttonManually!= null) {
            view_buttonManually.setOnClickListener(new android.view.View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    HideNavbarActivity_.this.showManualDialog();
                }

            });
        }
        // Runs only after every view field is assigned, and again on any later setContentView
        // call.
        init();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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
        extends ActivityIntentBuilder<HideNavbarActivity_.IntentBuilder>
    {

        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public IntentBuilder(Fragment fragment) {
            super(fragment.getActivity(), HideNavbarActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder(Context context) {
            super(context, HideNavbarActivity_.class);
        }

        public IntentBuilder(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), HideNavbarActivity_.class);
            supportFragment = fragment;
        }

        /**
         * Chooses how to start for a result: a support fragment first, then a framework fragment
         * with the last options, then the context as an Activity. A plain Context just starts the
         * activity, so no result comes back.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (supportFragment!= null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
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
