/*
 * Manages the per-app colours kept in preferences. Adding an app takes two activities in turn:
 * AppPickerActivity returns a package and an app name under REQUEST_APP, then ColorPickerActivity
 * returns a package and a colour under REQUEST_COLOR. onActivityResult joins the two results into
 * a CustomColor, and pickedAppName carries the name from the first result to the second. Each
 * change is written to prefs through NavbarUtils, and refreshList then reloads the list and
 * rebuilds the adapter.
 */
package pl.torrotec.navbarapps.settings;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.model.CustomColor;
import pl.torrotec.navbarapps.ui.adapters.CustomColorAdapter;
import pl.torrotec.navbarapps.utils.DividerItemDecoration;
import pl.torrotec.navbarapps.utils.NavbarUtils;
import pl.torrotec.navbarapps.utils.OnColorChangedListener;
import pl.torrotec.navbarapps.utils.Preferences;
import pl.torrotec.navbarapps.view.CustomToolbar;

/**
 * The per-app colours used in active-app mode: add one (pick an app, then a colour), tap one to
 * change its colour, delete one.
 */
@EActivity(R.layout.activity_settings_activeappcolor)
public class ActiveAppColorActivity extends AppCompatActivity {
    /**
     * onActivityResult uses these request codes to tell the app-picker result from the
     * colour-picker result, so the two values must differ.
     */
    static final int REQUEST_APP = 1;
    static final int REQUEST_COLOR = 2;

    @ViewById
    CustomToolbar toolbar;

    @ViewById
    RecyclerView recyclerView;

    @ViewById
    View emptyView;

    @Pref
    Preferences prefs;

    /**
     * The list last loaded from prefs; the positions the adapter listeners receive index into this
     * list.
     */
    ArrayList<CustomColor> customColors = new ArrayList<>();

    /**
     * Name of the app picked in the first step of adding, stored with its colour in the second.
     */
    String pickedAppName;

    @AfterViews
    void initViews() {
        toolbar.setShowHomeAsUp(this, true);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, R.drawable.divider_custom_images));

        refreshList();
    }

    /**
     * Builds a fresh adapter over a freshly loaded list on every call, so the positions the
     * listeners receive always match customColors.
     */
    void refreshList() {
        customColors = NavbarUtils.loadCustomColors(prefs);

        recyclerView.setAdapter(new CustomColorAdapter(this, customColors, new OnColorChangedListener() {
            @Override
            public void onColorChanged(int position) {
                CustomColor color = customColors.get(position);
                pickedAppName = color.getAppName();
                ColorPickerActivity_.intent(ActiveAppColorActivity.this).initialColor(color.getColor())
                        .targetPackage(color.getPackageName())
                        .startForResult(REQUEST_COLOR);
            }
        }, new OnColorChangedListener() {
            @Override
            public void onColorChanged(int position) {
                // Removes the entry, writes the shorter list back to prefs and reloads, so the
                // rows and the empty view match what is stored.
                customColors.remove(position);
                NavbarUtils.saveCustomColors(prefs, customColors);
                refreshList();
            }
        }));

        // With no entries, the empty view is shown in place of the list.
        boolean empty = customColors.size() == 0;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    @Click
    void addColor() {
        // Packages that already have a colour go to the picker as its blacklist, so the same app
        // cannot be added twice.
        ArrayList<String> packages = new ArrayList<>();
        for (CustomColor color : customColors)
            packages.add(color.getPackageName());

        AppPickerActivity_.intent(this).blacklistedPackages(packages).startForResult(REQUEST_APP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or a missing result intent ends the flow; if the app pick is cancelled,
        // the colour step never starts and nothing is saved.
        if (resultCode != RESULT_OK || data == null)
            return;

        if (requestCode == REQUEST_APP) {
            String packageName = data.getStringExtra(AppPickerActivity.EXTRA_PACKAGE_NAME);
            pickedAppName = data.getStringExtra(AppPickerActivity.EXTRA_APP_NAME);

            // No initial colour is passed for a newly picked app, unlike the edit path in
            // refreshList.
            ColorPickerActivity_.intent(this).targetPackage(packageName)
                    .startForResult(REQUEST_COLOR);
        } else if (requestCode == REQUEST_COLOR) {
            CustomColor customColor = new CustomColor();
            customColor.setPackageName(data.getStringExtra(ColorPickerActivity.packageNameExtra));
            // pickedAppName comes either from the app picker's result or from the row that was
            // tapped, whichever step ran last.
            customColor.setAppName(pickedAppName);
            // The colour falls back to 0 if the result carries no colour extra.
            customColor.setColor(data.getIntExtra(ColorPickerActivity.colorExtra, 0));

            NavbarUtils.updateCustomColor(prefs, customColor);
            refreshList();
        }
    }
}
