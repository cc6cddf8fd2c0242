/*
 * Shows a catalogue of navigation-bar overlays that is fetched as a JSON array from Firebase
 * Storage, and lets the user select, download or delete an overlay, with non-free items behind an
 * in-app subscription. setupViews picks the list layout, prepares the local overlay folder and
 * binds the billing service. The first catalogue load is started from the billing connection
 * callback, followed by restorePremiumState. Tapping an item selects it if it is already
 * downloaded, downloads it through downloadItem and the downloadOverlays chain, or opens the
 * subscription dialog. The selection is kept in prefs and announced with local broadcasts, and
 * currentIndex is state shared by the running download chain.
 */
package pl.torrotec.navbarapps.settings;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.torrotec.navbarapps.App;
import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.ui.adapters.OverlaysAdapter;
import pl.torrotec.navbarapps.model.OverlayItem;
import pl.torrotec.navbarapps.model.OverlaySide;
import pl.torrotec.navbarapps.utils.DividerItemDecoration;
import pl.torrotec.navbarapps.utils.NavbarUtils;
import pl.torrotec.navbarapps.utils.Preferences;
import pl.torrotec.navbarapps.view.CustomToolbar;

@EActivity(R.layout.activity_overlays)
public class OverlaysActivity extends AppCompatActivity {

    @ViewById
    CustomToolbar toolbar;
    @ViewById
    RecyclerView recyclerView;
    @ViewById
    View progressBar;
    @ViewById
    View errorView;
    @ViewById
    AdView adView;

    /**
     * Set by showList, so it is null until the first successful catalogue load; downloadOverlays
     * checks for that.
     */
    OverlaysAdapter adapter;
    /**
     * Catalogue parsed from overlays.json. Adapter positions index straight into this array.
     */
    OverlayItem[] items = null;
    Gson gson = new Gson();
    @Pref
    Preferences prefs;

