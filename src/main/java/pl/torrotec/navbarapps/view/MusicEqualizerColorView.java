/*
 * A horizontal, clickable row that shows a title, a subtitle and a colour swatch, and reports
 * clicks with itself as the source. The constructors read the title and subtitle from XML
 * attributes; populateViews copies them into the text views once the child views are bound.
 * setColor stores a colour and paints it onto the swatch's background, and getColor returns it to
 * the click listener.
 */
package pl.torrotec.navbarapps.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

import pl.torrotec.navbarapps.AppStyles;
import pl.torrotec.navbarapps.R;

@EViewGroup(R.layout.view_musicequalier_color)
public class MusicEqualizerColorView extends LinearLayout implements View.OnClickListener {

    @ViewById
    TextView titleView;

    @ViewById
    TextView subtitleView;

    @ViewById
    ImageView imageView;

    @ViewById
    View shapeView;

    String title;
    String subtitle;
    /**
     * Holds the value last passed to setColor; it is 0 until then.
     */
    int color;

    private OnClickListener musicColorClickListener;

    public MusicEqualizerColorView(Context context) {
        super(context);
        initAttributes(null);
    }

    public MusicEqualizerColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public MusicEqualizerColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    @AfterViews
    void populateViews() {
        titleView.setText(title);
        subtitleView.setText(subtitle);
    }

    void initAttributes(AttributeSet attrs) {

        // A view created in code gets null attributes, so title and subtitle stay null and
        // populateViews shows empty text.
        if(attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                    AppStyles.Styleables.MusicEqualizerColorView, 0, 0);
            // Index 1 is read as the title and index 0 as the subtitle. These positions must match
            // the order of entries in AppStyles.Styleables.MusicEqualizerColorView.
            title = typedArray.getString(1);
            subtitle = typedArray.getString(0);

            // The TypedArray goes back to the pool here and must not be read after this call.
            typedArray.recycle();
        }

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The whole row is the click target, and clicks are routed through onClick below.
        setOnClickListener(this);
    }

    public int getColor() {
        return color;
    }

    @Override
    public void onClick(View view) {
        // Passes this row instead of the clicked view, so the listener can cast it and call
        // getColor. A click with no listener set does nothing.
        if(musicColorClickListener != null)
            musicColorClickListener.onClick(this);
    }

    public void setColor(int color) {
        this.color = color;
        ((GradientDrawable)shapeView.getBackground()).setColor(color);
    }

    public void setOnMusicColorClick(OnClickListener musicColorClickListener) {
        this.musicColorClickListener = musicColorClickListener;
    }
}
