/*
 * Gives typed access to the app's stored settings. Each reader method returns a field for one key
 * together with its default, and edit() returns a PreferencesEditor whose methods return matching
 * put fields that chain back to the editor. Callers read with calls such as
 * prefs.staticColor().get() and write by chaining puts on edit() and then calling apply(). The
 * reader and the writer for a setting use the same key string and the same value type. Reading a
 * key as a different type than it was stored with makes SharedPreferences throw
 * ClassCastException.
 */
package pl.torrotec.navbarapps.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.LongPrefEditorField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

/**
 * The app's settings in the "AppPreferences" file, written like AndroidAnnotations' generated
 * helper: one field per key, the key being the method name.
 */
public final class Preferences extends SharedPreferencesHelper {

    /**
     * Android keeps one SharedPreferences object per file name in a process, so separate
     * Preferences instances see each other's writes; MODE_PRIVATE keeps the file to this app.
     */
    public Preferences(Context context) {
        super(context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE));
    }

    /**
     * Each call gives a new editor over the same file; nothing is saved until apply() is called on
     * it, and the puts made on one editor are saved together.
     */
    public PreferencesEditor edit() {
        return new PreferencesEditor(getSharedPreferences());
    }

    /**
     * Unset reads as null, not an empty string, so callers must handle null before parsing it.
     */
    public StringPrefField blacklistedApps() {
        return stringField("blacklistedApps", null);
    }

    /**
     * Reads 0 until written; every int field here falls back to its literal default whenever the
     * key is absent.
     */
    public IntPrefField batteryAngle() {
        return intField("batteryAngle", 0);
    }

    public IntPrefField batteryCircleStyle() {
        return intField("batteryCircleStyle", 0);
    }

    /**
     * Starts as opaque white, the int Color.WHITE, while keyboardColor and staticColor start as
     * Color.BLACK.
     */
    public IntPrefField batteryColor() {
        return intField("batteryColor", Color.WHITE);
    }

    public IntPrefField batteryGravity() {
        return intField("batteryGravity", 0);
    }

    /**
     * Both side sizes start at 10; no range is enforced here, so any int put through the editor is
     * returned as is.
     */
    public IntPrefField batteryLeftSize() {
        return intField("batteryLeftSize", 10);
    }

    public IntPrefField batteryLevel() {
        return intField("batteryLevel", 0);
    }

    public IntPrefField batteryOffset() {
        return intField("batteryOffset", 0);
    }

    /**
     * Boolean flags read false until written, except firstLaunch and the four overlay side flags,
     * which start true.
     */
    public BooleanPrefField batteryPercentage() {
        return booleanField("batteryPercentage", false);
    }

    public IntPrefField batteryRightSize() {
        return intField("batteryRightSize", 10);
    }

    public IntPrefField batteryStyle() {
        return intField("batteryStyle", 0);
    }

    public BooleanPrefField batteryWarningDismissed() {
        return booleanField("batteryWarningDismissed", false);
    }

    /**
     * Read by NavbarUtils.loadCustomColors, whose entries AppColorManager.getColorForApp walks for
     * a package's custom colour; null when nothing was saved.
     */
    public StringPrefField customColors() {
        return stringField("customColors", null);
    }

    public BooleanPrefField darkMode() {
        return booleanField("darkMode", false);
    }

    public IntPrefField detectionMode() {
        return intField("detectionMode", 0);
    }

    public BooleanPrefField emoji() {
        return booleanField("emoji", false);
    }

    public StringPrefField emojiData() {
        return stringField("emojiData", null);
    }

    /**
     * Starts true, so a fresh install or cleared data reads as a first launch until false is
     * written.
     */
    public BooleanPrefField firstLaunch() {
        return booleanField("firstLaunch", true);
    }

    /**
     * The only long field; it reads 0L until written.
     */
    public LongPrefField firstUsageTime() {
        return longField("firstUsageTime", 0L);
    }

    public BooleanPrefField hideNavbarAllApps() {
        return booleanField("hideNavbarAllApps", false);
    }

    public StringPrefField hideNavbarApps() {
        return stringField("hideNavbarApps", null);
    }

    public BooleanPrefField hideNavbarEnabled() {
        return booleanField("hideNavbarEnabled", false);
    }

    public IntPrefField hideNavbarMode() {
        return intField("hideNavbarMode", 0);
    }

    public BooleanPrefField hideWhenTransparent() {
        return booleanField("hideWhenTransparent", false);
    }

    public BooleanPrefField image() {
        return booleanField("image", false);
    }

    public IntPrefField keyboardColor() {
        return intField("keyboardColor", Color.BLACK);
    }

    public BooleanPrefField keyboardColorEnabled() {
        return booleanField("keyboardColorEnabled", false);
    }

    public BooleanPrefField keyboardDetectionEnabled() {
        return booleanField("keyboardDetectionEnabled", false);
    }

    public IntPrefField musicEqualizerMainColor() {
        return intField("musicEqualizerMainColor", Color.WHITE);
    }

    /**
     * Starts at 1; only the number is stored, and no check here limits which values can be saved.
     */
    public IntPrefField musicEqualizerSize() {
        return intField("musicEqualizerSize", 1);
    }

    /**
     * The only string key with a non-empty default: unset reads as "rounded".
     */
    public StringPrefField musicEqualizerStyleSelected() {
        return stringField("musicEqualizerStyleSelected", "rounded");
    }

    public BooleanPrefField musicEqualizerUseColorFromRunningApp() {
        return booleanField("musicEqualizerUseColorFromRunningApp", false);
    }

    public BooleanPrefField musicWidget() {
        return booleanField("musicWidget", false);
    }

    /**
     * Unset reads as -666 rather than 0, so a stored 0 and no stored value stay distinguishable.
     */
    public IntPrefField navbarImageIndex() {
        return intField("navbarImageIndex", -666);
    }

    /**
     * Unset reads as an empty string, unlike blacklistedApps, customColors, emojiData and
     * hideNavbarApps, which read null.
     */
    public StringPrefField navbarImagePath() {
        return stringField("navbarImagePath", "");
    }

    /**
     * All four side flags start true, so every side is on until one is turned off.
     */
    public BooleanPrefField overlayBottom() {
        return booleanField("overlayBottom", true);
    }

    public BooleanPrefField overlayFirstEnabled() {
        return booleanField("overlayFirstEnabled", false);
    }

    public BooleanPrefField overlayLeft() {
        return booleanField("overlayLeft", true);
    }

    public BooleanPrefField overlayRight() {
        return booleanField("overlayRight", true);
    }

    public BooleanPrefField overlaySecondEnabled() {
        return booleanField("overlaySecondEnabled", false);
    }

    public BooleanPrefField overlayTop() {
        return booleanField("overlayTop", true);
    }

    public BooleanPrefField overlays() {
        return booleanField("overlays", false);
    }

    public BooleanPrefField premium() {
        return booleanField("premium", false);
    }

    public StringPrefField selectedOverlay() {
        return stringField("selectedOverlay", "");
    }

    /**
     * While staticColorEnabled is true, AppColorManager.getNavigationColor returns this for every
     * app; it starts black, the same value as that class's DEFAULT_COLOR.
     */
    public IntPrefField staticColor() {
        return intField("staticColor", Color.BLACK);
    }

    public BooleanPrefField staticColorEnabled() {
        return booleanField("staticColorEnabled", false);
    }

    /**
     * Each method returns a typed put field for one key; its put(value) returns this editor, so
     * several puts chain before one apply().
     */
    public static final class PreferencesEditor extends EditorHelper<PreferencesEditor> {

        /**
         * Package-private, so code outside this package gets an editor only through
         * Preferences.edit().
         */
        PreferencesEditor(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        /**
         * Key strings must match the reader's exactly; a misspelt key here writes a separate entry
         * that the reader never sees.
         */
        public StringPrefEditorField<PreferencesEditor> blacklistedApps() {
            return stringField("blacklistedApps");
        }

        public IntPrefEditorField<PreferencesEditor> batteryAngle() {
            return intField("batteryAngle");
        }

        public IntPrefEditorField<PreferencesEditor> batteryCircleStyle() {
            return intField("batteryCircleStyle");
        }

        public IntPrefEditorField<PreferencesEditor> batteryColor() {
            return intField("batteryColor");
        }

        public IntPrefEditorField<PreferencesEditor> batteryGravity() {
            return intField("batteryGravity");
        }

        public IntPrefEditorField<PreferencesEditor> batteryLeftSize() {
            return intField("batteryLeftSize");
        }

        public IntPrefEditorField<PreferencesEditor> batteryLevel() {
            return intField("batteryLevel");
        }

        public IntPrefEditorField<PreferencesEditor> batteryOffset() {
            return intField("batteryOffset");
        }

        public BooleanPrefEditorField<PreferencesEditor> batteryPercentage() {
            return booleanField("batteryPercentage");
        }

        public IntPrefEditorField<PreferencesEditor> batteryRightSize() {
            return intField("batteryRightSize");
        }

        public IntPrefEditorField<PreferencesEditor> batteryStyle() {
            return intField("batteryStyle");
        }

        public BooleanPrefEditorField<PreferencesEditor> batteryWarningDismissed() {
            return booleanField("batteryWarningDismissed");
        }

        public StringPrefEditorField<PreferencesEditor> customColors() {
            return stringField("customColors");
        }

        public BooleanPrefEditorField<PreferencesEditor> darkMode() {
            return booleanField("darkMode");
        }

        public IntPrefEditorField<PreferencesEditor> detectionMode() {
            return intField("detectionMode");
        }

        public BooleanPrefEditorField<PreferencesEditor> emoji() {
            return booleanField("emoji");
        }

        public StringPrefEditorField<PreferencesEditor> emojiData() {
            return stringField("emojiData");
        }

        public BooleanPrefEditorField<PreferencesEditor> firstLaunch() {
            return booleanField("firstLaunch");
        }

        /**
         * Uses longField to match the reader; putting an int under this key would make the long
         * reader throw ClassCastException.
         */
        public LongPrefEditorField<PreferencesEditor> firstUsageTime() {
            return longField("firstUsageTime");
        }

        public BooleanPrefEditorField<PreferencesEditor> hideNavbarAllApps() {
            return booleanField("hideNavbarAllApps");
        }

        public StringPrefEditorField<PreferencesEditor> hideNavbarApps() {
            return stringField("hideNavbarApps");
        }

        public BooleanPrefEditorField<PreferencesEditor> hideNavbarEnabled() {
            return booleanField("hideNavbarEnabled");
        }

        public IntPrefEditorField<PreferencesEditor> hideNavbarMode() {
            return intField("hideNavbarMode");
        }

        public BooleanPrefEditorField<PreferencesEditor> hideWhenTransparent() {
            return booleanField("hideWhenTransparent");
        }

        public BooleanPrefEditorField<PreferencesEditor> image() {
            return booleanField("image");
        }

        public IntPrefEditorField<PreferencesEditor> keyboardColor() {
            return intField("keyboardColor");
        }

        public BooleanPrefEditorField<PreferencesEditor> keyboardColorEnabled() {
            return booleanField("keyboardColorEnabled");
        }

        public BooleanPrefEditorField<PreferencesEditor> keyboardDetectionEnabled() {
            return booleanField("keyboardDetectionEnabled");
        }

        public IntPrefEditorField<PreferencesEditor> musicEqualizerMainColor() {
            return intField("musicEqualizerMainColor");
        }

        public IntPrefEditorField<PreferencesEditor> musicEqualizerSize() {
            return intField("musicEqualizerSize");
        }

        public StringPrefEditorField<PreferencesEditor> musicEqualizerStyleSelected() {
            return stringField("musicEqualizerStyleSelected");
        }

        public BooleanPrefEditorField<PreferencesEditor> musicEqualizerUseColorFromRunningApp() {
            return booleanField("musicEqualizerUseColorFromRunningApp");
        }

        public BooleanPrefEditorField<PreferencesEditor> musicWidget() {
            return booleanField("musicWidget");
        }

        /**
         * navbarImageIndex and navbarImagePath are separate keys; putting one leaves the other
         * unchanged.
         */
        public IntPrefEditorField<PreferencesEditor> navbarImageIndex() {
            return intField("navbarImageIndex");
        }

        public StringPrefEditorField<PreferencesEditor> navbarImagePath() {
            return stringField("navbarImagePath");
        }

        public BooleanPrefEditorField<PreferencesEditor> overlayBottom() {
            return booleanField("overlayBottom");
        }

        public BooleanPrefEditorField<PreferencesEditor> overlayFirstEnabled() {
            return booleanField("overlayFirstEnabled");
        }

        public BooleanPrefEditorField<PreferencesEditor> overlayLeft() {
            return booleanField("overlayLeft");
        }

        public BooleanPrefEditorField<PreferencesEditor> overlayRight() {
            return booleanField("overlayRight");
        }

        public BooleanPrefEditorField<PreferencesEditor> overlaySecondEnabled() {
            return booleanField("overlaySecondEnabled");
        }

        public BooleanPrefEditorField<PreferencesEditor> overlayTop() {
            return booleanField("overlayTop");
        }

        public BooleanPrefEditorField<PreferencesEditor> overlays() {
            return booleanField("overlays");
        }

        public BooleanPrefEditorField<PreferencesEditor> premium() {
            return booleanField("premium");
        }

        public StringPrefEditorField<PreferencesEditor> selectedOverlay() {
            return stringField("selectedOverlay");
        }

        public IntPrefEditorField<PreferencesEditor> staticColor() {
            return intField("staticColor");
        }

        public BooleanPrefEditorField<PreferencesEditor> staticColorEnabled() {
            return booleanField("staticColorEnabled");
        }
    }
}
