package pl.torrotec.navbarapps.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.audio.VisualizerAction;
import pl.torrotec.navbarapps.controller.NavBarController;
import pl.torrotec.navbarapps.settings.BatteryActivity;
import pl.torrotec.navbarapps.settings.KeyboardColorActivity;
import pl.torrotec.navbarapps.utils.AppColorManager;
import pl.torrotec.navbarapps.utils.NavbarUtils;
import pl.torrotec.navbarapps.utils.Preferences;
import pl.torrotec.navbarapps.view.EmojiView;
import pl.torrotec.navbarapps.view.VisualizerView;

/**
 * Lays one window over the navigation bar and keeps it while running. The window holds the
 * colour, the image, the emoji row, the music bars and the battery bar; the controller paints the
 * colour, and the feature cards turn the decorations on and off.
 */
@EService
public class ColoringNavigationBarService extends Service implements NavBarController.ColorListener {
    /**
     * True only after a complete onCreate; onDestroy sets it false first.
     */
    public static boolean isRunning = false;
    /**
     * Whether the bar is shown; the quick-settings tile flips it.
     */
    public static boolean visible = true;

    @Pref
    Preferences prefs;
    @Bean
    NavBarController controller;

    WindowManager windowManager;
    WindowManager.LayoutParams params;
    View root;
    View colorView;
    ImageView imageView;
    EmojiView emojiView;
    VisualizerView visualizerView;
    BatteryView batteryView;
    VisualizerAction visualizerAction;

    /**
     * The real colour of the bar; a preview from the colour picker covers it while active.
     */
    int currentColor = Color.TRANSPARENT;
    /** whether the bar shows the static colour */
    boolean staticShown = false;
    boolean previewActive = false;
    int previewColor = Color.TRANSPARENT;
    /**
     * Set while the controller hides the bar (settings dialog, package installer).
     */
    boolean hiddenByController = false;
    boolean imageShown = false;

