package common;

/**
 * The subscription as the subscription manager reports it.
 */
public final class Subscription
{
    private Subscription()
    {
    }

    public interface Status
    {
        /** The kind of subscription, e.g. "paid-voucher". */
        String getType();

        boolean isActive();
    }
}
