/*
 * A single static check that a list is neither null nor empty; the type of its elements is
 * ignored.
 */
package app.vpn;

import java.util.List;

/**
 * Checks on the accounts the user is logged in with.
 */
final class AccountUtils
{
    private AccountUtils() {
    }

    static boolean hasAccount(final List<?> accounts) {
        return accounts != null && !accounts.isEmpty();
    }
}
