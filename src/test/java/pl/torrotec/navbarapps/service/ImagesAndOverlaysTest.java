/*
 * Tests custom navigation-bar images and edge overlays end to end. Files placed in a temporary
 * folder, named to the app through the system property navbar.storage.dir, are listed by the
 * screens, downloaded into the app's own folders and selected. The colouring service or
 * OverlaysService_ then draws the result. setUp clears the controller singleton and the premium
 * flag, grants overlay permission, registers a billing binder that unlocks nothing, and turns the
 * bar image on. Helpers open screens, lay out RecyclerView rows so they can be tapped, and confirm
 * dialogs. tearDown clears the storage property.
 */
package pl.torrotec.navbarapps.service;

import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.android.vending.billing.IInAppBillingService;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import pl.torrotec.navbarapps.*;
import pl.torrotec.navbarapps.controller.CachedNavBarController;
import pl.torrotec.navbarapps.fragment.CustomImageFirebase;
import pl.torrotec.navbarapps.settings.*;
import pl.torrotec.navbarapps.utils.*;

import static android.view.View.MeasureSpec.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Custom navigation-bar images and edge overlays: both read the storage stand-in's folder
 * (a temp folder here), and the colouring service / OverlaysService_ show the result.
 */
@RunWith(RobolectricTestRunner.class)
public class ImagesAndOverlaysTest {
    /**
     * Two overlays: "frame" is free and names an image for each side, while "rails" has only an id
     * and a title. One test writes the rails description by hand.
     */
    static final String OVERLAYS = "[{\"id\":\"frame\",\"title\":\"Frame\",\"free\":true,"
            + "\"overlayTop\":{\"image\":\"top.png\"},\"overlayBottom\":{\"image\":\"bottom.png\"},"
            + "\"overlayLeft\":{\"image\":\"left.png\"},\"overlayRight\":{\"image\":\"right.png\"}},"
            + "{\"id\":\"rails\",\"title\":\"Rails\"}]";
    /**
     * A fresh folder for each test, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    Application app;
    Preferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        // The screens that sell bind this intent, and the bind resolves to this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), new IInAppBillingService.Stub());
        Field instance = CachedNavBarController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ColoringNavigationBarService.isRunning = false;
        App.premiumUnlocked = false;
        // Set in setUp, so every screen and service created in the test reads this folder.
        System.setProperty("navbar.storage.dir", storage.getRoot().getPath());
        prefs = new Preferences(app);
        prefs.edit().image().put(true).apply();
    }

    @After
    public void tearDown() {
        System.clearProperty("navbar.storage.dir");
    }

    /**
     * Writes a fully transparent ARGB PNG of the given size with java.awt, creating parent folders
     * as needed; the tests only check its size.
     */
    static void png(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", file);
    }

    void json(String name, String text) throws Exception {
        // Writes the text with the platform default charset into the storage root.
        Files.write(new File(storage.getRoot(), name).toPath(), text.getBytes());
    }

    /** The bucket: overlays.json and the sides of "frame" (top/bottom 20x1, left/right 1x40). */
    void bucket(String overlays) throws Exception {
        // The different sizes let the landscape test tell which file ended up on which side.
        json("overlays.json", overlays);
        for (String side : new String[]{"top", "bottom", "left", "right"}) {
            boolean across = side.equals("top") || side.equals("bottom");
            png(new File(storage.getRoot(), "frame/" + side + ".png"), across ? 20 : 1, across ? 1 : 40);
        }
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T screen = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /**
     * Switches the pager and returns the list of the matching fragment. Index 1 picks the
     * CustomImageFirebase page, and any other index picks the first fragment that is not one.
     * Returns null when no fragment matches.
     */
    static RecyclerView page(CustomImagesActivity_ screen, int index) {
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(index);
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if ((f instanceof CustomImageFirebase) == (index == 1))
                return f.getView().findViewById(R.id.recyclerView);
        }
        return null;
    }

