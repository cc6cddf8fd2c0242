/*
 * A dialog-styled activity for choosing a color with the HoloColorPicker wheel, a saturation/value
 * bar, and an optional opacity bar. Unless suppressBroadcast is set, it sends local
 * BROADCAST_TEMPORARY_COLOR_CHANGE intents. These carry ACTIVE true with COLOR at setup and on
 * each wheel change, ACTIVE true without a color on resume, and ACTIVE false on pause and destroy.
 * A result is returned only by returnColor, through confirm or clear, as RESULT_OK with the color
 * and, if given, the target package; cancel finishes with no result. A hex dialog lets the user
 * type a color and enables its set button only while the text parses.
 */
package pl.torrotec.navbarapps.settings;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

import pl.torrotec.navbarapps.R;

/**
 * Color picker activity
 */
@EActivity(R.layout.dialog_colorpicker)
public class ColorPickerActivity extends AppCompatActivity {
    /**
     * Extra keys of the result intent; BatteryActivity reads colorExtra.
     */
    public static String packageNameExtra = "packageName";
    public static String colorExtra = "color";

    @ViewById
    ColorPicker colorPicker;

    @ViewById
    SVBar svBar;

    @ViewById
    OpacityBar opacityBar;

    @ViewById
    View cancelButton, confirmButton;

    @Extra
    boolean showSaveButton = false;

    /**
     * The default starting color is opaque black.
     */
    @Extra
    int initialColor = 0xFF000000;

    @Extra
    String targetPackage = null;

    @Extra
    boolean suppressBroadcast = false;

    /** false: no opacity bar, and the colour returned is opaque */
    @Extra
    boolean alpha = true;

    /**
     * Kept so the text watcher can reach the dialog's positive button; it is null when no hex
     * dialog is open, and the watcher then does nothing.
     */
    AlertDialog hexDialog = null;

    /**
     * Initialize the dialog
     */
    @AfterViews
    void setupPicker() {
        // The opacity bar is attached only when alpha is allowed; otherwise it is hidden.
        if (alpha)
            colorPicker.addOpacityBar(opacityBar);
        else
            opacityBar.setVisibility(View.GONE);
        colorPicker.addSVBar(svBar);
        colorPicker.setShowOldCenterColor(false);
        colorPicker.setColor(initialColor);

        // Later in this method, the confirm button is hidden again whenever suppressBroadcast is
        // true, whatever showSaveButton says.
        confirmButton.setVisibility(showSaveButton ? View.VISIBLE : View.GONE);

        colorPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                if (!suppressBroadcast) {
                    Intent intent = new Intent("BROADCAST_TEMPORARY_COLOR_CHANGE");
                    intent.putExtra("ACTIVE", true);
                    intent.putExtra("COLOR", color);
                    LocalBroadcastManager.getInstance(ColorPickerActivity.this).sendBroadcast(intent);
                }
            }
        });

        // Sends the starting color for preview; ACTIVE true marks the preview as on.
        if (!suppressBroadcast) {
            Intent intent = new Intent("BROADCAST_TEMPORARY_COLOR_CHANGE");
            intent.putExtra("ACTIVE", true);
            intent.putExtra("COLOR", initialColor);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else confirmButton.setVisibility(View.GONE);
    }

    /**
     * Return the chosen color result
     */
    void returnColor(int color) {
        // targetPackage is echoed back so that a caller which opened the picker for a given
        // package can tell which one the color belongs to.
        Intent result = new Intent();
        result.putExtra(colorExtra, color);
        if (targetPackage != null)
            result.putExtra(packageNameExtra, targetPackage);

        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Clicking the hex button
     */
    @Click
    void showHexDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Inflated without a parent, because the dialog supplies the frame through setView.
        View hexView = LayoutInflater.from(ColorPickerActivity.this).inflate(R.layout.dialog_colorpicker_hex, null, (false));

        final EditText hexInput = (EditText) hexView.findViewById(R.id.editText);

        hexInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (hexDialog == null)
                    return;

                try {
                    // The typed text gets a '#' prefix before parsing, so "FF0000" is accepted and
                    // "FF00" throws, which disables the set button.
                    Color.parseColor("#" + hexInput.getText().toString());
                    hexDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } catch (Exception e) {
                    hexDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        builder.setView(hexView);
        builder.setTitle(R.string.customcolor_pick_hex);
        hexDialog = builder.create();
        hexDialog.show();
        // The positive button is configured only after show(), because that is when the buttons
        // exist. No positive button was given to the builder, so it is made visible explicitly and
        // starts disabled until the text is valid.
        hexDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.customcolor_pick_set);
        hexDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        hexDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        // Setting the wheel triggers its change listener, and so a preview broadcast; clearing
        // hexDialog turns the watcher into a no-op.
        hexDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorPicker.setColor(Color.parseColor("#" + hexInput.getText().toString()));
                hexDialog.dismiss();
                hexDialog = null;
            }
        });
    }

    @Click
    void clearColor() {
        // Returns the color value 0 as a result.
        returnColor(0);
    }

    @Click
    void cancel() {
        finish();
    }

    @Click
    void confirm() {
        // Without alpha, the top byte is forced to 0xFF; for example, 0x80FF0000 becomes
        // 0xFFFF0000.
        returnColor(alpha ? colorPicker.getColor() : colorPicker.getColor() | 0xFF000000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Sends ACTIVE false again on destroy, after onPause has already sent one.
        if (!suppressBroadcast) {
            Intent intent = new Intent("BROADCAST_TEMPORARY_COLOR_CHANGE");
            intent.putExtra("ACTIVE", false);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (!suppressBroadcast) {
            Intent intent = new Intent("BROADCAST_TEMPORARY_COLOR_CHANGE");
            intent.putExtra("ACTIVE", false);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();


        // On tablets the window is 400 dp wide, for example 800 px at density 2.0; elsewhere it
        // takes the full width. In both cases the height wraps the content.
        if (getResources().getBoolean(R.bool.isTablet)) {
            int dimensionInPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getResources().getDisplayMetrics());
            getWindow().setLayout(dimensionInPixel, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Unlike the setup and change broadcasts, this one carries no COLOR extra.
        if (!suppressBroadcast) {
            Intent intent = new Intent("BROADCAST_TEMPORARY_COLOR_CHANGE");
            intent.putExtra("ACTIVE", true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }
}
