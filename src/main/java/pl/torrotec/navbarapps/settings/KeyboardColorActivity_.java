/*
 * Extends KeyboardColorActivity with preference setup, view and click binding, and builders for
 * starting it. onCreate sets pref and registers for view changes while its own notifier is
 * current, runs the parent's onCreate, restores the old notifier and then sets
 * dialog_keyboard_color. That notifies onViewChanged, which fills four fields, connects the
 * pickColor, saveSettings and close views to the activity's methods of the same names and finally
 * calls init.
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
import android.widget.TextView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.utils.Preferences;

/**
 * Binds KeyboardColorActivity's views and clicks from R.layout.dialog_keyboard_color and sets its
 * preferences before onCreate.
 */
public final class KeyboardColorActivity_ extends KeyboardColorActivity implements HasViews, OnViewChangedListener {
    /**
     * Made current only during onCreate, so this activity's registration lands on it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public static KeyboardColorActivity_.IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static KeyboardColorActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static KeyboardColorActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    private void init_(Bundle savedInstanceState) {
        // The field here is named pref, not prefs; it is set before super.onCreate and so before
        // init runs.
        pref = new Preferences(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast; colorPreview and tabletPanel take the result without an explicit cast,
        // so their declared field types decide the target type.
        return (T) findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflating this layout triggers onViewChanged, which ends with init.
        setContentView(R.layout.dialog_keyboard_color);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        colorPreview = hasViews.internalFindViewById(R.id.colorPreview);
        tabletPanel = hasViews.internalFindViewById(R.id.tabletPanel);
        colorLabel = ((TextView) hasViews.internalFindViewById(R.id.colorLabel));
        toggle = ((CheckBox) hasViews.internalFindViewById(R.id.toggle));
        // These three views are only needed to attach listeners, so they stay local instead of
        // being stored in fields.
        View view_pickColor = hasViews.internalFindViewById(R.id.pickColor);
        View view_saveSettings = hasViews.internalFindViewById(R.id.saveSettings);
        View view_close = hasViews.internalFindViewById(R.id.close);
        // A layout without this id still works but has no pickColor action; the same holds for
        // saveSettings and close below.
        if (view_pickColor != null) {
            view_pickColor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The anonymous listener reaches the enclosing activity through
                    // KeyboardColorActivity_.this and calls its method, not one on the listener.
                    KeyboardColorActivity_.this.pickColor();
                }
            });
        }
        if (view_saveSettings != null) {
            view_saveSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    KeyboardColorActivity_.this.saveSettings();
                }
            });
        }
        if (view_close != null) {
            view_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    KeyboardColorActivity_.this.close();
                }
            });
        }
        // Called last, after the fields and click listeners are in place, so init runs with both
        // ready.
        init();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // A later setContentView call repeats the binding, attaching new click listeners and
        // running init again.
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

        public IntentBuilder_(Context context) {
            super(context, KeyboardColorActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's host activity serves as the intent's context.
            super(fragment.getActivity(), KeyboardColorActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment supportFragment) {
            super(supportFragment.getActivity(), KeyboardColorActivity_.class);
            supportFragment_ = supportFragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Support fragment first, then platform fragment, then the context; the support call
            // passes no options bundle.
            if (supportFragment_ != null) {
                supportFragment_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // Without an activity no result can come back, so requestCode is ignored.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }
    }
}
