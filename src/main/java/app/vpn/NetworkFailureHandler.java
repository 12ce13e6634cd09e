/*
 * Adds nothing to ForwardingSiteListener. Its one constructor hands the controller to the
 * superclass, so all behaviour comes from there.
 */
package app.vpn;

/**
 * Listener the login fragment registers with the controller while it is stopped. It hands every
 * call on to the exit-info reporter, which records why the connection went down meanwhile.
 */
final class NetworkFailureHandler extends ForwardingSiteListener {
    NetworkFailureHandler(LoginActivity.LoginFragment fragment, Events.SplitTunnelController delegate) {
        super(delegate);
    }
}
