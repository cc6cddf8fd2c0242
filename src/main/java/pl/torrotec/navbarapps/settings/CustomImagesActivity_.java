/*
 * Extends CustomImagesActivity with view binding and with builders for starting it. In onCreate it
 * makes its own notifier current, registers itself, runs the parent's onCreate, puts the previous
 * notifier back and then sets the layout. Every setContentView overload notifies, so onViewChanged
 * looks up toolbar, tabLayout and pager and then calls setupViews. IntentBuilder_ targets this
 * subclass, so callers start it rather than the parent.
 */
package pl.torrotec.navbarapps.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.view.CustomToolbar;

/**
 * Sets R.layout.activity_custom_images and binds the views of CustomImagesActivity. The main
 * screen's openImageSettings starts this class.
 */
public final class CustomImagesActivity_ extends CustomImagesActivity implements HasViews, OnViewChangedListener {
    /**
     * Per-activity notifier; only listeners registered while it is the current notifier, which is
     * only during onCreate, hear its view-changed calls.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public static CustomImagesActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static CustomImagesActivity_.IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static CustomImagesActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    /**
     * Must run while onViewChangedNotifier_ is current, or this activity would register with
     * another notifier and its views would never be bound.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast; a view of another type fails with ClassCastException at the caller's
        // cast, such as the CustomToolbar cast in onViewChanged.
        return (T) findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // The parent's onCreate runs before the layout exists, so the view fields are still null
        // at this point.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout triggers onViewChanged, so setupViews only runs once the views have
        // been found.
        setContentView(R.layout.activity_custom_images);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Fields are assigned before setupViews so that it sees them; a later setContentView call
        // repeats the lookup and runs setupViews again.
        toolbar = ((CustomToolbar) hasViews.internalFindViewById(R.id.toolbar));
        tabLayout = ((TabLayout) hasViews.internalFindViewById(R.id.tabLayout));
        pager = ((ViewPager) hasViews.internalFindViewById(R.id.pager));
        setupViews();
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

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {
        private Fragment fragment_;
        private android.support.v4.app.Fragment supportFragment_;

        public IntentBuilder_(Fragment fragment) {
            // The fragment's host activity is the context the intent is built with.
            super(fragment.getActivity(), CustomImagesActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(Context context) {
            super(context, CustomImagesActivity_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment supportFragment) {
            super(supportFragment.getActivity(), CustomImagesActivity_.class);
            supportFragment_ = supportFragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The support fragment wins over the platform fragment, which wins over the context;
            // the support call takes no options bundle, so lastOptions is not passed on that path.
            if (supportFragment_ != null) {
                supportFragment_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an activity cannot receive a result, so
                        // requestCode is ignored and the activity is simply started.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }
    }
}
