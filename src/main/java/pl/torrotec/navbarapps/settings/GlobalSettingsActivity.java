/*
 * Screen with three controls bound to stored preferences. Each listener writes its value with
 * apply; the detection listener also tells the cached controller, and the dark mode listener
 * changes the night mode and rebuilds the screen.
 */
package pl.torrotec.navbarapps.settings;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.controller.CachedNavBarController;
import pl.torrotec.navbarapps.utils.Preferences;
import pl.torrotec.navbarapps.view.CustomToolbar;

/**
 * Settings other screens read: detection method, keyboard detection and dark mode. Each change is
 * saved and applied at once.
 */
@EActivity(R.layout.activity_global_settings)
public class GlobalSettingsActivity extends AppCompatActivity {

    @ViewById
    CustomToolbar toolbar;

    @ViewById
    RadioGroup detectionGroup;

    @ViewById
    Switch keyboardDetectionSwitch, darkModeSwitch;

    @Pref
    Preferences prefs;

    /**
     * The widgets get the stored values before their listeners are attached, so loading writes
     * nothing.
     */
    @AfterViews
    void setupViews() {
        toolbar.setShowHomeAsUp(this, true);
        toolbar.getTextViewTitle().setText(R.string.global_settings_title);

        // A stored mode of 1 checks usage access; any other value, such as 0 or 2, checks
        // accessibility.
        detectionGroup.check(prefs.detectionMode().get() == 1 ? R.id.detectionUsageAccess : R.id.detectionAccessibility);
        keyboardDetectionSwitch.setChecked(prefs.keyboardDetectionEnabled().get());
        darkModeSwitch.setChecked(prefs.darkMode().get());

        detectionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than usage access stores 0, so only the two values 0 and 1
                // are ever written here.
                prefs.edit().detectionMode().put(checkedId == R.id.detectionUsageAccess ? 1 : 0).apply();
                // Runs after the write, so the controller re-reads the mode that was just stored.
                CachedNavBarController.getInstance(GlobalSettingsActivity.this).refreshDetectionMethod();
            }
        });
        keyboardDetectionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only stored; nothing is notified, so readers see the value when they next read
                // the preference.
                prefs.edit().keyboardDetectionEnabled().put(isChecked).apply();
            }
        });
        darkModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().darkMode().put(isChecked).apply();
                // Sets the app-wide default night mode, then recreate rebuilds this screen;
                // setupViews reads darkMode again, which apply has already updated in memory, so
                // the switch keeps its new state.
                AppCompatDelegate.setDefaultNightMode(isChecked ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
                recreate();
            }
        });
    }
}
