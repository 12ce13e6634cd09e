/*
 * Declares one operation that maps an expression string to a resolved string.
 */
package app.vpn;

public interface Resolver {
	String resolve(String expr);
}
