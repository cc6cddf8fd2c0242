/*
 * Robolectric tests of the launcher screen. The launcher checks for a navigation bar, applies
 * stored choices, and then either goes straight to the main screen or walks through a ViewPager of
 * onboarding pages. launch fakes a bar by making the display's real size larger than its usable
 * size; with no extra size, the no-bar notice shows instead. pages reports the pager as
 * "count/current", and the count grows as each step is passed, from "2/0" up to "4/3". tearDown
 * restores the app-wide night mode that the stored-choices test changes.
 */
package pl.torrotec.navbarapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatDelegate;
import android.view.Display;
import android.view.View;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.Collections;

import pl.torrotec.navbarapps.utils.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The launcher StartActivity_ and its onboarding pages. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final Preferences prefs = new Preferences(app);

    @After
    public void tearDown() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** a bar below (or, in landscape, beside) the usable screen makes the real size larger */
    private StartActivity_ launch(int barBeside, int barBelow) {
        // The real size is the usable size plus the bar, so launch(0, 0) gives equal sizes, which
        // the launcher treats as having no bar.
        Display display = ShadowDisplay.getDefaultDisplay();
        shadowOf(display).setRealWidth(display.getWidth() + barBeside);
        shadowOf(display).setRealHeight(display.getHeight() + barBelow);
        // Each call builds a new launcher against the display sizes just set.
        return Robolectric.buildActivity(StartActivity_.class).setup().get();
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs work the click posted, such as a page change, before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** page count / current page */
    private static String pages(Activity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // For example "3/2" means three pages exist and the third is showing.
        return pager.getAdapter().getCount() + "/" + pager.getCurrentItem();
    }

    @Test
    public void onboardingWalksThePagesToTheMainScreen() {
        StartActivity_ activity = launch(0, 96);
        assertEquals(View.GONE, activity.findViewById(R.id.noNavbarView).getVisibility());
        // Before the overlay permission is granted, only the welcome page and the overlay page
        // exist.
        assertEquals("2/0", pages(activity));
        tap(activity, R.id.welcomeNextButton);
        assertEquals("2/1", pages(activity));

        // back from the system screen without granting: the page stays
        tap(activity, R.id.drawOverButton);
        // The overlay button opens the system overlay-permission screen for a result.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        // Coming back cancelled, with the permission still missing, leaves the pager at "2/1".
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals("2/1", pages(activity));

        // Once canDrawOverlays reports true, coming back adds the next page and moves to it even
        // though the result is RESULT_CANCELED; the permission decides this, not the result code.
        ShadowSettings.setCanDrawOverlays(true);
        tap(activity, R.id.drawOverButton);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals("3/2", pages(activity));

        // Cleared so getNextStartedActivity below returns the settings screen the next button
        // opens.
        shadowOf(activity).clearNextStartedActivities();
        // Choosing usage access stores detection mode 1, opens the system usage-access settings
        // and moves on to the last page.
        tap(activity, R.id.usageAccessButton);
        assertEquals(1, (int) prefs.detectionMode().get());
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("4/3", pages(activity));

        // Finishing stores firstLaunch as false, opens the main screen and closes the launcher.
        tap(activity, R.id.finishButton);
        assertFalse(prefs.firstLaunch().get());
        assertEquals(MainActivity_.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchAppliesStoredChoicesAndSkipsOnboardingWhenPermitted() {
        ShadowSettings.setCanDrawOverlays(true);
        // The stored image is given by drawable resource in navbarImageIndex, which launch is
        // expected to turn into a name.
        prefs.edit().darkMode().put(true).navbarImageIndex().put(R.drawable.navbar_image_carbon).apply();
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        // One dynamic shortcut is added so the test can check that launch removes every dynamic
        // shortcut.
        shortcuts.addDynamicShortcuts(Collections.singletonList(new ShortcutInfo.Builder(app, "s")
                .setShortLabel("s").setIntent(new Intent(Intent.ACTION_VIEW)).build()));

        StartActivity_ activity = launch(0, 96);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_YES, activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // The index is converted to the image's name in navbarImagePath, and the index is then set
        // to -666.
        assertEquals(NavbarUtils.getNavbarImageName(R.drawable.navbar_image_carbon), prefs.navbarImagePath().get());
        assertEquals(-666, (int) prefs.navbarImageIndex().get());
        assertTrue(shortcuts.getDynamicShortcuts().isEmpty());
        // Because the overlay permission is already granted, the launcher skips onboarding, opens
        // the main screen and finishes.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity_.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // converted once: a later launch leaves the chosen image alone; dark mode off applies too
        prefs.edit().navbarImagePath().put("cherry").darkMode().put(false).apply();
        launch(0, 96);
        assertEquals("cherry", prefs.navbarImagePath().get());
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void noNavigationBarShowsTheNoticeAndCloses() {
        StartActivity_ activity = launch(0, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noNavbarView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pager).getVisibility());
        // The pager has no adapter when there is no bar, so asking for a page must do nothing and
        // must not throw.
        activity.selectFragment(2); // no pager adapter: nothing to move
        tap(activity, R.id.closeButton);
        assertTrue(activity.isFinishing());
        // Closing from the notice opens nothing else.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void barBesideTheScreenCountsAndAccessibilityPageLeadsToFinish() {
        prefs.edit().detectionMode().put(1).apply();
        // Extra real width, as a bar beside a landscape screen gives, also counts as a navigation
        // bar, so the pager shows.
        StartActivity_ activity = launch(96, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());
        // The test jumps straight to the third page using the activity's own methods instead of
        // walking the earlier steps.
        activity.selectFragment(2);
        activity.goToPage(2);
        ShadowLooper.idleMainLooper();
        // Choosing accessibility stores mode 0 over the stored 1, opens the system accessibility
        // settings and moves to the last page, "4/3".
        tap(activity, R.id.accessibilityButton);
        assertEquals(0, (int) prefs.detectionMode().get());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("4/3", pages(activity));
    }
}
