/*
 * RecyclerView adapter for saved custom colours: each row shows a name next to a swatch painted in
 * the stored colour. There are two listeners. A row tap goes to the select listener and a delete
 * tap to the delete listener, and both get the row position. With a null context nothing is stored
 * and no rows show.
 */
package pl.torrotec.navbarapps.ui.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.model.CustomColor;
import pl.torrotec.navbarapps.utils.OnColorChangedListener;

public class CustomColorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<CustomColor> colors;
    private OnColorChangedListener selectListener, deleteListener;

    /**
     * The select and delete listeners are kept apart so the receiver knows which action the
     * position belongs to.
     */
    public CustomColorAdapter(Context context, ArrayList<CustomColor> colors, OnColorChangedListener selectListener, OnColorChangedListener deleteListener) {
        if (context != null) {
            this.context = context;
            this.colors = colors;
            this.selectListener = selectListener;
            this.deleteListener = deleteListener;
        }
    }

    @Override
    public int getItemCount() {
        // Zero rows when the context or the list is null.
        if (context == null || colors == null)
            return 0;
        return colors.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ColorViewHolder colorViewHolder = (ColorViewHolder) holder;
        CustomColor color = colors.get(position);
        colorViewHolder.title.setText(color.getAppName());
        // The swatch's background is cast to GradientDrawable, so the viewColor view in the layout
        // must use a shape drawable or the cast throws. Its fill colour is then set per row.
        GradientDrawable background = (GradientDrawable) colorViewHolder.colorView.getBackground();
        background.setColor(color.getColor());
        // The position captured at bind time is what the listeners receive.
        colorViewHolder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectListener.onColorChanged(position);
            }
        });
        colorViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteListener.onColorChanged(position);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ColorViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_customcolor, parent, false));
    }

    /**
     * Caches the title, swatch, delete button and row root of adapter_customcolor.
     */
    class ColorViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public View root, colorView, deleteButton;

        public ColorViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.textViewTitle);
            colorView = itemView.findViewById(R.id.viewColor);
            deleteButton = itemView.findViewById(R.id.delete);
            root = itemView;
        }
    }
}
