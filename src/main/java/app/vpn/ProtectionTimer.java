/*
 * A countdown that ticks once a minute for ProtectionLogManager, recomputing the manager's time
 * left on each tick and forwarding it to the timer listeners.
 */
package app.vpn;

import android.os.CountDownTimer;

final class ProtectionTimer extends CountDownTimer {

    private ProtectionLogManager owner;

    ProtectionTimer(ProtectionLogManager protectionLogManager, long watch) {
        super(watch, android.text.format.DateUtils.MINUTE_IN_MILLIS);

        this.owner = protectionLogManager;
    }


    @Override
    public void onTick(long millisUntilFinished) {
        // Uses the manager's own figure, not millisUntilFinished, and finishes early once that
        // reaches zero.
        final long timeLeft = owner.getTimeLeft();
        if (timeLeft <= 0) {
            this.cancel();
            onFinish();
        } else {
            for (ProtectionLogManager.TimerListener listener : owner.timerListeners) {
                listener.onTick(timeLeft);
            }
        }
    }

    @Override
    public void onFinish() {
        for (ProtectionLogManager.TimerListener listener : owner.timerListeners) {
            listener.onFinish2();
        }
    }
}
