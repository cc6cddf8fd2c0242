/*
 * Robolectric tests drive the per-app colour screen, the app picker, the colour picker, the
 * keyboard colour screen and the blacklist screen through clicks and typed text, then check their
 * rows, activity results, stored preferences and local broadcasts. setUp installs three fake
 * launchable apps in the shadow package manager, so every app list is built from those plus the
 * app under test. Screens that start a picker for a result are finished by pickApp and pickColor,
 * which take the started intent, run that picker, tap it and return its result to the screen. rows
 * and row force a layout so RecyclerView rows exist to read or click, and waitFor polls the main
 * looper for work that completes later. Receivers added by listen append to the broadcasts list,
 * which the tests use to count refreshes.
 */
package pl.torrotec.navbarapps.settings;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.controller.CachedNavBarController;
import pl.torrotec.navbarapps.controller.NavBarController;
import pl.torrotec.navbarapps.utils.AppColorManager;
import pl.torrotec.navbarapps.utils.NavbarUtils;
import pl.torrotec.navbarapps.utils.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Per-app colours, the app picker, the colour picker, the keyboard colour and the blacklist. */
@RunWith(RobolectricTestRunner.class)
public class ColorsPickersBlacklistTest {
    /**
     * Each constant equals the package that setUp builds as "com.example." plus the lower-cased
     * label, so Camera becomes com.example.camera.
     */
    static final String CAMERA = "com.example.camera", MAPS = "com.example.maps", MUSIC = "com.example.music";

