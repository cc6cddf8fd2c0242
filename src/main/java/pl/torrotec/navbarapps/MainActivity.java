/*
 * Runs the main screen of feature cards. MainActivity_ binds the view fields and then calls
 * setupViews, which fills each card from the stored preferences, pairs the active-app and
 * static-colour cards so that turning one on turns the other off, and starts or stops
 * OverlaysService_ as the overlays card changes. The static colour comes back from
 * ColorPickerActivity_ under REQUEST_STATIC_COLOR; it is stored and then announced with the same
 * local "onFeatureChange" broadcast the cards send. Permission results go to the music card, and
 * the three menu items open their settings screens.
 */
package pl.torrotec.navbarapps;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.torrotec.navbarapps.controller.CachedNavBarController;
import pl.torrotec.navbarapps.service.OverlaysService_;
import pl.torrotec.navbarapps.settings.BlacklistActivity_;
import pl.torrotec.navbarapps.settings.ColorPickerActivity;
import pl.torrotec.navbarapps.settings.ColorPickerActivity_;
import pl.torrotec.navbarapps.settings.CustomImagesActivity_;
import pl.torrotec.navbarapps.settings.GlobalSettingsActivity_;
import pl.torrotec.navbarapps.settings.KeyboardColorActivity_;
import pl.torrotec.navbarapps.utils.Preferences;
import pl.torrotec.navbarapps.view.CustomToolbar;
import pl.torrotec.navbarapps.view.FeatureHeaderView;
import pl.torrotec.navbarapps.view.FeatureView;
import pl.torrotec.navbarapps.view.WarningView;

/**
 * Main screen: one card per feature. The cards write their own prefs and send "onFeatureChange";
 * this screen keeps the two colouring modes exclusive, runs the overlay service and opens the
 * screens the cards leave to it.
 */
@EActivity(R.layout.activity_main)
public class MainActivity extends AppCompatActivity {

    /**
     * Ties the startForResult call in openStaticColorSettings to onStaticColorPicked, which
     * MainActivity_.onActivityResult picks out by this code.
     */
    static final int REQUEST_STATIC_COLOR = 321;

    /**
     * Every view field stays null until MainActivity_.onViewChanged assigns it, just before it
     * calls setupViews.
     */
    @ViewById
    CustomToolbar toolbar;

    @ViewById
    FeatureView activeAppCard, staticColorCard;

    @ViewById
    FeatureHeaderView imageCard, musicCard, emojiCard, batteryCard, overlaysCard, hideNavbarCard;

    @ViewById
    WarningView warningView;

    /**
     * MainActivity_ creates this before super.onCreate, so it is ready when setupViews runs.
     */
    @Pref
    Preferences prefs;

    @AfterViews
    void setupViews() {
        // Creating the controller starts the colouring service.
        CachedNavBarController.getInstance(this);

        // Remembered once, for WarningView's battery warning.
        if (prefs.firstUsageTime().get() == 0) {
            // Zero means never set, so later launches keep the first time; apply writes in the
            // background.
            prefs.edit().firstUsageTime().put(System.currentTimeMillis()).apply();
        }

        toolbar.setShowHomeAsUp(this, false);
        toolbar.setMenu(this, R.menu.menu_main);
        toolbar.getTextViewTitle().setText(R.string.app_name);

        // Both cards are given their state before their listeners are attached, so this step
        // writes no preference.
        boolean staticColorEnabled = prefs.staticColorEnabled().get();
        activeAppCard.setChecked(!staticColorEnabled);
        staticColorCard.setChecked(staticColorEnabled);
        // Only a row being turned on counts: it turns the other row off.
        activeAppCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning a card off is ignored, so the pair can end with both off and the
                // preference unchanged; if the other card's setChecked(false) reaches its
                // listener, it also stops there without writing.
                if (!isChecked)
                    return;
                prefs.edit().staticColorEnabled().put(false).apply();
                staticColorCard.setChecked(false);
            }
        });
        staticColorCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked)
                    return;
                prefs.edit().staticColorEnabled().put(true).apply();
                activeAppCard.setChecked(false);
            }
        });

        imageCard.setChecked(prefs.image().get());
        musicCard.setChecked(prefs.musicWidget().get());
        emojiCard.setChecked(prefs.emoji().get());
        batteryCard.setChecked(prefs.batteryPercentage().get());
        hideNavbarCard.setChecked(prefs.hideNavbarEnabled().get());

        // The card writes the overlays preference itself; this listener only starts or stops the
        // service to match.
        overlaysCard.setChecked(prefs.overlays().get());
        overlaysCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    OverlaysService_.builder(MainActivity.this).start();
                else
                    OverlaysService_.builder(MainActivity.this).stop();
            }
        });
        // Starts the service on each setup when overlays were left on, since setting the card's
        // state above sends no change event.
        if (prefs.overlays().get())
            OverlaysService_.builder(this).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings changed elsewhere (keyboard detection) may change the warning.
        warningView.updateWarning();
    }

    /**
     * Called by the static colour card's settings button.
     */
    public void openStaticColorSettings() {
        // The picker opens on the stored colour and returns its result under REQUEST_STATIC_COLOR.
        ColorPickerActivity_.intent(this)
                .initialColor(prefs.staticColor().get())
                .showSaveButton(true)
                .startForResult(REQUEST_STATIC_COLOR);
    }

    /**
     * Called by the image card's settings button.
     */
    public void openImageSettings() {
        CustomImagesActivity_.intent(this).start();
    }

    /**
     * Stores the picked colour and tells the colouring service to repaint.
     */
    @OnActivityResult(REQUEST_STATIC_COLOR)
    void onStaticColorPicked(int resultCode, Intent data) {
        // A cancelled picker or a result without data leaves the stored colour as it was.
        if (resultCode != Activity.RESULT_OK || data == null)
            return;
        // If the extra is missing, the stored colour is the default, so the same value is written
        // back.
        prefs.edit().staticColor().put(data.getIntExtra(ColorPickerActivity.colorExtra, prefs.staticColor().get())).apply();

        // These are the same action and extras a card sends when it is switched on, so the
        // colouring service repaints with the new colour.
        Intent i = new Intent("onFeatureChange");
        i.putExtra("title", getString(R.string.static_color));
        i.putExtra("turned", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * The music card asked for RECORD_AUDIO (request 789); it turns itself on when granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        musicCard.onPermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * MainActivity_.onOptionsItemSelected calls these three handlers by item id, after the base
     * class leaves the item unhandled.
     */
    @OptionsItem(R.id.action_global_settings)
    void openGlobalSettings() {
        GlobalSettingsActivity_.intent(this).start();
    }

    @OptionsItem(R.id.action_blacklist)
    void openBlacklist() {
        BlacklistActivity_.intent(this).start();
    }

    @OptionsItem(R.id.action_keyboard_color)
    void openKeyboardColor() {
        KeyboardColorActivity_.intent(this).start();
    }
}
