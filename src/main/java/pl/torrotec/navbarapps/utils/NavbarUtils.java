/*
 * Static, stateless helpers for an app that draws images over the system navigation bar. They
 * cover mapping style names to portrait or landscape drawables and back, and storing custom
 * colors, a package list and emoji settings as Gson JSON strings in a Preferences object. They
 * also measure screen, status bar and navigation bar sizes, resolve image files beside or inside
 * the cache directory, and drive premium and subscription dialogs and a billing purchase. The list
 * helpers work as pairs: updateCustomColor and addPackageToList load the stored list, change it in
 * memory and write the whole list back under the same preference.
 */
package pl.torrotec.navbarapps.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.model.AppDescription;
import pl.torrotec.navbarapps.model.CustomColor;
import pl.torrotec.navbarapps.model.EmojiData;
import pl.torrotec.navbarapps.model.EmojiPreferencesData;

public class NavbarUtils {

    /**
     * Both test device IDs are passed to every AdRequest built by createAdRequest.
     */
    private static final String ADMOB_TEST_DEVICE = "";
    private static final String OTHERS_TEST_DEVICE = "";

    /**
     * The int is cast to float before dividing, so integer division does not truncate. For
     * example, base 1080 and percent 15 give 0.15 × 1080 = 162.0.
     */
    public static float percentOf(int base, int percent) {
        float percentDiv = (float) percent / 100;
        return base * percentDiv;
    }

    /**
     * Returns the Configuration.orientation constant, such as ORIENTATION_PORTRAIT or
     * ORIENTATION_LANDSCAPE.
     */
    public static int getOrientation(Resources r) {
        Configuration config = r.getConfiguration();
        return config.orientation;
    }

    /**
     * Each known style name maps to a portrait or a "_land" drawable chosen by isPortrait. An
     * unknown name yields 0, which Android never assigns as a resource ID, so callers can test for
     * 0. A null name throws NullPointerException, because a Java string switch calls hashCode on
     * it.
     */
    public static int getNavbarImageResource(String navbarName, boolean isPortrait) {
        switch (navbarName) {
            case "camo":
                if (isPortrait) {
                    return R.drawable.navbar_image_camo;
                } else {
                    return R.drawable.navbar_image_camo_land;
                }
            case "nyan":
                if (isPortrait) {
                    return R.drawable.navbar_image_nyan;
                } else {
                    return R.drawable.navbar_image_nyan_land;
                }
            case "cherry":
                if (isPortrait) {
                    return R.drawable.navbar_image_cherry;
                } else {
                    return R.drawable.navbar_image_cherry_land;
                }
            case "watermelon":
                if (isPortrait) {
                    return R.drawable.navbar_image_watermelon;
                } else {
                    return R.drawable.navbar_image_watermelon_land;
                }
            case "carbon":
                if (isPortrait) {
                    return R.drawable.navbar_image_carbon;
                } else {
                    return R.drawable.navbar_image_carbon_land;
                }
            case "carbon2":
                if (isPortrait) {
                    return R.drawable.navbar_image_carbon_2;
                } else {
                    return R.drawable.navbar_image_carbon_2_land;
                }
            case "dots":
                if (isPortrait) {
                    return R.drawable.navbar_image_dots;
                } else {
                    return R.drawable.navbar_image_dots_land;
                }
            case "heart":
                if (isPortrait) {
                    return R.drawable.navbar_image_dots_heart;
                } else {
                    return R.drawable.navbar_image_dots_heart_land;
                }
            case "hipster":
                if (isPortrait) {
                    return R.drawable.navbar_image_hipter;
                } else {
                    return R.drawable.navbar_image_hipter_land;
                }
            case "poo":
                if (isPortrait) {
                    return R.drawable.navbar_image_poo;
                } else {
                    return R.drawable.navbar_image_poo_land;
                }
            case "rain":
                if (isPortrait) {
                    return R.drawable.navbar_image_rain;
                } else {
                    return R.drawable.navbar_image_rain_land;
                }
            case "retro":
                if (isPortrait) {
                    return R.drawable.navbar_image_retro;
                } else {
                    return R.drawable.navbar_image_retro_land;
                }
            case "smb":
                if (isPortrait) {
                    return R.drawable.navbar_image_smb;
                } else {
                    return R.drawable.navbar_image_smb_land;
                }
            case "camodigital":
                if (isPortrait) {
                    return R.drawable.navbar_image_camo_digital;
                } else {
                    return R.drawable.navbar_image_camo_digital_land;
                }
            case "usa":
                if (isPortrait) {
                    return R.drawable.navbar_image_camo_usa;
                } else {
                    return R.drawable.navbar_image_camo_usa_land;
                }
            case "colors":
                if (isPortrait) {
                    return R.drawable.navbar_image_colors;
                } else {
                    return R.drawable.navbar_image_colors_land;
                }
            default:
                return 0;
        }
    }

