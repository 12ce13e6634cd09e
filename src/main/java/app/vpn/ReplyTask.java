/*
 * When run, schedules a health check of the kill switch's connection2 through its event sink.
 */
package app.vpn;

public final class ReplyTask implements Runnable {
    private KillSwitch.Condition condition;

    @Override
    public final void run() {
        KillSwitch.Condition condition = this.condition;
        condition.ksw.eventSink.scheduleHealthCheck(condition.ksw.connection2);
    }

    public ReplyTask(KillSwitch.Condition condition) {
        this.condition = condition;
    }
}
