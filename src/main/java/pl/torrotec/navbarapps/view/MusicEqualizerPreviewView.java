/*
 * A horizontal row with an icon and a radio button whose selection lives in the checked flag. A
 * click sets the flag (it never clears it), checks the radio button, tints the icon with the
 * primary colour and then notifies the listener with this row. An unchecked row shows the disabled
 * colour instead. The flag is saved in a Bundle wrapped around the superclass state, and a restore
 * posts a refresh. setupViews runs once the children are bound: it loads the icon and applies
 * whatever flag was set before.
 */
package pl.torrotec.navbarapps.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

import pl.torrotec.navbarapps.AppStyles;
import pl.torrotec.navbarapps.R;

@EViewGroup(R.layout.view_musicequalizer_preview)
public class MusicEqualizerPreviewView extends LinearLayout implements View.OnClickListener {

    @ViewById
    ImageView icon;

    @ViewById
    RadioButton radioButton;

    /**
     * Stays 0 when the view has no XML attributes.
     */
    int iconResId;

    /**
     * The radio button only mirrors this flag; updateCheckedState copies it across.
     */
    private boolean checked = false;

    private OnClickListener clickListener;

    public MusicEqualizerPreviewView(Context context) {
        super(context);
        initAttributes(null);
    }

    public MusicEqualizerPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public MusicEqualizerPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    @AfterViews
    void setupViews() {
        // The icon must be loaded first, because updateCheckedState tints whatever drawable the
        // icon currently holds.
        icon.setImageResource(iconResId);
        updateCheckedState();
    }

    /**
     * mutate() keeps the tint from reaching other drawables loaded from the same resource. With no
     * icon there is nothing to tint.
     */
    void tintDrawable(Drawable drawable, int colorRes) {
        if (drawable == null)
            return;
        drawable = DrawableCompat.wrap(drawable);
        drawable = drawable.mutate();
        DrawableCompat.setTint(drawable, getResources().getColor(colorRes));
        // Below API 23 wrap returns a new drawable, which the icon must show.
        icon.setImageDrawable(drawable);
    }

    void initAttributes(AttributeSet attrs) {

        if(attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                    AppStyles.Styleables.MusicEqualizerPreviewView, 0, 0);
            // getResourceId returns 0 when the attribute is missing.
            iconResId = typedArray.getResourceId(0, 0);

            typedArray.recycle();
        }

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setOnClickListener(this);
    }

    void updateCheckedState() {
        // Before binding, icon is null, so setChecked only records the flag; setupViews applies it
        // later.
        if(icon == null)
            return;

        if(checked) {
            radioButton.setChecked(true);
            // Each call wraps and tints the drawable the icon currently shows, which after the
            // first call is the already tinted one.
            tintDrawable(icon.getDrawable(), R.color.colorPrimary);
        } else {
            radioButton.setChecked(false);
            tintDrawable(icon.getDrawable(), R.color.colorDisabled);
        }
    }

    @Override
    public void onClick(View view) {
        // A click only ever checks. Clearing the other rows is left to the listener, which can
        // call setChecked(false) on them.
        checked = true;
        updateCheckedState();
        if(clickListener != null)
            clickListener.onClick(this);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {

        // State that is not a Bundle is passed to the superclass unchanged, and checked keeps its
        // current value.
        if(state instanceof Bundle) {
            Bundle bundle = (Bundle)state;
            checked = bundle.getBoolean("isChecked");
            // Hands the superclass back exactly what its own onSaveInstanceState produced.
            state = bundle.getParcelable("superState");
        }
        // Posted, as in MusicEqualizerSizeView, so it runs after the radio button's own restore.
        post(new Runnable() {
            @Override
            public void run() {
                updateCheckedState();
            }
        });
        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The keys must match those read in onRestoreInstanceState.
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putBoolean("isChecked", checked);
        return bundle;
    }

    /**
     * Unlike onClick, this does not notify the listener.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        updateCheckedState();
    }

    public void setOnMusicPreviewListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