    static View row(RecyclerView list, int position) {
        // RecyclerView creates view holders only for laid-out positions, so the list is measured
        // and laid out at 480×2000 px after scrolling. Without this,
        // findViewHolderForAdapterPosition would have no holder to return.
        list.scrollToPosition(position);
        list.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(2000, EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static View row(Activity screen, int position) {
        return row((RecyclerView) screen.findViewById(R.id.recyclerView), position);
    }

    static String label(View row) {
        // Reads the download/status label of a list row.
        return ((TextView) row.findViewById(R.id.textViewDownloaded)).getText().toString();
    }

    static Bitmap bitmap(ImageView view) {
        // The cast assumes the image view holds a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The overlay "frame" downloaded and selected, as the screen leaves it. */
    OverlaysActivity_ selectFrame(Intent intent) {
        OverlaysActivity_ screen = open(OverlaysActivity_.class, intent);
        // The first tap on row 1 downloads "frame", after which the label must say it is
        // downloaded; the second tap selects it.
        row(screen, 1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.overlay_downloaded), label(row(screen, 1)));
        row(screen, 1).performClick();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    // custom navigation-bar images

    @Test
    public void sharedImageIsDownloadedSelectedAndShownOnTheBar() throws Exception {
        // Two images are put in storage, with an images.json listing both. Waves is marked as a
        // subscription image.
        png(new File(storage.getRoot(), "stripes.png"), 20, 2);
        png(new File(storage.getRoot(), "waves.png"), 20, 2);
        json("images.json", "[{\"name\":\"Stripes\",\"filename\":\"stripes.png\"},"
                + "{\"name\":\"Waves\",\"filename\":\"waves.png\",\"subscription\":true}]");
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // Opening the main screen starts the colouring service. The test builds the service from
        // that intent, so its image view is the one the selection updates later.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ColoringNavigationBarService_.class.getName(), started.getComponent().getClassName());
        ColoringNavigationBarService bar = Robolectric.buildService(ColoringNavigationBarService_.class, started).create().get();

        main.openImageSettings();
        CustomImagesActivity_ screen = open(CustomImagesActivity_.class, shadowOf(main).getNextStartedActivity());
        RecyclerView shared = page(screen, 1);
        // Two listed images give four items, with the images at positions 1 and 2.
        assertEquals(4, shared.getAdapter().getItemCount());

        // a subscription image asks for the subscription; the unpaid stand-in unlocks nothing
        row(shared, 2).performClick();
        // Confirming the purchase dialog leaves premium locked, and the image is not saved.
        yes();
        assertFalse(App.premiumUnlocked);
        assertFalse(NavbarUtils.getNavigationBarFile(screen, "waves.png").exists());

        row(shared, 1).performClick();
        ShadowLooper.idleMainLooper();
        File saved = NavbarUtils.getNavigationBarFile(screen, "stripes.png");
        // The saved copy must match the file in storage byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(storage.getRoot(), "stripes.png").toPath()), Files.readAllBytes(saved.toPath()));
        assertEquals("Saved", label(row(shared, 1)));

        // the saved page lists it after the built-in images; a tap selects it and the bar shows it
        RecyclerView local = page(screen, 0);
        // The local list ends with one item that is not an image, so count − 2 is the last image,
        // here the newly saved stripes.png.
        int last = local.getAdapter().getItemCount() - 2;
        row(local, last).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("stripes.png", prefs.navbarImagePath().get());
        assertEquals(View.VISIBLE, row(local, last).findViewById(R.id.selectedImage).getVisibility());
        // The bar shows the 20 px wide source bitmap, and an opaque colour keeps the image
        // visible.
        assertEquals(20, bitmap(bar.imageView).getWidth());
        bar.onColorChanged(Color.RED);
        assertEquals(View.VISIBLE, bar.imageView.getVisibility());
    }

    @Test
    public void savedImagesSelectDeleteAndHideWhenTransparent() throws Exception {
        // A file already saved in the app's image folder and selected in preferences before the
        // service is created.
        File mine = NavbarUtils.getNavigationBarFile(app, "mine.png");
        png(mine, 20, 2);
        prefs.edit().navbarImagePath().put("mine.png").apply();
        ColoringNavigationBarService bar = Robolectric.buildService(ColoringNavigationBarService_.class).create().get();
        bar.onColorChanged(Color.RED);
        assertEquals(View.VISIBLE, bar.imageView.getVisibility());
        CustomImagesActivity_ screen = open(CustomImagesActivity_.class, null);
        RecyclerView local = page(screen, 0);
        // Position of the last image, which is mine.png.
        int images = local.getAdapter().getItemCount() - 2;

        // built-in images cannot be deleted
        row(local, 1).performLongClick();
        assertNull(ShadowDialog.getLatestDialog());
        // Long-pressing a saved image asks for deletion. Confirming removes the file, clears the
        // selection, hides the bar's image and leaves one item fewer in the list.
        row(local, images).performLongClick();
        yes();
        assertFalse(mine.exists());
        assertEquals("", prefs.navbarImagePath().get());
        assertEquals(View.GONE, bar.imageView.getVisibility());
        assertEquals(images + 1, local.getAdapter().getItemCount());

        // Row 1 is a built-in image. After it is selected, the bar shows the drawable resource
        // that NavbarUtils maps the stored path to.
        row(local, 1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(NavbarUtils.getNavbarImageResource(prefs.navbarImagePath().get(), true),
                shadowOf(bar.imageView.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, bar.imageView.getVisibility());

        // hide when transparent: the image goes while the bar's colour is transparent
        ((View) row(local, 0).findViewById(R.id.switchHideWhenTransparent)).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.hideWhenTransparent().get());
        bar.onColorChanged(Color.TRANSPARENT);
        assertEquals(View.GONE, bar.imageView.getVisibility());

        // The subscription button goes through the same dialog and still unlocks nothing.
        row(local, 0).findViewById(R.id.buttonSubscription).performClick();
        yes();
        assertFalse(App.premiumUnlocked);
    }

    @Test
    public void storageFailuresAndContribute() throws Exception {
        // no images.json in the bucket: the failure listener shows the error
        CustomImagesActivity_ screen = open(CustomImagesActivity_.class, null);
        // The error view is looked up from the window root rather than inside the page.
        assertEquals(View.VISIBLE, page(screen, 1).getRootView().findViewById(R.id.errorView).getVisibility());

        // images.json names a file the bucket lacks: the download fails and leaves nothing
        png(new File(storage.getRoot(), "stripes.png"), 20, 2);
        // gone.png is listed first, at row 1, but is absent from storage.
        json("images.json", "[{\"name\":\"Gone\",\"filename\":\"gone.png\"},"
                + "{\"name\":\"Stripes\",\"filename\":\"stripes.png\"}]");
        screen = open(CustomImagesActivity_.class, null);
        RecyclerView shared = page(screen, 1);
        row(shared, 1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.customimages_firebase_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(NavbarUtils.getNavigationBarFile(screen, "gone.png").exists());
        // The row's label goes back to the download prompt.
        assertEquals(app.getString(R.string.customimages_firebase_download), label(row(shared, 1)));

        // Row 0's contribute button opens a chooser that wraps a mailto intent.
        row(shared, 0).findViewById(R.id.buttonGooglePlus).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
    }

    // edge overlays

    @Test
    public void overlayIsDownloadedSelectedAndDrawnAtTheEdges() throws Exception {
        bucket(OVERLAYS);
        prefs.edit().overlays().put(true).apply();
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        Intent started;
        while (!(started = shadowOf(app).getNextStartedService()).getComponent().getClassName().equals(OverlaysService_.class.getName())) ;
        OverlaysService service = Robolectric.buildService(OverlaysService_.class, started).create().get();

        main.findViewById(R.id.overlaysCard).findViewById(R.id.buttonSettings).performClick();
        OverlaysActivity_ screen = open(OverlaysActivity_.class, shadowOf(main).getNextStartedActivity());
        // Two overlays give four rows, with the overlays at positions 1 and 2.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        // a paid overlay asks for the subscription; the unpaid stand-in unlocks nothing
        row(screen, 2).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(App.premiumUnlocked);
        // rails.json, the saved description of the paid overlay, must not have been written.
        assertFalse(NavbarUtils.getOverlayFile(app, "rails.json").exists());

        // A new screen is opened with the same intent, and frame is downloaded and selected on it.
        screen = selectFrame(screen.getIntent());
        assertEquals("frame", prefs.selectedOverlay().get());
        assertEquals(app.getString(R.string.overlay_inuse), label(row(screen, 1)));
        // The selected mark stays hidden, and the row's label says the overlay is in use instead.
        assertEquals(View.GONE, row(screen, 1).findViewById(R.id.selectedImage).getVisibility());
        assertEquals(Gravity.TOP, service.topParams.gravity);
        // The top window's height is a twentieth of the screen width in integer division; for
        // example, 1080 px gives 54 px.
        assertEquals(service.screenSize.x / 20, service.topParams.height);
        assertEquals(Gravity.LEFT, service.leftParams.gravity);
        assertEquals(1, bitmap(service.leftView).getWidth());
        assertEquals(View.VISIBLE, service.rightView.getVisibility());

        // landscape: each image turns and moves on (right to the top, top to the left)
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals(40, bitmap(service.topView).getWidth());
        assertEquals(1, bitmap(service.leftView).getWidth());
        assertEquals(20, bitmap(service.leftView).getHeight());

        // an overlay with side rails only: frame's images go, and the emptied windows stay put
        Files.write(NavbarUtils.getOverlayFile(app, "rails.json").toPath(),
                "{\"overlayLeft\":{\"image\":\"left.png\"},\"overlayRight\":{\"image\":\"right.png\"}}".getBytes());
        prefs.edit().selectedOverlay().put("rails").apply();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(OverlaysService.ACTION_SELECTED_OVERLAY));
        ShadowLooper.idleMainLooper();
        // The right window's y is recorded before a second configuration change, which must leave
        // it where it is.
        int y = ((WindowManager.LayoutParams) service.rightView.getLayoutParams()).y;
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        ShadowLooper.idleMainLooper();
        assertNull(service.leftView.getDrawable());
        assertNull(service.rightView.getDrawable());
        assertEquals(y, ((WindowManager.LayoutParams) service.rightView.getLayoutParams()).y);

        // the tile and the controller hide and show them
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(TileShowService.ACTION_TILE_BROADCAST).putExtra("visible", false));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, service.topView.getVisibility());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(TileShowService.ACTION_TILE_BROADCAST).putExtra("visible", true));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, service.topView.getVisibility());
        // Idling applies the service's response to the controller call before the check.
        CachedNavBarController.getInstance(app).setOverlayVisible(true);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, service.leftView.getVisibility());
    }

    @Test
    public void settingsAndDeleteReachTheService() throws Exception {
        bucket(OVERLAYS);
        // The service is running before the screen opens, so it has to pick up the selection from
        // what the screen sends it.
        OverlaysService service = Robolectric.buildService(OverlaysService_.class).create().get();
        OverlaysActivity_ screen = selectFrame(null);
        assertEquals(View.VISIBLE, service.topView.getVisibility());

        // sides: each tap saves and tells the service; the last side on cannot be turned off
        for (int id : new int[]{R.id.checkBoxTop, R.id.checkBoxLeft, R.id.checkBoxRight, R.id.checkBoxBottom})
            row(screen, 0).findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.overlayTop().get());
        assertFalse(prefs.overlayRight().get());
        assertTrue(prefs.overlayBottom().get());
        assertEquals(app.getString(R.string.overlay_error_atleast_one), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, service.topView.getVisibility());
        assertEquals(View.VISIBLE, service.bottomView.getVisibility());

        // hide on launcher only works with reduce on
        row(screen, 0).findViewById(R.id.viewHideLauncher).performClick();
        assertFalse(prefs.overlaySecondEnabled().get());
        row(screen, 0).findViewById(R.id.viewReduce).performClick();
        row(screen, 0).findViewById(R.id.viewHideLauncher).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.overlayFirstEnabled().get());
        assertTrue(service.firstEnabled && service.secondEnabled);

        // long press, delete: the selection goes and the service clears the images
        row(screen, 1).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        for (String file : new String[]{"frame.json", "top.png", "right.png", "left.png", "bottom.png"})
            assertFalse(NavbarUtils.getOverlayFile(app, file).exists());
        assertEquals("", prefs.selectedOverlay().get());
        assertEquals(View.GONE, service.bottomView.getVisibility());
        assertEquals(app.getString(R.string.overlay_clickdownload), label(row(screen, 1)));
    }

    @Test
    public void storageFailures() throws Exception {
        // no overlays.json: the failure listener shows the error
        OverlaysActivity_ screen = open(OverlaysActivity_.class, null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.errorView).getVisibility());

        // overlays.json names a side the bucket lacks: the download fails, nothing counts as saved
        bucket(OVERLAYS.replace("right.png", "missing.png"));
        screen = open(OverlaysActivity_.class, null);
        row(screen, 1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.overlay_error_save), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.overlay_clickdownload), label(row(screen, 1)));
        // A second tap must not select an overlay whose download failed.
        row(screen, 1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", prefs.selectedOverlay().get());
    }
}
