package net.brinevio.robotek.game;

/**
 * Defaults do nothing and report unavailable and not running. tickCount is the tick counter
 * subclasses use for timing.
 */
public abstract class AbstractDiscovery extends mojo.EventSource {
    int tickCount;

    protected void onSlotClosed(ReliableChannel slot, boolean error) {
    }

    protected void onMessage(ReliableChannel slot, int type, PacketBuffer buf) {
    }

    protected void sendData(PacketBuffer src) {
    }

    protected void reset() {
    }

    public boolean isAvailable() {
        return false;
    }

    public boolean isRunning() {
        return false;
    }

    public void start(DiscoveryParams netParams) {
    }

    public void stop() {
    }

    public final void attach(mojo.Element listener) { addListener(listener); }

    public final void detach(mojo.Element listener) { removeListener(listener); }
}
