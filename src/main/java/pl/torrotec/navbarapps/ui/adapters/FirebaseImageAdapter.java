/*
 * RecyclerView adapter that lists downloadable remote images between a header row and a footer
 * row. Image rows fill positions 1 to n and map to images[position - 1]. Each image row shows a
 * saved or download state depending on whether its filename is in savedNames, a subscription
 * badge, and a preview loaded through Universal Image Loader. Taps go to FirebaseImageListener:
 * subscription-only images ask for a subscription unless premium is unlocked, and other images
 * request a download unless already saved. The header and footer share one holder type whose
 * button opens an email chooser.
 */
package pl.torrotec.navbarapps.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

import pl.torrotec.navbarapps.App;
import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.model.FirebaseCustomImage;

public class FirebaseImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Remote image entries. Row positions are offset by one from this array because of the header.
     */
    private FirebaseCustomImage[] images;
    /**
     * Filenames already stored on the device; a contains check against this list picks each row's
     * state.
     */
    private ArrayList<String> savedNames;
    private FirebaseImageListener listener;
    private int primaryColor, greenColor;

    public FirebaseImageAdapter(Context context, FirebaseCustomImage[] images, ArrayList<String> savedNames, FirebaseImageListener listener) {
        if (context != null) {
            this.context = context;
            this.images = images;
            this.savedNames = savedNames;
            this.listener = listener;
            primaryColor = context.getResources().getColor(R.color.colorPrimary);
            greenColor = context.getResources().getColor(R.color.colorGreen);
            // Previews are cached in memory and on disk and decoded with in-sample scaling in
            // RGB_565, which uses 2 bytes per pixel instead of 4. The placeholder shows while
            // loading, on failure and for an empty URI. FadeInBitmapDisplayer(800, true, false,
            // false) fades in over 800 ms only for images that come from the network, not from
            // disk or memory cache.
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
            builder.bitmapConfig(Bitmap.Config.RGB_565);
            builder.showImageOnFail(R.drawable.navbar_placeholder);
            builder.showImageForEmptyUri(R.drawable.navbar_placeholder);
            builder.showImageOnLoading(R.drawable.navbar_placeholder);
            builder.displayer(new FadeInBitmapDisplayer(800, true, false, false));
            displayOptions = builder.build();
        }
    }

    /**
     * Adds the name without notifying, so the row changes only when it is next rebound. A repeated
     * name has no effect on contains.
     */
    public void markSaved(String filename) {
        savedNames.add(filename);
    }

    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Field initialisers run before the constructor body, whatever their place in the source, so
     * this null is overwritten by the built options whenever a context was given.
     */
    private DisplayImageOptions displayOptions = null;

    @Override
    public int getItemCount() {
        if (context == null || images == null)
            return 0;
        // Two extra rows for the header and footer: for example, 3 images give 5 rows, with images
        // at positions 1 to 3.
        return images.length + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // View types: 1 for the header, 2 for the last row (the footer), 0 for images. With an
        // empty array the count is 2, so position 0 is the header and position 1 is the footer.
        if (position == 0) {
            return 1 << 0;
        } else if (position == getItemCount() - 1) {
            return 1 << 1;
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Only type 0 rows read the array. The header and footer both fall through to the
        // ContributeViewHolder branch and get the same email handler.
        if (getItemViewType(position) == 0) {
            FirebaseImageViewHolder firebaseHolder = (FirebaseImageViewHolder) holder;
            final FirebaseCustomImage image = images[position - 1];
            if (savedNames.contains(image.getFilename())) {
                firebaseHolder.statusIcon.setImageResource(R.drawable.ic_done_white);
                firebaseHolder.statusIcon.setBackgroundResource(R.drawable.background_circle_green);
                firebaseHolder.downloadedLabel.setText(R.string.customimages_firebase_saved);
                firebaseHolder.downloadedLabel.setTextColor(greenColor);
            } else {
                firebaseHolder.statusIcon.setImageResource(R.drawable.ic_download);
                firebaseHolder.statusIcon.setBackgroundResource(R.drawable.background_circle_primary);
                firebaseHolder.downloadedLabel.setText(R.string.customimages_firebase_download);
                firebaseHolder.downloadedLabel.setTextColor(primaryColor);
            }
            firebaseHolder.subscriptionBadge.setVisibility(image.isSubscription() ? View.VISIBLE : View.GONE);
            firebaseHolder.title.setText(image.getName());
            imageLoader.displayImage(image.getImagePreview(), firebaseHolder.previewImage, displayOptions);
            firebaseHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // App.premiumUnlocked is read at click time, not bind time, so unlocking takes
                    // effect without a rebind. Saved images that need no subscription ignore taps.
                    if (image.isSubscription() && !App.premiumUnlocked) {
                        listener.onSubscriptionRequired();
                    } else if (!savedNames.contains(image.getFilename())) {
                        // position - 1 turns the row position back into an index into images.
                        listener.onDownloadRequested(position - 1);
                    }
                }
            });
        } else {
            ContributeViewHolder contributeViewHolder = (ContributeViewHolder) holder;
            contributeViewHolder.contributeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Builds a SENDTO mail intent with a preset subject and text and shows a
                        // chooser. Any failure to start it is caught and printed.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@mail.example", null));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "I want to contribute to Navbar Apps!");

                        emailIntent.putExtra(Intent.EXTRA_TEXT, "Hello! I want to contribute to Navbar Apps, here is my idea: ");
                        context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header and footer inflate different layouts but both use ContributeViewHolder, which
        // looks up buttonGooglePlus.
        if (viewType == (1 << 0)) {
            return new ContributeViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_customimage_firebase_header, parent, false));
        } else if (viewType == (1 << 1)) {
            return new ContributeViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_customimage_firebase_footer, parent, false));
        } else {
            return new FirebaseImageViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_customimage_firebase, parent, false));
        }
    }

    /**
     * Callbacks for image row taps; the position passed on is already an index into the image
     * array.
     */
    public interface FirebaseImageListener {
        void onSubscriptionRequired();

        void onDownloadRequested(int position);
    }

    /**
     * Header and footer holder; its contributeButton is the view with id buttonGooglePlus.
     */
    class ContributeViewHolder extends RecyclerView.ViewHolder {
        public View contributeButton;
        public View root;

        public ContributeViewHolder(View itemView) {
            super(itemView);
            contributeButton = itemView.findViewById(R.id.buttonGooglePlus);
            root = itemView;
        }
    }

    /**
     * Caches the title, preview, status icon, saved/download label and subscription badge of an
     * image row.
     */
    class FirebaseImageViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public ImageView previewImage, statusIcon;
        public View root, subscriptionBadge;
        public TextView downloadedLabel;

        public FirebaseImageViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.textView);
            downloadedLabel = (TextView) itemView.findViewById(R.id.textViewDownloaded);
            previewImage = (ImageView) itemView.findViewById(R.id.imageView);
            statusIcon = (ImageView) itemView.findViewById(R.id.imageViewIcon);
            subscriptionBadge = itemView.findViewById(R.id.textViewSubscription);
            root = itemView;
        }
    }
}
