/*
 * Subclass that inflates the ad layout into itself, binds icon and description by id, then runs
 * showRandomAd. The constructors only register this view as a listener on its own notifier.
 * Inflation and binding happen in onFinishInflate, which the factory methods call directly and the
 * framework calls after XML inflation. The alreadyInflated_ flag keeps the layout from being
 * inflated twice when both paths run.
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

public final class AdView_ extends AdView
        implements HasViews, OnViewChangedListener {
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public AdView_(Context context) {
        super(context);
        init_();
    }

    public AdView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public AdView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public static AdView createAdView(Context context) {
        AdView_ instance = new AdView_(context);
        instance.onFinishInflate();
        return instance;
    }

    public static AdView createAdView(Context context, AttributeSet attrs) {
        AdView_ instance = new AdView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static AdView createAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        AdView_ instance = new AdView_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    private void init_() {
        // replaceNotifier swaps the shared current notifier and returns the old one; registering
        // in between and restoring it afterwards ties this view to its own notifier without
        // disturbing any outer one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        onViewChangedNotifier_.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the caller's expected type must match the view with that id, or a
        // ClassCastException follows at the assignment.
        return (T) findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Children are added to this view itself, then the notifier calls onViewChanged, so
            // icon and description are non-null only after this block.
            inflate(getContext(), R.layout.view_ad, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        icon = (ImageView) hasViews.internalFindViewById(R.id.imageViewIcon);
        description = (TextView) hasViews.internalFindViewById(R.id.textViewDescription);
        // Runs after both fields are set, since showRandomAd writes into them.
        showRandomAd();
    }
}
