/*
 * RecyclerView adapter that shows one row per app, with its name and icon; tapping a row reports
 * its position through OnColorChangedListener. Text filtering is handed to an AppCallbacks object
 * built over the same list and this adapter. If the context is null every field stays null and the
 * list shows zero rows.
 */
package pl.torrotec.navbarapps.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.model.AppDescription;
import pl.torrotec.navbarapps.utils.AppCallbacks;
import pl.torrotec.navbarapps.utils.OnColorChangedListener;

public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<AppDescription> apps;
    private OnColorChangedListener listener;
    private AppCallbacks filter;

    /**
     * Fields are assigned only for a non-null context, and getItemCount relies on that to report
     * zero items otherwise.
     */
    public AppListAdapter(Context context, ArrayList<AppDescription> apps, OnColorChangedListener listener) {
        if (context != null) {
            this.context = context;
            this.apps = apps;
            this.listener = listener;
            this.filter = new AppCallbacks(apps, this);
        }

    }

    public ArrayList<AppDescription> getApps() {
        return apps;
    }

    /**
     * The position indexes the list currently held, which may be a list set through setApps.
     */
    public AppDescription getItem(int position) {
        return apps.get(position);
    }

    /**
     * Delegates to the AppCallbacks created in the constructor, which was given the starting list
     * and this adapter.
     */
    public void filter(String s) {
        filter.filter(s);
    }

    /**
     * Only swaps the reference and does not notify, so the caller must refresh the view itself.
     */
    public void setApps(ArrayList<AppDescription> apps) {
        this.apps = apps;
    }

    @Override
    public int getItemCount() {
        if (context == null || apps == null)
            return 0;
        return apps.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        AppViewHolder appViewHolder = (AppViewHolder) holder;
        AppDescription appDescription = apps.get(position);
        appViewHolder.title.setText(appDescription.getAppName());
        appViewHolder.icon.setImageDrawable(appDescription.getIco());
        // The position is fixed when the row is bound and passed unchanged to the listener.
        appViewHolder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onColorChanged(position);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AppViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_app_list, parent, false));
    }

    /**
     * Caches the title and icon views so a bind does no lookups.
     */
    class AppViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public ImageView icon;
        public View root;

        public AppViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.textViewTitle);
            icon = (ImageView) itemView.findViewById(R.id.imageViewIcon);
            root = itemView;
        }
    }
}
