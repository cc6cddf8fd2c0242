/*
 * Draws up to four image overlays along the screen edges as untouchable system windows, from an
 * overlay set chosen in preferences and described by a JSON file. loadOverlays reads that file and
 * decodes one bitmap per side. It then has applyRotation build window params for the current
 * display rotation, adds each view to the WindowManager once, and applies the per-side visibility
 * prefs. Configuration changes rebuild the params and update the added windows in place, while
 * local broadcasts for settings, the tile and overlay selection re-run visibility, the enable
 * animation or the whole load. The views, params, bitmaps and added flags are shared state that
 * each layout pass rewrites, and none of it is set up unless onCreate passes the overlay
 * permission check.
 */
package pl.torrotec.navbarapps.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.controller.NavBarController;
import pl.torrotec.navbarapps.model.OverlayItem;
import pl.torrotec.navbarapps.utils.NavbarUtils;
import pl.torrotec.navbarapps.utils.OnToggleListener;
import pl.torrotec.navbarapps.utils.Preferences;
import pl.torrotec.navbarapps.view.OverlayImageView;

@EService
public class OverlaysService extends Service implements NavBarController.ColorListener, OnToggleListener {
    @Pref
    Preferences prefs;

    /**
     * Local broadcast actions this service listens for: the first makes it re-read the enable and
     * visibility prefs, the second makes it reload the selected overlay set.
     */
    public static final String ACTION_SETTINGS_CHANGED = "BROADCAST_SETTINGS_CHANGED_OVERLAY";
    public static final String ACTION_SELECTED_OVERLAY = "BROADCAST_SELECTED_OVERLAY";
    /**
     * Display rotation as a Surface.ROTATION_* value, set in onCreate and on each configuration
     * change; applyRotation and layoutTopRight both switch on it.
     */
    int rotation;
    /**
     * Cached copies of the two enable prefs; settingsReceiver compares the prefs against them so
     * it acts only on a change, and onEnabledChanged reads them.
     */
    boolean firstEnabled;
    boolean secondEnabled;

    /**
     * Static flag set true at the end of a successful onCreate and false in onDestroy; it stays
     * false when onCreate returns early for lack of the overlay permission.
     */
    public static boolean running = false;
    WindowManager windowManager;
    /**
     * One window per screen edge; in landscape each view shows a different side's image, rotated,
     * as layoutTopRight maps them.
     */
    OverlayImageView topView;
    OverlayImageView rightView;
    OverlayImageView bottomView;
    OverlayImageView leftView;
    /**
     * Rebuilt from scratch on each layout pass and set to null for a side with no image, which
     * also keeps that view from being added or updated.
     */
    WindowManager.LayoutParams topParams;
    WindowManager.LayoutParams rightParams;
    WindowManager.LayoutParams bottomParams;
    WindowManager.LayoutParams leftParams;
    /**
     * Bitmaps as decoded from the overlay set, never rotated in place; landscape passes derive
     * rotated copies from them each time.
     */
    Bitmap topBitmap;
    Bitmap bottomBitmap;
    Bitmap leftBitmap;
    Bitmap rightBitmap;
    @Bean
    NavBarController controller;
    /**
     * Full physical display size, system bar areas included, refreshed by applyRotation before
     * each layout.
     */
    Point screenSize = new Point();
    /**
     * Set true once the matching view has been added to the WindowManager and never set back in
     * this class, so each view is added at most once; these flags guard every updateViewLayout and
     * setVisibility call.
     */
    boolean topAdded = false;
    boolean bottomAdded = false;
    boolean leftAdded = false;
    boolean rightAdded = false;
    OverlayItem overlayItem = null;
    Gson gson = new Gson();

    /**
     * Returns the free side of a window whose other side is fixed to constDimension, keeping the
     * bitmap's aspect ratio. With verticalConst the height is fixed and the width returned: a
     * 40x1600 bitmap at height 1920 gives 1920*40/1600 = 48. Otherwise the width is fixed and the
     * height returned: a 1080x60 bitmap at width 1080 gives 60. The cast truncates toward zero.
     */
    int scaleDimension(Bitmap bmp, int constDimension, boolean verticalConst) {
        float scale;
        if (verticalConst) {
            scale = (float) bmp.getWidth() / (float) bmp.getHeight();
        } else {
            scale = (float) bmp.getHeight() / (float) bmp.getWidth();
        }
        return (int) (constDimension * scale);
    }

