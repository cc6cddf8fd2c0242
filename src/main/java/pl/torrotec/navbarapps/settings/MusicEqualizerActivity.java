/*
 * The activity is the click listener for the three style views, the three size views and the
 * colour view. A style or size click writes a preference, refreshViews redraws the checked states
 * from preferences and sendFeatureChange broadcasts VisualizerAction.FEATURE_CHANGE. The colour
 * view instead opens the colour picker for a result, which onActivityResult stores. The checkbox
 * has its own listener that writes and broadcasts the same way.
 */
package pl.torrotec.navbarapps.settings;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.audio.VisualizerAction;
import pl.torrotec.navbarapps.utils.Preferences;
import pl.torrotec.navbarapps.view.CustomToolbar;
import pl.torrotec.navbarapps.view.MusicEqualizerColorView;
import pl.torrotec.navbarapps.view.MusicEqualizerPreviewView;
import pl.torrotec.navbarapps.view.MusicEqualizerSizeView;

/**
 * Music bars: style, size and colour (a chosen main colour or the running app's colour). Each
 * change is saved and broadcast so the bars on the navigation bar are redrawn.
 */
@EActivity(R.layout.activity_settings_musicequalizer)
public class MusicEqualizerActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code for the colour picker; onActivityResult handles only results that carry it.
     */
    static final int REQUEST_COLOR = 666;

    /**
     * Values stored in the style preference; refreshViews compares them with equals, so a stored
     * value matching none of them leaves no style checked.
     */
    static final String STYLE_ROUNDED = "rounded";
    static final String STYLE_NORMAL = "normal";
    static final String STYLE_NORMAL_WIDE = "normalwide";

    @ViewById
    CustomToolbar toolbar;

    @ViewById
    MusicEqualizerPreviewView styleRoundedView, styleNormalView, styleNormalWideView;

    @ViewById
    MusicEqualizerSizeView sizeSmallView, sizeNormalView, sizeBigView;

    @ViewById
    MusicEqualizerColorView mainColorView;

    @ViewById
    CheckBox runningAppColorCheckBox;

    @Pref
    Preferences prefs;

    @AfterViews
    void initViews() {
        toolbar.setShowHomeAsUp(this, true);

        // Sizes 0, 1 and 2 are the values stored in the size preference; they must be set before
        // refreshViews, which compares the stored size with getData.
        sizeSmallView.setData(0);
        sizeNormalView.setData(1);
        sizeBigView.setData(2);

        styleRoundedView.setOnMusicPreviewListener(this);
        styleNormalView.setOnMusicPreviewListener(this);
        styleNormalWideView.setOnMusicPreviewListener(this);
        sizeSmallView.setOnMusicSizeClickListener(this);
        sizeNormalView.setOnMusicSizeClickListener(this);
        sizeBigView.setOnMusicSizeClickListener(this);
        mainColorView.setOnMusicColorClick(this);

        // Runs before the checkbox listener is attached, so showing the stored value neither
        // writes nor broadcasts.
        refreshViews();

        runningAppColorCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().musicEqualizerUseColorFromRunningApp().put(isChecked).apply();
                sendFeatureChange();
            }
        });
    }

    /**
     * Shows the stored choices.
     */
    void refreshViews() {
        String style = prefs.musicEqualizerStyleSelected().get();
        styleRoundedView.setChecked(STYLE_ROUNDED.equals(style));
        styleNormalView.setChecked(STYLE_NORMAL.equals(style));
        styleNormalWideView.setChecked(STYLE_NORMAL_WIDE.equals(style));

        int size = prefs.musicEqualizerSize().get();
        // A stored size other than 0, 1 or 2 leaves none of the three checked.
        sizeSmallView.setChecked(size == sizeSmallView.getData());
        sizeNormalView.setChecked(size == sizeNormalView.getData());
        sizeBigView.setChecked(size == sizeBigView.getData());

        mainColorView.setColor(prefs.musicEqualizerMainColor().get());
        runningAppColorCheckBox.setChecked(prefs.musicEqualizerUseColorFromRunningApp().get());
    }

    void sendFeatureChange() {
        // Local broadcast, so only receivers registered in this app's process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(VisualizerAction.FEATURE_CHANGE));
    }

    @Override
    public void onClick(View v) {
        // Handled first and returned from, so the colour view never reaches the branches below and
        // nothing is redrawn until a result arrives.
        if (v == mainColorView) {
            // The bars' colour is not the bar's background colour, so the picker does not
            // preview it on the navigation bar.
            ColorPickerActivity_.intent(this).initialColor(prefs.musicEqualizerMainColor().get())
                    .suppressBroadcast(true)
                    .startForResult(REQUEST_COLOR);
            return;
        }

        // The instanceof branch covers all three size views, each storing its own data, e.g.
        // sizeBigView stores 2; a view matching no branch writes nothing but is still redrawn and
        // broadcast.
        if (v == styleRoundedView)
            prefs.edit().musicEqualizerStyleSelected().put(STYLE_ROUNDED).apply();
        else if (v == styleNormalView)
            prefs.edit().musicEqualizerStyleSelected().put(STYLE_NORMAL).apply();
        else if (v == styleNormalWideView)
            prefs.edit().musicEqualizerStyleSelected().put(STYLE_NORMAL_WIDE).apply();
        else if (v instanceof MusicEqualizerSizeView)
            prefs.edit().musicEqualizerSize().put(((MusicEqualizerSizeView) v).getData()).apply();

        // Redraws from the stored values, so picking rounded also unchecks normal and normalwide.
        refreshViews();
        sendFeatureChange();
    }

    /**
     * A picked main colour is used from then on, instead of the running app's colour.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick, another request code or missing data leaves the preferences unchanged.
        if (resultCode == RESULT_OK && requestCode == REQUEST_COLOR && data != null) {
            // A result without the colour extra stores 0.
            prefs.edit().musicEqualizerMainColor().put(data.getIntExtra(ColorPickerActivity.colorExtra, 0)).apply();
            prefs.edit().musicEqualizerUseColorFromRunningApp().put(false).apply();
            // If the checkbox was checked, its setChecked(false) here fires its listener, which
            // writes false again and sends one more broadcast.
            refreshViews();
            sendFeatureChange();
        }
    }
}
