/*
 * Wraps the app picker activity so it is created, wired and launched the same way each time. A
 * caller launches it through IntentBuilder_, which stores the list of excluded packages under
 * BLACKLISTED_PACKAGES_EXTRA. onCreate copies that extra into blacklistedPackages before the
 * superclass onCreate runs, then sets the layout. Setting the layout fires onViewChanged, which
 * binds four views and calls initViews. loadApps is moved onto a background executor and showApps
 * is posted back to the main thread, so showApps may be called from any thread.
 */
package pl.torrotec.navbarapps.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.model.AppDescription;
import pl.torrotec.navbarapps.view.CustomToolbar;

/**
 * Binds AppPickerActivity's views from R.layout.activity_app_picker, reads the excluded packages
 * extra and runs its @Background / @UiThread methods on their threads.
 */
public final class AppPickerActivity_ extends AppPickerActivity implements HasViews, OnViewChangedListener {
    /**
     * Key shared by the builder's blacklistedPackages setter and injectExtras_. If the two sides
     * used different strings, containsKey would fail and the field would keep its previous value.
     */
    public static final String BLACKLISTED_PACKAGES_EXTRA = "blacklistedPackages";

    /**
     * One notifier per instance. onCreate installs it as the library's current notifier so that
     * init_ registers this activity with it, and each setContentView overload fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public static AppPickerActivity_.IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static AppPickerActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static AppPickerActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    /**
     * Must run while onCreate has this activity's notifier installed; otherwise the registration
     * lands on whatever notifier was current before.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    /**
     * Overwrites blacklistedPackages only when the key is present, so with no extras or no key the
     * field keeps its prior value. A key that is present but maps to null still assigns null.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(BLACKLISTED_PACKAGES_EXTRA)) {
                blacklistedPackages = extras_.getStringArrayList(BLACKLISTED_PACKAGES_EXTRA);
            }
        }
    }

    /**
     * Re-reads the extras so that a replacement intent also updates blacklistedPackages. After
     * super.setIntent, getIntent inside injectExtras_ returns newIntent.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    void loadApps() {
        // Returns at once. The superclass loadApps runs later on the library's background
        // executor, with no delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    AppPickerActivity_.super.loadApps();
                } catch (Throwable e) {
                    // A failure is handed to the default uncaught-exception handler rather than
                    // ending silently inside the executor task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void showApps(final ArrayList<AppDescription> apps) {
        // Posts the superclass showApps to the main thread with no delay. apps is final so that
        // the runnable can capture it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AppPickerActivity_.super.showApps(apps);
            }
        }, 0L);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the caller's expected type must match the view in the layout, or a
        // ClassCastException appears at the assignment in onViewChanged.
        return (T) findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: install this notifier, register and inject extras, run the superclass
        // onCreate, then restore the previous notifier before inflating the layout.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflating here fires onViewChanged, so views are bound and initViews runs only after the
        // superclass onCreate has returned.
        setContentView(R.layout.activity_app_picker);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id missing from the layout leaves that field null. initViews runs only after all four
        // lookups.
        toolbar = ((CustomToolbar) hasViews.internalFindViewById(R.id.toolbar));
        searchText = ((EditText) hasViews.internalFindViewById(R.id.searchText));
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        progressView = hasViews.internalFindViewById(R.id.progressView);
        initViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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
     * Collects extras into an Intent and starts the activity from a Context, a framework Fragment
     * or a support Fragment.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {
        private Fragment fragment_;
        private android.support.v4.app.Fragment supportFragment_;

        public IntentBuilder_(Context context) {
            super(context, AppPickerActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), AppPickerActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment supportFragment) {
            super(supportFragment.getActivity(), AppPickerActivity_.class);
            supportFragment_ = supportFragment;
        }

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

        public AppPickerActivity_.IntentBuilder_ blacklistedPackages(ArrayList<String> blacklistedPackages) {
            // Stores the list as a string ArrayList extra under BLACKLISTED_PACKAGES_EXTRA and
            // returns the builder so calls can be chained.
            return super.stringArrayListExtra(BLACKLISTED_PACKAGES_EXTRA, blacklistedPackages);
        }
    }
}
