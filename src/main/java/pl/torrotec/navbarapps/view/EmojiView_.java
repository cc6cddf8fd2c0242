/*
 * Subclass that inflates the view_emoji layout into this view once, binds the four emoji text
 * views and then runs updateOrientation. Orientation, text, size and margins are therefore applied
 * as soon as the views exist. The build methods construct an instance and call onFinishInflate
 * themselves, for views created in code rather than from a layout.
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

public final class EmojiView_ extends EmojiView implements HasViews, OnViewChangedListener {
    /**
     * Keeps a second onFinishInflate call, one from build and then one from the framework, from
     * inflating the layout again.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new org.androidannotations.api.view.OnViewChangedNotifier();

    public EmojiView_(Context context) {
        super(context);
        init_();
    }

    public EmojiView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public EmojiView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public EmojiView_(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init_();
    }

    public static EmojiView build(Context context) {
        EmojiView_ instance = new EmojiView_(context);
        instance.onFinishInflate();
        return instance;
    }

    public static EmojiView build(Context context, AttributeSet attrs) {
        EmojiView_ instance = new EmojiView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static EmojiView build(Context context, AttributeSet attrs, int defStyleAttr) {
        EmojiView_ instance = new EmojiView_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    public static EmojiView build(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        EmojiView_ instance = new EmojiView_(context, attrs, defStyleAttr, defStyleRes);
        instance.onFinishInflate();
        return instance;
    }

    private void init_() {
        // Registers this view with its own notifier by swapping that notifier in briefly and
        // restoring the previous one afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // Inflation and binding happen before super.onFinishInflate, so the fields are already set
        // when the framework's own handling runs.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_emoji, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The layout ids textView1 to textView4 map to emoji1Text through emoji4Text.
        // updateOrientation has to come after the binding, because updateEmojis returns early
        // while emoji1Text is null.
        emoji1Text = (TextView) hasViews.internalFindViewById(R.id.textView1);
        emoji2Text = (TextView) hasViews.internalFindViewById(R.id.textView2);
        emoji3Text = (TextView) hasViews.internalFindViewById(R.id.textView3);
        emoji4Text = (TextView) hasViews.internalFindViewById(R.id.textView4);
        updateOrientation();
    }
}
