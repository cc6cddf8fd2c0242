/*
 * RecyclerView adapter for navigation bar images, framed by a header and a footer. The header has
 * a hide-when-transparent switch and a subscription prompt that is hidden when premium is
 * unlocked. Image rows sit at positions 1 to n and map to images[position - 1]. The row whose path
 * equals the stored navbarImagePath shows a selection marker, and selectedPosition records that
 * row so a later tap can rebind it. Bundled images load from a resource, and the others go through
 * ImageLoader.
 */
package pl.torrotec.navbarapps.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import pl.torrotec.navbarapps.App;
import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.model.NavigationBarImage;
import pl.torrotec.navbarapps.utils.Preferences;

public class LocalImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<NavigationBarImage> images;
    private LocalImageListener listener;
    /**
     * Adapter position of the row showing the marker. It is -1 until a bound row matches the
     * stored path or a row is tapped.
     */
    int selectedPosition = -1;
    Preferences settings;
    ImageLoader imageLoader = ImageLoader.getInstance();

    public LocalImageAdapter(Context context, ArrayList<NavigationBarImage> images, LocalImageListener listener, Preferences settings) {
        if (context != null) {
            this.context = context;
            this.images = images;
            this.listener = listener;
            this.settings = settings;
        }
    }

    @Override
    public int getItemCount() {
        if (context == null || images == null)
            return 0;
        // Header and footer add two rows: 4 images give 6 rows, with images at positions 1 to 4.
        return images.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Layout resource ids double as view types, so onCreateViewHolder can inflate the type it
        // is given.
        if (position == 0) {
            return R.layout.adapter_customimage_local_top;
        } else if (position == getItemCount() - 1) {
            return R.layout.adapter_customimage_local_bot;
        } else {
            return R.layout.adapter_customimage_local_image;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        boolean top = holder instanceof HeaderViewHolder;
        if (top) {
            final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            // The switch shows the stored hideWhenTransparent value. The callback receives the
            // switch itself so the listener can read its state or set it.
            headerViewHolder.hideSwitch.setChecked(settings.hideWhenTransparent().get());
            headerViewHolder.hideSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    listener.onHideToggled(headerViewHolder.hideSwitch);
                }
            });
            headerViewHolder.subscribeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onSubscriptionClicked();
                }
            });
            // The subscription prompt and button are hidden only when App.premiumUnlocked is true.
            if (App.premiumUnlocked) {
                headerViewHolder.subscriptionText.setVisibility(View.GONE);
                headerViewHolder.subscribeButton.setVisibility(View.GONE);
            } else {
                headerViewHolder.subscriptionText.setVisibility(View.VISIBLE);
                headerViewHolder.subscribeButton.setVisibility(View.VISIBLE);
            }
        } else {
            boolean bot = holder instanceof FooterViewHolder;
            if (bot) {
                // the footer has nothing to bind
            } else {
                final NavigationBarImage image = images.get(position - 1);
                final ImageViewHolder thisHolder = (ImageViewHolder) holder;
                // Compares the stored path with this image's path using equals on the stored
                // value, so that preference must not be null.
                thisHolder.selectedMarker.setVisibility(settings.navbarImagePath().get().equals(image.getPath()) ? View.VISIBLE : View.GONE);
                // Records only the first bound row that matches while none is recorded; later
                // matches leave it unchanged.
                if (selectedPosition == -1 && thisHolder.selectedMarker.getVisibility() == View.VISIBLE)
                    selectedPosition = position;
                if (image.getType() == NavigationBarImage.TYPE_LOCAL) {
                    // a load still pending for this recycled row would replace the image later
                    imageLoader.cancelDisplayTask(thisHolder.image);
                    thisHolder.image.setImageResource(image.getResource());
                } else
                    imageLoader.displayImage(image.getImageLongPath(), thisHolder.image);
                thisHolder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rebinding the old row recomputes its marker from the stored path. This
                        // row's marker is shown at once, and the listener gets the image index,
                        // not the row position.
                        notifyItemChanged(selectedPosition);
                        selectedPosition = position;
                        thisHolder.selectedMarker.setVisibility(View.VISIBLE);
                        listener.onImageSelected(position - 1);
                    }
                });
                thisHolder.root.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        listener.onImageLongPressed(position - 1);

                        // Returning false leaves the long press unconsumed, so on release the
                        // row's click listener also runs and selects the image.
                        return false;
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates viewType directly, since getItemViewType returns layout ids; the id picks the
        // holder class.
        if (viewType == R.layout.adapter_customimage_local_top) {
            return new HeaderViewHolder(LayoutInflater.from(context).inflate(viewType, parent, false));
        } else if (viewType == R.layout.adapter_customimage_local_bot) {
            return new FooterViewHolder(LayoutInflater.from(context).inflate(viewType, parent, false));
        } else {
            return new ImageViewHolder(LayoutInflater.from(context).inflate(viewType, parent, false));
        }
    }

    /**
     * Callbacks from the header and image rows; image positions are already offset to index the
     * image list.
     */
    public interface LocalImageListener {
        void onSubscriptionClicked();
        void onImageSelected(int position);
        void onHideToggled(SwitchCompat switchCompat);

        void onImageLongPressed(int position);
    }

    /**
     * Shared base that keeps the row root for all three row kinds.
     */
    class BaseViewHolder extends RecyclerView.ViewHolder {
        public View root;

        public BaseViewHolder(View itemView) {
            super(itemView);
            root = itemView;
        }
    }

    /**
     * Header views: the subscription text, the subscribe button and the hide-when-transparent
     * switch.
     */
    class HeaderViewHolder extends BaseViewHolder {
        public View subscriptionText;
        public View subscribeButton;
        public SwitchCompat hideSwitch;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            subscriptionText = itemView.findViewById(R.id.subscriptionText);
            subscribeButton = itemView.findViewById(R.id.buttonSubscription);
            hideSwitch = (SwitchCompat) itemView.findViewById(R.id.switchHideWhenTransparent);
        }
    }

    class FooterViewHolder extends BaseViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);

        }
    }

    /**
     * Image row views: the preview and the selection marker.
     */
    class ImageViewHolder extends BaseViewHolder {
        public ImageView image;
        public View selectedMarker;

        public ImageViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.imageView);
            selectedMarker = view.findViewById(R.id.selectedImage);
        }
    }
}