    int keyboardColor;
    boolean keyboardColorEnabled;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY: after the system kills the service it is recreated with a null intent,
        // which does no harm because the intent is not read.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Without overlay permission no window can be added: nothing is set up and isRunning
        // stays false. onDestroy has to survive that state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                return;
            }
        }
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Inflated without a parent; addView makes the window its parent.
        root = LayoutInflater.from(this).inflate(R.layout.service_navbar, null);
        colorView = root.findViewById(R.id.navbarColorView);
        imageView = (ImageView) root.findViewById(R.id.navbarImageView);
        emojiView = (EmojiView) root.findViewById(R.id.navbarEmojiView);
        visualizerView = (VisualizerView) root.findViewById(R.id.navbarVisualizerView);
        batteryView = (BatteryView) root.findViewById(R.id.navbarBatteryView);

        // NOT_TOUCHABLE passes touches through to the real bar's buttons, NOT_FOCUSABLE leaves key
        // input to the app below, LAYOUT_NO_LIMITS lets the window reach past the screen area onto
        // the bar, and TRANSLUCENT keeps alpha.
        params = new WindowManager.LayoutParams(NavbarUtils.getOverlayWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // params must be filled before addView, which places the window from them.
        applyLayout();
        windowManager.addView(root, params);

        // The keyboard colour and features are read after the window exists, because loadFeatures
        // paints into its views.
        readKeyboardColor();
        loadFeatures();
        updateVisibility();

        // Listeners and receivers come only after the views exist, since every callback touches
        // them.
        controller.addListener(this);

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        // These action strings must match what each sender broadcasts, or the broadcast never
        // arrives.
        lbm.registerReceiver(temporaryColorReceiver, new IntentFilter("BROADCAST_TEMPORARY_COLOR_CHANGE"));
        lbm.registerReceiver(tileReceiver, new IntentFilter(TileShowService.ACTION_TILE_BROADCAST));
        lbm.registerReceiver(featureReceiver, new IntentFilter("onFeatureChange"));
        lbm.registerReceiver(keyboardReceiver, new IntentFilter(KeyboardColorActivity.REFRESH_ACTION));
        lbm.registerReceiver(batteryRefreshReceiver, new IntentFilter(BatteryActivity.batteryRefreshAction));
        // ACTION_BATTERY_CHANGED is sticky: the returned intent gives the level at once.
        Intent battery = registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Null when no battery broadcast has been sent yet; the bar then shows 0 until the first
        // one.
        if (battery != null)
            batteryReceiver.onReceive(this, battery);
        // A system broadcast, so it is registered on the service itself rather than through
        // LocalBroadcastManager.
        registerReceiver(configurationReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));

        isRunning = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        // onCreate set nothing up without overlay permission
        if (root == null)
            return;
        // The window goes first; each receiver is then unregistered exactly as it was registered.
        windowManager.removeView(root);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(temporaryColorReceiver);
        lbm.unregisterReceiver(tileReceiver);
        lbm.unregisterReceiver(featureReceiver);
        lbm.unregisterReceiver(keyboardReceiver);
        lbm.unregisterReceiver(batteryRefreshReceiver);
        unregisterReceiver(batteryReceiver);
        unregisterReceiver(configurationReceiver);
        if (visualizerAction != null) {
            visualizerAction.destroy();
            visualizerAction = null;
        }
    }

    /**
     * Portrait, or any tablet: the bar lies along the bottom. A phone in landscape has it at the
     * side (the left one at 270 from Android 7.1). With BOTTOM gravity y counts up from the bottom
     * edge, so a negative y pushes the window down over the bar; with side gravity x does the same.
     */
    void applyLayout() {
        // With size 144 on a phone in portrait, the window is 144 tall with y -144, laid over the
        // bar.
        int size = NavbarUtils.getNavigationBarHeight(getResources());
        if (NavbarUtils.isPhoneOrPortrait(this)) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = size;
            params.gravity = Gravity.BOTTOM;
            params.x = 0;
            params.y = -size;
        } else {
            int rotation = windowManager.getDefaultDisplay().getRotation();
            params.width = size;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Rotation 270 before Android 7.1 still places the bar on the right.
            params.gravity = (rotation == Surface.ROTATION_270 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                    ? Gravity.LEFT : Gravity.RIGHT;
            params.x = -size;
            params.y = 0;
        }
    }

    /**
     * Re-reads the feature prefs and turns each decoration on or off; in static mode the stored
     * static colour becomes the bar's colour. Back in active-app mode the bar takes the colour of
     * the app in front: this one, whose main screen holds the colour cards.
     */
    void loadFeatures() {
        if (prefs.staticColorEnabled().get())
            currentColor = prefs.staticColor().get();
        else if (staticShown)
            currentColor = new AppColorManager(this, prefs).getColorForApp(getPackageName());
        staticShown = prefs.staticColorEnabled().get();

        // Before paint, which reads imageShown.
        loadImage();

        if (prefs.emoji().get()) {
            emojiView.setEmojiPreferencesData(NavbarUtils.loadEmojiPreferences(this, prefs));
            emojiView.setVisibility(View.VISIBLE);
        } else {
            emojiView.setVisibility(View.GONE);
        }

        if (prefs.musicWidget().get()) {
            // VisualizerAction shows the view while sound plays and hides it in silence.
            if (visualizerAction == null) {
                visualizerView.setVisibility(View.VISIBLE);
                visualizerAction = new VisualizerAction(this, visualizerView, prefs);
            }
        } else {
            if (visualizerAction != null) {
                visualizerAction.destroy();
                visualizerAction = null;
            }
            visualizerView.setVisibility(View.GONE);
        }

        batteryView.setVisibility(prefs.batteryPercentage().get() ? View.VISIBLE : View.GONE);
        batteryView.invalidate();

        // Last, so the colour and image visibility reflect everything loaded above.
        paint();
    }

    /**
     * navbarImagePath names a built-in image, else a saved file under
     * NavbarUtils.getNavigationBarFile.
     */
    void loadImage() {
        // Cleared first so that a failed load leaves no old image on the bar.
        imageShown = false;
        imageView.setImageDrawable(null);
        String path = prefs.navbarImagePath().get();
        if (prefs.image().get() && path != null && !path.isEmpty()) {
            int resource = NavbarUtils.getNavbarImageResource(path, NavbarUtils.isPhoneOrPortrait(this));
            // 0 means the path names no built-in image, so it is taken as a saved file.
            if (resource != 0) {
                imageView.setImageResource(resource);
                imageShown = true;
            } else {
                File file = NavbarUtils.getNavigationBarFile(this, path);
                // decodeFile gives null for a file it cannot decode; then no image is shown.
                Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    imageShown = true;
                }
            }
        }
    }

    /**
     * Shows the preview colour while the colour picker is open, else the real colour. With
     * hideWhenTransparent the image hides while the colour is fully transparent.
     */
    void paint() {
        int color = previewActive ? previewColor : currentColor;
        colorView.setBackgroundColor(color);
        // Only the alpha counts: any RGB with alpha 0 hides the image.
        boolean hideImage = prefs.hideWhenTransparent().get() && Color.alpha(color) == 0;
        imageView.setVisibility(imageShown && !hideImage ? View.VISIBLE : View.GONE);
    }

    void updateVisibility() {
        // Either the tile or the controller alone hides the bar; it shows only when both allow it.
        root.setVisibility(visible && !hiddenByController ? View.VISIBLE : View.GONE);
    }

    void readKeyboardColor() {
        keyboardColor = prefs.keyboardColor().get();
        keyboardColorEnabled = prefs.keyboardColorEnabled().get();
    }

    @Override
    public void onColorChanged(int color) {
        // The real colour is kept even during a preview, so ending the preview shows the newest
        // one.
        currentColor = color;
        visualizerView.setColor(color);
        paint();
    }

    /**
     * The controller passes true for the windows the bar must not cover (settings dialog, package
     * installer) and false for every other app.
     */
    @Override
    public void onVisibilityChanged(boolean hide) {
        hiddenByController = hide;
        updateVisibility();
    }

    /**
     * From ColorPickerActivity: ACTIVE true previews COLOR (an intent without COLOR keeps the last
     * preview), ACTIVE false restores the real colour.
     */
    BroadcastReceiver temporaryColorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without ACTIVE counts as false and ends the preview.
            previewActive = intent.getBooleanExtra("ACTIVE", false);
            if (previewActive)
                previewColor = intent.getIntExtra("COLOR", previewColor);
            paint();
        }
    };

    /**
     * The tile sends the state it wants; an intent without the extra shows the bar.
     */
    BroadcastReceiver tileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Static, so the tile's choice carries over to a new instance of the service in the
            // same process.
            visible = intent.getBooleanExtra("visible", true);
            updateVisibility();
        }
    };

    BroadcastReceiver featureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadFeatures();
        }
    };

    BroadcastReceiver keyboardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the stored values change; nothing is repainted here.
            readKeyboardColor();
        }
    };

    BroadcastReceiver batteryRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The view re-reads its prefs on every draw, so redrawing is enough.
            batteryView.invalidate();
        }
    };

    BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Guards against missing extras (-1) and a zero scale. Level 45 of scale 50 gives 90;
            // integer division truncates, so 2 of 3 gives 66.
            if (level >= 0 && scale > 0)
                batteryView.setPercent(level * 100 / scale);
        }
    };

    /**
     * On rotation the window moves to where the bar now is, the image takes its portrait or
     * landscape form and the emoji row its direction.
     */
    BroadcastReceiver configurationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            applyLayout();
            // The new params take effect only through updateViewLayout.
            windowManager.updateViewLayout(root, params);
            loadImage();
            emojiView.updateOrientation();
            paint();
        }
    };

    /**
     * The battery bar, drawn from the prefs BatteryActivity writes, re-read on each draw:
     * batteryStyle 0 is a bar along the navigation bar whose length is the charge; its thickness
     * goes from batteryLeftSize dp at the left end to batteryRightSize dp at the right end, and
     * batteryGravity says where it grows from (0 left, 1 centre, 2 right). batteryStyle 1 is a
     * circle round the middle of the bar (the home button) whose arc is the charge, starting at
     * batteryAngle degrees from the top; batteryCircleStyle 0 draws its outline, 1 fills it.
     * batteryColor paints both; batteryLevel moves them up and batteryOffset right, in dp.
     */
    public static class BatteryView extends View {
        final Preferences prefs;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path();
        final RectF oval = new RectF();
        int percent = 0;

        public BatteryView(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Its own prefs, read on every draw instead of copied once.
            prefs = new Preferences(context);
        }

        public void setPercent(int percent) {
            this.percent = percent;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float dp = getResources().getDisplayMetrics().density;
            int width = getWidth();
            int height = getHeight();
            // A view wider than it is tall lies along the bottom; otherwise it is a side bar.
            boolean horizontal = width >= height;
            // length runs along the navigation bar, cross across it
            float length = horizontal ? width : height;
            float cross = horizontal ? height : width;

            canvas.save();
            if (!horizontal) {
                // a side bar: length runs bottom to top, cross from the left edge to the right
                canvas.translate(0, height);
                canvas.rotate(-90);
            }
            canvas.translate(prefs.batteryOffset().get() * dp, -prefs.batteryLevel().get() * dp);
            paint.setColor(prefs.batteryColor().get());

            if (prefs.batteryStyle().get() == 0) {
                // length 1080 at 50 percent fills 540; gravity 1 starts at 270 and ends at 810.
                float filled = length * percent / 100f;
                float start;
                switch (prefs.batteryGravity().get()) {
                    case 1:
                        start = (length - filled) / 2f;
                        break;
                    case 2:
                        start = length - filled;
                        break;
                    default:
                        start = 0;
                        break;
                }
                float end = start + filled;
                float left = prefs.batteryLeftSize().get() * dp;
                float right = prefs.batteryRightSize().get() * dp;
                path.reset();
                // Thickness grows linearly over the whole length, not just the filled part: left 2
                // dp and right 6 dp give 4 dp at the middle. The bar is drawn inward from the edge
                // at cross.
                path.moveTo(start, cross - (left + (right - left) * start / length));
                path.lineTo(end, cross - (left + (right - left) * end / length));
                path.lineTo(end, cross);
                path.lineTo(start, cross);
                path.close();
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(path, paint);
            } else {
                boolean fill = prefs.batteryCircleStyle().get() == 1;
                float stroke = getResources().getDimension(R.dimen.battery_circle_stroke);
                // 0.4 of the bar's thickness: cross 144 gives radius 57.6. An outline is pulled in
                // by half its stroke so the stroke stays within that radius.
                float radius = cross * 0.4f - (fill ? 0 : stroke / 2f);
                oval.set(length / 2f - radius, cross / 2f - radius, length / 2f + radius, cross / 2f + radius);
                paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
                paint.setStrokeWidth(stroke);
                // drawArc starts at 3 o'clock, so -90 makes batteryAngle count from the top. The
                // sweep is 3.6 degrees per percent; with fill, useCenter draws a pie slice.
                canvas.drawArc(oval, prefs.batteryAngle().get() - 90, 360f * percent / 100f, fill, paint);
            }
            canvas.restore();
        }
    }
}
