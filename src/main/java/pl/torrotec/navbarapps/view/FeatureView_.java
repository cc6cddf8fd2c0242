/*
 * Extends FeatureView so that it inflates view_featureview into itself, binds the child views to
 * the parent's fields and wires the settings button. Each constructor runs init_, which creates
 * the Preferences and registers this object with its own OnViewChangedNotifier. Each build factory
 * then calls onFinishInflate, which inflates the layout once and fires that notifier. The notifier
 * calls onViewChanged, which looks up the children and ends with updateViews. The children can
 * only be looked up after inflation, so construction must finish before onFinishInflate runs.
 */
package pl.torrotec.navbarapps.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.utils.Preferences;

public final class FeatureView_ extends FeatureView
        implements HasViews, OnViewChangedListener
{

    /**
     * Makes sure the layout is added only once, even if both the framework and a build factory
     * call onFinishInflate.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public FeatureView_(Context context) {
        super(context);
        init_();
    }

    public FeatureView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public FeatureView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    /**
     * A view created in code is never finished by an XML inflater, so onFinishInflate is called
     * here to inflate the layout and bind the fields before the view is returned.
     */
    public static FeatureView build(Context context) {
        FeatureView_ instance_ = new FeatureView_(context);
        instance_.onFinishInflate();
        return instance_;
    }

    public static FeatureView build(Context context, AttributeSet attrs) {
        FeatureView_ instance_ = new FeatureView_(context, attrs);
        instance_.onFinishInflate();
        return instance_;
    }

    public static FeatureView build(Context context, AttributeSet attrs, int defStyleAttr) {
        FeatureView_ instance_ = new FeatureView_(context, attrs, defStyleAttr);
        instance_.onFinishInflate();
        return instance_;
    }

    private void init_() {
        // Swaps in this view's notifier so that the static register call attaches this listener to
        // it. The previous notifier is then restored, so other views being built at the same time
        // keep their own notifier.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        prefs = new Preferences(getContext());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so T is whatever the caller assigns to. If the found view has a
        // different type, the error shows up as a ClassCastException at the caller's cast.
        return (T) findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Because this view is passed as the root, the layout's children are attached directly
            // under it.
            inflate(getContext(), R.layout.view_featureview, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // The superclass hook runs after binding, so FeatureView's own onFinishInflate already
        // sees the fields filled in.
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        iconView = ((ImageView) hasViews.internalFindViewById(R.id.imageView));
        titleView = ((TextView) hasViews.internalFindViewById(R.id.textViewTitle));
        subtitleView = ((TextView) hasViews.internalFindViewById(R.id.textViewSubtitle));
        radioButton = ((RadioButton) hasViews.internalFindViewById(R.id.radioButton));
        checkBox = ((CheckBox) hasViews.internalFindViewById(R.id.checkBox));
        expertsView = hasViews.internalFindViewById(R.id.buttonSettings);
        // A layout without buttonSettings just gets no click handler instead of failing.
        if (expertsView != null) {
            expertsView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    FeatureView_.this.onSettingsClick();
                }
            }
            );
        }
        // Runs last so that it sees every field bound above.
        updateViews();
    }

}
