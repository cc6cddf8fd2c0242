/*
 * Robolectric tests that call the app's helpers and views directly, without opening their screens.
 * They cover the NavbarUtils storage and lookup rules, the singleton ActiveColoringBean_ fed app
 * changes and usage stats, VisualizerController with a shadowed Visualizer, the developer list
 * adapter, and several custom views. Static helpers read private fields by reflection, poll until
 * a condition holds while idling the main looper, and build CustomColor and AppDescription values.
 * freshBean resets the bean singleton so each test builds one from its own preferences.
 * AudioOutput supplies the capture limits the visualizer needs.
 */
package pl.torrotec.navbarapps;

import android.app.*;
import android.app.usage.UsageStatsManager;
import android.content.*;
import android.graphics.*;
import android.media.audiofx.Visualizer;
import android.provider.Settings;
import android.support.v4.content.*;
import android.support.v7.widget.*;
import android.util.AttributeSet;
import android.view.View;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.Callable;

import pl.torrotec.navbarapps.audio.VisualizerController;
import pl.torrotec.navbarapps.audio.visualizer.VisualizerSettings;
import pl.torrotec.navbarapps.bean.*;
import pl.torrotec.navbarapps.model.*;
import pl.torrotec.navbarapps.settings.GlobalSettingsActivity_;
import pl.torrotec.navbarapps.ui.adapters.DevAdapter;
import pl.torrotec.navbarapps.utils.*;
import pl.torrotec.navbarapps.view.*;

import static org.junit.Assert.*;
import static pl.torrotec.navbarapps.utils.NavbarUtils.*;
import static org.robolectric.Shadows.shadowOf;

