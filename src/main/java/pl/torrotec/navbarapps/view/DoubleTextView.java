/*
 * A vertical pair of title and subtitle texts on a ripple background, with the texts taken from
 * XML attributes. The constructors store the texts and set orientation and background. applyTexts
 * writes the texts once the children are bound, and setEnabled greys both texts by changing their
 * colour.
 */
package pl.torrotec.navbarapps.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.AppStyles;

@EViewGroup(R.layout.view_double_textview)
public class DoubleTextView extends LinearLayout {

    @ViewById
    TextView title;
    @ViewById
    TextView subtitle;

    String titleText, subtitleText;

    public DoubleTextView(Context context) {
        super(context);
        readAttributes(null);
    }

    public DoubleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public DoubleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    @AfterViews
    void applyTexts() {
        title.setText(titleText);
        subtitle.setText(subtitleText);
    }

    void readAttributes(AttributeSet attrs) {
        // Index 1 of the styleable array is the title and index 0 the subtitle; without attrs both
        // stay null.
        if(attrs != null) {
            TypedArray array = getContext().obtainStyledAttributes(attrs, AppStyles.Styleables.DoubleTextView, 0, 0);
            titleText = array.getString(1);
            subtitleText = array.getString(0);
            array.recycle();
        }
        setOrientation(VERTICAL);
        // Set after the parent constructor has applied XML attributes, so it replaces any
        // background given there.
        setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_ripple_images));
    }

    public TextView getTextViewSubtitle() {
        return subtitle;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        title.setTextColor(ContextCompat.getColor(getContext(), enabled ? R.color.colorText : R.color.colorDisabled));
        subtitle.setTextColor(ContextCompat.getColor(getContext(), enabled ? R.color.colorText : R.color.colorDisabled));
    }

    /**
     * Only swaps the field reference; the new view is not added to the layout, and a later
     * onViewChanged would overwrite it.
     */
    public void setTextViewSubtitle(TextView textViewSubtitle) {
        this.subtitle = textViewSubtitle;
    }
}
