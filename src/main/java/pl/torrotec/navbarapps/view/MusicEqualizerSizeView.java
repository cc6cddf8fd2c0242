/*
 * A vertical option tile with an icon, a title and a radio button. It keeps a checked flag, an
 * autoCheck switch and an int tag for the caller. updateState paints the current flag: primary or
 * disabled title colour, the radio button's state, and either swaps between two icon resources or,
 * when no checked icon is given, tints the current icon. A click may set the flag (when autoCheck
 * is on), refreshes the tile and notifies the listener with this tile. The checked and autoCheck
 * values go into the saved state; data is not written there.
 */
package pl.torrotec.navbarapps.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

import pl.torrotec.navbarapps.AppStyles;
import pl.torrotec.navbarapps.R;

@EViewGroup(R.layout.view_musicequalizer)
public class MusicEqualizerSizeView extends LinearLayout implements View.OnClickListener {

    @ViewById
    ImageView icon;

    @ViewById
    TextView titleView;
    @ViewById
    RadioButton radioButton;

    String title;
    /**
     * Both stay 0 when the attribute is missing. A checkedIconResId of 0 makes updateState tint
     * the icon instead of swapping images.
     */
    int uncheckedIconResId;
    int checkedIconResId;

    private boolean checked = false;

    /**
     * When false, a click leaves checked unchanged and lets the listener decide through
     * setChecked.
     */
    private boolean autoCheck = true;

    /**
     * An int the caller attaches and reads back with getData; the view itself never uses it.
     */
    private int data;

    private OnClickListener sizeClickListener;

    public MusicEqualizerSizeView(Context context) {
        super(context);
        initAttributes(null);
    }

    public MusicEqualizerSizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public MusicEqualizerSizeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    @AfterViews
    void setupViews() {
        titleView.setText(title);
        // Starting from the unchecked image gives the tint mode a drawable to colour; in swap mode
        // updateState may replace it right away.
        icon.setImageResource(uncheckedIconResId);

        updateState();
    }

    void tintDrawable(Drawable drawable, int colorRes) {
        // with no icon there is nothing to tint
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
                    AppStyles.Styleables.MusicEqualizerSizeView, 0, 0);
            // Index 2 is read as the title, 0 as the unchecked icon and 1 as the checked icon.
            // These positions must follow the order of
            // AppStyles.Styleables.MusicEqualizerSizeView.
            title = typedArray.getString(2);
            uncheckedIconResId = typedArray.getResourceId(0, 0);
            checkedIconResId = typedArray.getResourceId(1, 0);

            typedArray.recycle();
        }

        setOrientation(VERTICAL);
        setOnClickListener(this);
    }

    void updateState() {
        // Until the views are bound these are null, so an early setChecked only stores the flag,
        // and setupViews applies it later.
        if(getContext() == null)
            return;
        if(titleView == null)
            return;
        if(icon == null)
            return;

        if(checked) {
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            radioButton.setChecked(true);
            // Example: with checkedIconResId set, a checked tile shows that image and an unchecked
            // one shows uncheckedIconResId. With checkedIconResId 0, both states keep the same
            // image, tinted primary or disabled.
            if(checkedIconResId != 0)
                icon.setImageResource(checkedIconResId);
            else
                tintDrawable(icon.getDrawable(), R.color.colorPrimary);
        } else {
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorDisabled));
            radioButton.setChecked(false);
            if(checkedIconResId != 0)
                icon.setImageResource(uncheckedIconResId);
            else
                tintDrawable(icon.getDrawable(), R.color.colorDisabled);
        }
    }

    public boolean isAutoCheck() {
        return autoCheck;
    }

    public int getData() {
        return data;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void onClick(View view) {
        // With autoCheck off the tile is still repainted, using the unchanged flag, and the
        // listener is still called.
        if(autoCheck)
            checked = true;
        updateState();
        if(sizeClickListener != null)
            sizeClickListener.onClick(this);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {

        if(state instanceof Bundle) {
            Bundle bundle = (Bundle)state;
            checked = bundle.getBoolean("isChecked");
            // getBoolean gives false for a missing key, so a Bundle without these entries turns
            // both flags off.
            autoCheck = bundle.getBoolean("autoCheck");
            state = bundle.getParcelable("superState");
        }

        try {
            // If titleView is not bound yet, this throws a NullPointerException. It is caught and
            // printed, so the superclass restore below still runs.
            titleView.post(new Runnable() {
                @Override
                public void run() {
                    updateState();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The keys must match those read in onRestoreInstanceState.
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putBoolean("isChecked", checked);
        bundle.putBoolean("autoCheck", autoCheck);
        return bundle;
    }

    public void setAutoCheck(boolean autoCheck) {
        this.autoCheck = autoCheck;
    }

    /**
     * Repaints immediately when the views are bound, without notifying the click listener.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        updateState();
    }

    public void setData(int data) {
        this.data = data;
    }

    public void setOnMusicSizeClickListener(OnClickListener clickListener) {
        this.sizeClickListener = clickListener;
    }
}
