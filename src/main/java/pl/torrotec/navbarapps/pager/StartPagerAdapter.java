package pl.torrotec.navbarapps.pager;

import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import pl.torrotec.navbarapps.fragment.StartAccessibilityFragment_;
import pl.torrotec.navbarapps.fragment.StartDrawOverFragment_;
import pl.torrotec.navbarapps.fragment.StartFinishFragment_;
import pl.torrotec.navbarapps.fragment.StartWelcomeFragment_;

public class StartPagerAdapter extends FragmentStatePagerAdapter {

    private Context context;
    private List<Fragment> fragments;
    /**
     * Pages past pageCount stay hidden until setPageCount raises it. On API 23+ only welcome and
     * draw-over start visible.
     */
    private int pageCount = 2;

    public StartPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        fragments = new ArrayList<>();
        fragments.add(new StartWelcomeFragment_());    // Welcome Fragment - only welcome page
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragments.add(new StartDrawOverFragment_()); // Draw over fragment - information for android 6
        } else {
            // Without the draw-over page, all three remaining pages (welcome, accessibility,
            // finish) show at once.
            pageCount++;
        }
        fragments.add(new StartAccessibilityFragment_());  // Accessibility fragment
        fragments.add(new StartFinishFragment_());  // Finish fragment
    }

    /**
     * Set page count
     */
    public void setPageCount(int pageCount) {
        // Must not exceed fragments.size() (4 on API 23+, 3 below), or getItem throws
        // IndexOutOfBoundsException.
        this.pageCount = pageCount;
        notifyDataSetChanged();
    }

    /**
     * Makes the page at this index (and those before it) available, raising the count; moving
     * the pager there is StartActivity.goToPage's part. An index past the last page shows all.
     */
    public void selectFragment(int page) {
        if (page + 1 > pageCount)
            setPageCount(Math.min(page + 1, fragments.size()));
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }


}
