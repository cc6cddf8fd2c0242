/*
 * Builds the overlays screen as one RecyclerView: a collapsible settings panel at row 0, one card
 * per OverlayItem in the middle, and a subscription footer in the last row. Layout ids serve as
 * view types, and the holder class made in onCreateViewHolder decides which branch of
 * onBindViewHolder runs. The panel heights and the expanded flag live on the adapter, so they
 * survive rebinding of the panel. The first bind posts measurements and then collapses the panel
 * once. Setting toggles are written to Preferences as they change and, like card taps and
 * subscribe taps, are reported through OverlayListener.
 */
package pl.torrotec.navbarapps.ui.adapters;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import pl.torrotec.navbarapps.App;
import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.model.OverlayItem;
import pl.torrotec.navbarapps.utils.Preferences;

public class OverlaysAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OverlayItem[] items;
    private OverlayListener listener;
    /**
     * Measured pixel heights of the full settings panel and of its dropdown bar; zero means not
     * yet measured, and both are kept on the adapter so they outlive any one holder.
     */
    int settingsHeight;
    int dropdownHeight;
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions imageOptions = null;
    Preferences prefs;
    private Context context;

    /**
     * Whether the settings panel is open; it starts true because the panel is inflated at full
     * height, and each dropdown tap flips it.
     */
    boolean expanded = true;

    /**
     * Stays true until the one automatic collapse, which happens after both heights are known.
     */
    boolean autoExpandPending = true;

    public OverlaysAdapter(Context context, OverlayItem[] items, OverlayListener listener, Preferences prefs) {
        if (context != null) {
            this.context = context;
            this.items = items;
            this.listener = listener;
            this.prefs = prefs;

            // Previews are cached in memory and on disk, downsampled by an integer factor, and
            // decoded as ARGB_8888; the overlays_preview drawable shows while loading, on failure
            // and for an empty link.
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
            builder.bitmapConfig(Bitmap.Config.ARGB_8888);
            builder.showImageOnFail(R.drawable.overlays_preview);
            builder.showImageForEmptyUri(R.drawable.overlays_preview);
            builder.showImageOnLoading(R.drawable.overlays_preview);
            // The fade lasts 800 ms and, by the order of FadeInBitmapDisplayer's flags, runs only
            // for images fetched from the network, not for disk or memory cache hits.
            builder.displayer(new FadeInBitmapDisplayer(800, true, false, false));

            imageOptions = builder.build();
        }
    }

    @Override
    public int getItemCount() {
        if (context == null || items == null) {
            return 0;
        } else {
            // Two extra rows wrap the items: for example three items give five rows, with settings
            // at 0, items at 1 to 3 and the footer at 4; an empty array still gives the settings
            // and footer rows.
            return items.length + 2;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return R.layout.adapter_overlays_top;

        // The last row is computed from getItemCount, so the footer moves with the array length.
        if (position == getItemCount() - 1)
            return R.layout.adapter_overlays_bot;
        else
            return R.layout.adapter_overlays;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof SettingsHolder) {
            final SettingsHolder settings = (SettingsHolder) viewHolder;

            // A tap flips expanded first and derives both animation targets from the new value:
            // opening turns the arrow to 180 degrees over 300 ms, and closing turns it back to 0
            // over 150 ms.
            settings.dropdownLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    expanded = !expanded;

                    final int calculatedHeight = expanded ? settingsHeight : dropdownHeight;

                    ValueAnimator rotationAnimator = ValueAnimator.ofFloat(settings.arrowView.getRotation(), expanded ? 180f : 0f);
                    // Opening takes 300 ms and closing 150 ms, for the height animation as well.
                    rotationAnimator.setDuration(expanded ? 300 : 150);
                    rotationAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            settings.arrowView.setRotation((float) valueAnimator.getAnimatedValue());
                        }
                    });
                    rotationAnimator.start();

                    // The height animates from whatever the panel measures now; each frame writes
                    // the layout height and requests a new layout so the change takes effect.
                    ValueAnimator animator = ValueAnimator.ofInt(settings.settingsRoot.getMeasuredHeight(), calculatedHeight);
                    animator.setDuration(expanded ? 300 : 150);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {

                            settings.settingsRoot.getLayoutParams().height = (int) valueAnimator.getAnimatedValue();
                            settings.settingsRoot.requestLayout();

                        }
                    });
                    animator.start();
                }
            });

            // toggles an overlay side; the last active side cannot be turned off
            View.OnClickListener flagClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckedTextView checkedTextView = (CheckedTextView) view;
                    if (checkedTextView.isActivated()) {
                        // Only the other three sides are checked; the tapped one is skipped by
                        // reference comparison.
                        CheckedTextView[] views = {settings.topCheck, settings.leftCheck, settings.rightCheck, settings.bottomCheck};
                        boolean otherActive = false;
                        for (CheckedTextView side : views) {
                            if (side != view) {
                                if (side.isActivated())
                                    otherActive = true;
                            }
                        }

                        // Example: with only top active, tapping top shows the toast and top stays
                        // on; with top and left active, the same tap turns top off.
                        if (!otherActive)
                            Toast.makeText(context, R.string.overlay_error_atleast_one, Toast.LENGTH_SHORT).show();
                        else {
                            checkedTextView.setActivated(!checkedTextView.isActivated());
                            listener.onSettingsChanged();
                        }
                    } else {
                        checkedTextView.setActivated(!checkedTextView.isActivated());
                        listener.onSettingsChanged();
                    }
                    // All four sides are written back after each tap, including a refused one, so
                    // the preferences match the views' activated state.
                    prefs.edit().overlayTop().put(settings.topCheck.isActivated()).apply();
                    prefs.edit().overlayBottom().put(settings.bottomCheck.isActivated()).apply();
                    prefs.edit().overlayLeft().put(settings.leftCheck.isActivated()).apply();
                    prefs.edit().overlayRight().put(settings.rightCheck.isActivated()).apply();
                }
            };

            settings.topCheck.setOnClickListener(flagClickListener);
            settings.leftCheck.setOnClickListener(flagClickListener);
            settings.rightCheck.setOnClickListener(flagClickListener);
            settings.bottomCheck.setOnClickListener(flagClickListener);

            // Sides are shown by their activated state, not the checked state; both the listener
            // and the preferences use that.
            settings.topCheck.setActivated(prefs.overlayTop().get());
            settings.leftCheck.setActivated(prefs.overlayLeft().get());
            settings.rightCheck.setActivated(prefs.overlayRight().get());
            settings.bottomCheck.setActivated(prefs.overlayBottom().get());

            // The panel's own subscribe button reports the same event as the footer's button.
            settings.subscribeButton3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onSubscribeRequested();
                }
            });


            // Tapping the reduce row flips its switch, which runs that switch's listener below.
            settings.reduceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    settings.reduceSwitch.toggle();
                }
            });


            // The row toggles the switch only while it is enabled, which the reduce switch
            // controls.
            settings.hideLauncherView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (settings.hideLauncherSwitch.isEnabled()) {
                        settings.hideLauncherSwitch.toggle();
                    }
                }
            });

            // Turning the reduce switch off dims the hide-launcher row to half opacity and
            // disables its switch, but leaves its stored value as it is.
            settings.reduceSwitch.setChecked(prefs.overlayFirstEnabled().get());
            settings.reduceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    prefs.edit().overlayFirstEnabled().put(isChecked).apply();
                    listener.onSettingsChanged();
                    if (settings.reduceSwitch.isChecked()) {
                        settings.hideLauncherLayout.setAlpha(1.0f);
                        settings.hideLauncherSwitch.setEnabled(true);
                    } else {
                        settings.hideLauncherLayout.setAlpha(0.5f);
                        settings.hideLauncherSwitch.setEnabled(false);
                    }
                }
            });
            settings.hideLauncherSwitch.setChecked(prefs.overlaySecondEnabled().get());
            // The hide-launcher choice is stored as overlaySecondEnabled and reported like the
            // other settings.
            settings.hideLauncherSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    prefs.edit().overlaySecondEnabled().put(isChecked).apply();
                    listener.onSettingsChanged();
                }
            });

            // The checked-change listener runs only on changes, so the dimmed or enabled state for
            // the stored value is applied here on every bind.
            if (settings.reduceSwitch.isChecked()) {
                settings.hideLauncherLayout.setAlpha(1.0f);
                settings.hideLauncherSwitch.setEnabled(true);
            } else {
                settings.hideLauncherLayout.setAlpha(0.5f);
                settings.hideLauncherSwitch.setEnabled(false);
            }

            // A new holder starts at full height; once collapsed the panel keeps the short one.
            if (!expanded)
                settings.settingsRoot.getLayoutParams().height = dropdownHeight;

            // once both heights are measured, collapse the settings panel a single time
            if (settingsHeight == 0) {
                // Heights are read in posted runnables so they run after layout has measured the
                // views; when both are posted, whichever runs last sees both values and performs
                // the dropdown click.
                settings.settingsRoot.post(new Runnable() {
                    @Override
                    public void run() {
                        // settingsHeight is taken while the panel is still at its inflated full
                        // height, so it holds the height that expanding returns to.
                        settingsHeight = settings.settingsRoot.getMeasuredHeight();
                        if (autoExpandPending && dropdownHeight != 0 && settingsHeight != 0) {
                            // performClick goes through the dropdown's own listener, which flips
                            // expanded to false and animates the panel down to dropdownHeight.
                            settings.dropdownLayout.performClick();
                            autoExpandPending = false;
                        }
                    }
                });
            }

            if (dropdownHeight == 0) {
                settings.dropdownLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        dropdownHeight = settings.dropdownLayout.getMeasuredHeight();
                        if (autoExpandPending && dropdownHeight != 0 && settingsHeight != 0) {
                            settings.dropdownLayout.performClick();
                            autoExpandPending = false;
                        }
                    }
                });
            }

            // App.premiumUnlocked is read at bind time, so a change shows only after the rows are
            // bound again.
            if (App.premiumUnlocked) {
                settings.subscriptionText.setText(R.string.overlays_subscribed);
                settings.subscribeButton3.setVisibility(View.GONE);
            } else {
                settings.subscriptionText.setText(R.string.overlays_subscription);
                settings.subscribeButton3.setVisibility(View.VISIBLE);
            }

        } else if (viewHolder instanceof SubscriptionHolder) {
            SubscriptionHolder holder = (SubscriptionHolder) viewHolder;

            holder.subscribeButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onSubscribeRequested();
                }
            });

            // Premium users see neither the footer's subscription text nor its button.
            if (App.premiumUnlocked) {
                holder.subscriptionText.setVisibility(View.GONE);
                holder.subscribeButton2.setVisibility(View.GONE);
            } else {
                holder.subscriptionText.setVisibility(View.VISIBLE);
                holder.subscribeButton2.setVisibility(View.VISIBLE);
            }

        } else {
            // Item rows are offset by the settings row, so row 1 shows items[0].
            final OverlayItem item = items[position - 1];
            final OverlayItemHolder itemHolder = (OverlayItemHolder) viewHolder;

            // The loader shows the placeholder until the preview arrives and applies the options
            // built in the constructor.
            imageLoader.displayImage(item.getPreviewLink(), itemHolder.preview, imageOptions);

            itemHolder.titleText.setText(item.getTitle());

            // A description is shown only when non-empty; visibility is set in both branches
            // because holders are recycled.
            if (item.getDescription().isEmpty())
                itemHolder.descriptionText.setVisibility(View.GONE);
            else {
                itemHolder.descriptionText.setText(item.getDescription());
                itemHolder.descriptionText.setVisibility(View.VISIBLE);
            }

            // Free items are labelled in the overlays color, and subscription items in the accent
            // color.
            if (item.isFree()) {
                itemHolder.freeText.setTextColor(ContextCompat.getColor(context, R.color.colorOverlays));
                itemHolder.freeText.setText(R.string.overlay_item_free);
            } else {
                itemHolder.freeText.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                itemHolder.freeText.setText(R.string.overlay_item_subscription);
            }

            // A downloaded item reads as in use when its id equals the selectedOverlay preference,
            // otherwise as downloaded; either way it gets the done icon, while items not
            // downloaded get the download icon on green.
            if (item.isDownloaded()) {
                if (prefs.selectedOverlay().get().equals(item.getId())) {
                    itemHolder.downloadedText.setText(R.string.overlay_inuse);
                } else {
                    itemHolder.downloadedText.setText(R.string.overlay_downloaded);
                }
                itemHolder.downloadedText.setTextColor(ContextCompat.getColor(context, R.color.colorOverlays));
                itemHolder.icon.setImageResource(R.drawable.ic_done_white);
                itemHolder.icon.setBackgroundResource(R.drawable.background_circle_overlay);
            } else {
                itemHolder.downloadedText.setText(R.string.overlay_clickdownload);
                itemHolder.downloadedText.setTextColor(ContextCompat.getColor(context, R.color.colorGreen));
                itemHolder.icon.setImageResource(R.drawable.ic_download);
                itemHolder.icon.setBackgroundResource(R.drawable.background_circle_green);
            }

            // A recycled row or one tapped before shows no mark of its own.
            itemHolder.selectedView.setVisibility(View.GONE);
            itemHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The mark is shown on the tapped holder only; marks on other visible rows
                    // clear when those rows are bound again.
                    itemHolder.selectedView.setVisibility(View.VISIBLE);
                    // Callers receive the index into items, not the row position.
                    listener.onOverlaySelected(position - 1);
                }
            });

            itemHolder.root.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    listener.onOverlayLongPressed(position - 1);

                    // Returning false leaves the long press unconsumed, so the framework can still
                    // deliver the normal click when the finger lifts.
                    return false;
                }
            });

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types are layout ids, so the holder is picked by comparing against them and the id
        // is inflated as it is.
        if (viewType == R.layout.adapter_overlays_top) {
            return new SettingsHolder(LayoutInflater.from(context).inflate(viewType, parent, false));
        }
        if (viewType == R.layout.adapter_overlays_bot) {
            return new SubscriptionHolder(LayoutInflater.from(context).inflate(viewType, parent, false));
        } else {
            return new OverlayItemHolder(LayoutInflater.from(context).inflate(viewType, parent, false));
        }
    }

    /**
     * Events from the list: subscribe taps from the panel or footer, item taps and long presses
     * with the items index, and any change to the overlay settings.
     */
    public interface OverlayListener {
        void onSubscribeRequested();

        void onOverlaySelected(int position);

        void onSettingsChanged();

        void onOverlayLongPressed(int position);
    }

    class BaseHolder extends RecyclerView.ViewHolder {

        public View root;
        /**
         * Every holder looks up the buttonSubscription view; the settings and footer holders also
         * keep it under their own names.
         */
        public View subscribeButton;

        public BaseHolder(View v) {
            super(v);

            this.root = v;
            subscribeButton = v.findViewById(R.id.buttonSubscription);
        }
    }

    class OverlayItemHolder extends BaseHolder {

        public ImageView preview;
        public ImageView icon;
        public TextView titleText;
        public TextView descriptionText;
        public TextView freeText;
        public TextView downloadedText;
        /**
         * Mark shown on a card after it is tapped.
         */
        public View selectedView;

        public OverlayItemHolder(View v) {
            super(v);

            preview = (ImageView) v.findViewById(R.id.imageView);
            icon = (ImageView) v.findViewById(R.id.imageViewIcon);

            selectedView = v.findViewById(R.id.selectedImage);

            downloadedText = (TextView) v.findViewById(R.id.textViewDownloaded);
            descriptionText = (TextView) v.findViewById(R.id.textViewDesc);
            titleText = (TextView) v.findViewById(R.id.textViewTitle);
            freeText = (TextView) v.findViewById(R.id.textViewFree);

        }
    }

    class SubscriptionHolder extends BaseHolder {

        public View subscribeButton2;
        public View subscriptionText;

        public SubscriptionHolder(View v) {
            super(v);

            subscriptionText = v.findViewById(R.id.subscriptionText);

            subscribeButton2 = v.findViewById(R.id.buttonSubscription);

        }
    }

    class SettingsHolder extends BaseHolder {

        /**
         * The view whose layout height the dropdown animation changes.
         */
        public View settingsRoot;

        public View buttonsLayout;

        public View arrowView;

        /**
         * The bar whose taps open and close the panel, and whose height is the collapsed height.
         */
        public View dropdownLayout;

        public View reduceView;

        public View hideLauncherView;
        public View hideLauncherLayout;

        public SwitchCompat reduceSwitch;
        public SwitchCompat hideLauncherSwitch;

        public CheckedTextView topCheck;
        public CheckedTextView leftCheck;
        public CheckedTextView rightCheck;
        public CheckedTextView bottomCheck;

        public View subscribeButton3;
        public TextView subscriptionText;

        public SettingsHolder(View v) {
            super(v);

            settingsRoot = v.findViewById(R.id.settingsRoot);
            buttonsLayout = v.findViewById(R.id.layoutButtons1);
            arrowView = v.findViewById(R.id.imageViewArrow);
            dropdownLayout = v.findViewById(R.id.layoutDropdown);
            subscriptionText = (TextView) v.findViewById(R.id.subscriptionText);
            subscribeButton3 = v.findViewById(R.id.buttonSubscription);
            reduceView = v.findViewById(R.id.viewReduce);
            hideLauncherLayout = v.findViewById(R.id.layoutHideLauncher);
            hideLauncherView = v.findViewById(R.id.viewHideLauncher);
            topCheck = (CheckedTextView) v.findViewById(R.id.checkBoxTop);
            leftCheck = (CheckedTextView) v.findViewById(R.id.checkBoxLeft);
            rightCheck = (CheckedTextView) v.findViewById(R.id.checkBoxRight);
            bottomCheck = (CheckedTextView) v.findViewById(R.id.checkBoxBottom);
            reduceSwitch = (SwitchCompat) v.findViewById(R.id.switchReduce);
            hideLauncherSwitch = (SwitchCompat) v.findViewById(R.id.switchHideLauncher);


        }
    }


}
