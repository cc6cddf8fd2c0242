/*
 * Tests the service that draws a coloured window at the bottom of the screen, driven by the cached
 * navigation-bar controller, together with the quick-settings tile and the notification listener.
 * Before each test, setUp resets the controller singleton and the LocalBroadcastManager singleton
 * by reflection and resets the service's static flags. start() goes through the controller, so the
 * service is built from the exact intent the app issued. bar() and shownColor() read back what is
 * on screen. Local broadcasts are followed by idling the main looper, so receivers run before the
 * asserts.
 */
package pl.torrotec.navbarapps.service;

import android.app.Application;
import android.content.*;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.quicksettings.Tile;
import android.support.v4.content.LocalBroadcastManager;
import android.view.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.util.*;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.controller.*;
import pl.torrotec.navbarapps.settings.*;
import pl.torrotec.navbarapps.utils.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The window over the navigation bar, started as the main screen starts it; the quick-settings
 * tile; the notification listener.
 */
@RunWith(RobolectricTestRunner.class)
public class ColoringServiceTest {
    /**
     * Opaque colours with alpha FF. RED and BLUE are stored as custom per-app colours in setUp;
     * GREEN is only ever supplied through icons.
     */
    static final int RED = 0xFFCC0000, BLUE = 0xFF0000CC, GREEN = 0xFF00AA00;
    Application app = RuntimeEnvironment.getApplication();
    Preferences prefs = new Preferences(app);
    /**
     * Kept so that tearDown can destroy the service. It is null when no test started one, or after
     * a test destroyed the service itself.
     */
    ServiceController<ColoringNavigationBarService_> running;

