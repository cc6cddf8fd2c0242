/*
 * Drives the battery, emoji and music settings screens under Robolectric and checks three results
 * of each choice: what reaches the preferences, the local broadcasts it sends, and what the
 * colouring service's window draws. setUp resets the cached controller singleton, allows overlays
 * and posts a sticky battery state of 50 of 100. A test usually calls count for the action it
 * expects, then startService to get the service's view, then works the activity. Finally it draws
 * that view into a Drawn canvas, which records translation, path bounds, arc angles, line points
 * and paint. The broadcasts counter and the service field are per-test state; the static premium
 * and running flags are reset in tearDown.
 */
package pl.torrotec.navbarapps.settings;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.*;
import android.graphics.*;
import android.media.audiofx.Visualizer;
import android.os.BatteryManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.*;

import com.android.vending.billing.IInAppBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import pl.torrotec.navbarapps.App;
import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.audio.VisualizerAction;
import pl.torrotec.navbarapps.controller.CachedNavBarController;
import pl.torrotec.navbarapps.model.EmojiPreferencesData;
import pl.torrotec.navbarapps.service.ColoringNavigationBarService_;
import pl.torrotec.navbarapps.utils.NavbarUtils;
import pl.torrotec.navbarapps.utils.Preferences;
import pl.torrotec.navbarapps.view.EmojiPickerView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The battery bar, emoji and music bars screens: each screen saves and broadcasts its choices, and
 * the colouring service draws them on the navigation bar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DecorationSettingsTest.PhoneFont.class, DecorationSettingsTest.PhoneVisualizer.class})
public class DecorationSettingsTest {
    /** Robolectric's default graphics have no font (hasGlyph is false): a phone font without the fox (Unicode 9). */
    @Implements(Paint.class)
    public static class PhoneFont extends ShadowPaint {
        @Implementation
        public boolean hasGlyph(String text) {
            // Only this exact two-char string reports no glyph; every other text, even one that
            // contains it beside other characters, counts as drawable.
            return !text.equals("\uD83E\uDD8A");
        }
    }