/** The public pieces without a screen of their own do what their code says when called. */
@RunWith(RobolectricTestRunner.class)
public class PublicPiecesTest {
    Application app = RuntimeEnvironment.getApplication();
    Preferences prefs = new Preferences(app);

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Work on background threads cannot be drained through the looper, so this polls up to 300
        // times, 10 ms apart (about three seconds). It idles the main looper on each pass so that
        // results posted back to it run.
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // A last check outside the loop fails the test if the condition never became true.
        assertTrue(done.call());
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static Field field(Object o, String name) throws Exception {
        // A Class argument gives a static field and any other object gives an instance field;
        // getDeclaredField finds only fields declared on that exact class, not inherited ones.
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    void color(String pkg, int color) {
        CustomColor c = new CustomColor();
        c.setPackageName(pkg);
        c.setColor(color);
        // updateCustomColor stores the package's colour or replaces the entry it already has.
        updateCustomColor(prefs, c);
    }

    static AppDescription app(String pkg) {
        AppDescription d = new AppDescription();
        d.setPackageName(pkg);
        return d;
    }

    @Test
    public void navbarUtilsRoundTripsAndRules() {
        color("com.a", Color.RED);
        // Package names match ignoring case, so "COM.A" replaces the entry for "com.a": two
        // colours remain, and the first is now blue.
        color("COM.A", Color.BLUE);
        color("com.b", Color.GREEN);
        List<CustomColor> colors = loadCustomColors(prefs);
        assertEquals(2, colors.size());
        assertEquals(Color.BLUE, colors.get(0).getColor());
        // Adding the same package twice, or one with a null name, leaves a single "com.a".
        addPackageToList(prefs, app("com.a"));
        addPackageToList(prefs, app("com.a"));
        addPackageToList(prefs, app(null));
        assertEquals(Arrays.asList("com.a"), loadPackageList(prefs));
        // Saving drops duplicates and keeps the first-seen order.
        savePackageList(prefs, new ArrayList<>(Arrays.asList(app("com.b"), app("com.b"), app("com.c"))));
        assertEquals(Arrays.asList("com.b", "com.c"), loadPackageList(prefs));
        // Stored text that is not valid JSON, such as "{", loads as empty lists instead of
        // throwing.
        prefs.edit().blacklistedApps().put("{").customColors().put("{").apply();
        assertTrue(loadPackageList(prefs).isEmpty() && loadCustomColors(prefs).isEmpty());
        EmojiPreferencesData emoji = loadEmojiPreferences(app, prefs);
        emoji.getEmoji4().setName("four");
        saveEmojiPreferences(emoji, prefs);
        assertEquals("four", loadEmojiPreferences(app, prefs).getEmoji4().getName());
        // Each name maps to a resource and back to the same name; true picks the resource used in
        // that round trip, and false gives the landscape drawable, as the camo case shows.
        for (String name : new String[]{"camo", "carbon2", "colors"})
            assertEquals(name, getNavbarImageName(getNavbarImageResource(name, true)));
        assertEquals(R.drawable.navbar_image_camo_land, getNavbarImageResource("camo", false));
        // An unknown name gives resource 0, and resource 0 maps back to "colors".
        assertEquals(0, getNavbarImageResource("unknown", true));
        assertEquals("colors", getNavbarImageName(0));
        assertTrue(isDarkColor(Color.BLACK));
        assertFalse(isDarkColor(Color.YELLOW));
        // Navigation bar images live in a navigationbars folder beside the cache directory, one
        // level above it.
        assertEquals(new File(app.getCacheDir() + "/../navigationbars/", "x"), getNavigationBarFile(app, "x"));
    }

    static List<Object> listen(ActiveColoringBean bean) {
        // Colour requests are recorded as Integers and overlay events as Booleans in one list, so
        // the test checks their relative order as well as their values.
        List<Object> events = new ArrayList<>();
        bean.setColorEventListener(new ActiveColoringBean.ColorEventListener() {
            public void onColorChangeRequest(int color) { events.add(color); }
            public void onOverlayEvent(boolean visible) { events.add(visible); }
        });
        return events;
    }

    ActiveColoringBean_ freshBean() throws Exception {
        // instance_ is the static singleton field; clearing it makes getInstance_ build a new bean
        // that reads the current preferences and input method.
        field(ActiveColoringBean_.class, "instance_").set(null, null);
        // "com.kb" becomes the keyboard package, so the bean treats changes to it as the keyboard
        // appearing.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.kb/.Keyboard");
        return ActiveColoringBean_.getInstance_(app);
    }

    @Test
    public void activeColoringBeanColoursAppsThroughItsListener() throws Exception {
        color("com.a", Color.RED);
        prefs.edit().blacklistedApps().put("[\"com.b\"]").apply();
        ActiveColoringBean_ bean = freshBean();
        List<Object> events = listen(bean);
        bean.appChanged("com.b", null);
        bean.appChanged("com.kb", null);
        bean.appChanged("com.a", ".Main");
        // A blacklisted app and the keyboard each report the overlay hidden, and the coloured app
        // requests its colour; events arrive asynchronously, so the test waits for all three.
        waitFor(() -> events.size() == 3);
        assertEquals(Arrays.asList(false, false, Color.RED), events);
        events.clear();
        // For this settings app with an AlertDialog class, the expected events are the overlay
        // shown and then black.
        bean.appChanged("com.android.settings", "android.app.AlertDialog");
        waitFor(() -> events.size() == 2);
        assertEquals(Arrays.asList(true, Color.BLACK), events);
        events.clear();
        prefs.edit().blacklistedApps().put("[\"com.a\"]").apply();
        // The refresh broadcast makes the bean reload the blacklist; after it, "com.a" is
        // blacklisted and gives no events at all.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("BROADCAST_BLACKLIST_REFRESH"));
        ShadowLooper.idleMainLooper();
        bean.appChanged("com.a", null);
        ShadowLooper.idleMainLooper();
        assertTrue(events.isEmpty());
    }

    @Test
    public void recentUseBeanReportsMostRecentAppFromUsageStats() throws Exception {
        color("com.b", Color.GREEN);
        prefs.edit().detectionMode().put(1).apply();
        // Allowing the usage-stats app op lets the bean query UsageStatsManager in mode 1.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        for (String pkg : new String[]{"com.a", "com.b"})
            shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                    UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(0)
                            .setLastTimeStamp(Long.MAX_VALUE).setLastTimeUsed(pkg.equals("com.b") ? 200 : 100).build());
        ActiveColoringBean_ bean = freshBean();
        List<Object> events = listen(bean);
        // appChanged is never called here: in mode 1 the bean finds the foreground app from usage
        // stats by itself.
        waitFor(() -> events.contains(Color.GREEN));
        prefs.edit().detectionMode().put(0).apply();
        // Switching back to mode 0 and asking the bean to re-check its method must run without
        // error; nothing further is asserted.
        bean.checkAppDetectionMethod();
        ShadowLooper.idleMainLooper();
    }

