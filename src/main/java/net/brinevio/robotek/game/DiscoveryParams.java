/*
 * Settings passed to start; DiscoveryClient sends kind, subKind and sessionId.
 */
package net.brinevio.robotek.game;

public final class DiscoveryParams extends mojo.Element {
    public int kind;
    public int subKind;
    public int sessionId;
    public int flags;
}
