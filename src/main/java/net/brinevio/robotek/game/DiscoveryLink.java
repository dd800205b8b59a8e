/*
 * Handle for one connected discovery session. Incoming packets are read from the queue the owning
 * client fills, through inBuf, which each peek or poll rewraps over queue storage. Outgoing
 * packets go back through the owner's sendData. direction is 0 or 1 as the owner sets it.
 */
package net.brinevio.robotek.game;

public final class DiscoveryLink extends mojo.EventSource {
    int direction;
    AbstractDiscovery owner;
    boolean active;
    PacketQueue queue;
    private final PacketBuffer inBuf = new PacketBuffer();
    private final PacketBuffer outBuf = new PacketBuffer(256);

    public final int getDirection() {
        return direction;
    }

    public final PacketBuffer peekPacket() {
        return queue.peek(inBuf);
    }

    public final PacketBuffer pollPacket() {
        return queue.pop(inBuf);
    }

    public final void sendPacket(PacketBuffer src) {
        owner.sendData(src);
    }

    public final PacketBuffer getOutBuffer() {
        return outBuf;
    }

    /**
     * Only an active link resets its owner; DiscoveryClient's reset clears active, so a repeated
     * call does nothing.
     */
    public final void resetOwner() {
        if (active) {
            owner.reset();
        }
    }

    public final void attach(mojo.Element listener) { addListener(listener); }

    public final void detach(mojo.Element listener) { removeListener(listener); }

    public final void setOwner(mojo.Element listener) { addListener(listener); }
}