    @Before
    public void setUp() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.keyboard/.Keyboard");
        // Nulling these static fields makes the next getInstance build fresh objects, so receivers
        // and listeners from an earlier test do not receive this test's broadcasts.
        for (Field f : new Field[]{CachedNavBarController.class.getDeclaredField("instance"), LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        // visible and isRunning are static, so a test that changed them would leak into the next
        // test without this reset.
        ColoringNavigationBarService.visible = true;
        ColoringNavigationBarService.isRunning = false;
        // Custom colours are stored as a JSON array of package/colour pairs, with each colour
        // written as a signed decimal int. For example, BLUE 0xFF0000CC is written as -16777012.
        prefs.edit().customColors().put("[{\"packageName\":\"com.example.blue\",\"color\":" + BLUE
                + "},{\"packageName\":\"com.example.red\",\"color\":" + RED + "}]").apply();
    }

    @After
    public void tearDown() {
        // Destroying here removes the service's window even when an assertion failed midway.
        // Idling runs any work posted during teardown.
        if (running != null) running.destroy();
        ShadowLooper.idleMainLooper();
    }

    /** The main screen gets the controller, which starts the service. */
    ColoringNavigationBarService_ start() {
        CachedNavBarController.getInstance(app);
        // If the controller started no service, started is null and the next line throws. If it
        // started a different service, the assertEquals fails.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ColoringNavigationBarService_.class.getName(), started.getComponent().getClassName());
        running = Robolectric.buildService(ColoringNavigationBarService_.class, started).create().startCommand(0, 1);
        return running.get();
    }

    View bar() {
        // The window-manager shadow records every added view, and the last one is taken as the
        // bar. null means the service added no window or has since removed it.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    int shownColor() {
        // The cast fails unless the colour view's background is a ColorDrawable.
        return ((ColorDrawable) bar().findViewById(R.id.navbarColorView).getBackground()).getColor();
    }

    /** waits until the controller's background lookup has painted */
    void windowChange(String pkg) throws InterruptedException {
        // The package is removed first so that the wait below sees this change and not an earlier
        // one. The loop gives up silently after 300 × 10 ms, about 3 s, and the colour assertion
        // that follows then fails instead.
        NavBarController.recentPackages.remove(pkg);
        CachedNavBarController.getInstance(app).onWindowChanged(pkg, pkg + ".Main");
        for (int i = 0; i < 300 && !NavBarController.recentPackages.contains(pkg); i++) Thread.sleep(10);
        ShadowLooper.idleMainLooper();
    }

    void send(Intent intent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void windowChangesPaintTheAppsColourOnTheBar() throws Exception {
        // This package has no custom colour, so its colour has to come from this icon.
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.green", new ColorDrawable(GREEN));
        start();
        assertTrue(ColoringNavigationBarService.isRunning);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bar().getLayoutParams();
        // The overlay window's type, height and bottom gravity must match what NavbarUtils reports
        // for this device.
        assertEquals(NavbarUtils.getOverlayWindowType(), params.type);
        assertEquals(NavbarUtils.getNavigationBarHeight(app.getResources()), params.height);
        assertEquals(Gravity.BOTTOM, params.gravity);

        windowChange("com.example.red");
        assertEquals(RED, shownColor());
        windowChange("com.example.green"); // no custom colour: its icon's
        assertEquals(GREEN, shownColor());
        windowChange("com.example.blue");
        assertEquals(BLUE, shownColor());
        windowChange("com.example.missing"); // no icon to take a colour from
        assertEquals(Color.BLACK, shownColor());

        // static mode: the stored colour, whatever app comes to the front
        prefs.edit().staticColorEnabled().put(true).staticColor().put(0xFF123456).apply();
        // The broadcast makes the running service re-read the stored preferences.
        send(new Intent("onFeatureChange"));
        assertEquals(0xFF123456, shownColor());
        windowChange("com.example.red");
        assertEquals(0xFF123456, shownColor());
        // back to active-app colour from the main screen: this app's colour at once
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new ColorDrawable(GREEN));
        prefs.edit().staticColorEnabled().put(false).apply();
        send(new Intent("onFeatureChange"));
        assertEquals(GREEN, shownColor());

        // Destroying must clear the running flag and remove the window. running is set to null so
        // that tearDown does not destroy the service a second time.
        running.destroy();
        running = null;
        assertFalse(ColoringNavigationBarService.isRunning);
        assertNull(bar());
    }

    @Test
    public void colourPreviewFromTheColourPicker() throws Exception {
        start();
        windowChange("com.example.red");
        // The base intent carries only ACTIVE=true. A copy of it adds COLOR, so the bare original
        // can be resent on the next line.
        Intent preview = new Intent("BROADCAST_TEMPORARY_COLOR_CHANGE").putExtra("ACTIVE", true);
        send(new Intent(preview).putExtra("COLOR", GREEN));
        assertEquals(GREEN, shownColor());
        send(preview); // no COLOR: the preview stays
        assertEquals(GREEN, shownColor());
        // ACTIVE=false ends the preview, and the bar returns to the colour of the current app,
        // red.
        send(new Intent("BROADCAST_TEMPORARY_COLOR_CHANGE").putExtra("ACTIVE", false));
        assertEquals(RED, shownColor());
    }

    @Test
    public void featureChangeTurnsDecorationsOnAndOff() throws Exception {
        // Sent as a sticky broadcast, so the service's battery receiver receives level 42 of scale
        // 100 as soon as it registers.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ColoringNavigationBarService_ service = start();
        View image = bar().findViewById(R.id.navbarImageView), emoji = bar().findViewById(R.id.navbarEmojiView),
                music = bar().findViewById(R.id.navbarVisualizerView);
        ColoringNavigationBarService.BatteryView battery = bar().findViewById(R.id.navbarBatteryView);
        assertEquals(42, battery.percent);

        // All five settings are written in one edit. "camo" names a built-in image, which is
        // checked against R.drawable.navbar_image_camo.
        prefs.edit().image().put(true).navbarImagePath().put("camo").emoji().put(true)
                .musicWidget().put(true).batteryPercentage().put(true).apply();
        send(new Intent("onFeatureChange"));
        assertEquals(R.drawable.navbar_image_camo, shadowOf(((android.widget.ImageView) image).getDrawable()).getCreatedFromResId());
        for (View v : new View[]{image, emoji, music, battery}) assertEquals(View.VISIBLE, v.getVisibility());
        // the bar is still transparent: hideWhenTransparent hides the image
        prefs.edit().hideWhenTransparent().put(true).apply();
        send(new Intent("onFeatureChange"));
        assertEquals(View.GONE, image.getVisibility());
        // a saved image that is not there shows nothing
        prefs.edit().hideWhenTransparent().put(false).navbarImagePath().put("gone.png").apply();
        send(new Intent("onFeatureChange"));
        assertEquals(View.GONE, image.getVisibility());

        // The first broadcast (7 of 100) updates the percent; the second has no scale, so the
        // value stays at 7.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 7).putExtra(BatteryManager.EXTRA_SCALE, 100));
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 9)); // no scale
        ShadowLooper.idleMainLooper();
        assertEquals(7, battery.percent);
        // The flag is cleared first, so wasInvalidated reflects only the refresh broadcast.
        shadowOf(battery).clearWasInvalidated();
        send(new Intent(BatteryActivity.batteryRefreshAction));
        assertTrue(shadowOf(battery).wasInvalidated());

