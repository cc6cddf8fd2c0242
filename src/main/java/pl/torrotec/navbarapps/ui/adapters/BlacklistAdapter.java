/*
 * RecyclerView adapter that lists blacklisted apps by name and icon. Each row has a delete button.
 * Both the row and the button report the row's position to one OnColorChangedListener. A null
 * context leaves the list empty.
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
import pl.torrotec.navbarapps.utils.OnColorChangedListener;

public class BlacklistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<AppDescription> blacklist;
    private OnColorChangedListener listener;

    /**
     * Fields are set only for a non-null context, and getItemCount then returns zero otherwise.
     */
    public BlacklistAdapter(Context context, ArrayList<AppDescription> blacklist, OnColorChangedListener listener) {
        if (context != null) {
            this.context = context;
            this.blacklist = blacklist;
            this.listener = listener;
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 if the adapter was built without a context or with a null list.
        if (context == null || blacklist == null)
            return 0;
        return blacklist.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        BlacklistViewHolder appViewHolder = (BlacklistViewHolder) holder;
        AppDescription appDescription = blacklist.get(position);
        appViewHolder.title.setText(appDescription.getAppName());
        appViewHolder.icon.setImageDrawable(appDescription.getIco());
        // The delete button and the whole row call the same listener with the same position, so
        // the listener cannot tell a delete tap from a row tap.
        appViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onColorChanged(position);
            }
        });
        appViewHolder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onColorChanged(position);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BlacklistViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_blacklist, parent, false));
    }

    /**
     * Holds the title, the icon, the delete button and the row root looked up from
     * adapter_blacklist.
     */
    class BlacklistViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public ImageView icon;
        public View root, deleteButton;

        public BlacklistViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.textViewTitle);
            icon = (ImageView) itemView.findViewById(R.id.imageViewIcon);
            deleteButton = itemView.findViewById(R.id.delete);
            root = itemView;
        }
    }
}
