/*
 * Dialog-style screen that edits the keyboard color and its on/off toggle. The chosen color lives
 * only in selectedColor and the preview until saveSettings writes both preferences, broadcasts
 * REFRESH_ACTION locally and closes. close discards any changes. A color picker launched with
 * request code 666 updates the pending color.
 */
package pl.torrotec.navbarapps.settings;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.utils.NavbarUtils;
import pl.torrotec.navbarapps.utils.Preferences;

@EActivity(R.layout.dialog_keyboard_color)
public class KeyboardColorActivity extends AppCompatActivity {


    /**
     * Action sent through LocalBroadcastManager after saving, so receivers in this process can
     * reload the color.
     */
    public static final String REFRESH_ACTION = "BROADCAST_REFRESH";

    @ViewById
    View colorPreview;
    @ViewById
    View tabletPanel;

    @ViewById
    TextView colorLabel;
    @ViewById
    CheckBox toggle;

    @Pref
    Preferences pref;

    int selectedColor;

    @AfterViews
    void init() {
        // Starts from the saved color. The preview background must be a GradientDrawable, or the
        // cast that follows throws.
        selectedColor = pref.keyboardColor().get();
        ((GradientDrawable) colorPreview.getBackground()).setColor(selectedColor);
        toggle.setChecked(pref.keyboardColorEnabled().get());

        // Shows tabletPanel only when NavbarUtils reports that keyboard detection is missing.
        tabletPanel.setVisibility(NavbarUtils.isKeyboardDetectionMissing(this) ? View.VISIBLE : View.GONE);

    }



    @Click
    void pickColor() {
        // Opens the picker without an alpha channel; request code 666 matches onActivityResult.
        ColorPickerActivity_.intent(this).initialColor(selectedColor).alpha(false).startForResult(666);

    }

    @Click
    void saveSettings() {
        pref.edit().keyboardColor().put(selectedColor).apply();
        pref.edit().keyboardColorEnabled().put(toggle.isChecked()).apply();

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(REFRESH_ACTION));

        finish();


    }

    @Click
    void close() {

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == 666) {
            // Falls back to 0 if the picker leaves out the extra.
            selectedColor = data.getIntExtra(ColorPickerActivity.colorExtra, 0);
            ((GradientDrawable) colorPreview.getBackground()).setColor(selectedColor);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getResources().getBoolean(R.bool.isTablet)) {

            // On tablets the window is 400 dp wide, for example 800 px at a density of 2.0, while
            // phones get the full width. Both sizes use content height.
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getResources().getDisplayMetrics());
            getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        } else {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
