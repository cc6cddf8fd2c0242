/*
 * Subclass of MusicEqualizerPreviewView that fills its icon and radioButton fields from its own
 * layout. Each constructor registers the view on its own notifier. Inflation happens once, in
 * onFinishInflate, and the notification that follows binds both fields and calls setupViews. The
 * build methods construct the view and call onFinishInflate directly for use from code.
 */
package pl.torrotec.navbarapps.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.torrotec.navbarapps.R;

/**
 * Inflates R.layout.view_musicequalizer_preview into the view and binds icon and radioButton,
 * then calls setupViews.
 */
public final class MusicEqualizerPreviewView_ extends MusicEqualizerPreviewView
        implements HasViews, OnViewChangedListener {

    /**
     * Guards against inflating twice: onFinishInflate runs during XML inflation and is also called
     * from build, and a second inflate would add the layout's children again.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public MusicEqualizerPreviewView_(Context context) {
        super(context);
        init_();
    }

    public MusicEqualizerPreviewView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public MusicEqualizerPreviewView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public static MusicEqualizerPreviewView build(Context context) {
        MusicEqualizerPreviewView_ instance_ = new MusicEqualizerPreviewView_(context);
        instance_.onFinishInflate();
        return instance_;
    }

    public static MusicEqualizerPreviewView build(Context context, AttributeSet attrs) {
        MusicEqualizerPreviewView_ instance_ = new MusicEqualizerPreviewView_(context, attrs);
        instance_.onFinishInflate();
        return instance_;
    }

    public static MusicEqualizerPreviewView build(Context context, AttributeSet attrs, int defStyleAttr) {
        MusicEqualizerPreviewView_ instance_ = new MusicEqualizerPreviewView_(context, attrs, defStyleAttr);
        instance_.onFinishInflate();
        return instance_;
    }

    private void init_() {
        // Makes this view's notifier current only for the registration, then restores the old one,
        // so the listener is added to this view's notifier alone.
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
            inflate(getContext(), R.layout.view_musicequalizer_preview, this);
            // Notifies after inflate so the lookups in onViewChanged find the new children.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // Runs on every call, including repeats that skip inflation.
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        icon = ((ImageView) hasViews.internalFindViewById(R.id.icon));
        radioButton = ((RadioButton) hasViews.internalFindViewById(R.id.radioButton));
        // setupViews sees both fields assigned; a field is null if the layout lacks its id.
        setupViews();
    }
}
