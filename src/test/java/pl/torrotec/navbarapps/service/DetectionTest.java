/*
 * Checks that foreground-app detection, by accessibility events or by polling usage statistics,
 * reaches the controller's colour, visibility and toggle listeners. setUp resets the controller
 * and LocalBroadcastManager singletons and the static recentPackages set, and stores red and blue
 * as custom colours. Every listener callback is recorded in order in heard. await() waits for a
 * package to appear in recentPackages, so assertions see the complete sequence for that window.
 * tearDown puts the detection mode back to 0 and refreshes it.
 */
package pl.torrotec.navbarapps.service;

import android.app.*;
import android.app.usage.UsageStatsManager;
import android.content.*;
import android.content.pm.*;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.accessibility.AccessibilityEvent;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.lang.reflect.Field;
import java.util.*;

import pl.torrotec.navbarapps.controller.*;
import pl.torrotec.navbarapps.utils.*;

import static android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Foreground-app detection reaching the controller's listeners. */
@RunWith(RobolectricTestRunner.class)
public class DetectionTest {
    /**
     * BLACK is the colour these tests expect for apps with no custom colour.
     */
    static final int RED = 0xFFCC0000, BLUE = 0xFF0000CC, BLACK = 0xFF000000;
    Application app = RuntimeEnvironment.getApplication();
    Preferences prefs = new Preferences(app);
    NavBarController controller;
    /** what the listeners heard: colours, "hide"/"show", "launcher"/"app" */
    final List<Object> heard = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.keyboard/.Keyboard");
        for (Field f : new Field[]{CachedNavBarController.class.getDeclaredField("instance"), LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        NavBarController.recentPackages.clear();
        prefs.edit().customColors().put("[{\"packageName\":\"com.example.red\",\"color\":" + RED
                + "},{\"packageName\":\"com.example.blue\",\"color\":" + BLUE + "}]").apply();
    }

    @After
    public void tearDown() {
        // Mode 0 plus refreshDetectionMethod switches the controller back before the next test.
        prefs.edit().detectionMode().put(0).apply();
        if (controller != null) controller.refreshDetectionMethod();
        ShadowLooper.idleMainLooper();
    }

    void startController() {
        controller = CachedNavBarController.getInstance(app);
        // Posted start-up work runs before the listeners are attached.
        ShadowLooper.idleMainLooper();
        controller.addListener(new NavBarController.ColorListener() {
            public void onColorChanged(int color) { heard.add(color); }
            // Records "off the main thread" instead of hide/show when called from another thread,
            // so any assertion on heard catches a callback on the wrong thread.
            public void onVisibilityChanged(boolean hide) { heard.add(!Looper.getMainLooper().isCurrentThread() ? "off the main thread" : hide ? "hide" : "show"); }
        });
        controller.setListener(new OnToggleListener() {
            public void onEnabledChanged(boolean launcher) { heard.add(launcher ? "launcher" : "app"); }
            public void onVisibleChanged(boolean visible) { }
        });
    }

    /**
     * Runs up to 300 rounds of 10 ms. The package is removed at the end, so the same package can
     * be awaited again.
     */
    void await(String pkg) throws InterruptedException {
        for (int i = 0; i < 300 && !NavBarController.recentPackages.contains(pkg); i++) {
            ShadowLooper.idleMainLooper(); // the usage poll hands each package to the main thread
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        NavBarController.recentPackages.remove(pkg);
    }

    static AccessibilityEvent event(int type, String pkg, String cls) {
        AccessibilityEvent e = AccessibilityEvent.obtain(type);
        e.setPackageName(pkg);
        e.setClassName(cls);
        return e;
    }

    void window(AccessibilityDetectingService service, String pkg, String cls) throws InterruptedException {
        service.onAccessibilityEvent(event(TYPE_WINDOW_STATE_CHANGED, pkg, cls));
        await(pkg);
    }

    /**
     * Stores the new list and sends the refresh broadcast, so the running detector re-reads it.
     */
    void blacklist(String json) {
        prefs.edit().blacklistedApps().put(json).apply();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("BROADCAST_BLACKLIST_REFRESH"));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void accessibilityEventsReachTheControllerListeners() throws Exception {
        assertEquals("android.permission.BIND_ACCESSIBILITY_SERVICE",
                app.getPackageManager().getServiceInfo(new ComponentName(app, AccessibilityDetectingService.class), 0).permission);
        // Registers a home activity, so the controller can tell the launcher package apart from
        // ordinary apps.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.home";
        home.activityInfo.name = "com.example.home.Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        // Blue and a second package start out blacklisted. The keyboard set in setUp is a further
        // package that must be ignored.
        prefs.edit().blacklistedApps().put("[\"com.example.blue\",\"com.example.other\"]").apply();
        startController();
        ServiceController<AccessibilityDetectingService> bound = Robolectric.buildService(AccessibilityDetectingService.class).create();
        AccessibilityDetectingService service = bound.get();
        // The service is bound first, and onServiceConnected is then called by hand.
        bound.bind();
        service.onServiceConnected();
        assertTrue(AccessibilityDetectingService.isRunning);

        window(service, "com.example.red", "com.example.red.Main");
        // One window change yields the toggle ("app"), then visibility ("show"), then the colour,
        // in that order.
        assertEquals(Arrays.asList("app", "show", RED), heard);
        heard.clear();
        // not a window change, no package, a blacklisted app, the keyboard: nothing is coloured
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.example.red", null));
        service.onAccessibilityEvent(event(TYPE_WINDOW_STATE_CHANGED, null, null));
        service.onAccessibilityEvent(event(TYPE_WINDOW_STATE_CHANGED, "com.example.blue", "x"));
        service.onAccessibilityEvent(event(TYPE_WINDOW_STATE_CHANGED, "com.example.keyboard", "x"));
        // The four events above add nothing to heard, so everything asserted next comes from the
        // home window.
        window(service, "com.example.home", "com.example.home.Home");
        assertEquals(Arrays.asList("app", "show", "launcher", "show", BLACK), heard);
        heard.clear();
        // The dialog class and the installer package both produce "hide", while the settings app's
        // own activity produces "show".
        window(service, "com.android.settings", "android.app.AlertDialog");
        window(service, "com.google.android.packageinstaller", "x");
        window(service, "com.android.settings", "com.android.settings.Settings");
        assertEquals(Arrays.asList("app", "hide", BLACK, "app", "hide", BLACK, "app", "show", BLACK), heard);
        heard.clear();

        blacklist("[\"com.example.other\"]"); // from the Blacklist screen
        window(service, "com.example.blue", "x");
        blacklist("not a list"); // unreadable: the previous list stays
        // com.example.other is still blacklisted from the earlier list, so it is not awaited and
        // must add nothing.
        service.onAccessibilityEvent(event(TYPE_WINDOW_STATE_CHANGED, "com.example.other", "x"));
        window(service, "com.example.red", "x");
        assertEquals(Arrays.asList("app", "show", BLUE, "app", "show", RED), heard);

        // Unbinding must clear the static running flag.
        bound.unbind();
        assertFalse(AccessibilityDetectingService.isRunning);
    }

    @Test
    public void usageAccessPollingReportsTheNewestApp() throws Exception {
        // With detection mode 1 stored, the controller must report MethodTasks as its method.
        prefs.edit().detectionMode().put(1).apply();
        long now = System.currentTimeMillis();
        // Red was used last (now) and blue 1 s earlier, so red is the newest. The stats span
        // timestamps 0 to Long.MAX_VALUE.
        for (String pkg : new String[]{"com.example.blue", "com.example.red"}) {
            shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder().setPackageName(pkg)
                    .setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE).setLastTimeUsed(pkg.endsWith("red") ? now : now - 1000).build());
        }
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        int uid = app.getApplicationInfo().uid;
        // Usage access starts out denied through app ops.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        startController();
        assertEquals(NavBarController.DetectionMethod.MethodTasks, controller.getDetectionMethod());

        // Waits 700 ms with access denied; during that time nothing may be heard.
        Thread.sleep(700); // without usage access the monitor waits
        ShadowLooper.idleMainLooper();
        assertEquals(new ArrayList<>(), heard);
        // the monitor's own start and the stored method's start leave one loop polling
        assertEquals(1, Thread.getAllStackTraces().entrySet().stream().filter(t -> t.getKey().getContextClassLoader() == getClass().getClassLoader()
                && Arrays.stream(t.getValue()).anyMatch(frame -> frame.getMethodName().equals("pollForegroundApps"))).count());

        // Granting access lets the waiting loop poll. Red, the newest app, must be reported, and
        // blue and the launcher never.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        await("com.example.red");
        assertTrue(heard.contains(RED) && heard.contains("show"));
        assertFalse(heard.contains(BLUE) || heard.contains("launcher"));
    }
}
