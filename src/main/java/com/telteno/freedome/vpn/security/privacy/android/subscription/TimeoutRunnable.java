/*
 * Runs after PromptWebViewClient's load delay; if a page exists but was never attached, it falls
 * back to the reminder dialog through hideError.
 */
package com.telteno.freedome.vpn.security.privacy.android.subscription;

final class TimeoutRunnable implements Runnable
{
    private PromptWebViewClient owner;
    
    TimeoutRunnable(final PromptWebViewClient owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        if (this.owner.activity.webView != null && this.owner.activity.webView.getParent() == null) {
            this.owner.hideError();
        }
    }
}
