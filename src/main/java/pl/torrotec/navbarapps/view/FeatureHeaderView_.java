/*
 * Subclass that inflates the header layout into itself, binds the child views by id, wires the
 * settings button and then calls updateViews. The constructors only create the Preferences and
 * register for view notification. The binding happens in onFinishInflate, which the framework
 * calls after XML inflation and the build factories call directly.
 */
package pl.torrotec.navbarapps.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.utils.Preferences;

public final class FeatureHeaderView_ extends FeatureHeaderView
		implements HasViews, OnViewChangedListener {

    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public FeatureHeaderView_(Context context) {
        super(context);
        init_();
    }

    public FeatureHeaderView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public FeatureHeaderView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    /**
     * Factories for views created in code. They call onFinishInflate themselves because nothing
     * else would, and without that call the children would never be inflated.
     */
    public static FeatureHeaderView build(Context context) {
        FeatureHeaderView_ instance = new FeatureHeaderView_(context);
        instance.onFinishInflate();
        return instance;
    }

    public static FeatureHeaderView build(Context context, AttributeSet attrs) {
        FeatureHeaderView_ instance = new FeatureHeaderView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static FeatureHeaderView build(Context context, AttributeSet attrs, int defStyleAttr) {
        FeatureHeaderView_ instance = new FeatureHeaderView_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Installs this instance's notifier as the current one for a moment, so that
     * registerOnViewChangedListener attaches to it. Restoring the previous notifier afterwards
     * leaves enclosing objects with their own.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        prefs = new Preferences(getContext());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * The unchecked cast leaves any type error to the caller's assignment, which throws
     * ClassCastException on a mismatch.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // Keeps the layout from being inflated a second time if onFinishInflate runs more than
        // once.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_featureview_header, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * Binds fields by layout id; the ids differ from the field names. updateViews runs last
     * because it needs every field set.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        iconView = (ImageView) hasViews.internalFindViewById(R.id.imageView);
        titleView = (TextView) hasViews.internalFindViewById(R.id.textViewTitle);
        subtitleView = (TextView) hasViews.internalFindViewById(R.id.textViewSubtitle);
        toggle = (Switch) hasViews.internalFindViewById(R.id.switchOnOff);
        settingsButton = hasViews.internalFindViewById(R.id.buttonSettings);
        expertsView = hasViews.internalFindViewById(R.id.viewExperts);
        // A layout without this button yields null, so the listener is attached only when it
        // exists.
        if (settingsButton != null) {
            settingsButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    onSettingsClick();
                }

            });
        }
        updateViews();
    }

}