    @AfterViews
    void setupViews() {
        toolbar.setShowHomeAsUp(this, true);
        toolbar.setTitleVisible(false);
        toolbar.resetState();
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOverlays));
        recyclerView.setHasFixedSize(true);

        // Example: 600dp gives a 2-column grid, 1024dp gives 3 columns, and 400dp gives the
        // single-column list with dividers.
        int widthDp = getResources().getConfiguration().screenWidthDp;
        if (widthDp > 512) {
            int spanCount = 2;
            if (widthDp > 1000) {
                spanCount = 3;
            }
            final GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount, GridLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // The first and last adapter positions take every column, so each fills a
                    // whole row; every other position takes one column.
                    if (position == 0 || position == adapter.getItemCount() - 1) {
                        return layoutManager.getSpanCount();
                    } else {
                        return 1;
                    }
                }
            });
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            recyclerView.addItemDecoration(new DividerItemDecoration(this, R.drawable.divider_custom_images));
        }

        // Any exception from binding is swallowed, so setupViews still goes on to the ad and
        // folder setup. Without a connection, loadOverlays is not triggered from here.
        try {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception ex) {

        }

        // Only the visibility depends on App.isPremium; an ad request is loaded in both cases.
        adView.setVisibility(App.isPremium ? View.GONE : View.VISIBLE);
        adView.loadAd(NavbarUtils.createAdRequest());

        // The overlay folder is derived from the path a file would get. A plain file sitting at
        // that folder path or at its parent is deleted first, so mkdirs can create the folders.
        File dir = NavbarUtils.getOverlayFile(this, "test.png").getParentFile();
        if (dir.isFile()) {
            dir.delete();
        }
        if (dir.getParentFile().isFile()) {
            dir.getParentFile().delete();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    @UiThread
    void showSaveError(ProgressDialog dialog) {
        // Dismisses the progress dialog only if it is still open, and then reports the save
        // failure.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        Toast.makeText(this, R.string.overlay_error_save, Toast.LENGTH_SHORT).show();
    }

    /**
     * Index into sides of the file now downloading. It is shared across the recursive calls that
     * download one item.
     */
    int currentIndex = 0;

    // Downloads the overlay sides one after another; firstRun restarts from the first side.
    void downloadOverlays(final StorageReference storageRef, boolean firstRun, final ArrayList<OverlaySide> sides,
                          final OverlayItem item, final ProgressDialog dialog) {
        if (firstRun) {
            currentIndex = 0;
        }
        // The remote path comes from getLink(item), and the file is written to the local overlay
        // file named by getImage(), which downloadItem has already created.
        storageRef.child(sides.get(currentIndex).getLink(item)).getFile(NavbarUtils.getOverlayFile(this, sides.get(currentIndex).getImage()))
                .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot snapshot) {
                        // Example with three sides: a success at index 0 moves to 1, at 1 moves to
                        // 2, and at 2 finishes. Each side therefore starts only after the previous
                        // one succeeded.
                        if (currentIndex + 1 < sides.size()) {
                            currentIndex++;
                            downloadOverlays(storageRef, false, sides, item, dialog);
                        } else {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            // After the last side, the item's downloaded state is rechecked and
                            // every row from position 1 to the end is refreshed.
                            if (item != null) {
                                item.checkIfDownloaded(OverlaysActivity.this);
                            }
                            if (adapter != null) {
                                adapter.notifyItemRangeChanged(1, adapter.getItemCount() - 1);
                            }
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Any failed side stops the chain. The JSON file and the sides already fetched
                // stay on disk.
                showSaveError(dialog);
            }
        });
    }

    @UiThread
    void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Long-press menu in which only entry 0 has an action: it deletes the item's JSON and all four
     * side images.
     */
    void showItemOptions(final OverlayItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.overlays_longpress_options);
        builder.setItems(R.array.overlaysLongPressItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        final ProgressDialog progressDialog = new ProgressDialog(OverlaysActivity.this);
                        progressDialog.setMessage(getString(R.string.customimages_delete_message));
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        // Each delete is wrapped on its own, so a failure such as a null side
                        // skips only that one file and not the rest.
                        try {
                            NavbarUtils.getOverlayFile(OverlaysActivity.this, item.getId() + ".json").delete();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        try {
                            NavbarUtils.getOverlayFile(OverlaysActivity.this,
                                    item.getOverlayTop().getImage()).delete();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        try {
                            NavbarUtils.getOverlayFile(OverlaysActivity.this,
                                    item.getOverlayRight().getImage()).delete();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        try {
                            NavbarUtils.getOverlayFile(OverlaysActivity.this,
                                    item.getOverlayLeft().getImage()).delete();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        try {
                            NavbarUtils.getOverlayFile(OverlaysActivity.this,
                                    item.getOverlayBottom().getImage()).delete();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // If the deleted item was the selected one, the selection is cleared and a
                        // broadcast tells listeners.
                        if (prefs.selectedOverlay().get() != null && prefs.selectedOverlay().get().equals(item.getId())) {
                            prefs.edit().selectedOverlay().put(null).apply();
                            LocalBroadcastManager.getInstance(OverlaysActivity.this).sendBroadcast(
                                    new Intent("BROADCAST_SELECTED_OVERLAY"));
                        }

                        progressDialog.dismiss();
                        // Reloads the whole catalogue so the downloaded flags are recomputed from
                        // disk.
                        loadOverlays();
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @UiThread
    void loadOverlays() {
        // Only the progress bar stays visible while overlays.json is fetched, with at most
        // 1024*1024 bytes accepted.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);

        FirebaseStorage.getInstance().getReferenceFromUrl("gs://overlays-bucket.example").child("overlays.json").getBytes(1024 * 1024L)
                .addOnSuccessListener(new OnSuccessListener<byte[]>() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        // Decoded with the platform default charset.
                        String data = new String(bytes);

                        items = gson.fromJson(data, OverlayItem[].class);
                        for (OverlayItem item : items) {
                            // Marks which items already exist locally before the list is built.
                            item.checkIfDownloaded(OverlaysActivity.this);
                        }
                        // On failure the error view replaces the progress bar instead.
                        showList();
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                showError();
            }
        });
    }

    /**
     * Writes the item's JSON description first and creates an empty placeholder file for each
     * non-null side. It then starts the sequential download chain in the order bottom, left,
     * right, top.
     */
    void downloadItem(final OverlayItem item) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.overlays_firebase_progress_title));
        dialog.setCancelable(false);
        dialog.show();

        FirebaseStorage firebase = FirebaseStorage.getInstance();
        StorageReference storageRef = firebase.getReferenceFromUrl("gs://overlays-bucket.example");

        OnFailureListener firebaseFail = new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                showToast(getString(R.string.overlays_firebase_fail_toast));
                e.printStackTrace();
            }
        };

        try {
            ArrayList<OverlaySide> downloadSides = new ArrayList<>();
            String json = gson.toJson(item);
            File jsonFile = NavbarUtils.getOverlayFile(this, item.getId() + ".json");
            FileOutputStream jsonFos = new FileOutputStream(jsonFile);
            OutputStreamWriter writer =
                    new OutputStreamWriter(jsonFos);

            // Closing the writer flushes its buffered text into jsonFos.
            writer.append(json);
            writer.close();
            jsonFos.flush();
            jsonFos.close();

            if (item.getOverlayBottom() != null) {
                NavbarUtils.getOverlayFile(this, item.getOverlayBottom().getImage()).createNewFile();
                downloadSides.add(item.getOverlayBottom());
            }
            if (item.getOverlayLeft() != null) {
                NavbarUtils.getOverlayFile(this, item.getOverlayLeft().getImage()).createNewFile();
                downloadSides.add(item.getOverlayLeft());
            }
            if (item.getOverlayRight() != null) {
                NavbarUtils.getOverlayFile(this, item.getOverlayRight().getImage()).createNewFile();
                downloadSides.add(item.getOverlayRight());
            }
            if (item.getOverlayTop() != null) {
                NavbarUtils.getOverlayFile(this, item.getOverlayTop().getImage()).createNewFile();
                downloadSides.add(item.getOverlayTop());
            }
            downloadOverlays(storageRef, true, downloadSides, item, dialog);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            showToast(getString(R.string.overlays_firebase_fail_toast));
        }
    }

    @UiThread
    void showError() {
        errorView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    void showList() {
        // A new adapter is built over items on each load, and its listener maps row positions
        // straight to items[position].
        recyclerView.setAdapter(adapter = new OverlaysAdapter(this, items,
                new OverlaysAdapter.OverlayListener() {
                    @Override
                    public void onOverlaySelected(int position) {
                        final OverlayItem item = items[position];

                        // A downloaded item is only selected: rows from position 1 are refreshed,
                        // the id is stored in prefs and a broadcast is sent.
                        if (item.isDownloaded()) {
                            adapter.notifyItemRangeChanged(1, adapter.getItemCount() - 1);
                            prefs.edit().selectedOverlay().put(item.getId()).apply();
                            LocalBroadcastManager.getInstance(OverlaysActivity.this).sendBroadcast(
                                    new Intent("BROADCAST_SELECTED_OVERLAY"));
                            return;
                        }

                        // Otherwise the download is allowed for free items, or when
                        // premiumUnlocked was set by restorePremiumState or by a successful
                        // purchase result.
                        if (item.isFree() || App.premiumUnlocked) {
                            downloadItem(item);
                        } else {
                            onSubscribeRequested();
                        }
                    }

                    @Override
                    public void onSettingsChanged() {
                        LocalBroadcastManager.getInstance(OverlaysActivity.this).sendBroadcast(
                                new Intent("BROADCAST_SETTINGS_CHANGED_OVERLAY"));
                    }

                    @Override
                    public void onSubscribeRequested() {
                        NavbarUtils.showSubscriptionDialog(OverlaysActivity.this, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Passes billingService, which stays null until onServiceConnected
                                // runs.
                                NavbarUtils.subscribe(OverlaysActivity.this, billingService);
                            }
                        });
                    }

                    @Override
                    public void onOverlayLongPressed(int position) {
                        final OverlayItem item = items[position];
                        showItemOptions(item);
                    }
                }, prefs));
        progressBar.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    IInAppBillingService billingService = null;

    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            // The catalogue load starts here, so the list appears only after the billing service
            // is bound.
            loadOverlays();
            restorePremiumState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared on disconnect, and onDestroy reads this field to decide whether to unbind.
            billingService = null;
        }
    };

    /**
     * Queries owned subscriptions (API version 3, type "subs") and sets premiumUnlocked when the
     * returned list contains the configured SKU. Any exception, including a null billingService,
     * is printed and leaves the flag unchanged.
     */
    void restorePremiumState() {
        try {
            List<String> skuList = new ArrayList<>();
            skuList.add(NavbarUtils.getSecondaryConfig());
            Bundle skuDetails = null;
            skuDetails = billingService.getPurchases(
                    3, getPackageName(), "subs", null);

            if (skuDetails != null && skuDetails.containsKey("INAPP_PURCHASE_ITEM_LIST")) {
                ArrayList<String> responseList
                        = skuDetails.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                App.premiumUnlocked = responseList.contains(NavbarUtils.getSecondaryConfig());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1001 is handled here. On RESULT_OK, premium is unlocked at once and
        // the list is reloaded; purchases are re-queried whatever the result.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, R.string.premium_success, Toast.LENGTH_SHORT).show();
                App.premiumUnlocked = true;
                loadOverlays();
            }
            restorePremiumState();
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinds only while the service is connected, since billingService is non-null only
        // between the two connection callbacks.
        if (billingService != null) {
            unbindService(billingConnection);
        }
        Runtime.getRuntime().gc();
        super.onDestroy();
    }
}
