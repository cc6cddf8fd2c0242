/*
 * Extends MusicEqualizerColorView so that it inflates view_musicequalier_color into itself and
 * fills the title, subtitle, image and swatch fields. The constructors register this object with a
 * per-view OnViewChangedNotifier. Each build factory then calls onFinishInflate, which inflates
 * the layout once and fires the notifier. The notifier calls onViewChanged, which binds the fields
 * and then calls populateViews. The attributes the parent read during construction are therefore
 * already set when the text is filled in.
 */
package pl.torrotec.navbarapps.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.torrotec.navbarapps.R;

public final class MusicEqualizerColorView_ extends MusicEqualizerColorView
        implements HasViews, OnViewChangedListener
{

    /**
     * Keeps a second onFinishInflate call, from the framework or a build factory, from adding the
     * layout twice.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public MusicEqualizerColorView_(Context context) {
        super(context);
        init_();
    }

    public MusicEqualizerColorView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public MusicEqualizerColorView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    /**
     * Code-created views are not finished by an inflater, so each factory calls onFinishInflate
     * itself before returning the fully bound view.
     */
    public static MusicEqualizerColorView build(Context context) {
        MusicEqualizerColorView_ instance_ = new MusicEqualizerColorView_(context);
        instance_.onFinishInflate();
        return instance_;
    }

    public static MusicEqualizerColorView build(Context context, AttributeSet attrs) {
        MusicEqualizerColorView_ instance_ = new MusicEqualizerColorView_(context, attrs);
        instance_.onFinishInflate();
        return instance_;
    }

    public static MusicEqualizerColorView build(Context context, AttributeSet attrs, int defStyleAttr) {
        MusicEqualizerColorView_ instance_ = new MusicEqualizerColorView_(context, attrs, defStyleAttr);
        instance_.onFinishInflate();
        return instance_;
    }

    /**
     * The notifier is swapped in only for the register call and then restored, so only this view's
     * notifier holds the listener.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Passing this as the root puts the layout's children directly inside this
            // LinearLayout.
            inflate(getContext(), R.layout.view_musicequalier_color, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        titleView = ((TextView) hasViews.internalFindViewById(R.id.textViewTitle));
        subtitleView = ((TextView) hasViews.internalFindViewById(R.id.textViewSubtitle));
        imageView = ((ImageView) hasViews.internalFindViewById(R.id.imageView));
        // Binds the swatch that setColor recolours. Calling setColor before this line runs would
        // find shapeView still null.
        shapeView = hasViews.internalFindViewById(R.id.shapeColor);
        // Called only after all four fields are bound, because populateViews writes into the text
        // views.
        populateViews();
    }

}
