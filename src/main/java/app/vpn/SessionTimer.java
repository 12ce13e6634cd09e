/*
 * Contract for a session timer that can be enabled or disabled with a disconnect reason. It
 * reports count, elapsed time, duration and total, with listeners for count, time and on/off state
 * changes.
 */
package app.vpn;

public interface SessionTimer {
    void addStateListener(StateListener stateListener);

    void addTimeListener(TimeListener timeListener);

    void addTimerListener(TimerListener timerListener);

    int getCount();

    long getDuration();

    long getElapsed();

    long getTotal();

    boolean isActive();

    boolean isEnabled();

    void removeStateListener(StateListener stateListener);

    void removeTimeListener(TimeListener timeListener);

    void setEnabled(boolean z, VpnClient.DisconnectReason disconnectReason);

    /**
     * Combines all three listener kinds so one object can follow every timer update through
     * addTimerListener.
     */
    public interface TimerListener extends CountListener, StateListener, TimeListener {
    }

    public interface CountListener {
        void onCount(int i);
    }

    public interface TimeListener {
        void onTime(long j);
    }

    public interface StateListener {
        void onState(boolean z, VpnClient.DisconnectReason disconnectReason);
    }
}
