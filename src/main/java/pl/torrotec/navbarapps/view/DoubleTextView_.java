/*
 * Subclass that inflates the double text layout into itself, binds title and subtitle by id, and
 * then calls applyTexts. The parent constructor reads the attributes and styles the container
 * first; init_ then registers this view on its private notifier. onFinishInflate is called by the
 * factory methods or by the framework; it inflates once and fires that notifier, which triggers
 * onViewChanged.
 */
package pl.torrotec.navbarapps.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.torrotec.navbarapps.R;

public final class DoubleTextView_ extends DoubleTextView
        implements HasViews, OnViewChangedListener {
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public DoubleTextView_(Context context) {
        super(context);
        init_();
    }

    public DoubleTextView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public DoubleTextView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public static DoubleTextView createDoubleTextView(Context context) {
        DoubleTextView_ instance = new DoubleTextView_(context);
        instance.onFinishInflate();
        return instance;
    }

    public static DoubleTextView createDoubleTextView(Context context, AttributeSet attrs) {
        DoubleTextView_ instance = new DoubleTextView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static DoubleTextView createDoubleTextView(Context context, AttributeSet attrs, int
            defStyleAttr) {
        DoubleTextView_ instance = new DoubleTextView_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    private void init_() {
        // replaceNotifier returns the previous shared notifier, which is put back after
        // registration so other views keep theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        onViewChangedNotifier_.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked; the target type must match the view's real class.
        return (T) findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // Guards against inflating the layout a second time when onFinishInflate is reached twice.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_double_textview, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        title = (TextView) hasViews.internalFindViewById(R.id.textViewTitle);
        subtitle = (TextView) hasViews.internalFindViewById(R.id.textViewSubtitle);
        // Texts are applied only after both fields are bound, since applyTexts writes into them.
        applyTexts();
    }
}