    /**
     * Builds an ad request that registers the two test device IDs and attaches a one-entry extras
     * bundle to the AdMob adapter's network extras.
     */
    public static AdRequest createAdRequest() {

        Bundle extras = new Bundle();
        extras.putString("", "1");

        return new AdRequest.Builder()
                .addTestDevice(ADMOB_TEST_DEVICE)
                .addTestDevice(OTHERS_TEST_DEVICE)
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
    }

    /**
     * The "/../overlay/" suffix places the file in an overlay directory beside the cache
     * directory, in the app's data directory rather than inside the cache. The directory is not
     * created here. A null context or file name returns null.
     */
    public static File getOverlayFile(Context context, String fileName) {
        if (context == null || fileName == null) {
            return null;
        }

        // cache/../overlay/
        return new File(context.getCacheDir() + "/../overlay/", fileName);
    }

    /**
     * A missing preference or a JSON parse failure both yield a new empty list, so callers get a
     * list they can add to. The anonymous TypeToken subclass keeps the generic element type, which
     * erasure would otherwise hide from Gson.
     */
    public static ArrayList<CustomColor> loadCustomColors(Preferences sp) {
        if (sp.customColors().getOr(null) == null) {
            return new ArrayList<>();
        }

        try {
            Gson gson = new Gson();
            ArrayList<CustomColor> result =
                    gson.fromJson(sp.customColors().get(), new TypeToken<ArrayList<CustomColor>>() {
                    }.getType());
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Falls back to createDefaultEmojiPreferences when the context or preferences are null, when
     * nothing is stored, or when parsing throws.
     */
    public static EmojiPreferencesData loadEmojiPreferences(Context context, Preferences sp) {
        if (context == null || sp == null || sp.emojiData().getOr(null) == null) {
            return createDefaultEmojiPreferences(context);
        }

        try {
            Gson gson = new Gson();
            // Writes the raw stored JSON to the debug log before parsing it.
            Log.d("emojidata", "data: " + sp.emojiData().get());
            EmojiPreferencesData result =
                    gson.fromJson(sp.emojiData().get(), EmojiPreferencesData.class);
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return createDefaultEmojiPreferences(context);
        }
    }

    /**
     * Serializes the whole settings object and replaces the stored JSON. Any exception is printed
     * and swallowed, so a failed save leaves the old value in place silently.
     */
    public static void saveEmojiPreferences(EmojiPreferencesData data, Preferences sp) {
        try {
            Gson gson = new Gson();
            String result = gson.toJson(data);
            sp.edit().emojiData().put(result).apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Overwrites the stored list as a whole; no merge with the existing value is done here.
     */
    public static void saveCustomColors(Preferences sp, ArrayList<CustomColor> customColors) {
        Gson gson = new Gson();
        sp.edit().customColors().put(gson.toJson(customColors))
                .apply();
    }

    /**
     * Does nothing for a null description or package name. Otherwise it loads the stored list and
     * appends the package only if an exact, case-sensitive match is absent. The list is written
     * back only when it actually changed.
     */
    public static void addPackageToList(Preferences sp, AppDescription appDescription) {
        if (appDescription == null) {
            return;
        }

        if (appDescription.getPackageName() == null) {
            return;
        }

        ArrayList<String> packageList = loadPackageList(sp);

        if (!packageList.contains(appDescription.getPackageName())) {
            packageList.add(appDescription.getPackageName());

            Gson gson = new Gson();
            sp.edit().blacklistedApps().put(gson.toJson(packageList))
                    .apply();
        }
    }

    /**
     * Package names are matched case-insensitively here, unlike the exact matching in the package
     * list helpers. Only the first match has its color replaced in place. With no match, the new
     * entry is appended, and in both cases the full list is saved again.
     */
    public static void updateCustomColor(Preferences sp, CustomColor customColor) {
        ArrayList<CustomColor> customColors = loadCustomColors(sp);

        boolean updated = false;

        for (CustomColor color : customColors) {
            if (color.getPackageName()
                    .equalsIgnoreCase(customColor.getPackageName())) {
                color.setColor(customColor.getColor());
                updated = true;
                break;
            }
        }

        if (!updated) {
            customColors.add(customColor);
        }

        saveCustomColors(sp, customColors);
    }

    /**
     * Computes a weighted brightness of 0.299 R + 0.587 G + 0.114 B out of 255 and inverts it, so
     * a is 0 for white and 1 for black. The color counts as dark when a is at least 0.8, meaning
     * brightness is at most 51. Pure blue gives a = 0.886 and is dark; pure red gives a = 0.701
     * and is not.
     */
    public static boolean isDarkColor(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        double a = 1 - (0.299 * r + 0.587 * g + 0.114 * b) / 255;

        if (a < 0.8) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Starts with phone = true and clears it only when the smallest width is under 600dp and the
     * display is not square. It then returns true if phone is still set or the width is less than
     * the height. So, for example, a 360dp-wide non-square display in landscape returns false, but
     * in portrait returns true. A display of 600dp or more, or a square one, always returns true.
     */
    public static boolean isPhoneOrPortrait(Context context) {
        final Resources resources = context.getResources();
        final Configuration configuration = resources.getConfiguration();
        final DisplayMetrics dm = resources.getDisplayMetrics();

        boolean phone = true;

        final boolean square = (dm.widthPixels == dm.heightPixels);
        final int smallestScreenNormalDp = 600;
        if (configuration.smallestScreenWidthDp < smallestScreenNormalDp) {
            if (!square) {
                phone = false;
            }
        }

        return phone || dm.widthPixels < dm.heightPixels;
    }

    /**
     * Uses Base64.DEFAULT, which accepts line breaks in the input; Android's decoder throws
     * IllegalArgumentException on malformed input.
     */
    public static byte[] decodeBase64(String encoded) {
        return Base64.decode(encoded, Base64.DEFAULT);
    }

    /**
     * With Base64.DEFAULT the output includes line breaks every 76 characters and a trailing
     * newline.
     */
    public static byte[] encodeBase64(byte[] bytes) {
        return Base64.encode(bytes, Base64.DEFAULT);
    }

    /**
     * Android O (API 26) and later require TYPE_APPLICATION_OVERLAY for app overlay windows;
     * earlier releases use TYPE_SYSTEM_ALERT.
     */
    public static int getOverlayWindowType() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
    }

    /**
     * Reads the framework's own navigation_bar_height dimension by name. getIdentifier returns 0
     * when no such resource exists, and in that case the height stays 0.
     */
    public static int getNavigationBarHeight(Resources resources) {
        int result = 0;
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * Same lookup as getNavigationBarHeight, but for the framework's status_bar_height dimension;
     * it yields 0 when that resource is absent.
     */
    public static int getStatusBarHeight(Resources resources) {
        int result = 0;
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * When FileMigration.active is false, the file comes from the navigationbars folder inside the
     * cache directory. When it is true, the file comes from a navigationbars directory beside the
     * cache directory. Callers therefore get a different path depending on that flag.
     */
    public static File getNavigationBarFile(Context context, String fileName) {
        if (!FileMigration.active) {
            return getCacheNavigationBarFile(context, fileName);
        }

        if (context == null || fileName == null) {
            return null;
        }

        // cache/../navigationbars/
        return new File(context.getCacheDir() + "/../navigationbars/", fileName);
    }

    /**
     * Resolves a file in the navigationbars folder under the cache directory. A null context or
     * file name returns null.
     */
    public static File getCacheNavigationBarFile(Context context, String fileName) {
        if (context == null || fileName == null) {
            return null;
        }

        // cache/navigationbars/
        return new File(context.getCacheDir() + "/navigationbars/", fileName);
    }

    /**
     * Reverse of getNavbarImageResource, but only for the portrait drawable IDs. A landscape ID or
     * any other unlisted value falls through to "colors".
     */
    public static String getNavbarImageName(int imageResource) {
        switch (imageResource) {
            case R.drawable.navbar_image_camo:
                return "camo";
            case R.drawable.navbar_image_camo_digital:
                return "camodigital";
            case R.drawable.navbar_image_camo_usa:
                return "";
            case R.drawable.navbar_image_carbon:
                return "carbon";
            case R.drawable.navbar_image_carbon_2:
                return "carbon2";
            case R.drawable.navbar_image_dots_heart:
                return "heart";
            case R.drawable.navbar_image_cherry:
                return "cherry";
            case R.drawable.navbar_image_colors:
                return "colors";
            case R.drawable.navbar_image_dots:
                return "dots";
            case R.drawable.navbar_image_hipter:
                return "hipster";
            case R.drawable.navbar_image_nyan:
                return "nyan";
            case R.drawable.navbar_image_poo:
                return "";
            case R.drawable.navbar_image_rain:
                return "rain";
            case R.drawable.navbar_image_retro:
                return "retro";
            case R.drawable.navbar_image_smb:
                return "";
            case R.drawable.navbar_image_watermelon:
                return "watermelon";
        }

        return "colors";
    }

    /**
     * A network that is still connecting also counts as available. With no active network, the
     * result is false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Same fallback rules as loadCustomColors: a missing value or parse failure returns a new
     * empty list.
     */
    public static ArrayList<String> loadPackageList(Preferences sp) {
        if (sp.blacklistedApps().getOr(null) == null) {
            return new ArrayList<>();
        }

        try {
            Gson gson = new Gson();
            ArrayList<String> result =
                    gson.fromJson(sp.blacklistedApps().get(), new TypeToken<ArrayList<String>>(){}.getType());
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Replaces the stored list with the package names from appsList, skipping null entries, null
     * names and exact duplicates while keeping first-seen order. A null appsList stores an empty
     * JSON array, which clears the list.
     */
    public static void savePackageList(Preferences sp, ArrayList<AppDescription> appsList) {
        ArrayList<String> packageList = new ArrayList<>();

        if (appsList != null) {
            for (AppDescription appDescription : appsList) {
                if (appDescription != null && appDescription.getPackageName() != null
                        && !packageList.contains(appDescription.getPackageName())) {
                    packageList.add(appDescription.getPackageName());
                }
            }
        }

        Gson gson = new Gson();
        sp.edit().blacklistedApps().put(gson.toJson(packageList))
                .apply();
    }

    /**
     * N_MR1 is API level 25, Android 7.1.
     */
    public static boolean isAndroid71OrLater() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            return true;
        }

        return false;
    }

    /**
     * Always false before Android O. From O on, it is true when the package manager finds no
     * launch intent for the named package, that is, when that package has no launchable activity
     * installed.
     */
    public static boolean isKeyboardDetectionMissing(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }

        Intent launchIntent = context.getPackageManager()
                .getLaunchIntentForPackage("com.example.keyboardetection");

        if (launchIntent == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The body comes from a custom layout. Cancel only dismisses the dialog, while the positive
     * button runs the caller's listener, for example one that calls subscribe.
     */
    public static void showSubscriptionDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.subscription_title);
        builder.setView(R.layout.dialog_subscription);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.subscribe, onClickListener);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * The subscription dialog's positive button: asks the billing service for the subscription's
     * buy intent; the result comes back to the activity's onActivityResult (1001).
     */
    public static void subscribe(Activity activity, IInAppBillingService billingService) {
        // Any failure, such as a RemoteException or a null bundle or pending intent, is printed
        // and swallowed. In that case no purchase screen appears and no error is shown to the
        // user.
        try {
            if (billingService == null) {
                Toast.makeText(activity, R.string.premium_error_connecting_gp, Toast.LENGTH_SHORT).show();
                return;
            }

            // Uses billing API version 3 with the "subs" item type. The product ID passed in is
            // the string returned by getSecondaryConfig.
            Bundle buyIntentBundle = billingService.getBuyIntent(
                    3, activity.getPackageName(), getSecondaryConfig(), "subs", "");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    1001, new Intent(),
                    0, 0, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A yes/no prompt; "no" only dismisses, while "yes" runs the caller's listener.
     */
    public static void showPremiumDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.premium_title);
        builder.setMessage(R.string.premium_description);
        builder.setNegativeButton(R.string.no, null);
        builder.setPositiveButton(R.string.yes, onClickListener);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Builds four preset emoji entries, each with a display name. The margin and size come from
     * app resources: the margin is a dimension converted to pixels, and the size is an integer
     * resource. The context must be non-null, since both resources are read through it.
     */
    private static EmojiPreferencesData createDefaultEmojiPreferences(Context context) {
        EmojiPreferencesData result = new EmojiPreferencesData();

        EmojiData emoji1 = new EmojiData();
        emoji1.setEmoji("");
        emoji1.setName("Smiling Face With Open Mouth");

        EmojiData emoji2 = new EmojiData();
        emoji2.setEmoji("");
        emoji2.setName("Smiling Face With Open Mouth & Smiling Eyes");

        EmojiData emoji3 = new EmojiData();
        emoji3.setEmoji("");
        emoji3.setName("Smiling Face With Open Mouth & Cold Sweat");

        EmojiData emoji4 = new EmojiData();
        emoji4.setEmoji("");
        emoji4.setName("Smiling Face With Open Mouth & Closed Eyes");

        result.setEmoji1(emoji1);
        result.setEmoji2(emoji2);
        result.setEmoji3(emoji3);
        result.setEmoji4(emoji4);
        result.setMargins(context.getResources()
                .getDimensionPixelSize(R.dimen.emoji_picker_default_space));
        result.setSize(context.getResources().getInteger(R.integer.emoji_def_size));

        return result;
    }

    /**
     * Returns the result of XorStringCipher.xorDecode applied to the embedded encoded string.
     */
    public static String getPrimaryConfig() {
        String encodedPublicKey = "";
        return XorStringCipher.xorDecode(encodedPublicKey);
    }

    /**
     * Decoded the same way as getPrimaryConfig. Its result serves as the subscription product ID
     * in subscribe.
     */
    public static String getSecondaryConfig() {
        String encodedPublicKey = "";
        return XorStringCipher.xorDecode(encodedPublicKey);
    }
}
