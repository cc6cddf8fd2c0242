/*
 * Subclass that carries out the annotations of WarningView. Each constructor creates prefs and
 * registers the view with its own change notifier. onFinishInflate inflates view_warning once and
 * fires that notifier. onViewChanged then binds the three TextViews, attaches the click listeners
 * and finally calls setupViews. The static build methods run onFinishInflate by hand, because a
 * view created in code does not get that callback from layout inflation.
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
import pl.torrotec.navbarapps.utils.Preferences;

public final class WarningView_
        extends WarningView
        implements HasViews, OnViewChangedListener
{

    /**
     * Guards against inflating the layout twice if onFinishInflate runs more than once.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public WarningView_(Context context) {
        super(context);
        this.init_();
    }

    public WarningView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init_();
    }

    public WarningView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init_();
    }

    /**
     * Without this onFinishInflate call the view fields would stay null and setupViews would never
     * run.
     */
    public static WarningView build(Context context) {
        WarningView_ instance = new WarningView_(context);
        instance.onFinishInflate();
        return instance;
    }

    public static WarningView build(Context context, AttributeSet attrs) {
        WarningView_ instance = new WarningView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static WarningView build(Context context, AttributeSet attrs, int defStyleAttr) {
        WarningView_ instance = new WarningView_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    private void init_() {
        // Swaps in this instance's notifier so that registration targets it, then puts the
        // previous one back so that other views' registrations are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        this.prefs = new Preferences(this.getContext());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return this.findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!this.alreadyInflated_) {
            this.alreadyInflated_ = true;
            // Adds the layout's children directly to this view.
            inflate(this.getContext(), R.layout.view_warning, this);
            this.onViewChangedNotifier_.notifyViewChanged(this);
        }

        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Layout ids differ from the field names: textViewDescription, buttonClose and buttonFix.
        this.description = (TextView) hasViews.internalFindViewById(R.id.textViewDescription);
        this.closeButton = (TextView) hasViews.internalFindViewById(R.id.buttonClose);
        this.fixButton = (TextView) hasViews.internalFindViewById(R.id.buttonFix);
        // If the layout lacks a button id, that button gets no listener.
        if (this.closeButton != null) {
            this.closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    WarningView_.this.onCloseClicked();
                }
            });
        }

        if (this.fixButton != null) {
            this.fixButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    WarningView_.this.onFixClicked();
                }
            });
        }

        // Runs last, because updateWarning writes to description and fixButton, which are bound
        // only just above.
        this.setupViews();
    }
}
