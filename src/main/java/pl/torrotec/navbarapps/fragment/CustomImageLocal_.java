/*
 * Wires CustomImageLocal into the fragment lifecycle. onCreate sets prefs and registers this
 * instance with its own notifier, and onCreateView supplies the layout when the base returns none.
 * onViewCreated then fires the notifier, so onViewChanged binds the RecyclerView and calls
 * setupViews. contentView_ is null before onCreateView and after onDestroyView, and every lookup
 * goes through it.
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
import pl.torrotec.navbarapps.utils.Preferences;

/**
 * Inflates R.layout.fragment_custom_image_local, sets the prefs and binds the views of
 * CustomImageLocal. CustomImagesPagerAdapter creates this class.
 */
public final class CustomImageLocal_ extends CustomImageLocal
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier is current only while init_ registers with it; restoring the
        // previous one keeps later registrations by other views out of it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so prefs is already set when the base onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_custom_image_local, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Clearing recyclerView along with the layout keeps no reference to destroyed views;
        // onViewChanged sets it again for the next layout.
        recyclerView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        prefs = new Preferences(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The cast throws if the view with this id is not a RecyclerView; the field is set first
        // so it is in place when setupViews is called.
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        setupViews();
    }

}
