/*
 * Runs the nested Screen test through JUnitCore from a plain main method, so the app can be driven
 * in Robolectric outside a test suite. The test first sets up the emulated device: overlay
 * permission, a default keyboard, three launchable apps, an optional taller real display and a
 * billing binder. It then builds the requested activity and lets follow() start queued services
 * and move to newly started activities, both at the start and after every tap. At the end it walks
 * the decor view with printTexts() and renders it to a PNG. The system properties are read inside
 * open(), so they must be set before main runs.
 */
package pl.torrotec.navbarapps;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the app in Robolectric (the Android host here). Opens the
 * activity named by -Dscreen (default the launcher, StartActivity_), follows the screens and
 * services it starts, taps the views named by -Dclicks (resource ids, comma separated), then
 * prints the texts the screen shows and saves target/screens/NAME.png.
 * -Dnavbar=false gives a device without a navigation bar; -Doverlay=true grants the overlay
 * permission; -Dnavbar.storage.dir names the storage folder.
 */
public class Start {

    /**
     * The exit code is 0 only when every test passed, and each failure's stack trace is printed
     * first, so a nonzero exit has its cause on stdout.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Nested so that JUnitCore can run it under the Robolectric runner. Native graphics mode makes
     * draw() produce real pixels for the saved PNG.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {

        @Test
        public void open() throws Exception {
            // Boolean.getBoolean is true only when the property "overlay" equals "true", ignoring
            // case. A missing property gives false, so by default the app lacks overlay
            // permission.
            ShadowSettings.setCanDrawOverlays(Boolean.getBoolean("overlay"));
            // a phone always has a keyboard set
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.keyboard/.Keyboard");
            // a few launchable apps besides this one, for the app pickers
            int[] iconColors = {0xFFE53935, 0xFF43A047, 0xFF1E88E5};
            // Each app gets a package, a label, an icon and a MAIN/LAUNCHER activity, so queries
            // for launchable activities find it. The icon index is the name length mod 3: Camera
            // 6→0, Maps 4→1, Music 5→2, so each app gets a different colour.
            for (String name : new String[]{"Camera", "Maps", "Music"}) {
                PackageInfo app = new PackageInfo();
                app.packageName = "com.example." + name.toLowerCase();
                app.applicationInfo = new ApplicationInfo();
                app.applicationInfo.packageName = app.packageName;
                app.applicationInfo.nonLocalizedLabel = name;
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(app.packageName, new ColorDrawable(iconColors[name.length() % 3]));
                ComponentName main = new ComponentName(app.packageName, app.packageName + ".Main");
                IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
                launcher.addCategory(Intent.CATEGORY_LAUNCHER);
                // .Main is registered as an activity first, so the launcher filter on the next
                // line has an activity to attach to.
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
            }
            // Any value other than the exact string "false" keeps the navigation bar, and so does
            // a missing property.
            if (!"false".equals(System.getProperty("navbar"))) {
                // a phone with a 48dp navigation bar below the usable screen
                Display display = ShadowDisplay.getDefaultDisplay();
                // The real height exceeds the usable height by 48dp in pixels: 48 px at density
                // 1.0, 96 px at density 2.0.
                shadowOf(display).setRealHeight(display.getHeight() + (int) (48 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density));
            }
            // the Play Store's billing service, bound by the screens that sell: the stand-in (unpaid)
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                    new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                    new IInAppBillingService.Stub());
            // setup() takes the activity through create, start, resume and visible. follow() then
            // handles any services and activities that this launch started.
            Activity activity = follow(Robolectric.buildActivity(screenClass(System.getProperty("screen", "StartActivity_"))).setup().get());
            // An empty -Dclicks splits into one empty string, which is skipped. A view that is
            // missing or not shown is reported and skipped rather than failing the run.
            for (String id : System.getProperty("clicks", "").split(",")) {
                if (id.isEmpty()) continue;
                View view = activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
                boolean shown = view != null && view.isShown();
                System.out.println("tap " + id + (shown ? "" : ": not shown on this screen"));
                if (shown) view.performClick();
                // Runs main-looper tasks due within the next second, so work the click posted with
                // a delay runs before follow() looks for a new activity.
                ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
                // The tap may have opened another screen. Later taps and the final output then
                // apply to that screen.
                activity = follow(activity);
            }
            View root = activity.getWindow().getDecorView();
            // isFinishing marks a screen that closed itself, for example one that called finish()
            // in a click handler.
            System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
            printTexts(root);
            File dir = new File("target/screens");
            dir.mkdirs();
            // A view that was never laid out has zero size. Each side is clamped to 1 because
            // createBitmap rejects a zero width or height.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            // The file is named after the activity class, so a later run on the same screen
            // overwrites the earlier image.
            File png = new File(dir, activity.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + png.getAbsolutePath());
        }

        /**
         * Tries the app package, then its settings package, then the name as given, so -Dscreen
         * accepts either a simple class name or a fully qualified one. The final Class.forName
         * lets ClassNotFoundException escape when nothing matches, and asSubclass throws
         * ClassCastException for a class that is not an activity.
         */
        static Class<? extends Activity> screenClass(String name) throws ClassNotFoundException {
            for (String pkg : new String[]{"pl.torrotec.navbarapps.", "pl.torrotec.navbarapps.settings."}) {
                try {
                    return Class.forName(pkg + name).asSubclass(Activity.class);
                } catch (ClassNotFoundException ignored) {
                }
            }
            return Class.forName(name).asSubclass(Activity.class);
        }

        /** Starts the services the app started, and moves on to the last activity it opened. */
        @SuppressWarnings("unchecked")
        static Activity follow(Activity activity) throws ClassNotFoundException {
            // First takes each intent from the queue of started services, then creates and starts
            // that service. Next it idles the main looper. If the activity then started another
            // activity with an explicit component, follow() builds that activity and recurses on
            // it. The recursion ends at the first activity that starts nothing explicit.
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (intent.getComponent() == null) continue; // a bound outside service (billing)
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                System.out.println("service " + cls.getSimpleName());
                // Flags 0 and start id 1, as for a first start.
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            }
            // Lets work posted by the services and the activity run; that work may itself start
            // the next activity.
            ShadowLooper.idleMainLooper();
            // Takes just one intent from this activity's queue of started activities; any further
            // queued starts are left where they are.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) return activity;
            System.out.println("opened " + next.getComponent().getShortClassName());
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return follow(Robolectric.buildActivity(cls, next).setup().get());
        }

        /**
         * Depth-first walk that stops at any view that is not VISIBLE, so text inside hidden or
         * gone parents is never printed. TextViews with empty text are skipped, and that includes
         * any subclass such as Button.
         */
        static void printTexts(View view) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
