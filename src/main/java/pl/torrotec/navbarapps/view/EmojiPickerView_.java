/*
 * Subclass that inflates the view_emoji_picker layout once, binds the four header views and then
 * runs init. It reroutes refresh, showGrid, showLoading and showEmojis so their bodies run on the
 * main thread. It also sends loadEmojis to a background executor, so asset reading and filtering
 * don't block the UI before the result reaches showGrid. Views created in code should come from a
 * build method, which starts the inflation that layout inflation otherwise starts through
 * onFinishInflate.
 */
package pl.torrotec.navbarapps.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.model.EmojiData;

public final class EmojiPickerView_ extends EmojiPickerView implements HasViews, OnViewChangedListener {
    /**
     * Guards onFinishInflate so the layout is inflated and bound only once, even when both build
     * and the framework call it.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new org.androidannotations.api.view.OnViewChangedNotifier();

    public EmojiPickerView_(Context context) {
        super(context);
        init_();
    }

    public EmojiPickerView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public EmojiPickerView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public EmojiPickerView_(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init_();
    }

    public static EmojiPickerView build(Context context) {
        EmojiPickerView_ instance = new EmojiPickerView_(context);
        instance.onFinishInflate();
        return instance;
    }

    public static EmojiPickerView build(Context context, AttributeSet attrs) {
        EmojiPickerView_ instance = new EmojiPickerView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static EmojiPickerView build(Context context, AttributeSet attrs, int defStyleAttr) {
        EmojiPickerView_ instance = new EmojiPickerView_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    public static EmojiPickerView build(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        EmojiPickerView_ instance = new EmojiPickerView_(context, attrs, defStyleAttr, defStyleRes);
        instance.onFinishInflate();
        return instance;
    }

    private void init_() {
        // Makes this instance's notifier current just long enough to register this view as its
        // listener, then restores the previous one, so a later notifyViewChanged on it reaches
        // onViewChanged.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    void showEmojis(final EmojiData[] emojis) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EmojiPickerView_.super.showEmojis(emojis);
            }
        }, 0L);
    }

    @Override
    void refresh() {
        // The body is posted to the main thread, so callers such as setNumber and onColorChanged
        // return before the header views change.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EmojiPickerView_.super.refresh();
            }
        }, 0L);
    }

    @Override
    void showGrid(final EmojiData[] emojis) {
        // showGrid is reached from the background loader, and posting it to the main thread is
        // what lets it change the dialog views.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EmojiPickerView_.super.showGrid(emojis);
            }
        }, 0L);
    }

    @Override
    void showLoading() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EmojiPickerView_.super.showLoading();
            }
        }, 0L);
    }

    @Override
    void loadEmojis() {
        // Runs the loader on BackgroundExecutor with no delay. Any Throwable that escapes goes to
        // the default uncaught exception handler.
        BackgroundExecutor.Task task_ = new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    EmojiPickerView_.super.loadEmojis();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        };
        BackgroundExecutor.execute(task_);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // The layout is inflated into this view itself, and notifyViewChanged then binds the
        // fields through onViewChanged before the normal onFinishInflate continues.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_emoji_picker, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The fields are bound from the layout ids before init runs, because init attaches a
        // listener to enabledCheckBox.
        emojiText = (TextView) hasViews.internalFindViewById(R.id.textViewEmoji);
        nameText = (TextView) hasViews.internalFindViewById(R.id.textViewEmojiName);
        numberText = (TextView) hasViews.internalFindViewById(R.id.textViewNumber);
        enabledCheckBox = (CheckBox) hasViews.internalFindViewById(R.id.checkBoxEnabled);
        init();
    }
}
