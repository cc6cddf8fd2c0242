package pl.torrotec.navbarapps.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.model.NavigationBarImage;
import pl.torrotec.navbarapps.settings.CustomImagesActivity;
import pl.torrotec.navbarapps.ui.adapters.LocalImageAdapter;
import pl.torrotec.navbarapps.utils.DividerItemDecoration;
import pl.torrotec.navbarapps.utils.NavbarUtils;
import pl.torrotec.navbarapps.utils.Preferences;

/**
 * Saved images: the built-in ones, then the ones downloaded into the navigationbars folder. A tap
 * stores the image in navbarImagePath and tells the bar to repaint.
 */
@EFragment(R.layout.fragment_custom_image_local)
public class CustomImageLocal extends Fragment implements LocalImageAdapter.LocalImageListener {

    /**
     * The built-in images by the name NavbarUtils.getNavbarImageResource takes. The three that
     * getNavbarImageName maps to "" (usa, poo, smb) are not offered.
     */
    static final String[] BUILT_IN_IMAGES = {"camo", "nyan", "cherry", "watermelon", "carbon", "carbon2",
            "dots", "heart", "hipster", "rain", "retro", "camodigital", "colors"};

    @ViewById
    RecyclerView recyclerView;

    @Pref
    Preferences prefs;

    /**
     * Replaced on each load; the adapter's positions index the list it was given together with it.
     */
    ArrayList<NavigationBarImage> images = new ArrayList<>();

    @AfterViews
    void setupViews() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.divider_custom_images));
        loadImages();
    }

    /**
     * The pager keeps this page alive while the shared images are shown, so the list is read again
     * each time the page comes back, to show images downloaded there.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Can be called before the views are bound; recyclerView is null then.
        if (isVisibleToUser && recyclerView != null) {
            loadImages();
        }
    }

    void loadImages() {
        // A new list, not a cleared one, so the old adapter's data does not change before the new
        // adapter is set.
        images = new ArrayList<>();
        for (String name : BUILT_IN_IMAGES) {
            NavigationBarImage image = new NavigationBarImage();
            image.setType(NavigationBarImage.TYPE_LOCAL);
            image.setResource(NavbarUtils.getNavbarImageResource(name, true));
            image.setPath(name);
            images.add(image);
        }

        File[] files = NavbarUtils.getNavigationBarFile(getActivity(), "test.png").getParentFile().listFiles();
        if (files != null) {
            // listFiles order is unspecified; sorting keeps downloaded images in path order,
            // stable across loads.
            Arrays.sort(files);
            for (File file : files) {
                // Subfolders are skipped.
                if (!file.isFile())
                    continue;
                NavigationBarImage image = new NavigationBarImage();
                image.setType(NavigationBarImage.TYPE_DOWNLOADED);
                // Only the bare file name is stored; deleteImage and navbarImagePath resolve it
                // again through getNavigationBarFile.
                image.setPath(file.getName());
                image.setImageLongPath("file://" + file.getAbsolutePath());
                images.add(image);
            }
        }

        recyclerView.setAdapter(new LocalImageAdapter(getActivity(), images, this, prefs));
    }

    /**
     * Tells the bar (ColoringNavigationBarService) to read the image prefs again, as the feature
     * cards do.
     */
    void sendFeatureChange() {
        final Intent i = new Intent("onFeatureChange");
        i.putExtra("title", getString(R.string.image));
        // turned carries the current image pref, so picking or deleting an image never switches
        // the feature on.
        i.putExtra("turned", prefs.image().get());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }

    @Override
    public void onSubscriptionClicked() {
        ((CustomImagesActivity) getActivity()).showSubscriptionDialog();
    }

    @Override
    public void onImageSelected(int position) {
        // Built-in names and downloaded file names share this one pref.
        prefs.edit().navbarImagePath().put(images.get(position).getPath()).apply();
        sendFeatureChange();
    }

    @Override
    public void onHideToggled(SwitchCompat switchCompat) {
        prefs.edit().hideWhenTransparent().put(switchCompat.isChecked()).apply();
        sendFeatureChange();
    }

    /**
     * Only downloaded images can be deleted; the built-in ones stay.
     */
    @Override
    public void onImageLongPressed(int position) {
        final NavigationBarImage image = images.get(position);
        // Built-in images have no file to delete.
        if (image.getType() == NavigationBarImage.TYPE_LOCAL)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.customimages_delete_title);
        builder.setNegativeButton(R.string.no, null);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteImage(image);
            }
        });
        builder.create().show();
    }

    /**
     * Deletes the file; when it was the selected image, no image is selected any more.
     */
    void deleteImage(NavigationBarImage image) {
        // The result of delete is ignored; the reload below shows whatever remains on disk.
        NavbarUtils.getNavigationBarFile(getActivity(), image.getPath()).delete();
        // The pref is cleared, and the bar repainted, only when the deleted image was the selected
        // one.
        if (image.getPath().equals(prefs.navbarImagePath().get())) {
            prefs.edit().navbarImagePath().put("").apply();
            sendFeatureChange();
        }
        // Reloaded so that row positions match images again.
        loadImages();
    }
}