    /** Robolectric's Visualizer has no capture size range (null): a phone's. */
    @Implements(Visualizer.class)
    public static class PhoneVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            // The 1024 upper bound is the frame length that the music test's bar count is worked
            // out from.
            return new int[]{128, 1024};
        }
    }

    // JUnit builds a new instance for each test, so these fields, and broadcasts starting at 0,
    // never carry over between tests.
    Application app = RuntimeEnvironment.getApplication();
    Preferences prefs = new Preferences(app);
    // Pixels per dp, used to turn the dp sizes in the assertions into the pixels the views draw.
    float dp = app.getResources().getDisplayMetrics().density;
    // Set by startService; capture and the music tests reach into it by reflection.
    ColoringNavigationBarService_ service;
    int broadcasts;

    @Before
    public void setUp() {
        // Clears the static cached controller so a controller made by an earlier test's service is
        // not reused by this one.
        ReflectionHelpers.setStaticField(CachedNavBarController.class, "instance", null);
        // Lets canDrawOverlays report true; startService reads the service's view back from the
        // window manager and needs a window there.
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.example/.Keyboard");
        // Sticky, so any receiver registered later for ACTION_BATTERY_CHANGED gets level 50 of
        // scale 100 at once. That half charge is where the 500 px bar and the 180° arc below come
        // from.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @After
    public void tearDown() {
        // Static flags outlive the test instance, so they are put back here for the next test,
        // which starts unpaid and with the service not running.
        App.isPremium = false;
        ColoringNavigationBarService_.isRunning = false;
    }

    void count(String action) {
        // Only broadcasts sent through LocalBroadcastManager with exactly this action are counted;
        // the receiver is never unregistered.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts++;
            }
        }, new IntentFilter(action));
    }

    /** Starts the colouring service; returns the view of the given id in its window. */
    View startService(int id) {
        // Only onCreate runs; no start command is delivered.
        service = Robolectric.buildService(ColoringNavigationBarService_.class).create().get();
        ShadowWindowManagerImpl wm = (ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
        // Takes the newest view added to the window manager. If that window lacks the id,
        // findViewById gives null and the layout call throws.
        View view = wm.getViews().get(wm.getViews().size() - 1).findViewById(id);
        // A 1000 x 100 px layout matches Drawn's bitmap, so positions such as 250 and 750 are
        // fractions of 1000.
        view.layout(0, 0, 1000, 100);
        return view;
    }

    /** Draws a view and keeps what it drew. */
    static class Drawn extends Canvas {
        /**
         * Field initialisers run after super() but before view.draw in the constructor, so bounds
         * already exists when drawPath fills it.
         */
        RectF bounds = new RectF();
        float dx, dy, arcStart, arcSweep;
        float[] points;
        Paint paint;

        Drawn(View view) {
            super(Bitmap.createBitmap(1000, 100, Bitmap.Config.ARGB_8888));
            // Draws while constructing, so each new Drawn is a fresh snapshot of the view; calls
            // that are not overridden still go to the bitmap.
            view.draw(this);
        }

        @Override
        public void translate(float x, float y) {
            // Offsets are summed and save/restore is not tracked, so dx and dy are the total of
            // every translate in the draw.
            dx += x;
            dy += y;
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            // Only the last path is kept, and its bounds are in the coordinates before translate;
            // dx and dy hold the shift apart from them.
            path.computeBounds(bounds, true);
            // The paint is copied so that later changes the view makes to its own Paint do not
            // alter what was recorded.
            this.paint = new Paint(paint);
        }

        @Override
        public void drawArc(RectF oval, float start, float sweep, boolean useCenter, Paint paint) {
            arcStart = start;
            arcSweep = sweep;
            this.paint = new Paint(paint);
        }

        @Override
        public void drawLines(float[] points, int offset, int count, Paint paint) {
            // count is a number of floats, four per line, so points.length / 4 is the number of
            // lines drawn.
            this.points = Arrays.copyOfRange(points, offset, offset + count);
            this.paint = new Paint(paint);
        }
    }

    static Intent pickColor(Activity activity, View button, int color) {
        // The click must start the picker for a result; getNextStartedActivityForResult returns
        // null otherwise and the next line throws.
        button.performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ColorPickerActivity_.class.getName(), picker.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(ColorPickerActivity.colorExtra, color));
        // Runs the work posted after the result so that saves and broadcasts have happened before
        // the caller asserts.
        ShadowLooper.idleMainLooper();
        // Returned so callers can check the extras the screen gave the picker.
        return picker;
    }

    @Test
    public void batteryBarChoicesAreSavedBroadcastAndDrawnByTheService() {
        count(BatteryActivity.batteryRefreshAction);
        // Switched on before the service starts, so the window it adds contains the battery view.
        prefs.edit().batteryPercentage().put(true).apply();
        View bar = startService(R.id.navbarBatteryView);
        Activity activity = Robolectric.buildActivity(BatteryActivity_.class).setup().get();

        // Two raises and one lower come out below as 2 dp up and 1 dp left, so each click moves
        // the bar by 1 dp.
        activity.findViewById(R.id.raiseLevel).performClick();
        activity.findViewById(R.id.raiseLevel).performClick();
        activity.findViewById(R.id.lowerOffset).performClick();
        ((LinearLayout) activity.findViewById(R.id.optionsContainer)).getChildAt(1).performClick();
        ((SeekBar) activity.findViewById(R.id.leftSeekBar)).setProgress(15);
        ((SeekBar) activity.findViewById(R.id.rightSeekBar)).setProgress(35);
        // -1 is Color.WHITE, the colour handed to the picker before green is chosen.
        assertEquals(-1, pickColor(activity, activity.findViewById(R.id.pickColor), Color.GREEN).getIntExtra("initialColor", 0));

        // One broadcast per change: two raises, the offset, the option, two seek bars and the
        // colour make seven.
        assertEquals(7, broadcasts);
        // half charged, centred, 2dp up, 1dp left; 20dp thick at the bar's left end to 40dp at its right
        Drawn drawn = new Drawn(bar);
        assertEquals(Color.GREEN, drawn.paint.getColor());
        assertEquals(-1 * dp, drawn.dx, 0.01);
        assertEquals(-2 * dp, drawn.dy, 0.01);
        // 50% of 1000 px centred runs from 250 to 750. The thickness tapers from 20 dp at x=0 to
        // 40 dp at x=1000, so at x=750 it is 20 + 20 × 0.75 = 35 dp, the path's top. The bottom
        // stays at 100 because the 2 dp lift is in dy, not in the path.
        assertEquals(new RectF(250, 100 - 35 * dp, 750, 100), drawn.bounds);
    }

    @Test
    public void batteryCircleNeedsPremiumThenDrawsAnArcFromTheAngle() {
        count(BatteryActivity.batteryRefreshAction);
        prefs.edit().batteryPercentage().put(true).apply();
        View bar = startService(R.id.navbarBatteryView);
        // Routes the billing bind to the stub, whose getBuyIntent has no buy intent, so the
        // purchase path starts no activity.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), new IInAppBillingService.Stub());
        Activity activity = Robolectric.buildActivity(BatteryActivity_.class).setup().get();
        View circle = activity.findViewById(R.id.secondStyleView);

        // unpaid: the premium dialog and nothing saved; "yes" gets no buy intent from billing
        circle.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.premium_description), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Style 0 is still stored and nothing was broadcast, so a refused premium click changes
        // nothing.
        assertEquals(0, (int) prefs.batteryStyle().get());
        assertEquals(0, broadcasts);

        // Setting the static flag directly stands for a completed purchase; tearDown resets it.
        App.isPremium = true;
        circle.performClick();
        assertEquals(1, (int) prefs.batteryStyle().get());
        assertEquals(View.GONE, activity.findViewById(R.id.barOptionsLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gradientLayout).getVisibility());
        ((SeekBar) activity.findViewById(R.id.angleSeekBar)).setProgress(90);
        assertEquals("90°", ((TextView) activity.findViewById(R.id.percentText)).getText().toString());
        ShadowLooper.idleMainLooper();
        // Two broadcasts, one for the style click and one for the angle.
        assertEquals(2, broadcasts);
        Drawn drawn = new Drawn(bar);
        assertEquals(0, drawn.arcStart, 0.01);
        // Sweep 180 is half of 360 for the 50% charge. The 90° setting gives a start of 0, which
        // is the 3 o'clock position in Canvas angles.
        assertEquals(180, drawn.arcSweep, 0.01);
        assertEquals(Paint.Style.STROKE, drawn.paint.getStyle());

        activity.findViewById(R.id.secondGravityView).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.gradientLayout).getVisibility());
        // The second gravity turns the arc from a stroke into a filled shape and hides the
        // gradient options.
        assertEquals(Paint.Style.FILL, new Drawn(bar).paint.getStyle());
        activity.findViewById(R.id.firstStyleView).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.barOptionsLayout).getVisibility());
        // Back to bar style, the half-charged bar's right edge is at 500 of the 1000 px.
        assertEquals(500, new Drawn(bar).bounds.right, 0.5);
    }

    /** Taps the picker, or the dialog's popular box, and waits for the grid it loads. */
    static RecyclerView loadGrid(View tap) throws InterruptedException {
        tap.performClick();
        // The grid belongs to the newest dialog, which is the picker's dialog after the first tap
        // and the same dialog after a filter tap.
        RecyclerView grid = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        RecyclerView.Adapter old = grid.getAdapter();
        // The grid is waited on until its adapter is replaced, up to 200 × 10 ms = 2 s. Real
        // sleeps let the loading run while idling the looper delivers its result. If the time runs
        // out, the loop ends quietly and the old adapter stays.
        for (int i = 0; i < 200 && grid.getAdapter() == old; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Without this measure and layout, no view holders exist and
        // findViewHolderForAdapterPosition returns null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 800, 4000);
        return grid;
    }

    static void tapCell(RecyclerView grid, int position) {
        // Throws if the position is not laid out in loadGrid's 800 x 4000 px area.
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void pickedEmojisAreSavedPreviewedAndShownOnTheBar() throws Exception {
        prefs.edit().emoji().put(true).apply();
        View bar = startService(R.id.navbarEmojiView);
        Activity activity = Robolectric.buildActivity(EmojiActivity_.class).setup().get();
        EmojiPickerView picker2 = activity.findViewById(R.id.emojiPicker2);

        // 4 headers and the 19 emojis the font has; the popular filter keeps 3 and 7
        RecyclerView grid = loadGrid(picker2);
        // The fox is the one emoji PhoneFont marks missing, so it is left out of the count.
        assertEquals(23, grid.getAdapter().getItemCount());
        Dialog dialog = ShadowDialog.getLatestDialog();
        grid = loadGrid(dialog.findViewById(R.id.checkBoxPopular));
        assertEquals(10, grid.getAdapter().getItemCount());
        assertEquals("Animals", text(grid.findViewHolderForAdapterPosition(4).itemView, R.id.textViewCategory));
        // Position 4 is the Animals header, so 5 is the first animal, the penguin.
        tapCell(grid, 5);
        assertFalse(dialog.isShowing());
        assertEquals("Penguin", text(picker2, R.id.textViewEmojiName));
        // The bar's second slot changes as soon as the pick is made, with no further broadcast
        // step.
        assertEquals("\uD83D\uDC27", text(bar, R.id.textView2));
        activity.findViewById(R.id.emojiPicker3).findViewById(R.id.checkBoxEnabled).performClick();
        ((SeekBar) activity.findViewById(R.id.sizeSeekBar)).setProgress(20);
        ((SeekBar) activity.findViewById(R.id.spacingSeekBar)).setProgress(30);

        EmojiPreferencesData saved = NavbarUtils.loadEmojiPreferences(app, prefs);
        assertFalse(saved.getEmoji3().isEnabled());
        // Spacing progress 30 is stored as the margins value unchanged.
        assertEquals(30, saved.getMargins());
        // the preview and the service show the same row at once
        ShadowLooper.idleMainLooper();
        for (View row : new View[]{activity.findViewById(R.id.emojiView), bar}) {
            assertEquals("\uD83D\uDC27", text(row, R.id.textView2));
            assertEquals(View.GONE, row.findViewById(R.id.textView3).getVisibility());
            // Size progress 20 gives a text size of 20 + 24 = 44, so a progress of 0 would give
            // 24.
            assertEquals(20 + 24, ((TextView) row.findViewById(R.id.textView1)).getTextSize(), 0.01);
        }
    }

    @Test
    public void brokenSavedEmojisFallBackToDefaultsAndAPickKeepsTheEnabledState() throws Exception {
        // Truncated JSON, so reading the emoji preferences has to fall back to defaults and not
        // fail.
        prefs.edit().emojiData().put("{\"emoji1\": [").apply();
        Activity activity = Robolectric.buildActivity(EmojiActivity_.class).setup().get();
        assertEquals("Smiling face with open mouth", text(activity.findViewById(R.id.emojiPicker1), R.id.textViewEmojiName));
        // The size bar's default progress is 8.
        assertEquals(8, ((SeekBar) activity.findViewById(R.id.sizeSeekBar)).getProgress());

        // 3 and 4 off; a new emoji for 3 stays off
        EmojiPickerView picker3 = activity.findViewById(R.id.emojiPicker3);
        picker3.findViewById(R.id.checkBoxEnabled).performClick();
        activity.findViewById(R.id.emojiPicker4).findViewById(R.id.checkBoxEnabled).performClick();
        // Position 0 is a category header, so 1 is the first emoji.
        tapCell(loadGrid(picker3), 1);
        assertEquals("Grinning face", text(picker3, R.id.textViewEmojiName));
        EmojiPreferencesData saved = NavbarUtils.loadEmojiPreferences(app, prefs);
        assertEquals("\uD83D\uDE00", saved.getEmoji3().getEmoji());
        assertFalse(saved.getEmoji3().isEnabled());

        // spacing follows each visible emoji but the last
        View preview = activity.findViewById(R.id.emojiView);
        // With 3 and 4 hidden, the first emoji gets the default 8 dp spacing and the second, now
        // last, gets none.
        assertEquals(8 * dp, ((LinearLayout.LayoutParams) preview.findViewById(R.id.textView1).getLayoutParams()).rightMargin, 0.5);
        assertEquals(0, ((LinearLayout.LayoutParams) preview.findViewById(R.id.textView2).getLayoutParams()).rightMargin);
    }

    /** Feeds one FFT frame, every byte the given value, to the service's Visualizer. */
    void capture(final byte value) {
        // Null here, when the service had no RECORD_AUDIO, makes shadowOf throw, so call this only
        // after the permission is granted.
        Visualizer visualizer = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "visualizerAction"), "visualizer");
        shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                // Every byte, real and imaginary parts alike, gets the same value; 0 gives an
                // all-silent frame.
                Arrays.fill(fft, value);
                // 0 is Visualizer.SUCCESS.
                return 0;
            }
        });
        // Delivers the frame to the service's listener straight away, with no looper idle needed.
        shadowOf(visualizer).triggerDataCapture();
    }

    static void assertWideStyleChecked(Activity activity) {
        assertTrue(((RadioButton) activity.findViewById(R.id.styleNormalWideView).findViewById(R.id.radioButton)).isChecked());
        assertFalse(((RadioButton) activity.findViewById(R.id.styleRoundedView).findViewById(R.id.radioButton)).isChecked());
    }

    @Test
    public void musicChoicesAreSavedBroadcastAndDrawnFromFftFrames() {
        count(VisualizerAction.FEATURE_CHANGE);
        // Granted before the service starts, since without it the service makes no Visualizer, as
        // the next test shows.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        prefs.edit().musicWidget().put(true).apply();
        View bars = startService(R.id.navbarVisualizerView);
        ActivityController<MusicEqualizerActivity_> screen = Robolectric.buildActivity(MusicEqualizerActivity_.class).setup();
        Activity activity = screen.get();

        activity.findViewById(R.id.styleNormalWideView).performClick();
        activity.findViewById(R.id.sizeBigView).performClick();
        activity.findViewById(R.id.runningAppColorCheckBox).performClick();
        // The screen asks the picker not to broadcast.
        assertTrue(pickColor(activity, activity.findViewById(R.id.mainColorView), Color.RED).getBooleanExtra("suppressBroadcast", false));
        assertEquals(5, broadcasts);
        assertWideStyleChecked(activity);
        // recreate destroys and rebuilds the activity, so the wide style must come back from saved
        // state or preferences, not from the old views.
        assertWideStyleChecked(screen.recreate().get()); // the same after a turn

        // a frame of 10s: magnitude 200, big = 18 * log10(200) = 41 dB, a bar 41 * 2 - 10 = 72 px long
        capture((byte) 10);
        assertEquals(View.VISIBLE, bars.getVisibility());
        Drawn drawn = new Drawn(bars);
        assertEquals(Color.RED, drawn.paint.getColor());
        // The big size gives 12 dp strokes, and the wide style gives square caps.
        assertEquals(12 * dp, drawn.paint.getStrokeWidth(), 0.5);
        assertEquals(Paint.Cap.SQUARE, drawn.paint.getStrokeCap());
        // Index 4 is the x of the second line's start, so bars are 4 × 8 dp apart.
        assertEquals(4 * 8 * dp, drawn.points[4], 0.5);
        // Index 1 minus index 3 is start y minus end y of the first line, the 72 px from the
        // worked frame above.
        assertEquals(72, drawn.points[1] - drawn.points[3], 0.01);
        // 1024 / round(8·dp) bars, four floats each: at density 1 that is 128 bars and 512 floats.
        assertEquals(1024 / Math.round(8 * dp) * 4, drawn.points.length); // the bars of a 1024-byte frame, no more
        capture((byte) 0);
        // An all-zero frame hides the bars.
        assertEquals(View.GONE, bars.getVisibility());
    }

    @Test
    public void musicBarsTakeTheAppColourAndStopWhenOffOrWithoutTheMicrophone() {
        // on without RECORD_AUDIO: no capture, and changes are ignored without a crash
        prefs.edit().musicWidget().put(true).musicEqualizerUseColorFromRunningApp().put(true).musicEqualizerMainColor().put(Color.GREEN).apply();
        startService(R.id.navbarVisualizerView);
        assertNull(ReflectionHelpers.getField(ReflectionHelpers.getField(service, "visualizerAction"), "visualizer"));
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        // A settings change reaching a service with no Visualizer must be ignored without
        // throwing.
        lbm.sendBroadcast(new Intent(VisualizerAction.FEATURE_CHANGE));
        ShadowLooper.idleMainLooper();
        // Ends the first service before a second is built; startService then overwrites the
        // service field and takes the newest window.
        service.onDestroy();

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View bars = startService(R.id.navbarVisualizerView);
        capture((byte) 10);
        service.onColorChanged(Color.BLUE);
        assertEquals(Color.BLUE, new Drawn(bars).paint.getColor());
        // No style was chosen here, so the default bars have round caps, unlike the square caps of
        // the wide style.
        assertEquals(Paint.Cap.ROUND, new Drawn(bars).paint.getStrokeCap());
        service.onColorChanged(Color.TRANSPARENT);
        // A transparent app colour falls back to the saved main colour.
        assertEquals(Color.GREEN, new Drawn(bars).paint.getColor());

        // FEATURE_ENABLED false stops the bars, one without the extra is ignored; so does screen off
        int[] expected = {View.GONE, View.GONE, View.VISIBLE};
        Intent[] intents = {new Intent(VisualizerAction.FEATURE_ENABLED).putExtra("enabled", false),
                new Intent(VisualizerAction.FEATURE_ENABLED), new Intent(VisualizerAction.FEATURE_ENABLED).putExtra("enabled", true)};
        for (int i = 0; i < 3; i++) {
            lbm.sendBroadcast(intents[i]);
            ShadowLooper.idleMainLooper();
            assertEquals(expected[i], bars.getVisibility());
        }
        // A global broadcast, not a local one, is what stops the bars here.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, bars.getVisibility());
        // the service going lets the audio effect go
        Visualizer visualizer = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "visualizerAction"), "visualizer");
        service.onDestroy();
        // getEnabled throwing IllegalStateException shows the Visualizer was released.
        assertThrows(IllegalStateException.class, visualizer::getEnabled);
    }
}
