/*
 * Feeds an array of EmojiData into a RecyclerView, showing header entries as category titles and
 * the rest as tappable emoji cells. A tap reports the cell's adapter position to the
 * OnColorChangedListener. View type 1 marks headers, and getItemViewType, onCreateViewHolder and
 * onBindViewHolder must agree on it.
 */
package pl.torrotec.navbarapps.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.model.EmojiData;
import pl.torrotec.navbarapps.utils.AppCallbacks;
import pl.torrotec.navbarapps.utils.OnColorChangedListener;

public class EmojiAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private OnColorChangedListener listener;
    private EmojiData[] emojis;
    private AppCallbacks appCallbacks;

    /**
     * With a null context every field stays null, so getItemCount reports zero and nothing else is
     * called.
     */
    public EmojiAdapter(Context context, EmojiData[] emojis, OnColorChangedListener listener) {
        if (context != null) {
            this.context = context;
            this.emojis = emojis;
            this.listener = listener;
        }
    }

    @Override
    public int getItemCount() {
        if (context == null || emojis == null) {
            return 0;
        } else {
            return emojis.length;
        }
    }

    @Override
    public int getItemViewType(final int position) {
        // A null entry falls through to the default type and is inflated as an emoji cell; only
        // entries whose isHeader is true get type 1.
        EmojiData emojiData = emojis[position];
        if (emojiData == null)
            return super.getItemViewType(position);

        if (emojiData.isHeader())
            return 1;
        else
            return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        EmojiData emojiData = emojis[position];

        // Type 1 must match onCreateViewHolder, which builds a CategoryHolder for it, otherwise
        // this cast fails.
        if (getItemViewType(position) == 1) {
            CategoryHolder categoryHolder = (CategoryHolder) holder;
            categoryHolder.categoryText.setText(emojiData.getName());
        } else {

            EmojiHolder emojiHolder = (EmojiHolder) holder;
            emojiHolder.emojiText.setText(emojiData.getEmoji());

            // The listener is replaced on every bind, so a recycled cell reports its newest
            // position; that position is the adapter index, with header rows counted.
            emojiHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onColorChanged(position);
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return new CategoryHolder(LayoutInflater.from(context).inflate(R.layout.adapter_emoji_header, parent, false));
        }
        return new EmojiHolder(LayoutInflater.from(context).inflate(R.layout.adapter_emoji, parent, false));
    }

    class EmojiHolder extends RecyclerView.ViewHolder {

        public View root;
        public TextView emojiText;

        public EmojiHolder(View v) {
            super(v);

            emojiText = (TextView) v.findViewById(R.id.textViewEmoji);

            this.root = v;

        }

    }

    class CategoryHolder extends RecyclerView.ViewHolder {

        public View root;
        public TextView categoryText;

        public CategoryHolder(View v) {
            super(v);

            categoryText = (TextView) v.findViewById(R.id.textViewCategory);

            this.root = v;

        }

    }

}
