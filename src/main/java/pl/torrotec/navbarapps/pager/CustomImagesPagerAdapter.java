/*
 * Supplies a view pager with two fragment tabs, showing saved images at position 0 and shared
 * images at position 1. Tab titles come from string resources read through the context passed to
 * the constructor.
 */
package pl.torrotec.navbarapps.pager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import pl.torrotec.navbarapps.R;
import pl.torrotec.navbarapps.fragment.CustomImageFirebase_;
import pl.torrotec.navbarapps.fragment.CustomImageLocal_;

public class CustomImagesPagerAdapter extends FragmentStatePagerAdapter {

    private Context context;

    public CustomImagesPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        if (context != null)
            this.context = context;
    }

    @Override
    public int getCount() {
        // With no context, titles cannot be loaded, so zero pages are reported and the tabs stay
        // empty.
        if (context == null)
            return 0;
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new CustomImageLocal_();
            case 1:
                return new CustomImageFirebase_();
        }
        // Positions other than 0 and 1 yield null, and getCount keeps the pager below 2.
        return null;

    }


    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getString(R.string.customimages_saved_images);
            case 1:
                return context.getString(R.string.customimages_shared_images);
            case 2:
                return context.getString(R.string.customimage_request_tab);
        }
        // Unmatched positions get an empty title rather than null.
        return "";
    }

}
