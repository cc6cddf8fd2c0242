/*
 * Wraps the battery settings activity. onCreate puts a new Preferences object into prefs and
 * registers for view callbacks before the superclass onCreate, then inflates the layout. That
 * inflation, or any later setContentView, runs onViewChanged. onViewChanged binds seventeen views,
 * attaches click listeners that route five controls to pickColor, lowerOffset, raiseLevel,
 * lowerLevel and raiseOffset, and finally calls initViews. IntentBuilder_ launches the activity
 * with no extras of its own.
 */
package pl.torrotec.navbarapps.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.utils.Preferences;
import pl.torrotec.navbarapps.view.CustomToolbar;
import pl.torrotec.navbarapps.view.MusicEqualizerSizeView;

/**
 * Binds BatteryActivity's views and clicks from R.layout.activity_settings_battery and sets its
 * preferences before onCreate.
 */
public final class BatteryActivity_ extends BatteryActivity implements HasViews, OnViewChangedListener {
    /**
     * Installed as the library's current notifier during onCreate so that init_ registers this
     * activity with it. Each setContentView overload fires it afterwards.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public static BatteryActivity_.IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static BatteryActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static BatteryActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    private void init_(Bundle savedInstanceState) {
        // prefs is assigned before super.onCreate, so the superclass onCreate and the later
        // initViews both find it set.
        prefs = new Preferences(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast to whatever type the caller expects. A layout view of another type fails
        // with ClassCastException at the assignment in onViewChanged.
        return (T) findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap brackets only init_ and the superclass onCreate, then puts the earlier notifier
        // back so that other components keep registering with it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after the superclass onCreate, and fires onViewChanged through this activity's
        // notifier, so the binding happens at this point.
        setContentView(R.layout.activity_settings_battery);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup casts to the field's type. An id absent from the layout leaves its field
        // null, and initViews still runs.
        toolbar = ((CustomToolbar) hasViews.internalFindViewById(R.id.toolbar));
        leftSeekBar = ((SeekBar) hasViews.internalFindViewById(R.id.leftSeekBar));
        rightSeekBar = ((SeekBar) hasViews.internalFindViewById(R.id.rightSeekBar));
        angleSeekBar = ((SeekBar) hasViews.internalFindViewById(R.id.angleSeekBar));
        firstStyleView = ((MusicEqualizerSizeView) hasViews.internalFindViewById(R.id.firstStyleView));
        secondStyleView = ((MusicEqualizerSizeView) hasViews.internalFindViewById(R.id.secondStyleView));
        firstGravityView = ((MusicEqualizerSizeView) hasViews.internalFindViewById(R.id.firstGravityView));
        secondGravityView = ((MusicEqualizerSizeView) hasViews.internalFindViewById(R.id.secondGravityView));
        previewView = hasViews.internalFindViewById(R.id.previewView);
        optionsContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.optionsContainer));
        barOptionsLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.barOptionsLayout));
        circleOptionsLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.circleOptionsLayout));
        innerOptionsLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.innerOptionsLayout));
        gradientLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.gradientLayout));
        percentLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.percentLayout));
        percentText = ((TextView) hasViews.internalFindViewById(R.id.percentText));
        adView = ((AdView) hasViews.internalFindViewById(R.id.adView));
        // These five views are only click targets, so they stay in locals instead of fields.
        View view_pickColor = hasViews.internalFindViewById(R.id.pickColor);
        View view_lowerOffset = hasViews.internalFindViewById(R.id.lowerOffset);
        View view_raiseLevel = hasViews.internalFindViewById(R.id.raiseLevel);
        View view_lowerLevel = hasViews.internalFindViewById(R.id.lowerLevel);
        View view_raiseOffset = hasViews.internalFindViewById(R.id.raiseOffset);
        // The null check lets a layout without this id skip the listener instead of crashing. Each
        // listener below follows the same pattern, calling its matching activity method on the
        // main thread.
        if (view_pickColor != null) {
            view_pickColor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BatteryActivity_.this.pickColor();
                }
            });
        }
        if (view_lowerOffset != null) {
            view_lowerOffset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BatteryActivity_.this.lowerOffset();
                }
            });
        }
        if (view_raiseLevel != null) {
            view_raiseLevel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BatteryActivity_.this.raiseLevel();
                }
            });
        }
        if (view_lowerLevel != null) {
            view_lowerLevel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BatteryActivity_.this.lowerLevel();
                }
            });
        }
        if (view_raiseOffset != null) {
            view_raiseOffset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BatteryActivity_.this.raiseOffset();
                }
            });
        }
        // Called last, after every field is bound and every listener attached.
        initViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every overload notifies, so replacing the content rebinds all fields and listeners and
        // calls initViews again.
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
     * Builds the launch Intent for this activity. It has no extra setters, so only the inherited
     * builder options apply.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {
        private Fragment fragment_;
        private android.support.v4.app.Fragment supportFragment_;

        public IntentBuilder_(Context context) {
            super(context, BatteryActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), BatteryActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment supportFragment) {
            super(supportFragment.getActivity(), BatteryActivity_.class);
            supportFragment_ = supportFragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Tries the support fragment, then the framework fragment, then an Activity context.
            // Only the last, non-Activity case uses startActivity, which drops requestCode, so no
            // result is delivered.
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
            // Returned whichever branch started the activity; it wraps the builder's context for
            // calls made after the start.
            return new PostActivityStarter(context);
        }
    }
}
