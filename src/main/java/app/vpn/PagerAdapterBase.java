/*
 * Subclasses still supply the pages through FragmentPagerAdapter's getCount and getItem; this base
 * adds only the selection hook, whose default does nothing.
 */
package app.vpn;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Fragment pager adapter of the tutorial and intro screens. Pages learn through setUserVisibleHint
 * whether they are the current one, which BaseFragment2 turns into onShown and onHidden.
 */
public abstract class PagerAdapterBase extends FragmentPagerAdapter {

    protected PagerAdapterBase(FragmentManager fragmentManager) {
        // The one-argument super constructor keeps the behavior that calls setUserVisibleHint on
        // the pages, which the pages rely on.
        super(fragmentManager);
    }

    /**
     * Invoked once a page has become the selected one. The base does nothing; override it to act
     * then.
     */
    protected void onPageShown(ViewPager pager, int position) {
    }
}
