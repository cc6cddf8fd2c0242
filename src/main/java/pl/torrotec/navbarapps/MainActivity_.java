/*
 * Builds MainActivity's runtime wiring around it. onCreate swaps in this instance's notifier,
 * creates the preferences and registers this object as the view listener, then restores the
 * previous notifier and sets the layout. Setting the layout fires onViewChanged, which looks up
 * every view field and calls setupViews. onOptionsItemSelected and onActivityResult route menu
 * items and the static colour result to MainActivity's handlers, and the static intent methods
 * return an IntentBuilder that starts the activity from a context or from either kind of fragment.
 */
package pl.torrotec.navbarapps;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.torrotec.navbarapps.utils.Preferences;
import pl.torrotec.navbarapps.view.CustomToolbar;
import pl.torrotec.navbarapps.view.FeatureHeaderView;
import pl.torrotec.navbarapps.view.FeatureView;
import pl.torrotec.navbarapps.view.WarningView;

/**
 * Subclass that wires views, preferences, results and menu items around MainActivity; the
 * feature cards check for this class before opening the static colour and image screens.
 */
public final class MainActivity_ extends MainActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listener registered during init_; each setContentView overload tells it that the
     * views changed.
     */
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    /**
     * There are three entry points, one per caller type, and each wraps the caller in an
     * IntentBuilder.
     */
    public static MainActivity_.IntentBuilder intent(Context context) {
        return new MainActivity_.IntentBuilder(context);
    }

    public static MainActivity_.IntentBuilder intent(Fragment fragment) {
        return new MainActivity_.IntentBuilder(fragment);
    }

    public static MainActivity_.IntentBuilder intent(android.support.v4.app.Fragment supportFragment) {
        return new MainActivity_.IntentBuilder(supportFragment);
    }

    /**
     * Preferences must exist before setupViews, which reads them as soon as the layout is set.
     */
    private void init_(Bundle savedInstanceState) {
        super.prefs = new Preferences(this);
        // Registers with whichever notifier is current, which onCreate has just made this
        // instance's own.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // The cast is unchecked: a view of another type fails with ClassCastException at the
        // assignment in onViewChanged, not here.
        return ((T)findViewById(id));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must surround init_ so that the registration lands in this instance's notifier;
        // restoring the previous notifier afterwards leaves any other component's notifier as it
        // was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires onViewChanged, which binds views and then calls setupViews.
        setContentView(R.layout.activity_main);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // findViewById returns null for an id the layout lacks, and the matching field then stays
        // null.
        toolbar = ((CustomToolbar) hasViews.internalFindViewById(R.id.toolbar));
        activeAppCard = ((FeatureView) hasViews.internalFindViewById(R.id.activeAppCard));
        staticColorCard = ((FeatureView) hasViews.internalFindViewById(R.id.staticColorCard));
        imageCard = ((FeatureHeaderView) hasViews.internalFindViewById(R.id.imageCard));
        musicCard = ((FeatureHeaderView) hasViews.internalFindViewById(R.id.musicCard));
        emojiCard = ((FeatureHeaderView) hasViews.internalFindViewById(R.id.emojiCard));
        batteryCard = ((FeatureHeaderView) hasViews.internalFindViewById(R.id.batteryCard));
        overlaysCard = ((FeatureHeaderView) hasViews.internalFindViewById(R.id.overlaysCard));
        hideNavbarCard = ((FeatureHeaderView) hasViews.internalFindViewById(R.id.hideNavbarCard));
        warningView = ((WarningView) hasViews.internalFindViewById(R.id.warningView));
        // Runs last, after every field is assigned; each later call to a setContentView overload
        // repeats the lookup and setupViews, attaching the card listeners again.
        setupViews();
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

    /**
     * CustomToolbar's popup menu hands its items here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class gets the item first; only items it leaves unhandled reach the three
        // handlers.
        boolean handled = super.onOptionsItemSelected(item);
        if (handled) {
            return true;
        }
        int itemId_ = item.getItemId();
        if (itemId_ == R.id.action_global_settings) {
            openGlobalSettings();
            return true;
        }
        if (itemId_ == R.id.action_blacklist) {
            openBlacklist();
            return true;
        }
        if (itemId_ == R.id.action_keyboard_color) {
            openKeyboardColor();
            return true;
        }
        // Unknown ids return false, so the caller can treat the item as not handled.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_STATIC_COLOR has a handler; other request codes end after the call to
        // super.
        switch (requestCode) {
            case REQUEST_STATIC_COLOR:
                MainActivity_.this.onStaticColorPicked(resultCode, data);
                break;
        }
    }

    public static class IntentBuilder
        extends ActivityIntentBuilder<MainActivity_.IntentBuilder>
    {

        /**
         * At most one of the two fragment fields is set, depending on which constructor was used.
         */
        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public IntentBuilder(Context context) {
            super(context, MainActivity_.class);
        }

        public IntentBuilder(Fragment fragment) {
            super(fragment.getActivity(), MainActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), MainActivity_.class);
            supportFragment = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Picks the starter in this order: support fragment, framework fragment, then an
            // Activity context; a plain context cannot receive results, so it only starts the
            // activity.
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
