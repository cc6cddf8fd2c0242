/*
 * Checks how HideNavbarActivity turns its settings into the global "policy_control" string: a mode
 * prefix of immersive.navigation, full or status, the listed apps, "apps,-pkg" exclusions when all
 * apps are chosen, and "null*" when the feature is off. row waits for the list to finish loading
 * and returns a laid-out row; pick taps add and answers the app picker with a result. The screen
 * needs WRITE_SECURE_SETTINGS. Without it, it shows a panel and copies an adb grant command, then
 * keeps checking until the permission appears.
 */
package pl.torrotec.navbarapps.settings;

import android.app.*;
import android.content.*;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.utils.Preferences;

import static android.Manifest.permission.WRITE_SECURE_SETTINGS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The hide-navbar screen writes policy_control from its mode, all-apps switch and app list. */
@RunWith(RobolectricTestRunner.class)
public class HideNavbarActivityTest {

    Application app = RuntimeEnvironment.getApplication();
    Preferences prefs = new Preferences(app);

    String policy() {
        // Settings.Global returns null when the key was never written.
        return Settings.Global.getString(app.getContentResolver(), "policy_control");
    }

    /** Waits for the list to load, lays it out and returns a row. */
    static View row(Activity a, int count, int position) throws InterruptedException {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        ShadowLooper.idleMainLooper();
        // Loading ends when the progress bar is gone, checked for up to 200 × 10 ms = 2 s. The
        // count check after it fails if loading takes longer.
        for (int i = 0; i < 200 && a.findViewById(R.id.progressBar).getVisibility() != View.GONE; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(count, rv.getAdapter().getItemCount());
        // Layout over 1080 x 1920 makes view holders exist, so findViewHolderForAdapterPosition
        // does not return null.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps add, checks the picker leaves out the listed apps, returns its result. */
    static void pick(Activity a, String pkg, String name, String... listed) {
        a.findViewById(R.id.floatingActionButton).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(AppPickerActivity_.class.getName(), picker.getComponent().getClassName());
        // The picker must be told to leave out the apps already listed, in list order, as
        // List.equals compares by order.
        assertEquals(Arrays.asList(listed), picker.getStringArrayListExtra("blacklistedPackages"));
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(AppPickerActivity.EXTRA_PACKAGE_NAME, pkg).putExtra(AppPickerActivity.EXTRA_APP_NAME, name));
    }

    @Test
    public void addsAppsSwitchesModeAndDeletesIntoPolicy() throws Exception {
        shadowOf(app).grantPermissions(WRITE_SECURE_SETTINGS);
        prefs.edit().hideNavbarEnabled().put(true).apply();
        Activity a = Robolectric.buildActivity(HideNavbarActivity_.class).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.permissionNeeded).getVisibility());
        row(a, 2, 1);
        pick(a, "com.a", "App A");
        // After the first app the count is still 2 and after the second it is 3. Each pick is
        // followed by a wait so the reload finishes before the next tap.
        row(a, 2, 1);
        pick(a, "com.b", "App B", "com.a");
        row(a, 3, 2);
        // a result without the app name is ignored
        pick(a, "com.c", null, "com.a", "com.b");
        // com.c is missing: a result without an app name adds nothing.
        assertEquals("immersive.navigation=com.a,com.b", policy());
        View header = row(a, 3, 0);
        header.findViewById(R.id.viewHideEverywhere).performClick();
        // Hide everywhere turns the list into exclusions after "apps".
        assertEquals("immersive.navigation=apps,-com.a,-com.b", policy());
        Spinner mode = header.findViewById(R.id.spinnerMode);
        // Spinner index 1 gives the immersive.full prefix.
        mode.setSelection(1);
        row(a, 3, 0);
        assertEquals("immersive.full=apps,-com.a,-com.b", policy());
        // Row 1 is com.a, so deleting it leaves only com.b excluded and App B moves up to row 1.
        row(a, 3, 1).findViewById(R.id.buttonDelete).performClick();
        assertEquals("immersive.full=apps,-com.b", policy());
        assertEquals("App B", ((TextView) row(a, 2, 1).findViewById(R.id.textViewTitle)).getText().toString());
    }

    @Test
    public void policyRules() {
        prefs.edit().hideNavbarEnabled().put(true).hideNavbarMode().put(2).hideNavbarAllApps().put(true)
                .hideNavbarApps().put("not json").apply();
        shadowOf(app).grantPermissions(WRITE_SECURE_SETTINGS);
        HideNavbarActivity.applyPolicy(app, prefs);
        // Mode 2 gives immersive.status, and app JSON that cannot be parsed adds no exclusions.
        assertEquals("immersive.status=apps", policy());
        prefs.edit().hideNavbarEnabled().put(false).apply();
        HideNavbarActivity.applyPolicy(app, prefs);
        assertEquals("null*", policy());
    }

    @Test
    public void withoutPermissionCopiesAdbCommandAndPollsForGrant() {
        Activity a = Robolectric.buildActivity(HideNavbarActivity_.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.permissionNeeded).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.floatingActionButton).getVisibility());
        // Without the permission, applyPolicy writes nothing, so the setting stays null.
        HideNavbarActivity.applyPolicy(a, prefs);
        assertNull(policy());
        a.findViewById(R.id.buttonManually).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("adb shell pm grant " + a.getPackageName() + " android.permission.WRITE_SECURE_SETTINGS",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.hidenavbar_command_copied), ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(WRITE_SECURE_SETTINGS);
        // Moves the main looper on by 2 s so the screen's repeated check sees the grant and swaps
        // the panel for the add button.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, a.findViewById(R.id.permissionNeeded).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.floatingActionButton).getVisibility());
    }
}