    /** The host's audio output (natives Robolectric leaves unanswered). */
    @Implements(Visualizer.class)
    public static class AudioOutput extends ShadowVisualizer {
        /**
         * The upper bound, 1024, is the frame size the drawing assertion below relies on.
         */
        @Implementation protected static int[] getCaptureSizeRange() { return new int[]{128, 1024}; }
        @Implementation protected static int getMaxCaptureRate() { return 20000; }
    }

    @Test
    @Config(shadows = AudioOutput.class)
    public void visualizerControllerDrawsFftAndFollowsBroadcasts() throws Exception {
        VisualizerView view = new VisualizerView(app);
        VisualizerController idle = new VisualizerController(app, view, prefs);
        // Without RECORD_AUDIO the controller creates no Visualizer.
        assertNull(field(idle, "visualizer").get(idle));
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        VisualizerController vc = new VisualizerController(app, view, prefs);
        Visualizer v = (Visualizer) field(vc, "visualizer").get(vc);
        byte[] level = {0};
        // The source writes level only into byte 1 of each frame, so every other byte stays zero.
        shadowOf(v).setSource(new ShadowVisualizer.VisualizerSource() {
            public int getFft(byte[] fft) { fft[1] = level[0]; return Visualizer.SUCCESS; }
        });
        shadowOf(v).triggerDataCapture();
        // An all-zero frame leaves the view hidden; a nonzero level makes it visible.
        assertEquals(View.GONE, view.getVisibility());
        level[0] = 40;
        shadowOf(v).triggerDataCapture();
        assertEquals(View.VISIBLE, view.getVisibility());
        float[][] lines = new float[1][];
        // A 1000 by 100 layout makes the view wider than tall, so onDraw uses orientation 1, with
        // bars rising from the bottom.
        view.layout(0, 0, 1000, 100);
        // The canvas subclass keeps the points given to drawLines, so the test can count lines
        // instead of checking pixels.
        view.draw(new Canvas(Bitmap.createBitmap(1000, 100, Bitmap.Config.ARGB_8888)) {
            @Override public void drawLines(float[] pts, int offset, int count, Paint paint) { lines[0] = Arrays.copyOfRange(pts, offset, offset + count); }
        });
        // the lines of a 1024-byte frame at the rounded style's step, no more
        assertEquals(1024 / Math.round(4 * app.getResources().getDisplayMetrics().density) * 4, lines[0].length);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        // A disabled broadcast hides the view and switches the Visualizer off.
        lbm.sendBroadcast(new Intent(VisualizerController.ACTION_FEATURE_ENABLED).putExtra("enabled", false));
        ShadowLooper.idleMainLooper();
        assertFalse(view.getVisibility() == View.VISIBLE || v.getEnabled());
        // The bar settings start with round caps before any style is chosen.
        VisualizerSettings bars = (VisualizerSettings) field(vc, "barConfig").get(vc);
        assertTrue(bars.isRoundCaps());
        prefs.edit().musicEqualizerStyleSelected().put("normal").apply();
        // The feature-change broadcast makes the controller re-read the style, and "normal" turns
        // round caps off on the same object.
        lbm.sendBroadcast(new Intent(VisualizerController.ACTION_FEATURE_CHANGE));
        ShadowLooper.idleMainLooper();
        assertFalse(bars.isRoundCaps());
        // release frees the Visualizer and clears the field; a released Visualizer throws
        // IllegalStateException when queried.
        vc.release();
        assertNull(field(vc, "visualizer").get(vc));
        assertThrows(IllegalStateException.class, v::getEnabled);
    }

