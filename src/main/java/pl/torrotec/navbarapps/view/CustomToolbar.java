/*
 * A toolbar with a back button, a title, an overflow menu button and a divider line, whose colours
 * and visibility are set from outside. setMenu or setShowHomeAsUp stores the hosting activity. The
 * click handlers use it to finish the activity or to forward menu choices to its
 * onOptionsItemSelected. Child views are bound only after inflation, so setters that touch them
 * must not run before that; the constructors only set the background colour.
 */
package pl.torrotec.navbarapps.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

import pl.torrotec.navbarapps.R;

@EViewGroup(R.layout.toolbar)
public class CustomToolbar extends FrameLayout {

    @ViewById
    View line;
    @ViewById
    ImageView buttonBack, buttonMore;
    @ViewById
    TextView textViewTitle;

    /**
     * Shared by setMenu and setShowHomeAsUp, so the later call wins; while it is null, both click
     * handlers do nothing.
     */
    Activity activity;
    /**
     * Menu resource for the popup; setMenu treats 0 as no menu.
     */
    private int menuRes;

    public CustomToolbar(@NonNull Context context) {
        super(context);
        init();
    }

    public CustomToolbar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomToolbar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init() {
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorToolbar));
    }

    public void setLineVisible(boolean visible) {
        line.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Click
    void onBackClick() {
        // Skips finish when no activity is set or it is already finishing, so taps made while it
        // finishes do not call finish again.
        if(activity != null && !activity.isFinishing())
            activity.finish();
    }

    @Click
    void showMenu() {
        if(activity != null) {
            // The popup is anchored to the more button and inflated again from menuRes on every
            // tap.
            PopupMenu popup = new PopupMenu(getContext(), buttonMore);
            popup.getMenuInflater().inflate(menuRes, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    activity.onOptionsItemSelected(menuItem);
                    // Returns false whatever the activity's onOptionsItemSelected returns; that
                    // result is discarded.
                    return false;
                }
            });
            popup.show();
        }
    }

    public void applyNormalColors() {
        textViewTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        buttonBack.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorText), PorterDuff.Mode.SRC_IN);
        buttonMore.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorText), PorterDuff.Mode.SRC_IN);
    }

    public void applyWhiteColors() {
        textViewTitle.setTextColor(Color.WHITE);
        buttonBack.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.white), PorterDuff.Mode.SRC_IN);
        buttonMore.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.white), PorterDuff.Mode.SRC_IN);
    }

    public View getLine() {
        return line;
    }

    public TextView getTextViewTitle() {
        return textViewTitle;
    }

    public void setMenu(Activity activity, int menuRes) {
        this.activity = activity;
        this.menuRes = menuRes;
        // A menuRes of 0 hides the button; any other value shows it.
        buttonMore.setVisibility(menuRes != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Unlike applyWhiteColors, this also paints the background with the primary colour and leaves
     * the more button's tint unchanged.
     */
    public void setReversedColors() {
        textViewTitle.setTextColor(Color.WHITE);

        buttonBack.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.white), PorterDuff.Mode.SRC_IN);
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
    }

    public void setShowHomeAsUp(Activity activity, boolean show) {
        this.activity = activity;
        // Changes visibility only; the activity stored above is the one onBackClick finishes.
        buttonBack.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setTitleVisible(boolean visible) {
        textViewTitle.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Back to the look the toolbar starts with: its background, normal colours and the line.
     * The title's visibility is left as it is.
     */
    public void resetState() {
        refreshStyle();
        line.setVisibility(View.VISIBLE);
    }

    /**
     * Re-reads the toolbar colours, which follow the day/night theme.
     */
    public void refreshStyle() {
        init();
        applyNormalColors();
    }

    /**
     * Light content (white title and icons) for a dark background, else the normal colours.
     */
    public void setLightContent(boolean light) {
        if (light)
            applyWhiteColors();
        else
            applyNormalColors();
    }
}
