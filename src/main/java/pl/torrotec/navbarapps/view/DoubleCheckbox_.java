/*
 * Subclass that inflates the double check box layout into itself, binds title, subtitle and check
 * box by id, and then calls applyTexts. The constructors first let the parent read the XML
 * attributes, then register this view on its own notifier. onFinishInflate does the one-time
 * inflation and fires the notifier. The factory methods call onFinishInflate at once, so views
 * created in code are fully bound when returned.
 */
package pl.torrotec.navbarapps.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.torrotec.navbarapps.R;

public final class DoubleCheckbox_ extends DoubleCheckbox
        implements HasViews, OnViewChangedListener {
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public DoubleCheckbox_(Context context) {
        super(context);
        init_();
    }

    public DoubleCheckbox_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public DoubleCheckbox_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public static DoubleCheckbox createDoubleCheckbox(Context context) {
        DoubleCheckbox_ instance = new DoubleCheckbox_(context);
        instance.onFinishInflate();
        return instance;
    }

    public static DoubleCheckbox createDoubleCheckbox(Context context, AttributeSet attrs) {
        DoubleCheckbox_ instance = new DoubleCheckbox_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static DoubleCheckbox createDoubleCheckbox(Context context, AttributeSet attrs, int
            defStyleAttr) {
        DoubleCheckbox_ instance = new DoubleCheckbox_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    private void init_() {
        // Swaps in this view's notifier just long enough to register, then restores the previous
        // one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        onViewChangedNotifier_.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // The flag limits inflation to once per instance, even if the framework calls
            // onFinishInflate again.
            inflate(getContext(), R.layout.view_double_checkbox, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        title = (TextView) hasViews.internalFindViewById(R.id.textViewTitle);
        subtitle = (TextView) hasViews.internalFindViewById(R.id.textViewSubtitle);
        checkBox = (CheckBox) hasViews.internalFindViewById(R.id.checkBox);
        // applyTexts runs last because it writes into title and subtitle, which are set only in
        // the lines above.
        applyTexts();
    }
}