        // Keyboard colour settings reach the service through their own refresh action, not through
        // onFeatureChange.
        prefs.edit().keyboardColor().put(0xFF00FFFF).keyboardColorEnabled().put(true).apply();
        send(new Intent(KeyboardColorActivity.REFRESH_ACTION));
        assertEquals(0xFF00FFFF, service.keyboardColor);
        assertTrue(service.keyboardColorEnabled);

        // Turning off all four features must hide each view, not just stop updating it.
        prefs.edit().image().put(false).emoji().put(false).musicWidget().put(false).batteryPercentage().put(false).apply();
        send(new Intent("onFeatureChange"));
        for (View v : new View[]{image, emoji, music, battery}) assertEquals(View.GONE, v.getVisibility());
    }

    @Test
    public void withoutOverlayPermissionNothingIsShown() {
        // Without overlay permission the controller starts no service. A service created directly
        // then adds no window and leaves isRunning false.
        ShadowSettings.setCanDrawOverlays(false);
        CachedNavBarController.getInstance(app);
        assertNull(shadowOf(app).getNextStartedService());
        Robolectric.buildService(ColoringNavigationBarService_.class).create().destroy();
        assertFalse(ColoringNavigationBarService.isRunning);
        assertNull(bar());
    }

    /**
     * Compares the tile's label with the string resource and its state with the Tile constant.
     */
    void assertTile(TileShowService service, int label, int state) {
        assertEquals(app.getString(label), service.getQsTile().getLabel());
        assertEquals(state, service.getQsTile().getState());
    }

    @Test
    public void tileTogglesTheBarAndFollowsItsState() throws Exception {
        // The manifest must protect the tile service with the quick-settings bind permission.
        assertEquals("android.permission.BIND_QUICK_SETTINGS_TILE",
                app.getPackageManager().getServiceInfo(new ComponentName(app, TileShowService.class), 0).permission);
        start();
        // The tile is built after start(), so it reads the running service's state when listening
        // begins.
        TileShowService tile = Robolectric.buildService(TileShowService.class).create().get();
        tile.onTileAdded();
        tile.onStartListening();
        assertTile(tile, R.string.tile_visible_on, Tile.STATE_ACTIVE);
        // A click flips the static visible flag and hides the bar window; a second click restores
        // both.
        tile.onClick();
        assertFalse(ColoringNavigationBarService.visible);
        assertEquals(View.GONE, bar().getVisibility());
        assertTile(tile, R.string.tile_visible_off, Tile.STATE_INACTIVE);
        tile.onClick();
        assertEquals(View.VISIBLE, bar().getVisibility());
        assertTile(tile, R.string.tile_visible_on, Tile.STATE_ACTIVE);
        // a removed tile shows as unavailable, with the generic title
        tile.onTileRemoved();
        assertTile(tile, R.string.tile_visible_title, Tile.STATE_UNAVAILABLE);
    }

    @Test
    public void notificationListenerIsDeclaredAndBinds() throws Exception {
        // The bind intent is resolved through the package manager, so this checks the manifest
        // declaration. The first match must be RemoteControlService with the listener permission,
        // and its onBind must return a binder.
        Intent bind = new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        ServiceInfo info = app.getPackageManager().queryIntentServices(bind, 0).get(0).serviceInfo;
        assertEquals(RemoteControlService.class.getName(), info.name);
        assertEquals("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE", info.permission);
        assertNotNull(Robolectric.buildService(RemoteControlService.class, bind).create().get().onBind(bind));
    }
}
