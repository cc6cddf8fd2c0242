/*
 * A settings screen for a battery indicator. Its seek bars, style and gravity selectors and
 * offset/level buttons write values into the shared Preferences, and every change is followed by a
 * local batteryRefreshAction broadcast so that receivers can redraw. refreshViews copies the
 * stored values back into the controls and shows or hides the option panels. refreshOptions marks
 * the selected gravity. Choosing the non-bar style is gated by promptPurchase, which uses the
 * billing service bound in initViews and unbound in onDestroy. Results come back through
 * onActivityResult: request code 666 from the color picker and 1001 from a purchase.
 */
package pl.torrotec.navbarapps.settings;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.torrotec.navbarapps.App;
import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.utils.NavbarUtils;
import pl.torrotec.navbarapps.utils.Preferences;
import pl.torrotec.navbarapps.view.CustomToolbar;
import pl.torrotec.navbarapps.view.MusicEqualizerSizeView;

@EActivity(R.layout.activity_settings_battery)
public class BatteryActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Action of the local broadcast sent after every stored change; it carries no extras, so
     * receivers must re-read the battery preferences themselves.
     */
    public static final String batteryRefreshAction = "BATTERY_REFRESH";

    @ViewById
    CustomToolbar toolbar;

    @ViewById
    SeekBar leftSeekBar, rightSeekBar, angleSeekBar;

    @ViewById
    MusicEqualizerSizeView firstStyleView, secondStyleView, firstGravityView, secondGravityView;

    @ViewById
    View previewView;

    @ViewById
    LinearLayout optionsContainer, barOptionsLayout, circleOptionsLayout, innerOptionsLayout, gradientLayout, percentLayout;

    @ViewById
    TextView percentText;

    @ViewById
    AdView adView;

    @Pref
    Preferences prefs;

    Gson gson = new Gson();

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; onDestroy uses it to
     * decide whether to unbind.
     */
    IInAppBillingService billingService = null;

    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;

        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            billingService = IInAppBillingService.Stub
                    .asInterface(service);
        }
    };

    /**
     * Initialize the configuration window
     */
    @AfterViews
    void initViews() {
        toolbar.setShowHomeAsUp(this, true);

        // Runs before the seek bar listeners are attached, so the setProgress calls inside
        // refreshViews do not reach onProgressChanged and do not rewrite preferences or broadcast.
        refreshViews();

        leftSeekBar.setOnSeekBarChangeListener(this);

        rightSeekBar.setOnSeekBarChangeListener(this);

        angleSeekBar.setOnSeekBarChangeListener(this);

        secondStyleView.setAutoCheck(false);
        firstStyleView.setAutoCheck(false);

        firstStyleView.setOnMusicSizeClickListener(this);
        secondStyleView.setOnMusicSizeClickListener(this);
        firstGravityView.setOnMusicSizeClickListener(this);
        secondGravityView.setOnMusicSizeClickListener(this);

        // Same degree-sign format that onProgressChanged uses when the angle bar moves.
        percentText.setText(String.valueOf(prefs.batteryAngle().get()) + "°");

        // With init true, each gravity option also gets its child index as data and this click
        // listener; onClick later stores that index as the gravity.
        refreshOptions(true);

        // If binding throws, the exception is swallowed and billingService stays null; a later
        // purchase attempt then fails inside promptPurchase's own try block and is only logged.
        try {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            // in-app billing not available
        }

        // Only the visibility depends on premium; an ad request is loaded in both cases.
        if (App.isPremium) adView.setVisibility(View.GONE);
        else
            adView.setVisibility(View.VISIBLE);
        adView.loadAd(NavbarUtils.createAdRequest());
    }

    /**
     * Checks the child of optionsContainer whose index equals the stored gravity and unchecks the
     * rest; for example, gravity 2 checks the third child. Every child must be a
     * MusicEqualizerSizeView, or the cast fails.
     */
    void refreshOptions(boolean init) {
        int selection = prefs.batteryGravity().get();
        for (int i = 0; i < optionsContainer.getChildCount(); ++i) {
            MusicEqualizerSizeView child = (MusicEqualizerSizeView) optionsContainer.getChildAt(i);

            child.setChecked(selection == i);

            if (init) {
                child.setData(i);
                child.setOnMusicSizeClickListener(this);
            }
        }
    }

    /**
     * Update views to reflect the current state of configuration
     */
    void refreshViews() {
        // Sizes are stored as progress plus 5, so progress 0 means size 5; for example, a stored
        // size of 12 shows as progress 7. onProgressChanged adds the 5 back.
        leftSeekBar.setProgress(prefs.batteryLeftSize().get() - 5);

        rightSeekBar.setProgress(prefs.batteryRightSize().get() - 5);

        angleSeekBar.setProgress(prefs.batteryAngle().get());

        ((GradientDrawable) previewView.getBackground()).setColor(prefs.batteryColor().get());

        // Style 0 is the bar style; any other value is handled as the circle style.
        if (prefs.batteryStyle().get() == 0) {
            firstStyleView.setChecked(true);
            secondStyleView.setChecked(false);

            barOptionsLayout.setVisibility(View.VISIBLE);
            innerOptionsLayout.setVisibility(View.GONE);
            circleOptionsLayout.setVisibility(View.GONE);
            percentLayout.setVisibility(View.GONE);
        } else {
            firstStyleView.setChecked(false);
            secondStyleView.setChecked(true);

            barOptionsLayout.setVisibility(View.GONE);
            circleOptionsLayout.setVisibility(View.VISIBLE);
            percentLayout.setVisibility(View.VISIBLE);
        }

        if (prefs.batteryCircleStyle().get() == 0)
            firstGravityView.setChecked(true);
        else
            firstGravityView.setChecked(false);

        secondGravityView.setChecked(true);

        // The gradient and inner panels appear only for circle style with circle style 0, which
        // onClick assigns to the stroke title.
        if (prefs.batteryStyle().get() == 1 && prefs.batteryCircleStyle().get() == 0) {
            gradientLayout.setVisibility(View.VISIBLE);
            innerOptionsLayout.setVisibility(View.VISIBLE);
        } else {
            gradientLayout.setVisibility(View.GONE);
            innerOptionsLayout.setVisibility(View.GONE);
        }

        // This block runs last, so it fixes the final checked state of the two gravity views:
        // circle style 1 checks the second view, and any other value checks the first.
        if (prefs.batteryCircleStyle().get() == 1) {
            firstGravityView.setChecked(false);
            secondGravityView.setChecked(true);
        } else {
            firstGravityView.setChecked(true);
            secondGravityView.setChecked(false);
        }
    }

    /**
     * Sent through LocalBroadcastManager, so it reaches only receivers registered inside this
     * app's process.
     */
    void sendRefreshBroadcast() {
        Intent intent = new Intent(batteryRefreshAction);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Click
    void pickColor() {
        // The picker starts on the stored color with its save button hidden, and its result
        // returns under request code 666.
        ColorPickerActivity_.intent(this).initialColor(prefs.batteryColor().get())
                .showSaveButton(false)
                .startForResult(666);
    }

    @Click
    void lowerOffset() {
        // Offset and level are not clamped here; each click moves the value by exactly one and
        // then broadcasts.
        prefs.edit().batteryOffset().put((prefs.batteryOffset().get() - 1)).apply();
        sendRefreshBroadcast();
    }

    @Click
    void raiseLevel() {
        prefs.edit().batteryLevel().put((prefs.batteryLevel().get() + 1)).apply();
        sendRefreshBroadcast();
    }

    @Click
    void lowerLevel() {
        prefs.edit().batteryLevel().put((prefs.batteryLevel().get() - 1)).apply();
        sendRefreshBroadcast();
    }

    @Click
    void raiseOffset() {
        prefs.edit().batteryOffset().put((prefs.batteryOffset().get() + 1)).apply();
        sendRefreshBroadcast();
    }

    /**
     * Returns true when neither the in-memory nor the stored premium flag is set and the premium
     * dialog was shown; the caller must then abandon the change. The dialog's action asks billing
     * for a buy intent (API version 3, "inapp" type) and launches it under request code 1001, and
     * any failure is only printed. Returns false when the user already has premium.
     */
    public boolean promptPurchase() {
        if (!App.isPremium && !prefs.premium().get()) {
            NavbarUtils.showPremiumDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Bundle params = billingService.getBuyIntent(3, getPackageName(), NavbarUtils.getPrimaryConfig(), "inapp", "");

                        PendingIntent pendingIntent = params.getParcelable("BUY_INTENT");
                        startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            return true;
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored. For 666, a missing color extra gives 0; the color is
        // painted, saved and broadcast. For 1001, only the in-memory App.isPremium flag is set;
        // prefs.premium is not written here.
        if (resultCode == RESULT_OK) {
            if (requestCode == 666) {
                int color = data.getIntExtra(ColorPickerActivity.colorExtra, 0);

                GradientDrawable drawable = (GradientDrawable) previewView.getBackground();
                drawable.setColor(color);

                prefs.edit().batteryColor().put(color).apply();
                refreshViews();
                sendRefreshBroadcast();
            } else if (requestCode == 1001) {
                Toast.makeText(this, R.string.premium_success, Toast.LENGTH_SHORT).show();
                App.isPremium = true;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks from anything other than a MusicEqualizerSizeView are ignored. The view's tag
        // must be a non-null String that names its group.
        if (!(v instanceof MusicEqualizerSizeView))
            return;

        MusicEqualizerSizeView selected = (MusicEqualizerSizeView) v;
        String groupName = (String) selected.getTag();

        if (groupName.equalsIgnoreCase("style")) {
            // The style is chosen by matching the view's title against the bar string. Any other
            // title means style 1, which is premium-gated: when the dialog is shown, the method
            // returns before saving, refreshing or broadcasting.
            if (selected.getTitle().equalsIgnoreCase(getString(R.string.battery_bar)))
                prefs.edit().batteryStyle().put(0).apply();
            else {
                if (promptPurchase()) return;
                prefs.edit().batteryStyle().put(1).apply();
            }

            refreshViews();
        } else if (groupName.equalsIgnoreCase("gravity")) {
            // This is the child index that refreshOptions(true) assigned as data.
            prefs.edit().batteryGravity().put(selected.getData()).apply();
            refreshOptions(false);
        } else if (groupName.equalsIgnoreCase("circlestyle")) {
            // A fill title maps to 1 and a stroke title maps to 0; any other title leaves the
            // stored value unchanged.
            if (selected.getTitle().equalsIgnoreCase(getString(R.string.battery_style_circle_fill)))
                prefs.edit().batteryCircleStyle().put(1).apply();
            else if (selected.getTitle().equalsIgnoreCase(getString(R.string.battery_style_circle_stroke)))
                prefs.edit().batteryCircleStyle().put(0).apply();
        }

        // Runs for every group, so a style change is refreshed twice; the broadcast also follows
        // every handled click.
        refreshViews();
        sendRefreshBroadcast();
    }

    @Override
    protected void onDestroy() {
        // Unbinds only while a service is connected.
        if (billingService != null)
            unbindService(billingConnection);

        super.onDestroy();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar == leftSeekBar)
            prefs.edit().batteryLeftSize().put(progress + 5).apply();
        else if (seekBar == rightSeekBar)
            prefs.edit().batteryRightSize().put(progress + 5).apply();
        else if (seekBar == angleSeekBar) {
            prefs.edit().batteryAngle().put(progress).apply();
            percentText.setText(String.valueOf(prefs.batteryAngle().get()) + "°");
        }

        sendRefreshBroadcast();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
