/*
 * Subclass that inflates the toolbar layout into itself, binds the line, buttons and title by id,
 * and routes the two buttons' taps to onBackClick and showMenu. Each constructor registers this
 * view on its private notifier. onFinishInflate is called by the factory methods or by the
 * framework after XML inflation; it inflates once and fires the notifier so that onViewChanged
 * binds the fields. Until then every view field is null.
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

public final class CustomToolbar_ extends CustomToolbar
        implements HasViews, OnViewChangedListener {
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public CustomToolbar_(Context context) {
        super(context);
        init_();
    }

    public CustomToolbar_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public CustomToolbar_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public static CustomToolbar createCustomToolbar(Context context) {
        CustomToolbar_ instance = new CustomToolbar_(context);
        instance.onFinishInflate();
        return instance;
    }

    public static CustomToolbar createCustomToolbar(Context context, AttributeSet attrs) {
        CustomToolbar_ instance = new CustomToolbar_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static CustomToolbar createCustomToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        CustomToolbar_ instance = new CustomToolbar_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    private void init_() {
        // Makes this view's notifier the shared current one just long enough to register, then
        // puts the previous notifier back so outer code is unaffected.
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
        // The flag stops a second inflation when onFinishInflate runs both from a factory method
        // and from the framework.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.toolbar, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // No cast is needed here because internalFindViewById infers the View type from the
        // assignment target.
        line = hasViews.internalFindViewById(R.id.line);
        buttonBack = (ImageView) hasViews.internalFindViewById(R.id.buttonBack);
        buttonMore = (ImageView) hasViews.internalFindViewById(R.id.buttonMore);
        textViewTitle = (TextView) hasViews.internalFindViewById(R.id.textViewTitle);
        // Listeners are attached only to buttons the layout actually holds, so a missing id leaves
        // the field null without failing here.
        if (buttonBack != null) {
            buttonBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    CustomToolbar_.this.onBackClick();
                }

            });
        }
        if (buttonMore != null) {
            buttonMore.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    CustomToolbar_.this.showMenu();
                }

            });
        }
    }
}