    Application app;
    Preferences prefs;
    /**
     * Filled by receivers from listen. JUnit makes a new test instance per test, so the counts
     * asserted in one test never include another test's broadcasts.
     */
    List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = new Preferences(app);
        // Each fake app gets a label, a plain green icon and a main activity with a MAIN/LAUNCHER
        // filter, so it looks like a launchable app with the label that the rows show.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        for (String name : new String[]{"Camera", "Maps", "Music"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.example." + name.toLowerCase();
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.applicationInfo.nonLocalizedLabel = name;
            pm.installPackage(info);
            pm.setApplicationIcon(info.packageName, new ColorDrawable(0xFF00FF00));
            ComponentName main = new ComponentName(info.packageName, info.packageName + ".Main");
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addActivityIfNotPresent(main);
            pm.addIntentFilterForActivity(main, launcher);
        }
    }

    /**
     * Registers one local receiver for all the given actions. Register it before the step under
     * test, because a broadcast sent earlier is not recorded.
     */
    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * setup() runs the create, start, resume and visible steps, so the returned activity already
     * has its views inflated.
     */
    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Polls up to 300 times with a 10 ms sleep, about three seconds, idling the main looper each
     * round so posted callbacks can run. The final assert makes a timeout fail the test rather
     * than pass silently.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    static List<String> rows(RecyclerView list) {
        // Runs pending main-thread work first, such as a filter update after setText, so the
        // titles match the latest state. A null adapter yields an empty list.
        ShadowLooper.idleMainLooper();
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++)
            names.add(((TextView) row(list, i).findViewById(R.id.textViewTitle)).getText().toString());
        return names;
    }

    /**
     * A RecyclerView creates no view holders until it is measured and laid out, so without this
     * findViewHolderForAdapterPosition would find no row. The fixed 1080 by 2000 size gives room
     * for the few rows these tests use.
     */
    static View row(RecyclerView list, int position) {
        int exactly = View.MeasureSpec.EXACTLY;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, exactly), View.MeasureSpec.makeMeasureSpec(2000, exactly));
        list.layout(0, 0, 1080, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Runs the app picker the screen started, taps the named app and hands its result back. */
    static void pickApp(Activity screen, String appName, List<String> expectedRows) throws InterruptedException {
        // Takes the next activity the screen started for a result and checks it is the app picker.
        // The same intent, with its extras, then starts the picker.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(AppPickerActivity_.class.getName(), request.intent.getComponent().getClassName());
        AppPickerActivity_ picker = open(AppPickerActivity_.class, request.intent);
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        // The picker's adapter appears only after its app list is loaded, so rows are read only
        // once it is set.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(expectedRows, rows(list));
        row(list, expectedRows.indexOf(appName)).performClick();
        // Passes the picker's result code and intent back to the screen under the original
        // request, as the system would when the picker finishes.
        shadowOf(screen).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Runs the colour picker the screen started; a null colour cancels it. */
    static Intent pickColor(Activity screen, Integer color) {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        ColorPickerActivity_ picker = open(ColorPickerActivity_.class, request.intent);
        // A null colour leaves the wheel alone and taps cancel. Otherwise the wheel is set and
        // confirm is tapped.
        if (color != null) ((ColorPicker) picker.findViewById(R.id.colorPicker)).setColor(color);
        picker.findViewById(color != null ? R.id.confirm : R.id.cancel).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(screen).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Returns the request intent so callers can check the extras the screen sent, such as the
        // target package or the starting colour.
        return request.intent;
    }

    @Test
    public void activeAppColorsAddThroughBothPickersChangeAndDelete() throws Exception {
        // -16776961 is 0xFF0000FF, opaque blue, which the later assertion on the picker's starting
        // colour relies on.
        prefs.edit().customColors().put("[{\"packageName\":\"" + MAPS + "\",\"appName\":\"Maps\",\"color\":-16776961}]").apply();
        ActiveAppColorActivity_ screen = open(ActiveAppColorActivity_.class, new Intent(app, ActiveAppColorActivity_.class));
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("Maps"), rows(list));

        // add: the app picker leaves out Maps, which has a colour; then the colour for Camera
        screen.findViewById(R.id.addColor).performClick();
        // Maps already has a colour, so the picker lists only Camera, Music and the app under
        // test, shown as "NavBar Apps".
        pickApp(screen, "Camera", Arrays.asList("Camera", "Music", "NavBar Apps"));
        Intent colorRequest = pickColor(screen, 0xFFFF0000);
        assertEquals(CAMERA, colorRequest.getStringExtra(ColorPickerActivity_.TARGET_PACKAGE_EXTRA));
        assertEquals(Arrays.asList("Maps", "Camera"), rows(list));
        assertEquals(0xFFFF0000, new AppColorManager(app, prefs).getColorForApp(CAMERA));

        // a colour picker closed without a colour stores nothing
        screen.findViewById(R.id.addColor).performClick();
        // Camera now has a colour too, so only Music and "NavBar Apps" remain in the picker.
        pickApp(screen, "Music", Arrays.asList("Music", "NavBar Apps"));
        pickColor(screen, null);
        // Still two stored colours, Maps and Camera; the cancelled Music pick added no entry.
        assertEquals(2, NavbarUtils.loadCustomColors(prefs).size());

        // tap: change Maps' colour, starting from its own
        row(list, 0).performClick();
        // Tapping a row opens the colour picker started from that app's stored colour, the
        // 0xFF0000FF saved at the start, and confirming replaces it.
        colorRequest = pickColor(screen, 0xFF00FF00);
        assertEquals(0xFF0000FF, colorRequest.getIntExtra(ColorPickerActivity_.INITIAL_COLOR_EXTRA, 0));
        assertEquals(0xFF00FF00, new AppColorManager(app, prefs).getColorForApp(MAPS));
        assertEquals(Arrays.asList("Maps", "Camera"), rows(list));

        // Deletes Camera straight away from its row button; unlike the blacklist, no confirmation
        // dialog is shown.
        row(list, 1).findViewById(R.id.delete).performClick();
        assertEquals(Arrays.asList("Maps"), rows(list));
        assertEquals(MAPS, NavbarUtils.loadCustomColors(prefs).get(0).getPackageName());
        assertEquals(1, NavbarUtils.loadCustomColors(prefs).size());
    }

    @Test
    public void appPickerFiltersAsTypedAndReturnsTheTappedAppOfTheFilteredList() throws Exception {
        AppPickerActivity_ picker = open(AppPickerActivity_.class,
                AppPickerActivity_.intent(app).blacklistedPackages(new ArrayList<>(Arrays.asList(MAPS))).get());
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        EditText search = picker.findViewById(R.id.searchText);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(Arrays.asList("Camera", "Music", "NavBar Apps"), rows(list));

        // Matching ignores case: "MU" finds Music.
        search.setText("MU");
        assertEquals(Arrays.asList("Music"), rows(list));
        search.setText("xyz");
        assertEquals(Arrays.asList(), rows(list));
        search.setText("");
        assertEquals(3, rows(list).size());

        // "a" keeps Camera and "NavBar Apps" but drops Music. Position 1 is Music in the
        // unfiltered list and "NavBar Apps" in the filtered one, so the result shows the click
        // uses the filtered list.
        search.setText("a");
        assertEquals(Arrays.asList("Camera", "NavBar Apps"), rows(list));
        row(list, 1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(app.getPackageName(), shadowOf(picker).getResultIntent().getStringExtra(AppPickerActivity.EXTRA_PACKAGE_NAME));
        assertEquals("NavBar Apps", shadowOf(picker).getResultIntent().getStringExtra(AppPickerActivity.EXTRA_APP_NAME));
    }

    @Test
    public void colorPickerHexEntryPreviewAndConfirm() throws Exception {
        // Registered before the picker is built, so the broadcast sent when it opens is recorded
        // as broadcasts.get(0).
        listen("BROADCAST_TEMPORARY_COLOR_CHANGE");
        ActivityController<ColorPickerActivity_> controller = Robolectric.buildActivity(ColorPickerActivity_.class,
                ColorPickerActivity_.intent(app).initialColor(0xFF336699).targetPackage(MAPS).get()).setup();
        ColorPickerActivity_ picker = controller.get();
        ShadowLooper.idleMainLooper();
        ColorPicker wheel = picker.findViewById(R.id.colorPicker);
        assertEquals(0xFF336699, wheel.getColor());
        // Opening the picker broadcasts ACTIVE true with the starting colour 0xFF336699. The
        // defaults false and 0 make a missing extra fail.
        assertTrue(broadcasts.get(0).getBooleanExtra("ACTIVE", false));
        assertEquals(0xFF336699, broadcasts.get(0).getIntExtra("COLOR", 0));

        picker.findViewById(R.id.showHexDialog).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText hex = dialog.findViewById(R.id.editText);
        View set = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The dialog's set button stays disabled for empty text and for the five digits "12345",
        // and turns on only for eight hex digits such as "80FF0000", an ARGB value with alpha
        // 0x80.
        assertFalse(set.isEnabled());
        hex.setText("12345");
        assertFalse(set.isEnabled());
        hex.setText("80FF0000");
        assertTrue(set.isEnabled());
        set.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(0x80FF0000, wheel.getColor());
        // Setting the hex value updates the wheel and sends another temporary broadcast carrying
        // 0x80FF0000.
        assertEquals(0x80FF0000, broadcasts.get(broadcasts.size() - 1).getIntExtra("COLOR", 0));

        picker.findViewById(R.id.confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The default 1 differs from every colour checked, so a result without the extra cannot
        // pass.
        assertEquals(0x80FF0000, shadowOf(picker).getResultIntent().getIntExtra(ColorPickerActivity.colorExtra, 1));
        assertEquals(MAPS, shadowOf(picker).getResultIntent().getStringExtra(ColorPickerActivity.packageNameExtra));
        // Ending the picker's lifecycle sends a final broadcast with ACTIVE false. The default
        // true makes a missing extra fail.
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertFalse(broadcasts.get(broadcasts.size() - 1).getBooleanExtra("ACTIVE", true));
    }

    @Test
    public void colorPickerClearCancelAndSuppressedBroadcast() {
        ColorPickerActivity_ picker = open(ColorPickerActivity_.class, ColorPickerActivity_.intent(app).initialColor(0xFF336699).get());
        // Clear returns RESULT_OK with colour 0 instead of cancelling. No target package was
        // given, so the result carries none.
        picker.findViewById(R.id.clearColor).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(0, shadowOf(picker).getResultIntent().getIntExtra(ColorPickerActivity.colorExtra, 1));
        assertNull(shadowOf(picker).getResultIntent().getStringExtra(ColorPickerActivity.packageNameExtra));

        picker = open(ColorPickerActivity_.class, ColorPickerActivity_.intent(app).get());
        picker.findViewById(R.id.cancel).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());

        // Registered only now, so the earlier pickers in this test cannot add broadcasts. The zero
        // count then shows that suppressBroadcast stops both the opening broadcast and the closing
        // one.
        listen("BROADCAST_TEMPORARY_COLOR_CHANGE");
        ActivityController<ColorPickerActivity_> controller = Robolectric.buildActivity(ColorPickerActivity_.class,
                ColorPickerActivity_.intent(app).initialColor(0xFF336699).suppressBroadcast(true).get()).setup();
        ((ColorPicker) controller.get().findViewById(R.id.colorPicker)).setColor(0xFF00FF00);
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(0, broadcasts.size());
    }

    @Test
    public void colorPickerWithoutAlphaHidesTheOpacityBarAndReturnsOpaqueColours() {
        ColorPickerActivity_ picker = open(ColorPickerActivity_.class, ColorPickerActivity_.intent(app).alpha(false).get());
        assertEquals(View.GONE, picker.findViewById(R.id.opacityBar).getVisibility());
        ((ColorPicker) picker.findViewById(R.id.colorPicker)).setColor(0x80700000);
        picker.findViewById(R.id.confirm).performClick();
        assertEquals(0xFF700000, shadowOf(picker).getResultIntent().getIntExtra(ColorPickerActivity.colorExtra, 1));
    }

    @Test
    public void keyboardColorPickToggleSaveAndReload() {
        listen(KeyboardColorActivity.REFRESH_ACTION);
        KeyboardColorActivity_ screen = open(KeyboardColorActivity_.class, new Intent(app, KeyboardColorActivity_.class));

        // a cancelled pick keeps the colour; a confirmed one shows but is not stored until saved
        screen.findViewById(R.id.pickColor).performClick();
        // With no stored value the screen starts the picker from opaque black, 0xFF000000, and
        // asks for a picker without alpha.
        Intent request = pickColor(screen, null);
        assertEquals(0xFF000000, request.getIntExtra(ColorPickerActivity_.INITIAL_COLOR_EXTRA, 0));
        assertFalse(request.getBooleanExtra(ColorPickerActivity_.ALPHA_EXTRA, true));
        screen.findViewById(R.id.pickColor).performClick();
        pickColor(screen, 0xFF00FF00);
        // The confirmed colour shows in the preview swatch, while the stored preference still
        // holds 0xFF000000 until the user saves.
        assertEquals(0xFF00FF00, ((GradientDrawable) screen.findViewById(R.id.colorPreview).getBackground()).getColor().getDefaultColor());
        assertEquals(0xFF000000, (int) prefs.keyboardColor().get());

        screen.findViewById(R.id.toggle).performClick();
        // Saving stores the colour and the toggled flag, sends one refresh broadcast and finishes
        // the screen.
        screen.findViewById(R.id.saveSettings).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        assertEquals(0xFF00FF00, (int) prefs.keyboardColor().get());
        assertTrue(prefs.keyboardColorEnabled().get());
        assertEquals(1, broadcasts.size());

        // opened again it shows the stored values; closing stores nothing
        screen = open(KeyboardColorActivity_.class, new Intent(app, KeyboardColorActivity_.class));
        assertEquals(0xFF00FF00, ((GradientDrawable) screen.findViewById(R.id.colorPreview).getBackground()).getColor().getDefaultColor());
        assertTrue(((CheckBox) screen.findViewById(R.id.toggle)).isChecked());
        // Toggling then closing leaves the stored flag true and sends no broadcast, so only the
        // save button writes preferences.
        screen.findViewById(R.id.toggle).performClick();
        screen.findViewById(R.id.close).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(prefs.keyboardColorEnabled().get());
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void blacklistAddRemoveSavesBroadcastsAndControllerSkipsThoseApps() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.keyboard/.Keyboard");
        // a stored package that is no longer installed is left off the list
        prefs.edit().blacklistedApps().put("[\"" + MAPS + "\",\"com.example.gone\"]").apply();
        // Clears the controller's static instance field by reflection, so this test does not get a
        // controller left by another test. The finally block clears it again so later tests do not
        // reuse this one.
        Field instance = CachedNavBarController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        CachedNavBarController controller = CachedNavBarController.getInstance(app);
        final List<String> seen = new ArrayList<>();
        // Records each colour or visibility callback by name, so the test can check whether window
        // changes reached listeners.
        controller.addListener(new NavBarController.ColorListener() {
            public void onColorChanged(int color) { seen.add("color"); }
            public void onVisibilityChanged(boolean visibility) { seen.add("visibility"); }
        });
        listen(BlacklistActivity.blacklistRefreshAction);

        try {
            BlacklistActivity_ screen = open(BlacklistActivity_.class, new Intent(app, BlacklistActivity_.class));
            RecyclerView list = screen.findViewById(R.id.recyclerView);
            waitFor(() -> list.getAdapter() != null);
            assertEquals(Arrays.asList("Maps"), rows(list));

            screen.findViewById(R.id.addButton).performClick();
            // Maps is already blacklisted, so the picker leaves it out.
            pickApp(screen, "Music", Arrays.asList("Camera", "Music", "NavBar Apps"));
            // The list updates after the picker result is handled, so the test polls until the
            // second row appears.
            waitFor(() -> rows(list).size() == 2);
            assertEquals(Arrays.asList("Maps", "Music"), rows(list));
            assertTrue(NavbarUtils.loadPackageList(prefs).contains(MUSIC));
            // Saving the blacklist sends one refresh broadcast; every later save adds one more.
            assertEquals(1, broadcasts.size());
            controller.onWindowChanged(MUSIC, MUSIC + ".Main");
            controller.onWindowChanged(MAPS, MAPS + ".Main");
            // While Music and Maps are both blacklisted, switching to either sends no callback to
            // listeners.
            assertEquals(Arrays.asList(), seen);

            // "no" keeps the app, "yes" removes it
            row(list, 0).findViewById(R.id.delete).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(Arrays.asList("Maps", "Music"), rows(list));
            // Row 0 is still Maps after the cancelled dialog; this time the positive button
            // confirms the removal.
            row(list, 0).findViewById(R.id.delete).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> rows(list).size() == 1);
            assertEquals(Arrays.asList("Music"), rows(list));
            assertEquals(Arrays.asList(MUSIC), NavbarUtils.loadPackageList(prefs));
            // The removal is saved and broadcast, giving the second refresh.
            assertEquals(2, broadcasts.size());
            controller.onWindowChanged(MAPS, MAPS + ".Main");
            // Maps is no longer blacklisted, so switching to it produces a colour callback,
            // possibly later, hence the polling.
            waitFor(() -> seen.contains("color"));

            screen.findViewById(R.id.openActiveAppColors).performClick();
            // This screen is opened with a plain start, not for a result, so it is read with
            // getNextStartedActivity.
            assertEquals(ActiveAppColorActivity_.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Detaches the controller, and the next line clears the static instance, even when an
            // assertion above has failed.
            controller.unregister();
            instance.set(null, null);
        }
    }
}
