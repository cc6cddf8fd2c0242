/*
 * Lets the user edit one EmojiPreferencesData. The four pickers and two seek bars all write into
 * the single emojiData object loaded at start, and every edit goes through saveAndPreview, which
 * stores it, redraws emojiView and broadcasts a feature change. Widgets get their stored values
 * before their listeners are set, so opening the screen writes nothing.
 */
package pl.torrotec.navbarapps.settings;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.SeekBar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.model.EmojiData;
import pl.torrotec.navbarapps.model.EmojiPreferencesData;
import pl.torrotec.navbarapps.utils.NavbarUtils;
import pl.torrotec.navbarapps.utils.Preferences;
import pl.torrotec.navbarapps.view.CustomToolbar;
import pl.torrotec.navbarapps.view.EmojiPickerView;
import pl.torrotec.navbarapps.view.EmojiView;

/**
 * The four emojis shown on the bar, their size and spacing. Every change is saved at once and
 * shown in the preview and on the bar.
 */
@EActivity(R.layout.activity_settings_emoji)
public class EmojiActivity extends AppCompatActivity implements EmojiPickerView.EmojiChangedListener, SeekBar.OnSeekBarChangeListener {

    @ViewById
    CustomToolbar toolbar;

    @ViewById
    EmojiView emojiView;

    @ViewById
    EmojiPickerView emojiPicker1, emojiPicker2, emojiPicker3, emojiPicker4;

    @ViewById
    SeekBar sizeSeekBar, spacingSeekBar;

    @Pref
    Preferences prefs;

    /**
     * Shared, mutable copy of the stored settings; every listener edits it and saveAndPreview
     * writes it back whole.
     */
    EmojiPreferencesData emojiData;

    @AfterViews
    void initViews() {
        toolbar.setShowHomeAsUp(this, true);

        emojiData = NavbarUtils.loadEmojiPreferences(this, prefs);

        // The numbers 1 to 4 must match the cases in onEmojiChanged, which uses a picker's number
        // to choose the slot to update.
        setupPicker(emojiPicker1, 1, emojiData.getEmoji1());
        setupPicker(emojiPicker2, 2, emojiData.getEmoji2());
        setupPicker(emojiPicker3, 3, emojiData.getEmoji3());
        setupPicker(emojiPicker4, 4, emojiData.getEmoji4());

        // Progress is set before the listener is attached, so loading does not call
        // onProgressChanged and save.
        sizeSeekBar.setProgress(emojiData.getSize());
        spacingSeekBar.setProgress(emojiData.getMargins());
        sizeSeekBar.setOnSeekBarChangeListener(this);
        spacingSeekBar.setOnSeekBarChangeListener(this);

        emojiView.setStayHorizontal(true);
        emojiView.setEmojiPreferencesData(emojiData);
    }

    void setupPicker(EmojiPickerView picker, int number, EmojiData data) {
        picker.setNumber(number);
        picker.setSelectedEmoji(data);
        // The listener is attached last, after the picker already shows its stored emoji.
        picker.setEmojiChangedListener(this);
    }

    void saveAndPreview() {
        // Saving comes before the broadcast because the bar reads the stored preferences, not
        // emojiData.
        NavbarUtils.saveEmojiPreferences(emojiData, prefs);
        emojiView.setEmojiPreferencesData(emojiData);
        sendFeatureChange();
    }

    /**
     * Tells the bar (ColoringNavigationBarService) to read the emoji prefs again, as the feature
     * cards do.
     */
    void sendFeatureChange() {
        final Intent i = new Intent("onFeatureChange");
        i.putExtra("title", getString(R.string.feature_emoji));
        // Sends the emoji feature's current on/off value; this screen does not change it.
        i.putExtra("turned", prefs.emoji().get());
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * A new emoji picked, or one turned on or off, in one of the four pickers.
     */
    @Override
    public void onEmojiChanged(EmojiData newEmojiData, EmojiPickerView emojiPickerView) {
        // A number outside 1 to 4 updates no slot, yet the unchanged data is still saved,
        // previewed and broadcast.
        switch (emojiPickerView.getNumber()) {
            case 1:
                emojiData.setEmoji1(newEmojiData);
                break;
            case 2:
                emojiData.setEmoji2(newEmojiData);
                break;
            case 3:
                emojiData.setEmoji3(newEmojiData);
                break;
            case 4:
                emojiData.setEmoji4(newEmojiData);
                break;
        }

        saveAndPreview();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is not checked, so every progress step of a drag, and any setProgress after
        // initViews, saves and broadcasts; a drag of size from 10 to 15 can save up to five times.
        if (seekBar == sizeSeekBar)
            emojiData.setSize(progress);
        else if (seekBar == spacingSeekBar)
            emojiData.setMargins(progress);

        saveAndPreview();
    }

    /**
     * Required by OnSeekBarChangeListener; saving already happens on each progress step.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