    /**
     * Loads the overlay set named by the selectedOverlay pref and puts it on screen. A null name,
     * a missing JSON file, or JSON that yields no OverlayItem clears all four images and hides the
     * views instead. It relies on windowManager and the four views created in onCreate.
     */
    void loadOverlays() {
        String overlay = prefs.selectedOverlay().get();
        if (overlay == null) {
            clearOverlays();
            return;
        }
        // The JSON file is the overlay name plus .json, and the image names inside it are resolved
        // through the same helper below.
        File jsonFile = NavbarUtils.getOverlayFile(this, overlay + ".json");
        if (!jsonFile.exists()) {
            clearOverlays();
            return;
        }
        StringBuilder text = new StringBuilder();
        // A read error is only logged, so parsing then runs on whatever text was read before it,
        // possibly none.
        try {
            BufferedReader br = new BufferedReader(new FileReader(jsonFile));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reset first so that a parse exception leaves it null and takes the clear path below
        // instead of keeping the previous set.
        overlayItem = null;
        try {
            overlayItem = gson.fromJson(text.toString(), OverlayItem.class);

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (overlayItem == null) {
            clearOverlays();
            return;
        }

        // A side missing from the JSON gets a null bitmap, so the layout pass hides its view and
        // drops its image and params: the visibility prefs may show the view again, and old params
        // would be moved once more on each pass. BitmapFactory.decodeFile also returns null for an
        // image it cannot decode.
        if (overlayItem.getOverlayTop() != null) {
            File topFile = NavbarUtils.getOverlayFile(this, overlayItem.getOverlayTop().getImage());
            topBitmap = BitmapFactory.decodeFile(topFile.getAbsolutePath());
        } else {
            topBitmap = null;
        }
        if (overlayItem.getOverlayRight() != null) {
            File rightFile = NavbarUtils.getOverlayFile(this, overlayItem.getOverlayRight().getImage());
            rightBitmap = BitmapFactory.decodeFile(rightFile.getAbsolutePath());
        } else {
            rightBitmap = null;
        }
        if (overlayItem.getOverlayBottom() != null) {
            File bottomFile = NavbarUtils.getOverlayFile(this, overlayItem.getOverlayBottom().getImage());
            bottomBitmap = BitmapFactory.decodeFile(bottomFile.getAbsolutePath());
        } else {
            bottomBitmap = null;
        }
        if (overlayItem.getOverlayLeft() != null) {
            File leftFile = NavbarUtils.getOverlayFile(this, overlayItem.getOverlayLeft().getImage());
            leftBitmap = BitmapFactory.decodeFile(leftFile.getAbsolutePath());
        } else {
            leftBitmap = null;
        }

        // Params are built here before any view is added, because addView needs them; on this
        // first pass the layout methods skip updateViewLayout since the added flags are still
        // false.
        applyRotation();
        // A side whose params are null, because it has no image, is not added now; a later load
        // that supplies its image adds it then.
        if (!rightAdded && rightView != null && rightParams != null) {
            windowManager.addView(rightView, rightParams);
            rightAdded = true;
        }
        if (!leftAdded && leftView != null && leftParams != null) {
            windowManager.addView(leftView, leftParams);
            leftAdded = true;
        }
        if (!topAdded && topView != null && topParams != null) {
            windowManager.addView(topView, topParams);
            topAdded = true;
        }
        if (!bottomAdded && bottomView != null && bottomParams != null) {
            windowManager.addView(bottomView, bottomParams);
            bottomAdded = true;
        }
        // applyRotation already applied the prefs, but only to views added before this pass; this
        // call covers the views just added.
        updateVisibility();

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound: returning null refuses any bind request.
        return null;
    }

    BroadcastReceiver featureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if (!intent.hasExtra("title")) return;
            if (!intent.hasExtra("turned")) return;
            String title = intent.getStringExtra("title");
            boolean turned = intent.getBooleanExtra("turned", false);
            if (title == null) return;
            if (title.equalsIgnoreCase(getString(R.string.overlays))) {

            }
        }
    };

    @Override
    public void onColorChanged(int color) {

    }

    /**
     * Acts only while the first enable pref is on; if the second is also on, the views animate
     * with false whatever value was passed.
     */
    @Override
    public void onEnabledChanged(boolean enabled) {
        if (firstEnabled) {
            if (secondEnabled) {
                enabled = false;
            }
            setEnabledAll(enabled);
        }
    }

