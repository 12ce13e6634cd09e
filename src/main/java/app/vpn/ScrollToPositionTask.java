/*
 * Runnable posted to the site list view after a row click; when run, it smoothly scrolls the
 * fragment's list to the position captured at construction.
 */
package app.vpn;

final class ScrollToPositionTask implements Runnable {
    private SiteItemClickListener parent;
    private int position;

    ScrollToPositionTask(SiteItemClickListener siteItemClickListener, int i) {
        this.parent = siteItemClickListener;
        this.position = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SiteListFragment.access$000(this.parent.fragment).smoothScrollToPosition(this.position);
    }
}