    @Test
    public void devAdapterReportsTappedRow() {
        List<Integer> taps = new ArrayList<>();
        RecyclerView rv = new RecyclerView(app);
        rv.setLayoutManager(new LinearLayoutManager(app));
        // The adapter's callback receives the tapped row's position, which taps::add collects.
        rv.setAdapter(new DevAdapter(app, new ArrayList<>(Arrays.asList("one", "two")), taps::add));
        // Measuring and laying out makes the RecyclerView bind its rows; before that,
        // findViewHolderForAdapterPosition finds no holder.
        rv.measure(0, 0);
        rv.layout(0, 0, 500, 1000);
        View row = rv.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("two", text(row, R.id.textView));
        row.performClick();
        assertEquals(Arrays.asList(1), taps);
    }

    @Test
    public void doubleViewsShowAttributeTextsToggleAndDim() {
        // The attribute set supplies titleText and subtitleText to both custom views.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.titleText, "Title").addAttribute(R.attr.subtitleText, "Sub").build();
        int disabled = ContextCompat.getColor(app, R.color.colorDisabled);
        DoubleCheckbox box = DoubleCheckbox_.createDoubleCheckbox(app, attrs);
        DoubleTextView text = DoubleTextView_.createDoubleTextView(app, attrs);
        for (View v : new View[]{box, text}) {
            assertEquals("Title", text(v, R.id.textViewTitle));
            assertEquals("Sub", text(v, R.id.textViewSubtitle));
            // Disabling the view dims its subtitle to colorDisabled.
            v.setEnabled(false);
            assertEquals(disabled, ((TextView) v.findViewById(R.id.textViewSubtitle)).getCurrentTextColor());
        }
        CheckBox check = box.findViewById(R.id.checkBox);
        // setChecked on the outer view is passed on to its inner CheckBox.
        box.setChecked(true);
        assertTrue(check.isChecked());
        box.setChecked(false);
        assertFalse(check.isChecked());
    }

    @Test
    public void warningViewRules() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        prefs.edit().firstUsageTime().put(1L).keyboardDetectionEnabled().put(true).apply();
        // With keyboard detection on, the keyboard-module note is shown with no close button.
        WarningView w = WarningView_.build(a);
        assertEquals(a.getString(R.string.note_nokeyboardmodule), text(w, R.id.textViewDescription));
        assertEquals(View.GONE, w.findViewById(R.id.buttonClose).getVisibility());
        // That note's button opens the global settings screen.
        w.findViewById(R.id.buttonFix).performClick();
        assertEquals(GlobalSettingsActivity_.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        prefs.edit().keyboardDetectionEnabled().put(false).apply();
        // With detection off, updateWarning switches to the battery-optimization note, whose
        // button starts an intent with this app's package URI.
        w.updateWarning();
        assertEquals(a.getString(R.string.note_batteryoptimization), text(w, R.id.textViewDescription));
        w.findViewById(R.id.buttonFix).performClick();
        assertEquals("package:" + a.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
        w.findViewById(R.id.buttonClose).performClick();
        // After the close button is tapped, the next updateWarning hides the view.
        w.updateWarning();
        assertEquals(View.GONE, w.getVisibility());
    }

    @Test
    public void toolbarAndAdViewActOnTaps() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        CustomToolbar toolbar = CustomToolbar_.createCustomToolbar(a);
        // With home-as-up shown, the back button finishes the activity passed in.
        toolbar.setShowHomeAsUp(a, true);
        toolbar.findViewById(R.id.buttonBack).performClick();
        assertTrue(a.isFinishing());
        AdView ad = AdView_.createAdView(a);
        String shown = text(ad, R.id.textViewDescription);
        ad.performClick();
        // The view shows one of two descriptions, and the expected store intent is chosen from
        // whichever one is shown.
        assertEquals("market://details?id=com.example." + (shown.startsWith("Adapticons") ? "adapticons" : "iconpackmixer"),
                shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void radioImageViewShowsItsImage() throws Exception {
        RadioImageView view = RadioImageView_.build(app);
        view.setImage("drawable://" + R.drawable.ic_launcher);
        ImageView image = view.findViewById(R.id.imageView);
        waitFor(() -> image.getDrawable() != null);
    }
}
