/*
 * Wraps the color picker activity. IntentBuilder_ writes up to five extras: whether to show a save
 * button, a starting color, a target package, whether to suppress a broadcast, and an alpha flag.
 * onCreate copies any of these that are present into fields before the superclass onCreate runs.
 * Inflating the dialog layout then runs onViewChanged, which binds the picker, its SV and opacity
 * bars and two buttons, attaches four click handlers and calls setupPicker, so setupPicker sees
 * both the extras and the views.
 */
package pl.torrotec.navbarapps.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.torrotec.navbarapps.R;

/**
 * Binds ColorPickerActivity's views and clicks from R.layout.dialog_colorpicker and reads its
 * extras; the builder sets them.
 */
public final class ColorPickerActivity_ extends ColorPickerActivity implements HasViews, OnViewChangedListener {
    /**
     * Keys shared by the builder setters and injectExtras_. Each pair must use the same constant
     * and the same value type, because Bundle.getBoolean on a key holding another type returns
     * false.
     */
    public static final String SHOW_SAVE_BUTTON_EXTRA = "showSaveButton";
    public static final String INITIAL_COLOR_EXTRA = "initialColor";
    public static final String TARGET_PACKAGE_EXTRA = "targetPackage";
    public static final String SUPPRESS_BROADCAST_EXTRA = "suppressBroadcast";
    public static final String ALPHA_EXTRA = "alpha";

    /**
     * Becomes the library's current notifier only while onCreate runs init_ and the superclass
     * onCreate.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public static ColorPickerActivity_.IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static ColorPickerActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static ColorPickerActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    private void init_(Bundle savedInstanceState) {
        // Registration must come while this activity's notifier is current. The extras are read
        // next, so they are in place before the superclass onCreate.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    /**
     * Missing extras keep the field defaults.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(SHOW_SAVE_BUTTON_EXTRA)) {
                showSaveButton = extras_.getBoolean(SHOW_SAVE_BUTTON_EXTRA);
            }
            if (extras_.containsKey(INITIAL_COLOR_EXTRA)) {
                // Read as an int, so an opaque color such as 0xFFFF0000 arrives unchanged as the
                // negative int -65536.
                initialColor = extras_.getInt(INITIAL_COLOR_EXTRA);
            }
            if (extras_.containsKey(TARGET_PACKAGE_EXTRA)) {
                // A key that is present but holds null sets targetPackage to null rather than
                // keeping its previous value.
                targetPackage = extras_.getString(TARGET_PACKAGE_EXTRA);
            }
            if (extras_.containsKey(SUPPRESS_BROADCAST_EXTRA)) {
                suppressBroadcast = extras_.getBoolean(SUPPRESS_BROADCAST_EXTRA);
            }
            if (extras_.containsKey(ALPHA_EXTRA)) {
                // Like the other booleans, this becomes false if the key is present but stored as
                // another type.
                alpha = extras_.getBoolean(ALPHA_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads all five extras from newIntent. Keys absent from the new intent leave the
        // values taken from the old one.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The unchecked cast depends on the layout holding the expected view types, for example
        // ColorPicker at R.id.colorPicker.
        return (T) findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swap, register and read extras, run the superclass onCreate, then restore, all before
        // the layout exists.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflation triggers onViewChanged, so setupPicker runs with the extras already applied.
        setContentView(R.layout.dialog_colorpicker);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        colorPicker = ((ColorPicker) hasViews.internalFindViewById(R.id.colorPicker));
        svBar = ((SVBar) hasViews.internalFindViewById(R.id.svBar));
        opacityBar = ((OpacityBar) hasViews.internalFindViewById(R.id.opacityBar));
        // cancelButton and confirmButton are looked up by different ids from the cancel and
        // confirm click targets bound below.
        cancelButton = hasViews.internalFindViewById(R.id.cancelButton);
        confirmButton = hasViews.internalFindViewById(R.id.confirmButton);
        View view_showHexDialog = hasViews.internalFindViewById(R.id.showHexDialog);
        View view_clearColor = hasViews.internalFindViewById(R.id.clearColor);
        View view_cancel = hasViews.internalFindViewById(R.id.cancel);
        View view_confirm = hasViews.internalFindViewById(R.id.confirm);
        // A missing id skips its listener. Each listener in this group calls one activity method:
        // showHexDialog, clearColor, cancel or confirm.
        if (view_showHexDialog != null) {
            view_showHexDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ColorPickerActivity_.this.showHexDialog();
                }
            });
        }
        if (view_clearColor != null) {
            view_clearColor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ColorPickerActivity_.this.clearColor();
                }
            });
        }
        if (view_cancel != null) {
            view_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ColorPickerActivity_.this.cancel();
                }
            });
        }
        if (view_confirm != null) {
            view_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ColorPickerActivity_.this.confirm();
                }
            });
        }
        // Last step, after the five fields and four listeners are in place.
        setupPicker();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every overload notifies, so changing the content rebinds the fields and calls
        // setupPicker again.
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
     * Besides the launch routing, this builder exposes one setter per extra.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {
        private Fragment fragment_;
        private android.support.v4.app.Fragment supportFragment_;

        public IntentBuilder_(Context context) {
            super(context, ColorPickerActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ColorPickerActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment supportFragment) {
            super(supportFragment.getActivity(), ColorPickerActivity_.class);
            supportFragment_ = supportFragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The order is support fragment, framework fragment, Activity context, then plain
            // context. Only the last branch uses startActivity, which returns no result for
            // requestCode.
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

        public ColorPickerActivity_.IntentBuilder_ showSaveButton(boolean showSaveButton) {
            // Each setter stores one extra under its constant and returns the builder, so calls
            // chain, for example intent(ctx).initialColor(c).alpha(true).startForResult(code).
            return super.extra(SHOW_SAVE_BUTTON_EXTRA, showSaveButton);
        }

        public ColorPickerActivity_.IntentBuilder_ initialColor(int initialColor) {
            return super.extra(INITIAL_COLOR_EXTRA, initialColor);
        }

        public ColorPickerActivity_.IntentBuilder_ targetPackage(String targetPackage) {
            // A null argument is still stored under the key, so injectExtras_ later copies it in
            // as null.
            return super.extra(TARGET_PACKAGE_EXTRA, targetPackage);
        }

        public ColorPickerActivity_.IntentBuilder_ suppressBroadcast(boolean suppressBroadcast) {
            return super.extra(SUPPRESS_BROADCAST_EXTRA, suppressBroadcast);
        }

        public ColorPickerActivity_.IntentBuilder_ alpha(boolean alpha) {
            return super.extra(ALPHA_EXTRA, alpha);
        }
    }
}
