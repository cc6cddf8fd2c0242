/*
 * Lists shared navigation bar images kept in a Firebase Storage bucket and downloads one on
 * request. setupViews prepares the list and calls loadImages, which fetches "images.json", parses
 * it with Gson into an array and then shows either the list or the error view.
 * FirebaseImageAdapter builds the rows and is given the names already in the local folder, so it
 * can mark those images as saved; it calls back here to download an image or to ask for a
 * subscription. Downloads are written into the same folder that the saved images page lists.
 */
package pl.torrotec.navbarapps.fragment;

import android.app.ProgressDialog;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import java.io.File;
import java.util.ArrayList;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.model.FirebaseCustomImage;
import pl.torrotec.navbarapps.settings.CustomImagesActivity;
import pl.torrotec.navbarapps.ui.adapters.FirebaseImageAdapter;
import pl.torrotec.navbarapps.utils.DividerItemDecoration;
import pl.torrotec.navbarapps.utils.NavbarUtils;

/**
 * Shared images: the list in the storage bucket's "images.json". A tap downloads the image (the
 * file of the same name in the bucket) into the navigationbars folder, where the saved images
 * page finds it.
 */
@EFragment(R.layout.fragment_custom_image_firebase)
public class CustomImageFirebase extends Fragment implements FirebaseImageAdapter.FirebaseImageListener {

    /**
     * Root of the bucket; both the list and each image are read relative to it.
     */
    static final String BUCKET = "gs://overlays-bucket.example";

    @ViewById
    RecyclerView recyclerView;
    @ViewById
    View progressBar;
    @ViewById
    View errorView;

    /**
     * Rebuilt by each showList; onDownloadRequested uses it to mark a finished download.
     */
    FirebaseImageAdapter adapter;
    /**
     * Stays null until the list arrives; positions passed back by the adapter index into this
     * array.
     */
    FirebaseCustomImage[] images = null;
    Gson gson = new Gson();

    @AfterViews
    void setupViews() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.divider_custom_images));
        loadImages();
    }

    void loadImages() {
        // The spinner shows only while the list loads, and each reload resets the page to this
        // state.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);

        // getBytes caps the read at 1024 * 1024 = 1,048,576 bytes; a larger file fails the task
        // and leads to showError.
        FirebaseStorage.getInstance().getReferenceFromUrl(BUCKET).child("images.json").getBytes(1024 * 1024L)
                .addOnSuccessListener(new OnSuccessListener<byte[]>() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        // The bytes are decoded with the platform default charset.
                        String data = new String(bytes);

                        // Gson maps a JSON array of objects onto FirebaseCustomImage[].
                        images = gson.fromJson(data, FirebaseCustomImage[].class);
                        showList();
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                // Any failure, such as a missing file or no network, replaces the spinner with the
                // error view.
                showError();
            }
        });
    }

    /**
     * The names of the images already in the navigationbars folder.
     */
    ArrayList<String> loadSavedNames() {
        ArrayList<String> savedNames = new ArrayList<>();
        // A file path is built only to get its folder, so "test.png" need not exist; a missing
        // folder lists as null and gives an empty list.
        String[] names = NavbarUtils.getNavigationBarFile(getActivity(), "test.png").getParentFile().list();
        if (names != null) {
            for (String name : names) {
                savedNames.add(name);
            }
        }
        return savedNames;
    }

    void showList() {
        // The answer may come after this page's views are gone.
        if (recyclerView == null)
            return;
        recyclerView.setAdapter(adapter = new FirebaseImageAdapter(getActivity(), images, loadSavedNames(), this));
        progressBar.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    void showError() {
        // The same guard as in showList, for an answer that arrives after the views are gone.
        if (errorView == null)
            return;
        errorView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onSubscriptionRequired() {
        ((CustomImagesActivity) getActivity()).showSubscriptionDialog();
    }

    @Override
    public void onDownloadRequested(final int position) {
        // position indexes images, the parsed array, not the adapter rows.
        final FirebaseCustomImage image = images[position];

        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.customimages_firebase_progress));
        // The dialog cannot be cancelled, so the user waits until the download succeeds or fails.
        dialog.setCancelable(false);
        dialog.show();

        final File file = NavbarUtils.getNavigationBarFile(getActivity(), image.getFilename());
        // The folder may not exist before the first download, and getFile needs it to write the
        // file.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        FirebaseStorage.getInstance().getReferenceFromUrl(BUCKET).child(image.getFilename()).getFile(file)
                .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot snapshot) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Marks the name as saved and repaints its row; adapter rows sit one past
                        // image indexes, so image 0 repaints row 1.
                        adapter.markSaved(image.getFilename());
                        adapter.notifyItemChanged(position + 1);
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // A part-written file would show up as a saved image.
                file.delete();
                // The fragment may have been detached by the time the download fails.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.customimages_firebase_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
