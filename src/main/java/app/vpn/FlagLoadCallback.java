/*
 * Connects the result of one BitmapRequest to the FlagTask that issued it. Success clears the
 * owner's failing flag, removes the pending entry and passes the bitmap on. An error sets the
 * owner's shared retry state from the status code, schedules the task again and passes null on.
 */
package app.vpn;

import android.graphics.Bitmap;

final class FlagLoadCallback extends BitmapRequest {
    private FlagCache.FlagTask task;

    FlagLoadCallback(FlagCache.FlagTask flagTask, String str, int i, int i2) {
        super(str, i, i2);
        this.task = flagTask;
    }

    public final void onBitmap(Bitmap bitmap, String str) {
        this.task.getOwner().failing = false;
        this.task.getOwner().cancel(str);
        if (this.task.callback != null) {
            this.task.callback.onLoaded(str, bitmap);
        }
    }

    public final void onError(ErrorDescriptor errorDescriptor, String str) {
        int statusCode = errorDescriptor.getStatusCode();
        // For example, 301 gives 60000 and failing, 404 gives 1800000 and not failing, 503 gives
        // 1800000 and failing, and a code of 200 or less also gives 60000 and failing.
        if (statusCode > 200) {
            if (statusCode < 400) {
                this.task.getOwner().retryDelay = 60000;
                this.task.getOwner().failing = true;
            } else if (statusCode < 500) {
                this.task.getOwner().retryDelay = 1800000;
                this.task.getOwner().failing = false;
            } else {
                this.task.getOwner().retryDelay = 1800000;
                this.task.getOwner().failing = true;
            }
        } else {
            this.task.getOwner().retryDelay = 60000;
            this.task.getOwner().failing = true;
        }
        // The first failure, or a delay still below the new retryDelay, uses retryDelay; later
        // failures double the delay, e.g. 60000 then 120000.
        if (this.task.count <= 0 || this.task.delay < this.task.getOwner().retryDelay) {
            this.task.schedule(this.task.getOwner().handler, this.task.getOwner().retryDelay);
        } else {
            this.task.schedule(this.task.getOwner().handler, -1);
        }
        if (this.task.callback != null) {
            this.task.callback.onLoaded(str, null);
        }
    }
}
