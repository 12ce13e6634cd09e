/*
 * Slide listener that moves the activity's graphView along with the sheet. While the sheet is
 * visible, the graph's translation is min(0, f - headerOffset), so it only moves up: with
 * headerOffset 500, f 300 gives -200 and f 600 gives 0. When the sheet is not visible, the
 * translation is reset to 0.
 */
package app.vpn;

final class TrackerMapActivity$2 implements SheetFragment.SlideListener {
    private int headerOffset;
    private TrackerMapActivity owner;

    TrackerMapActivity$2(TrackerMapActivity trackerMapActivity, int i) {
        this.owner = trackerMapActivity;
        this.headerOffset = i;
    }

    @Override // app.vpn.SheetFragment.SlideListener
    public final void onSlide(float f) {
        if (TrackerMapActivity.access$000(owner).isSheetVisible()) {
            owner.graphView.setTranslationY(Math.min(0.0f, f - this.headerOffset));
        } else {
            owner.graphView.setTranslationY(0.0f);
        }
    }
}
