/*
 * RecyclerView adapter that shows a plain list of strings. Tapping a row passes its position to an
 * OnColorChangedListener, and a null context gives an empty list.
 */
package pl.torrotec.navbarapps.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.utils.OnColorChangedListener;

public class DevAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Package-private fields, assigned only when a context is given.
     */
    Context context;
    ArrayList<String> names;
    OnColorChangedListener listener;

    public DevAdapter(Context context, ArrayList<String> names, OnColorChangedListener listener) {
        if (context != null) {
            this.context = context;
            this.names = names;
            this.listener = listener;
        }
    }

    @Override
    public int getItemCount() {
        // Reports no rows if the context or the list is missing.
        if (context == null || names == null)
            return 0;
        return names.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        DevViewHolder devViewHolder = (DevViewHolder) holder;
        String name = names.get(position);
        devViewHolder.title.setText(name);
        // The whole row is clickable and reports the position it was bound at.
        devViewHolder.root.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onColorChanged(position);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DevViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_dev, parent, false));
    }

    /**
     * Holds the single text view and the row root.
     */
    class DevViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public View root;

        public DevViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.textView);
            root = itemView;
        }
    }
}
