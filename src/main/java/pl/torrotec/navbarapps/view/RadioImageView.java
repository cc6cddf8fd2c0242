package pl.torrotec.navbarapps.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import pl.torrotec.navbarapps.R;

/**
 * An image with a radio button over it. The image is loaded from a url by Universal Image Loader.
 */
@EViewGroup(R.layout.view_radio_image)
public class RadioImageView extends FrameLayout {
    @ViewById
    RadioButton radioButton;
    @ViewById
    ImageView imageView;

    /**
     * The url is kept so afterViews can show an image that was set before the views were bound.
     */
    String url;

    public RadioImageView(Context context) {
        super(context);
    }

    public RadioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows an image whose url was set before the views were bound.
     */
    @AfterViews
    void afterViews() {
        // A null url leaves the image as the layout has it.
        if (url != null)
            ImageLoader.getInstance().displayImage(url, imageView);
    }

    /**
     * This runs on the main thread, posted there when called from elsewhere.
     */
    @UiThread
    public void setImage(String url) {
        this.url = url;
        // imageView is still null before binding, and afterViews shows the url then.
        if (imageView != null)
            ImageLoader.getInstance().displayImage(url, imageView);
    }
}