    /**
     * The controller passes true for the windows the overlays must not cover (settings dialog,
     * package installer) and false for every other app.
     */
    @Override
    public void onVisibilityChanged(boolean hide) {
        if (hide) {
            hideOverlays();
        } else {
            showOverlays();
        }
    }

    /**
     * Mapped the opposite way round from onVisibilityChanged: true hides all four overlays, false
     * restores them from the visibility prefs.
     */
    @Override
    public void onVisibleChanged(boolean visible) {
        if (visible) {
            hideOverlays();
        } else {
            showOverlays();
        }
    }

    /**
     * Tile toggles arrive with a visible extra; a missing extra counts as true and shows the
     * overlays.
     */
    BroadcastReceiver tileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean visible = intent.getBooleanExtra("visible", true);
            if (visible) showOverlays();
            else hideOverlays();
        }
    };

    /**
     * Re-reads both enable prefs, animates the views only when one differs from its cached value,
     * then reapplies the per-side visibility prefs. Both branches pass the negated first flag, so
     * a change to the second flag alone replays the current first-flag state.
     */
    BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (prefs.overlayFirstEnabled().get() != firstEnabled) {
                firstEnabled = prefs.overlayFirstEnabled().get();
                setEnabledAll(!firstEnabled);
            }
            if (prefs.overlaySecondEnabled().get() != secondEnabled) {
                secondEnabled = prefs.overlaySecondEnabled().get();
                setEnabledAll(!firstEnabled);

            }
            updateVisibility();
        }
    };
    /**
     * Each selection broadcast reloads from disk and replaces the bitmaps and params; views
     * already added stay in the WindowManager and are updated in place.
     */
    BroadcastReceiver selectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadOverlays();
        }
    };
    /**
     * Registered for the system configuration-changed broadcast, which also arrives for changes
     * other than rotation; each one re-reads the rotation and redoes the layout.
     */
    public BroadcastReceiver rotationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            rotation = windowManager.getDefaultDisplay().getRotation();
            applyRotation();
        }
    };

    /**
     * Refreshes screenSize, then picks the layout: 0 and 180 keep each image on its own edge,
     * while 90 and 270 share the landscape layout that rotates the images. The layout methods set
     * every side with an image VISIBLE, so updateVisibility runs afterwards to reapply the
     * per-side prefs.
     */
    void applyRotation() {
        windowManager.getDefaultDisplay().getRealSize(screenSize);
        switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                layoutBottomLeft();
                break;
            case Surface.ROTATION_270:
                Log.d("ROTATION", "270");
                // falls through to the shared landscape layout
            case Surface.ROTATION_90:
                Log.d("ROTATION", "90");
                layoutTopRight();
                break;
            default:
                break;
        }
        updateVisibility();

    }

    /**
     * Passes the same flag to each view's animateToSide; the views are null until onCreate passes
     * the permission check, hence the checks.
     */
    void setEnabledAll(boolean enabled) {
        if (topView != null) {
            topView.animateToSide(enabled);
        }
        if (bottomView != null) {
            bottomView.animateToSide(enabled);
        }
        if (leftView != null) {
            leftView.animateToSide(enabled);
        }
        if (rightView != null) {
            rightView.animateToSide(enabled);
        }

    }

    /**
     * Shows or hides each added view from its own visibility pref; views not yet added are skipped
     * because they have no window to change.
     */
    void updateVisibility() {
        if (topAdded && topView != null) {
            topView.setVisibility(prefs.overlayTop().get() ? View.VISIBLE : View.GONE);
        }
        if (bottomAdded && bottomView != null) {
            bottomView.setVisibility(prefs.overlayBottom().get() ? View.VISIBLE : View.GONE);
        }
        if (leftAdded && leftView != null) {
            leftView.setVisibility(prefs.overlayLeft().get() ? View.VISIBLE : View.GONE);
        }
        if (rightAdded && rightView != null) {
            rightView.setVisibility(prefs.overlayRight().get() ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Reapplies the prefs rather than forcing all four visible, so sides switched off stay hidden.
     */
    @UiThread
    void showOverlays() {
        updateVisibility();
    }

    @UiThread
    void hideOverlays() {
        if (topAdded && topView != null) {
            topView.setVisibility(View.GONE);
        }
        if (bottomAdded && bottomView != null) {
            bottomView.setVisibility(View.GONE);
        }
        if (leftAdded && leftView != null) {
            leftView.setVisibility(View.GONE);
        }
        if (rightAdded && rightView != null) {
            rightView.setVisibility(View.GONE);
        }
    }

    /**
     * Drops all four bitmaps and images and hides the views, but keeps the params and added flags,
     * so the windows stay in the WindowManager and a later load updates them in place.
     */
    void clearOverlays() {
        leftBitmap = null;
        bottomBitmap = null;
        rightBitmap = null;
        topBitmap = null;
        if (topView != null) topView.setImageResource(0);
        if (bottomView != null) bottomView.setImageResource(0);
        if (leftView != null) leftView.setImageResource(0);
        if (rightView != null) rightView.setImageResource(0);
        hideOverlays();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                return;
            }
        }
        controller.addListener(this);
        controller.setListener(this);

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation must be known before loadOverlays, whose layout pass switches on it.
        rotation = windowManager.getDefaultDisplay().getRotation();
        windowManager.getDefaultDisplay().getRealSize(screenSize);
        firstEnabled = prefs.overlayFirstEnabled().get();
        secondEnabled = prefs.overlaySecondEnabled().get();
        // The views must exist before loadOverlays, because the layout passes call into them
        // without null checks.
        topView = new OverlayImageView(this);
        rightView = new OverlayImageView(this);
        bottomView = new OverlayImageView(this);
        leftView = new OverlayImageView(this);
        topView.setSide("top");
        rightView.setSide("right");
        bottomView.setSide("bottom");
        leftView.setSide("left");
        // This receiver goes through the Context because configuration changes are a system
        // broadcast; the others use LocalBroadcastManager and so hear only this app's own
        // broadcasts.
        registerReceiver(rotationReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
        loadOverlays();
        LocalBroadcastManager.getInstance(this).registerReceiver(tileReceiver, new IntentFilter(TileShowService.ACTION_TILE_BROADCAST));
        LocalBroadcastManager.getInstance(this).registerReceiver(featureReceiver, new IntentFilter("onFeatureChange"));
        LocalBroadcastManager.getInstance(this).registerReceiver(settingsReceiver, new IntentFilter(ACTION_SETTINGS_CHANGED));
        LocalBroadcastManager.getInstance(this).registerReceiver(selectedReceiver, new IntentFilter(ACTION_SELECTED_OVERLAY));


        // Set last, so it reads true only once the views and receivers are in place.
        running = true;

    }

    /**
     * Portrait layout with each image on its own edge. Top and bottom span the full width with a
     * height from the image ratio; left and right span the screen height plus the status bar with
     * a width from the ratio. On a 1080x1920 screen a 1080x60 bottom image gives a 1080x60 window.
     */
    void layoutBottomLeft() {
        if (topBitmap != null) {
            int width = screenSize.x;
            int height = scaleDimension(topBitmap, screenSize.x, false);
            int windowType = NavbarUtils.getOverlayWindowType();
            // Not touchable and not focusable, so touches and keys reach the apps below;
            // LAYOUT_NO_LIMITS lets the negative offsets below push the window past the screen
            // edges, and TRANSLUCENT keeps the image's alpha.
            topParams = new WindowManager.LayoutParams(width, height, windowType, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
            topParams.gravity = Gravity.TOP;
            topView.setImageBitmap(topBitmap);
            topView.setVisibility(View.VISIBLE);
        } else {
            topView.setImageDrawable(null);
            topParams = null;
            topView.setVisibility(View.GONE);
        }
        if (rightBitmap != null) {
            int width = scaleDimension(rightBitmap, screenSize.y, true);
            int height = screenSize.y + NavbarUtils.getStatusBarHeight(getResources());
            int windowType = NavbarUtils.getOverlayWindowType();
            rightParams = new WindowManager.LayoutParams(width, height, windowType, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
            rightParams.gravity = Gravity.RIGHT;
            // A positive y moves this window down by the status bar height.
            rightParams.y += NavbarUtils.getStatusBarHeight(getResources());
            rightView.setImageBitmap(rightBitmap);
            rightView.setVisibility(View.VISIBLE);
        } else {
            rightView.setImageDrawable(null);
            rightParams = null;
            rightView.setVisibility(View.GONE);
        }
        if (bottomBitmap != null) {
            int width = screenSize.x;
            int height = scaleDimension(bottomBitmap, screenSize.x, false);
            int windowType = NavbarUtils.getOverlayWindowType();
            bottomParams = new WindowManager.LayoutParams(width, height, windowType, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
            bottomParams.gravity = Gravity.BOTTOM;
            bottomView.setImageBitmap(bottomBitmap);
            bottomView.setVisibility(View.VISIBLE);
        } else {
            bottomView.setImageDrawable(null);
            bottomParams = null;
            bottomView.setVisibility(View.GONE);
        }
        if (leftBitmap != null) {
            int width = scaleDimension(leftBitmap, screenSize.y + NavbarUtils.getStatusBarHeight(getResources()), true);
            int height = screenSize.y + NavbarUtils.getStatusBarHeight(getResources());
            int windowType = NavbarUtils.getOverlayWindowType();
            leftParams = new WindowManager.LayoutParams(width, height, windowType, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
            leftParams.gravity = Gravity.LEFT;
            leftView.setImageBitmap(leftBitmap);
            leftView.setVisibility(View.VISIBLE);
        } else {
            leftView.setImageDrawable(null);
            leftParams = null;
            leftView.setVisibility(View.GONE);
        }
        // With TOP gravity a negative y lifts the window into the status bar area, and with BOTTOM
        // gravity a negative y lowers it into the navigation bar area. The params are new on each
        // pass, so each shift applies only once.
        if (topParams != null) {
            topParams.y -= NavbarUtils.getStatusBarHeight(getResources());
        }
        if (bottomParams != null) {
            bottomParams.y -= NavbarUtils.getNavigationBarHeight(getResources());
        }
        // Only views already in the WindowManager are updated here; on the first pass loadOverlays
        // adds them afterwards with these params.
        if (rightAdded && rightView != null && rightParams != null) {
            windowManager.updateViewLayout(rightView, rightParams);
        }
        if (leftAdded && leftView != null && leftParams != null) {
            windowManager.updateViewLayout(leftView, leftParams);
        }
        if (topAdded && topView != null && topParams != null) {
            windowManager.updateViewLayout(topView, topParams);
        }
        if (bottomAdded && bottomView != null && bottomParams != null) {
            windowManager.updateViewLayout(bottomView, bottomParams);
        }
        Log.d("rotationov","setWindowManagerParamsBottomLeft");

    }

    /**
     * Landscape layout: each image is rotated 270 degrees and moved one edge round, right to top,
     * left to bottom, top to left and bottom to right. Sizes come from the rotated bitmap, so a
     * 40x1600 right image becomes 1600x40 and, on a 1920x1080 screen, gives a 1920x48 top window.
     */
    void layoutTopRight() {
        // Decides whether the navigation and status bar offsets below apply.
        boolean nonTablet = NavbarUtils.isPhoneOrPortrait(this);
        if (rightBitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(270.0F);
            // A new rotated copy is made from the unrotated original on each landscape pass, so
            // repeated configuration changes do not stack rotations.
            Bitmap entireRotatedBmp = Bitmap.createBitmap(rightBitmap, 0, 0, rightBitmap.getWidth(), rightBitmap.getHeight(), matrix, true);
            int width = screenSize.x;
            int height = scaleDimension(entireRotatedBmp, screenSize.x, false);
            int windowType = NavbarUtils.getOverlayWindowType();
            topParams = new WindowManager.LayoutParams(width, height, windowType, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
            topParams.gravity = Gravity.TOP;
            topView.setImageBitmap(entireRotatedBmp);
            topView.setVisibility(View.VISIBLE);
        } else {
            topView.setImageDrawable(null);
            topParams = null;
            topView.setVisibility(View.GONE);
        }
        if (leftBitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(270.0F);
            Bitmap entireRotatedBmp = Bitmap.createBitmap(leftBitmap, 0, 0, leftBitmap.getWidth(), leftBitmap.getHeight(), matrix, true);
            int width = screenSize.x;
            int height = scaleDimension(entireRotatedBmp, screenSize.x, false);
            int windowType = NavbarUtils.getOverlayWindowType();
            bottomParams = new WindowManager.LayoutParams(width, height, windowType, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
            bottomParams.gravity = Gravity.BOTTOM;
            // On a phone the bottom window is lowered by the navigation bar height; otherwise it
            // sits on the edge.
            if (nonTablet) {
                bottomParams.y = -NavbarUtils.getNavigationBarHeight(getResources());
            }
            bottomView.setImageBitmap(entireRotatedBmp);
            bottomView.setVisibility(View.VISIBLE);
        } else {
            bottomView.setImageDrawable(null);
            bottomParams = null;
            bottomView.setVisibility(View.GONE);
        }
        if (topBitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(270.0F);
            Bitmap entireRotatedBmp = Bitmap.createBitmap(topBitmap, 0, 0, topBitmap.getWidth(), topBitmap.getHeight(), matrix, true);
            int width = scaleDimension(entireRotatedBmp, screenSize.y + NavbarUtils.getStatusBarHeight(getResources()), true);
            int height = screenSize.y + NavbarUtils.getStatusBarHeight(getResources());
            int windowType = NavbarUtils.getOverlayWindowType();
            leftParams = new WindowManager.LayoutParams(width, height, windowType, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
            leftParams.gravity = Gravity.LEFT;
            // Before API 25, a tablet at 270 degrees gets x set to the navigation bar height; the
            // 270 shift further down subtracts the same amount, leaving x at 0.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                if (rotation == Surface.ROTATION_270 && !nonTablet) {
                    leftParams.x = NavbarUtils.getNavigationBarHeight(getResources());
                }
            }
            leftView.setImageBitmap(entireRotatedBmp);
            leftView.setVisibility(View.VISIBLE);
        } else {
            leftView.setImageDrawable(null);
            leftParams = null;
            leftView.setVisibility(View.GONE);
        }
        if (bottomBitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(270.0F);
            Bitmap entireRotatedBmp = Bitmap.createBitmap(bottomBitmap, 0, 0, bottomBitmap.getWidth(), bottomBitmap.getHeight(), matrix, true);
            int width = scaleDimension(entireRotatedBmp, screenSize.y + NavbarUtils.getStatusBarHeight(getResources()), true);
            int height = screenSize.y + NavbarUtils.getStatusBarHeight(getResources());
            int windowType = NavbarUtils.getOverlayWindowType();
            rightParams = new WindowManager.LayoutParams(width, height, windowType, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
            rightParams.gravity = Gravity.RIGHT;
            // On a phone y is raised by the status bar height here and lowered by the same amount
            // below, netting 0; otherwise it ends at minus the status bar height.
            if (nonTablet) {
                rightParams.y += NavbarUtils.getStatusBarHeight(getResources());
            }
            // Before API 25, a tablet at 270 degrees keeps x at minus the navigation bar height,
            // because the 270 branch below only shifts y for the right window; with RIGHT gravity
            // that pushes it past the right edge.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                if (rotation == Surface.ROTATION_270 && !nonTablet) {
                    rightParams.x = -NavbarUtils.getNavigationBarHeight(getResources());
                }
            }
            rightView.setImageBitmap(entireRotatedBmp);
            rightView.setVisibility(View.VISIBLE);
        } else {
            rightView.setImageDrawable(null);
            rightParams = null;
            rightView.setVisibility(View.GONE);
        }
        if (topParams != null) {
            topParams.y -= NavbarUtils.getStatusBarHeight(getResources());
        }

        // At 270 the left window moves left by the navigation bar height and both side windows
        // move up by the status bar height; at 90 only the right window is shifted, right and up.
        // With LEFT or RIGHT gravity, x counts in from that edge, so a negative x pushes the
        // window beyond it.
        if (rotation == Surface.ROTATION_270) {
            if (leftParams != null) {
                leftParams.x -= NavbarUtils.getNavigationBarHeight(getResources());
                leftParams.y -= NavbarUtils.getStatusBarHeight(getResources());
            }
            if (rightParams != null) {
                rightParams.y -= NavbarUtils.getStatusBarHeight(getResources());
            }
        } else {
            if (rightParams != null) {
                rightParams.x -= NavbarUtils.getNavigationBarHeight(getResources());
                rightParams.y -= NavbarUtils.getStatusBarHeight(getResources());
            }

        }
        if (topAdded && topView != null && topParams != null) {
            windowManager.updateViewLayout(topView, topParams);
        }
        if (bottomAdded && bottomView != null && bottomParams != null) {
            windowManager.updateViewLayout(bottomView, bottomParams);
        }
        if (rightAdded && rightView != null && rightParams != null) {
            windowManager.updateViewLayout(rightView, rightParams);
        }
        if (leftAdded && leftView != null && leftParams != null) {
            windowManager.updateViewLayout(leftView, leftParams);
        }
        Log.d("rotationov","setWindowManagerParamsTopRight");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            windowManager.removeView(topView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            windowManager.removeView(bottomView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            windowManager.removeView(leftView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            windowManager.removeView(rightView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Exceptions are ignored here, covering the case where onCreate returned before
            // registering this receiver.
            unregisterReceiver(rotationReceiver);
        } catch (Exception e) {
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(featureReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tileReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(settingsReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(selectedReceiver);
        running = false;
    }

}
