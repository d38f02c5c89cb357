/*
 * Supplies the intro pager with one page per entry of the given list, building each page with
 * PermissionSlideFragment.newInstance from that entry's integer and the total page count.
 */
package biblia.reina.valera.gratis.completa;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class IntroPagerAdapter extends FragmentPagerAdapter {

    /*
     * Variables
     */
    private List<Integer> pages;

    /**
     * @noinspection deprecation
     */
    public IntroPagerAdapter(FragmentManager fm, int behavior, List<Integer> list) {
        super(fm, behavior);
        // The list is stored, not copied, so later changes the caller makes to it show up in
        // getItem and getCount.
        pages = list;
    }

    @Override
    @NonNull
    public Fragment getItem(int position) {
        // Returns current fragment with current position
        return PermissionSlideFragment.newInstance(pages.get(position), getCount());
    }

    // Returns total number of pages
    @Override
    public int getCount() {
        // An empty list yields zero pages.
        return pages.size();
    }
}
