/*
 * An image view that is stretched to its bounds and slides part of its size toward one named edge
 * and back over 300 ms. animateToSide(false) moves it outward by slideRatio of its measured width
 * or height, in the direction of side, and animateToSide(true) brings it back to zero translation.
 * A null side, or a value other than top, left, right or bottom, leaves the view where it is.
 */
package pl.torrotec.navbarapps.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;

public class OverlayImageView extends AppCompatImageView {

    public String side;
    /**
     * Example: a measured height of 200 with side "top" gives a translationY of -50 when sliding
     * out.
     */
    private float slideRatio = 0.25f;

    public OverlayImageView(Context context) {
        super(context);
        initScaleType();
    }

    public OverlayImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScaleType();
    }

    public OverlayImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initScaleType();
    }

    void initScaleType() {
        setScaleType(ImageView.ScaleType.FIT_XY);
    }

    public void animateToSide(boolean in) {
        if(side == null)
            return;

        ViewPropertyAnimator animator = null;

        if(side.equals("top")) {
            // Uses the measured size, so a view that has not been measured yet slides by 0 and
            // does not move.
            animator = animate().setDuration(300).translationY(in ? 0 : -(getMeasuredHeight() * slideRatio));
        }else if(side.equals("left")) {
            animator = animate().setDuration(300).translationX(in ? 0 : - (getMeasuredWidth() * slideRatio));
        }else if(side.equals("right")) {
            animator = animate().setDuration(300).translationX(in ? 0 : getMeasuredWidth() * slideRatio);
        }else if(side.equals("bottom")) {
            animator = animate().setDuration(300).translationY(in ? 0 : getMeasuredHeight() * slideRatio);
        } else
            return;

        // Begins the animation now instead of waiting for the next frame.
        animator.start();
    }

    public String getSide() {
        return side;
    }

    public void setSide(String side) {
        this.side = side;
    }

}
