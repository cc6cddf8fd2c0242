/*
 * Robolectric tests of the global settings screen. Each test builds real activities, taps views,
 * and then checks both the stored Preferences and what other screens or the nav-bar controller
 * show. setUp grants overlay drawing, sets a default input method and clears the
 * CachedNavBarController singleton, so each test gets a controller built from its own preferences.
 * tearDown resets the app-wide night mode, which the dark-mode test changes. Taps go through tap,
 * which idles the main looper so posted click work has run before anything is asserted.
 */
package pl.torrotec.navbarapps;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.provider.Settings;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;

import pl.torrotec.navbarapps.controller.*;
import pl.torrotec.navbarapps.settings.GlobalSettingsActivity_;
import pl.torrotec.navbarapps.utils.Preferences;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** GlobalSettingsActivity_, opened from the main menu or WarningView's fix button. */
@RunWith(RobolectricTestRunner.class)
public class GlobalSettingsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final Preferences prefs = new Preferences(app);

    @Before
    public void setUp() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // Gives the secure default-keyboard setting a known value before any screen reads it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.keyboard/.Keyboard");
        // The controller is cached in a private static field; clearing it by reflection makes
        // getInstance build a new one, so a detection method chosen in an earlier test cannot
        // carry over.
        Field instance = CachedNavBarController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        // AppCompatDelegate's default night mode is static and outlives every activity;
        // darkModeAppliesAndRedrawsTheScreen sets it to YES, so it is put back to follow the
        // system for the tests after it.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private static void tap(View view) {
        // performClick runs the listener at once, but any work the listener posts to the main
        // looper runs only when idleMainLooper drains it.
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void warningFixOpensSettingsWhereKeyboardDetectionIsTurnedOff() {
        // detection on, but the keyboard module app is not installed
        prefs.edit().keyboardDetectionEnabled().put(true).apply();
        // setup() takes the activity through create, start and resume; the controller is kept so
        // the test can pause and resume the same activity later.
        ActivityController<MainActivity_> mainController = Robolectric.buildActivity(MainActivity_.class).setup();
        MainActivity_ main = mainController.get();
        View warning = main.findViewById(R.id.warningView);
        // With keyboard detection on, the main screen shows the warning saying the keyboard module
        // is missing.
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(main.getString(R.string.note_nokeyboardmodule), ((TextView) main.findViewById(R.id.textViewDescription)).getText().toString());

        tap(main.findViewById(R.id.buttonFix));
        // The warning's button changes no setting itself; it starts the settings activity, whose
        // intent the shadow records.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(GlobalSettingsActivity_.class.getName(), next.getComponent().getClassName());
        // Building from the recorded intent opens the settings screen exactly as the button asked.
        GlobalSettingsActivity_ settings = Robolectric.buildActivity(GlobalSettingsActivity_.class, next).setup().get();
        CompoundButton keyboard = settings.findViewById(R.id.keyboardDetectionSwitch);
        assertTrue(keyboard.isChecked());
        tap(keyboard);
        // The switch shows the stored true, and one tap writes false straight away.
        assertFalse(prefs.keyboardDetectionEnabled().get());

        // The main screen goes through pause and resume, after which the warning must be gone
        // because detection is now off.
        mainController.pause().resume();
        assertEquals(View.GONE, warning.getVisibility());
    }

    @Test
    public void detectionChoiceSwitchesTheControllerAtOnce() {
        // The controller is taken before the screen opens, which proves that the screen switches
        // this same cached instance.
        NavBarController controller = CachedNavBarController.getInstance(app);
        GlobalSettingsActivity_ settings = Robolectric.buildActivity(GlobalSettingsActivity_.class).setup().get();
        // With no stored mode, accessibility is the checked choice.
        assertTrue(((CompoundButton) settings.findViewById(R.id.detectionAccessibility)).isChecked());

        tap(settings.findViewById(R.id.detectionUsageAccess));
        // Usage access is stored as mode 1 and accessibility as 0, and the controller's method
        // follows within the same tap.
        assertEquals(1, (int) prefs.detectionMode().get());
        assertEquals(NavBarController.DetectionMethod.MethodTasks, controller.getDetectionMethod());
        // back to accessibility, which also ends the usage polling
        tap(settings.findViewById(R.id.detectionAccessibility));
        assertEquals(0, (int) prefs.detectionMode().get());
        assertEquals(NavBarController.DetectionMethod.MethodAccessibility, controller.getDetectionMethod());
    }

    @Test
    public void darkModeAppliesAndRedrawsTheScreen() {
        // Mode 1 is stored before launch so the screen must show the stored choice rather than a
        // default.
        prefs.edit().detectionMode().put(1).apply();
        ActivityController<GlobalSettingsActivity_> controller = Robolectric.buildActivity(GlobalSettingsActivity_.class).setup();
        GlobalSettingsActivity_ first = controller.get();
        // the stored values are shown; loading writes nothing
        assertTrue(((CompoundButton) first.findViewById(R.id.detectionUsageAccess)).isChecked());
        // The whole preference map is compared as text, so any key written while the screen loads
        // would make this fail.
        assertEquals("{detectionMode=1}", prefs.getSharedPreferences().getAll().toString());

        tap(first.findViewById(R.id.darkModeSwitch));
        assertTrue(prefs.darkMode().get());
        // Dark mode sets the app-wide night mode and recreates the activity, so controller.get()
        // now returns a new instance.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        GlobalSettingsActivity_ second = controller.get();
        assertNotSame(first, second);
        // Only the night bits of uiMode are compared; the mask removes the other UI-mode bits.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, second.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertTrue(((CompoundButton) second.findViewById(R.id.darkModeSwitch)).isChecked());
    }
}
