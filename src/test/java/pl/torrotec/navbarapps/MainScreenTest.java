/*
 * Robolectric tests of the main screen, whose cards toggle features. The tests check that toggling
 * stores the choice in Preferences, starts or stops services, asks for permissions and opens other
 * screens. setUp resets state an earlier test could leave behind: the cached controller and the
 * colouring service's static running flag. It also registers a local receiver that records each
 * "onFeatureChange" broadcast as "title=turned" in changes, so tests can check which announcements
 * were made. launch and tap advance the main looper by a second of fake time, so posted work and
 * the cards' fades finish before assertions.
 */
package pl.torrotec.navbarapps;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.View;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;

import pl.torrotec.navbarapps.controller.CachedNavBarController;
import pl.torrotec.navbarapps.service.*;
import pl.torrotec.navbarapps.settings.*;
import pl.torrotec.navbarapps.utils.Preferences;
import pl.torrotec.navbarapps.view.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen MainActivity_ and its cards. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Preferences prefs = new Preferences(app);
    /**
     * Filled by the receiver in setUp with entries such as "Emoji=true"; a broadcast with no
     * "turned" extra is recorded as false.
     */
    private final List<String> changes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.keyboard/.Keyboard");
        Field instance = CachedNavBarController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The flag is static and survives from one test to the next in the same JVM, so it is
        // cleared here.
        ColoringNavigationBarService_.isRunning = false;
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // Both the title and the on/off state go into one string, so a single contains
                // check covers both.
                changes.add(i.getCharSequenceExtra("title") + "=" + i.getBooleanExtra("turned", false));
            }
        }, new IntentFilter("onFeatureChange"));
    }

    private MainActivity_ launch() {
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        settle();
        return main;
    }

    /** runs posted work and lets the cards' fades end */
    private static void settle() {
        // idleFor moves the paused looper's clock forward one second and runs every message due
        // within it; idleMainLooper would run only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void tap(View view) {
        view.performClick();
        settle();
    }

    private static String started(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void launcherOpensMainScreenWhoseCardsSwitchFeatures() {
        // A real height of 2000, above the usable height, makes the display seem to have a
        // navigation bar; without one the launcher shows its no-bar notice instead.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealHeight(2000); // a navigation bar
        StartActivity_ start = Robolectric.buildActivity(StartActivity_.class).setup().get();
        // The main screen is opened from the intent the launcher started, as a user would reach
        // it.
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class, shadowOf(start).getNextStartedActivity()).setup().get();
        settle();
        // Opening the main screen starts the colouring service and records the first-usage time.
        assertEquals(ColoringNavigationBarService_.class.getName(), started(shadowOf(app).getNextStartedService()));
        assertTrue(prefs.firstUsageTime().get() > 0);

        tap(main.findViewById(R.id.emojiCard));
        tap(main.findViewById(R.id.batteryCard));
        assertTrue(prefs.emoji().get() && prefs.batteryPercentage().get());
        // Each card announces its feature by title with turned=true.
        assertTrue(changes.contains("Emoji=true") && changes.contains("Battery percentage=true"));

        FeatureView staticCard = main.findViewById(R.id.staticColorCard);
        // Turning static colour on turns the active-app colouring card off, because the two
        // colouring modes exclude each other.
        tap(staticCard);
        assertTrue(prefs.staticColorEnabled().get());
        assertFalse(((FeatureView) main.findViewById(R.id.activeAppCard)).isChecked());
        // The card's settings button opens the colour picker for a result; it passes the current
        // static colour, opaque black here since none is stored.
        tap(staticCard.findViewById(R.id.buttonSettings));
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ColorPickerActivity_.class.getName(), started(pick.intent));
        assertEquals(0xFF000000, pick.intent.getIntExtra(ColorPickerActivity_.INITIAL_COLOR_EXTRA, 0));
        // Cleared so that only the announcement caused by the picker's result is counted.
        changes.clear();
        // The picker returns its colour under ColorPickerActivity.colorExtra; an OK result stores
        // it and announces static colour as on again.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra(ColorPickerActivity.colorExtra, 0xFF00AA00));
        settle();
        assertEquals(0xFF00AA00, (int) prefs.staticColor().get());
        assertEquals("[Static color=true]", changes.toString());
    }

    @Test
    public void colouringModesExcludeEachOther() {
        // firstUsageTime is already 5, so the launch below must keep it rather than record a new
        // time.
        prefs.edit().staticColorEnabled().put(true).staticColor().put(0xFF123456).firstUsageTime().put(5L).apply();
        MainActivity_ main = launch();
        assertEquals(5L, (long) prefs.firstUsageTime().get()); // recorded once only
        FeatureView active = main.findViewById(R.id.activeAppCard), stat = main.findViewById(R.id.staticColorCard);
        assertTrue(stat.isChecked() && !active.isChecked());

        // a picker left without a colour keeps the stored one
        tap(stat.findViewById(R.id.buttonSettings));
        // A cancelled result with no data leaves the stored colour untouched.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(0xFF123456, (int) prefs.staticColor().get());
        // Cleared so the null check below sees only what the next tap starts.
        shadowOf(main).clearNextStartedActivities();
        // the settings of the mode that is off open nothing
        tap(active.findViewById(R.id.buttonSettings));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Tapping the active-app card switches static colour off and checks the active-app card
        // instead.
        tap(active);
        assertFalse(prefs.staticColorEnabled().get());
        assertTrue(active.isChecked() && !stat.isChecked());
        // Tapping the active mode again does not turn colouring off; one mode always stays chosen.
        tap(active); // a second tap keeps the chosen mode on
        assertTrue(active.isChecked());
    }

    @Test
    public void overlaysCardStartsAndStopsItsService() {
        FeatureHeaderView card = launch().findViewById(R.id.overlaysCard);
        // Drops the services launch started, such as the colouring one, so getNextStartedService
        // returns the overlays service.
        shadowOf(app).clearStartedServices();
        tap(card);
        assertTrue(prefs.overlays().get());
        assertEquals(OverlaysService_.class.getName(), started(shadowOf(app).getNextStartedService()));
        tap(card);
        assertFalse(prefs.overlays().get());
        // Turning the card off stops the same service it started.
        assertEquals(OverlaysService_.class.getName(), started(shadowOf(app).getNextStoppedService()));

        // stored on: the next launch starts it at once
        prefs.edit().overlays().put(true).apply();
        shadowOf(app).clearStartedServices();
        launch();
        // The whole started list is searched because launch may start other services before this
        // one.
        assertTrue(shadowOf(app).getAllStartedServices().toString().contains("OverlaysService_"));
    }

    @Test
    public void musicCardWaitsForRecordAudio() {
        MainActivity_ main = launch();
        FeatureHeaderView card = main.findViewById(R.id.musicCard);
        // Without RECORD_AUDIO, a tap only requests the permission; the card stays unchecked until
        // a result arrives.
        tap(card);
        ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        assertEquals(789, ask.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, ask.requestedPermissions);
        assertFalse(card.isChecked());

        // -1 is PackageManager.PERMISSION_DENIED, so the feature stays off and is not stored.
        main.onRequestPermissionsResult(789, ask.requestedPermissions, new int[]{-1});
        settle();
        assertFalse(prefs.musicWidget().get() || card.isChecked());

        // Both the app's permission state and the result array (0 is PERMISSION_GRANTED) say
        // granted; only then is the feature stored on and the card checked.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main.onRequestPermissionsResult(789, ask.requestedPermissions, new int[]{0});
        settle();
        assertTrue(prefs.musicWidget().get() && card.isChecked());
    }

    @Test
    public void imageSettingsAndMenuOpenTheirScreens() {
        // The image feature is stored on so its card starts enabled.
        prefs.edit().image().put(true).apply();
        MainActivity_ main = launch();
        tap(main.findViewById(R.id.imageCard).findViewById(R.id.buttonSettings));
        assertEquals(CustomImagesActivity_.class.getName(), started(shadowOf(main).getNextStartedActivity()));

        // the toolbar's popup hands its items to the activity
        Menu menu = new PopupMenu(main, main.findViewById(R.id.buttonMore)).getMenu();
        main.getMenuInflater().inflate(R.menu.menu_main, menu);
        Class<?>[] screens = {GlobalSettingsActivity_.class, BlacklistActivity_.class, KeyboardColorActivity_.class};
        // The menu has exactly three items, in the same order as screens, and each one opens its
        // screen and reports the item handled.
        assertEquals(screens.length, menu.size());
        for (int k = 0; k < screens.length; k++) {
            assertTrue(main.onOptionsItemSelected(menu.getItem(k)));
            assertEquals(screens[k].getName(), started(shadowOf(main).getNextStartedActivity()));
        }
    }
}
