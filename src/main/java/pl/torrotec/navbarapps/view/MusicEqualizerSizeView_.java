/*
 * Extends MusicEqualizerSizeView so that it inflates view_musicequalizer into itself, binds the
 * icon, title and radio button, and then runs setupViews. The constructors register this object
 * with a per-view OnViewChangedNotifier. Each build factory then calls onFinishInflate, which
 * inflates the layout once and fires the notifier. The notifier calls onViewChanged, which binds
 * the fields. The title and icon ids read from the attributes during construction are already in
 * place when setupViews uses them.
 */
package pl.torrotec.navbarapps.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.torrotec.navbarapps.R;

public final class MusicEqualizerSizeView_ extends MusicEqualizerSizeView
        implements HasViews, OnViewChangedListener {

    /**
     * Makes sure the layout is added once, even if onFinishInflate is called again by the
     * framework after a build factory has already called it.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public MusicEqualizerSizeView_(Context context) {
        super(context);
        init_();
    }

    public MusicEqualizerSizeView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public MusicEqualizerSizeView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    /**
     * Each factory calls onFinishInflate itself, because no inflater does it for a view created in
     * code. The returned tile is fully bound and painted.
     */
    public static MusicEqualizerSizeView build(Context context) {
        MusicEqualizerSizeView_ instance_ = new MusicEqualizerSizeView_(context);
        instance_.onFinishInflate();
        return instance_;
    }

    public static MusicEqualizerSizeView build(Context context, AttributeSet attrs) {
        MusicEqualizerSizeView_ instance_ = new MusicEqualizerSizeView_(context, attrs);
        instance_.onFinishInflate();
        return instance_;
    }

    public static MusicEqualizerSizeView build(Context context, AttributeSet attrs, int defStyleAttr) {
        MusicEqualizerSizeView_ instance_ = new MusicEqualizerSizeView_(context, attrs, defStyleAttr);
        instance_.onFinishInflate();
        return instance_;
    }

    /**
     * The static register call goes to whichever notifier is current, so this view's notifier is
     * swapped in for it and the previous one put back.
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
            // With this as the root, the children are added directly to this LinearLayout.
            inflate(getContext(), R.layout.view_musicequalizer, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        icon = ((ImageView) hasViews.internalFindViewById(R.id.imageView));
        titleView = ((TextView) hasViews.internalFindViewById(R.id.textViewTitle));
        radioButton = ((RadioButton) hasViews.internalFindViewById(R.id.radioButton));
        // Runs after all three fields are bound, because setupViews and updateState dereference
        // them.
        setupViews();
    }
}
