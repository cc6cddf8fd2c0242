/*
 * Builds StartActivity's runtime wiring around it. onCreate swaps in this instance's notifier
 * while init_ creates the preferences and registers the view listener, then restores the old
 * notifier and sets activity_start. Setting the layout fires onViewChanged, which binds pager and
 * noNavbarView, attaches the close button's click handler and calls setupViews. IntentBuilder
 * starts the activity from a context or from either kind of fragment.
 */
package pl.torrotec.navbarapps;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.torrotec.navbarapps.utils.Preferences;

/**
 * Subclass that wires views and preferences around StartActivity; the manifest declares this
 * class as the launcher.
 */
public final class StartActivity_ extends StartActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Receives the listener registered in init_; the setContentView overloads notify it.
     */
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    /**
     * These factories accept a context or either kind of fragment, and a fragment's activity
     * becomes the builder's context.
     */
    public static StartActivity_.IntentBuilder intent(Context context) {
        return new StartActivity_.IntentBuilder(context);
    }

    public static StartActivity_.IntentBuilder intent(Fragment fragment) {
        return new StartActivity_.IntentBuilder(fragment);
    }

    public static StartActivity_.IntentBuilder intent(android.support.v4.app.Fragment supportFragment) {
        return new StartActivity_.IntentBuilder(supportFragment);
    }

    /**
     * Preferences must exist before setupViews, which reads them as soon as the layout is set.
     */
    private void init_(Bundle savedInstanceState) {
        super.prefs = new Preferences(this);
        // Registers with the notifier that onCreate has just made current.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // The cast is unchecked; a mismatched view type fails at the assignment in onViewChanged.
        return ((T)findViewById(id));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in init_ must happen while this notifier is current; the previous notifier
        // is restored right after.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires onViewChanged, which binds views and then calls setupViews.
        setContentView(R.layout.activity_start);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        pager = ((ViewPager) hasViews.internalFindViewById(R.id.pager));
        // The generic return takes the field's declared type, so no explicit cast is needed here.
        noNavbarView = hasViews.internalFindViewById(R.id.noNavbarView);
        View view_closeButton = hasViews.internalFindViewById(R.id.closeButton);
        // A layout without a closeButton simply gets no click handler.
        if (view_closeButton!= null) {
            view_closeButton.setOnClickListener(new android.view.View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    StartActivity_.this.onCloseClicked();
                }

            });
        }
        // Called only after every field and the click handler are set.
        setupViews();
    }

    /**
     * Each overload notifies once the view is in place, so setting a layout again rebinds the
     * views and reruns setupViews.
     */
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

    /**
     * The constructor used decides which fragment field, if any, is set; the other stays null.
     */
    public static class IntentBuilder
        extends ActivityIntentBuilder<StartActivity_.IntentBuilder>
    {

        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public IntentBuilder(Context context) {
            super(context, StartActivity_.class);
        }

        public IntentBuilder(Fragment fragment) {
            super(fragment.getActivity(), StartActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), StartActivity_.class);
            supportFragment = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Tries the support fragment first, then the framework fragment, then an Activity
            // context; a context that is not an Activity starts the activity without a result.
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
