/*
 * Marker interface that adds nothing beyond the readiness events it inherits.
 */
package app.vpn;

interface ConnectionCallback extends Events.Readiness {
}
