/*
 * Wires CustomImageFirebase's views: onCreate registers this object with its own notifier,
 * onCreateView inflates the layout, and onViewCreated fires onViewChanged, which looks up the
 * three views and calls setupViews. onDestroyView clears them, so storage callbacks that arrive
 * late see null.
 */
package pl.torrotec.navbarapps.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.torrotec.navbarapps.R;

/**
 * Inflates R.layout.fragment_custom_image_firebase and binds the views of CustomImageFirebase.
 * CustomImagesPagerAdapter creates this class.
 */
public final class CustomImageFirebase_ extends CustomImageFirebase
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in init_ must happen while this instance's notifier is current.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no view, so every lookup returns
        // null.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass takes priority; otherwise the layout is inflated unattached,
        // because the fragment manager adds it to container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_custom_image_firebase, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these is what makes showList and showError return early once the view is gone.
        contentView_ = null;
        recyclerView = null;
        progressBar = null;
        errorView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each time the view is created again, binding and setupViews run again, so the list is
        // fetched again.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        progressBar = hasViews.internalFindViewById(R.id.progressBar);
        errorView = hasViews.internalFindViewById(R.id.errorView);
        setupViews();
    }

}
