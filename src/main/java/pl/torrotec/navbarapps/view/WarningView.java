/*
 * Shows at most one warning banner, chosen from three conditions: the keyboard module is missing
 * or too old, or battery optimization is still on for this app. updateWarning checks the
 * conditions, stores the chosen type in a field and fills in the text and buttons. The two click
 * handlers read that field to decide what to do: open global settings, ask the system to exempt
 * this app from battery optimization, or record that the battery warning was dismissed. setupViews
 * needs the view fields and prefs to be bound first, and it starts the view hidden until a warning
 * applies.
 */
package pl.torrotec.navbarapps.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.settings.GlobalSettingsActivity_;
import pl.torrotec.navbarapps.utils.Preferences;

@EViewGroup(R.layout.view_warning)
public class WarningView extends LinearLayout{

    /**
     * Lowest accepted versionCode of the keyboard module; an installed versionCode of 1 is below
     * 2, so OLD_KEYBOARDMODULE is shown.
     */
    public static int minKeyboardModuleVersion = 2;

    @ViewById
    TextView description;
    @ViewById
    TextView closeButton;
    @ViewById
    TextView fixButton;

    @Pref
    Preferences prefs;

    /**
     * Type currently on screen, or null when hidden; the click handlers read it.
     */
    private WarningType warningType = null;

    public WarningView(Context context) {
        super(context);
    }

    public WarningView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public WarningView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @AfterViews
    void setupViews() {
        // Hidden first so the banner stays invisible when updateWarning finds no condition.
        setVisibility(GONE);

        setBackgroundResource(R.drawable.background_warning);
        final int padding = getResources().getDimensionPixelSize(R.dimen.padding_16);
        setPadding(padding + 3, padding, padding + 3, padding);
        setGravity(Gravity.CENTER);
        setOrientation(LinearLayout.VERTICAL);

        updateWarning();
    }

    public void updateWarning() {
        WarningType warningType = null;
        // The battery check is reached only when this branch is not taken (below Android O or
        // detection off), so with detection on, a correct keyboard module never leads to a battery
        // warning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && prefs.keyboardDetectionEnabled().get()) {
            if (!isKeyboardModuleInstalled()) {
                warningType = WarningType.NO_KEYBOARDMODULE;
            } else {
                try {
                    // Any exception from the lookup, such as the package being absent, is caught
                    // and leaves warningType null, so no warning is shown.
                    if (getContext().getPackageManager().getPackageInfo("com.example.keyboardetection", 0).versionCode < minKeyboardModuleVersion) {
                        warningType = WarningType.OLD_KEYBOARDMODULE;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !prefs.batteryWarningDismissed().get()) {
            // A value of 0 means no timestamp is stored, and then no warning is shown; stored at T
            // and checked at T+150000 gives 150000 > 120000, so the battery check runs.
            long firstUsageMillis = prefs.firstUsageTime().get();
            // warn only once more than two minutes have passed since the stored timestamp
            if (firstUsageMillis != 0 && System.currentTimeMillis() - firstUsageMillis > 120000) {
                try {
                    PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                    if (!pm.isIgnoringBatteryOptimizations(getContext().getPackageName())) {
                        warningType = WarningType.BATTERY_OPTIMIZED_ON;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Stored before the early return so that the click handlers see null when nothing is
        // shown.
        this.warningType = warningType;
        if (this.warningType == null) {
            setVisibility(GONE);
            return;
        }

        switch (warningType) {
            case OLD_KEYBOARDMODULE:
                description.setText(R.string.note_oldkeyboardmodule);
                fixButton.setText(R.string.note_oldkeyboardmodule_fix);
                // Keyboard warnings cannot be closed; only the fix button is offered.
                closeButton.setVisibility(GONE);
                break;
            case NO_KEYBOARDMODULE:
                description.setText(R.string.note_nokeyboardmodule);
                fixButton.setText(R.string.note_nokeyboardmodule_fix);
                closeButton.setVisibility(GONE);
                break;
            case BATTERY_OPTIMIZED_ON:
                description.setText(R.string.note_batteryoptimization);
                fixButton.setText(R.string.note_batteryoptimization_fix);
                // Only the battery warning can be closed, because only it has a stored dismissal
                // flag.
                closeButton.setVisibility(VISIBLE);
                break;
        }
        setVisibility(VISIBLE);
    }

    @Click
    void onCloseClicked() {
        if (warningType != null) {
            switch (warningType) {
                case BATTERY_OPTIMIZED_ON:
                    // Persisting the flag makes later updateWarning calls skip the battery branch
                    // for good.
                    prefs.edit().batteryWarningDismissed().put(true).apply();
                    break;
            }
        }
        setVisibility(GONE);
        // Cleared so that a fix click arriving after close does nothing.
        warningType = null;
    }

    @Click
    void onFixClicked() {
        if (warningType != null) {
            if (warningType == WarningType.OLD_KEYBOARDMODULE || warningType == WarningType.NO_KEYBOARDMODULE) {
                GlobalSettingsActivity_.intent(getContext()).start();
            } else if (warningType == WarningType.BATTERY_OPTIMIZED_ON) {
                try {
                    // Opens the system prompt to exempt this package; if starting it throws, the
                    // error is swallowed and the banner stays as it is.
                    Intent batteryIntent = new Intent().setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).setData(Uri.parse("package:" + getContext().getPackageName()));
                    getContext().startActivity(batteryIntent);
                } catch (Exception e) {
                }
            }

        }
    }

    /**
     * Checks for a launch intent, so an installed package without a launcher activity counts as
     * not installed.
     */
    boolean isKeyboardModuleInstalled() {
        return  getContext().getPackageManager().getLaunchIntentForPackage("com.example.keyboardetection") != null;
    }

    enum WarningType {
        OLD_KEYBOARDMODULE, NO_KEYBOARDMODULE, BATTERY_OPTIMIZED_ON
    }
}
