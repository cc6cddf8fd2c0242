package pl.torrotec.navbarapps.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.torrotec.navbarapps.model.CustomColor;

/**
 * Tells the navigation-bar colour for an app: the user's custom colour for it (customColors)
 * wins, else the dominant colour of the app's icon. In static mode every app gets the stored
 * static colour.
 */
public class AppColorManager {
    /** used when an app has no icon colour to take (no icon, or a fully transparent one) */
    static final int DEFAULT_COLOR = Color.BLACK;
    /** icons are scaled down to this size before their colours are counted */
    static final int SAMPLE_SIZE = 32;

    private final Context context;
    private final Preferences prefs;

    public AppColorManager(Context context, Preferences prefs) {
        this.context = context;
        this.prefs = prefs;
    }

    /** The colour the bar should show while the given app is in front. */
    public int getNavigationColor(String packageName) {
        // Static mode skips custom colours and icons entirely.
        if (prefs.staticColorEnabled().get()) {
            return prefs.staticColor().get();
        }
        return getColorForApp(packageName);
    }

    /** The app's own colour: its custom colour if the user set one, else its icon's colour. */
    public int getColorForApp(String packageName) {
        // The first entry whose package matches, ignoring case, wins. Entries without a package
        // are skipped.
        for (CustomColor customColor : NavbarUtils.loadCustomColors(prefs)) {
            if (customColor.getPackageName() != null
                    && customColor.getPackageName().equalsIgnoreCase(packageName)) {
                return customColor.getColor();
            }
        }
        try {
            Drawable icon = context.getPackageManager().getApplicationIcon(packageName);
            return dominantColor(icon);
        } catch (PackageManager.NameNotFoundException e) {
            return DEFAULT_COLOR;
        }
    }

    /** Whether the package is a home screen (answers the HOME intent). */
    public boolean isLauncher(String packageName) {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // The list is queried anew on every call, so launchers installed later are seen.
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(home, 0);
        for (ResolveInfo info : launchers) {
            if (info.activityInfo != null && info.activityInfo.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the icon small and returns the average of the most common colour group among its
     * mostly opaque pixels (colours grouped by their top 4 bits per channel), made opaque.
     */
    static int dominantColor(Drawable icon) {
        if (icon == null) {
            return DEFAULT_COLOR;
        }
        Bitmap bitmap = Bitmap.createBitmap(SAMPLE_SIZE, SAMPLE_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, SAMPLE_SIZE, SAMPLE_SIZE);
        icon.draw(canvas);
        int[] pixels = new int[SAMPLE_SIZE * SAMPLE_SIZE];
        bitmap.getPixels(pixels, 0, SAMPLE_SIZE, 0, 0, SAMPLE_SIZE, SAMPLE_SIZE);
        // The pixels are already copied out, so the bitmap can be released.
        bitmap.recycle();

        // per group: count, sum of red, green, blue
        Map<Integer, long[]> groups = new HashMap<>();
        long[] best = null;
        for (int pixel : pixels) {
            // Pixels under half alpha (128 of 255) are skipped, so see-through edges and shadows
            // can't win.
            if (Color.alpha(pixel) < 128) {
                continue;
            }
            int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
            // This makes 4096 possible groups. Example: r=0xAB, g=0x12, b=0xF0 gives key 0xA1F.
            int key = ((r >> 4) << 8) | ((g >> 4) << 4) | (b >> 4);
            long[] group = groups.get(key);
            if (group == null) {
                group = new long[4];
                groups.put(key, group);
            }
            group[0]++;
            group[1] += r;
            group[2] += g;
            group[3] += b;
            // A strict > means that on a tie the group that reached the count first stays.
            if (best == null || group[0] > best[0]) {
                best = group;
            }
        }
        if (best == null) {
            // Every pixel was under alpha 128.
            return DEFAULT_COLOR;
        }
        // The division truncates. Example: count 3 with a red sum of 500 gives red 166.
        return Color.rgb((int) (best[1] / best[0]), (int) (best[2] / best[0]), (int) (best[3] / best[0]));
    }
}
