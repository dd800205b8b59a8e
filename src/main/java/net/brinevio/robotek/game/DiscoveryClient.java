/*
 * Finds a peer on the local network by UDP broadcast and turns a completed four-message handshake
 * into a DiscoveryLink. run is posted to mojo.GameActivity each tick while the sockets are open.
 * Each tick it reads at most one announcement from the broadcast socket, drains every waiting
 * unicast datagram into up to eight ReliableChannel slots keyed by remote address and 16-bit
 * channel id, updates each slot, and re-announces when the scheduled tick arrives. onMessage
 * advances state from listening to waiting to connected, and type-5 messages carry game data into
 * the link's queue. onSlotClosed marks slots for compaction and either falls back to listening or
 * tears down a connected link.
 */
package net.brinevio.robotek.game;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class DiscoveryClient extends AbstractDiscovery {
    private static final int PROTOCOL_VERSION = 2;
    private static final int BROADCAST_INTERVAL = 50;
    /**
     * Used as "no announcement scheduled", since tickCount would have to reach Integer.MAX_VALUE first.
     */
    private static final int BROADCAST_STOP = Integer.MAX_VALUE;
    private static final int ST_IDLE = 1;
    private static final int ST_LISTEN = 2;
    private static final int ST_WAIT = 3;
    private static final int ST_CONNECTED = 4;
    private static DiscoveryClient instance;

    private String key;
    private DatagramTransport unicastChannel;
    private DatagramTransport broadcastChannel;
    private SocketAddress broadcastAddress;
    private SocketAddress localAddress;
    private NetworkInfo netInfo;
    private DiscoveryParams params;

    /**
     * One of the ST_ constants; only ST_LISTEN counts as running, and ST_IDLE makes the next run
     * close the sockets.
     */
    private int state;
    private DiscoveryLink link;
    /**
     * Tick at or after which run sends the next announcement; BROADCAST_STOP holds it off.
     */
    private int nextBroadcast;

    private ByteBuffer buffer;
    private PacketBuffer outBuffer;
    /**
     * This side's 16-bit id, announced in each broadcast and required of unicast datagrams that
     * open a new slot.
     */
    private int sessionId;
    /**
     * After compaction the first connCount entries are the active slots; acquireConnection takes
     * the entry at connCount.
     */
    private ReliableChannel[] connections = new ReliableChannel[8];
    private int connCount;
    /**
     * Set by every slot close so run packs the table before it next looks up or acquires slots.
     */
    private boolean needsCompact;
    /**
     * The slot the handshake settled on, set from the waiting state on; closes of other slots do
     * not change state.
     */
    private ReliableChannel activeConn;

    /**
     * Single shared client; key is taken only on the first call, and later calls return the same
     * object whatever key they pass.
     */
    public static DiscoveryClient getInstance(String key) {
        if (instance == null) {
            DiscoveryClient svc = new DiscoveryClient();
            instance = svc;
            svc.key = key;
            svc.state = ST_IDLE;
            svc.outBuffer = new PacketBuffer(256);
            svc.buffer = ByteBuffer.allocate(2048);
            svc.connections = new ReliableChannel[8];
            for (int i = 0; i < 8; i++) {
                svc.connections[i] = new ReliableChannel(svc);
            }
        }
        return instance;
    }

    @Override
    public final boolean isAvailable() {
        // Same test initNetwork applies, so a true result means the sockets can at least be
        // attempted.
        NetworkInfo nwInfo = NetworkInfo.detect();
        return nwInfo != null && nwInfo.broadcastAddress != null;
    }

    /**
     * Opens both sockets once, and returns true without work while netInfo is set. The unicast
     * socket takes an ephemeral port on the local address; the broadcast socket listens on the
     * port of setting "lan.port" (35497) on every address.
     */
    private boolean initNetwork() {
        if (netInfo == null) {
            NetworkInfo nwInfo = NetworkInfo.detect();
            if (nwInfo == null || nwInfo.broadcastAddress == null) {
                dispatch(2, "Networking is not available");
                return false;
            }

            InetAddress localAddr = nwInfo.localAddress;
            InetAddress bcastAddr = nwInfo.broadcastAddress;
            int port = Integer.parseInt(mojo.GameActivity.getProperty("lan.port", "35497"));
            broadcastAddress = new InetSocketAddress(bcastAddr, port);
            try {
                unicastChannel = new DatagramTransport();
                localAddress = unicastChannel.bind(new InetSocketAddress(localAddr, 0),
                        true, false, nwInfo.useBroadcast);
                broadcastChannel = new DatagramTransport();
                broadcastChannel.bind(new InetSocketAddress((InetAddress) null, port),
                        false, true, nwInfo.useBroadcast);
            } catch (Exception ex) {
                ex.printStackTrace();
                closeSockets();
                dispatch(2, "Networking is not available");
                return false;
            }
            netInfo = nwInfo;
            // Nothing is announced until start schedules it; posting starts the per-tick run,
            // which keeps reposting itself until the state is idle.
            nextBroadcast = BROADCAST_STOP;
            mojo.GameActivity.post(this);
        }
        return true;
    }

    private void closeSockets() {
        if (unicastChannel != null) {
            unicastChannel.close();
            unicastChannel = null;
        }
        if (broadcastChannel != null) {
            broadcastChannel.close();
            broadcastChannel = null;
        }
        netInfo = null;
    }

    @Override
    public final void start(DiscoveryParams netParams) {
        if (!initNetwork()) {
            return;
        }

        state = ST_LISTEN;
        params = netParams;
        // Only the low 16 bits of the clock are kept, e.g. time 0x12345 gives id 0x2345, so the id
        // fits the short sent in announcements and datagram headers.
        sessionId = (int) (mojo.GameActivity.time() & 0xFFFFL);
        // Zero is already reached, so the next tick announces at once.
        nextBroadcast = 0;
        activeConn = null;
        // Drops slots left from an earlier session so acquisition starts again at index 0.
        releaseInactive();
    }

    @Override
    public final boolean isRunning() {
        return state == ST_LISTEN;
    }

    @Override
    public final void stop() {
        // A connected link is closed as a lost channel would close it, so its listeners hear it.
        if (state == ST_CONNECTED) {
            onSlotClosed(activeConn, false);
        }
        // Sockets stay open until the end of the next run, which sees ST_IDLE and closes them.
        state = ST_IDLE;
        params = null;
        nextBroadcast = BROADCAST_STOP;
        activeConn = null;
        releaseInactive();
    }

    @Override
    protected final void reset() {
        state = ST_IDLE;
        // Clearing active makes any later resetOwner on this link do nothing.
        link.active = false;
        activeConn = null;
        releaseInactive();
    }

    @Override
    protected final void sendData(PacketBuffer src) {
        // activeConn is the handshake's channel from the waiting state on, and the link that calls
        // this exists only once connected.
        activeConn.enqueue(5, src);
    }

    @Override
    public final void run() {
        tickCount++;
        ByteBuffer buf = buffer;
        SocketAddress address;
        SocketAddress remoteAddr;
        ReliableChannel sconn;
        try {
            // At most one announcement from the broadcast socket per tick.
            ((Buffer) buf).clear();
            address = broadcastChannel.receive(buf);
            // The broadcast socket also hears this client's own announcements, sent from the
            // unicast socket bound to localAddress, so those are skipped.
            if (address != null && !address.equals(localAddress)) {
                ((Buffer) buf).flip();
                // Minimum size is magic 4, version 1, key length 1, key bytes, session 4 and id 2;
                // for key "abc" that is 15 bytes. A packet that declares a longer key than it
                // holds throws, and the catch below ends this tick's receive and update work.
                if (state == ST_LISTEN && buf.remaining() >= 6 + key.length() + 4 + 2) {
                    int magic = buf.getInt();
                    if (magic == -87154679) {
                        int version = buf.get();
                        if (version == PROTOCOL_VERSION) {
                            char[] keyCh = new char[buf.get() & 0xFF];
                            for (int i = 0; i < keyCh.length; i++) {
                                keyCh[i] = (char) (buf.get() & 0xFF);
                            }
                            String peerKey = new String(keyCh);
                            // Both the key and params.sessionId must match, so only peers started
                            // with the same session value answer; params is set because start runs
                            // before ST_LISTEN.
                            if (key.equals(peerKey) && buf.getInt() == params.sessionId) {
                                remoteAddr = address;
                                // The announcer's own 16-bit id becomes this slot's channel id,
                                // which is what lets the announcer's unicast loop open a matching
                                // slot.
                                int sid = buf.getShort() & 0xFFFF;
                                // Null when all eight slots are in use, in which case no reply is
                                // sent.
                                sconn = acquireConnection(remoteAddr, sid);
                                if (sconn != null) {
                                    // Ten-byte reply: subKind, kind, sessionId and 0, read back in
                                    // the same order by onMessage type 1.
                                    outBuffer.clear();
                                    outBuffer.writeByte((byte) params.subKind);
                                    outBuffer.writeByte((byte) params.kind);
                                    outBuffer.writeInt(params.sessionId);
                                    outBuffer.writeInt(0);
                                    outBuffer.flip();
                                    sconn.enqueue(1, outBuffer);
                                    // This side is already answering a peer, so its own
                                    // announcement is pushed 50 ticks out.
                                    nextBroadcast = tickCount + BROADCAST_INTERVAL;
                                }
                            }
                        }
                    }
                }
            }
            // Packing first keeps acquireConnection's use of connections[connCount] pointing at a
            // free slot.
            compactConnections();

            ((Buffer) buf).clear();
            address = unicastChannel.receive(buf);
            while (address != null) {
                ((Buffer) buf).flip();
                // Datagrams shorter than 4 bytes are dropped; the leading short picks the slot,
                // and the rest goes to that slot.
                if (buf.remaining() >= 4) {
                    int sid = buf.getShort() & 0xFFFF;
                    sconn = findConnection(address, sid);
                    if (sconn == null) {
                        // A new slot opens only while listening and only for datagrams carrying
                        // this client's announced id; anything else unknown is ignored.
                        if (state == ST_LISTEN && sid == sessionId) {
                            sconn = acquireConnection(address, sid);
                        } else {
                            sconn = null;
                        }
                    }
                    if (sconn != null) {
                        sconn.receive(buf);
                    }
                }
                ((Buffer) buf).clear();
                address = unicastChannel.receive(buf);
            }
            compactConnections();
            // count is fixed before the loop, and slots closed during updates stay in place until
            // the next compaction, so the indexes stay valid.
            for (int i = 0, count = connCount; i < count; i++) {
                ReliableChannel slot = connections[i];
                slot.update();
            }
        } catch (Exception ex) {
            // The failure ends only this tick's socket work; the announcement and reposting below
            // still run.
            ex.printStackTrace();
        }

        // Only start, a reply to an announcement while listening, or a waiting channel closing lower
        // nextBroadcast, so params is set here.
        if (tickCount >= nextBroadcast) {
            // Announce this session on the local broadcast address.
            nextBroadcast = tickCount + BROADCAST_INTERVAL;
            buf = buffer;
            ((Buffer) buf).clear();
            buf.putInt(-87154679);
            buf.put((byte) PROTOCOL_VERSION);
            AuthDialogListener.putPrefixedString(buf, key);
            buf.putInt(params.sessionId);
            // The cast keeps the same 16 bits the 0xFFFF mask gave sessionId in start.
            buf.putShort((short) sessionId);
            ((Buffer) buf).flip();
            try {
                // A failed send is ignored; the next try comes BROADCAST_INTERVAL ticks later.
                unicastChannel.send(buf, broadcastAddress);
            } catch (Exception ex) {
            }
        }

        // Closing sockets clears netInfo, so the next start opens them again through initNetwork.
        if (state == ST_IDLE) {
            closeSockets();
        } else {
            mojo.GameActivity.post(this);
        }
    }

    @Override
    protected final void onMessage(ReliableChannel slot, int type, PacketBuffer buf) {
        // Handshake: the responder sends 1, the announcer answers 2 and waits, the responder
        // answers 3 and waits, the announcer answers 4 and connects, and the responder connects on
        // 4. Type 5 is data.
        switch (type) {
            case 1: {
                // Discarded in the order run writes them.
                buf.readByte();
                buf.readByte();
                buf.readInt();
                buf.readInt();

                outBuffer.clear();
                outBuffer.flip();
                slot.enqueue(2, outBuffer);
                // Type 1 is taken in any state; this side stops announcing and waits on this slot.
                state = ST_WAIT;
                activeConn = slot;
                nextBroadcast = BROADCAST_STOP;
                break;
            }
            case 2: {
                if (state == ST_LISTEN) {
                    outBuffer.clear();
                    outBuffer.flip();
                    slot.enqueue(3, outBuffer);
                    state = ST_WAIT;
                    activeConn = slot;
                    nextBroadcast = BROADCAST_STOP;
                } else {
                    // A 2 arriving after this side already committed to another peer closes that
                    // slot.
                    closeConnection(slot);
                }
                break;
            }
            case 3: {
                if (state == ST_WAIT) {
                    outBuffer.clear();
                    outBuffer.flip();
                    slot.enqueue(4, outBuffer);
                    state = ST_CONNECTED;
                    activeConn = slot;
                    closeOthers();

                    // The receiver of 3 is the announcer; passing localAddress as server gives the
                    // link direction 0.
                    link = newLink(localAddress, slot.remoteAddress);
                    dispatch(1, link);
                } else {
                    closeConnection(slot);
                }
                break;
            }
            case 4: {
                if (state == ST_WAIT) {
                    state = ST_CONNECTED;
                    activeConn = slot;
                    closeOthers();

                    // Passing the peer as server gives direction 1 here, since the remote address
                    // differs from localAddress.
                    link = newLink(slot.remoteAddress, localAddress);
                    dispatch(1, link);
                } else {
                    closeConnection(slot);
                }
                break;
            }
            case 5: {
                // push returns false for a packet over 255 bytes or with no room; the event is
                // dispatched either way.
                link.queue.push(buf);
                link.dispatch(1, buf);
                break;
            }
        }
    }

    private void closeOthers() {
        // Each close goes through onSlotClosed, but as the slot is not activeConn it only marks
        // the table for compaction.
        for (int i = 0, n = connCount; i < n; i++) {
            ReliableChannel sconn = connections[i];
            if (sconn != activeConn) {
                closeConnection(sconn);
            }
        }
    }

    private DiscoveryLink newLink(SocketAddress server, SocketAddress client) {
        String localName = AuthDialogListener.formatAddress(server);
        String remoteName = AuthDialogListener.formatAddress(client);

        DiscoveryLink created = new DiscoveryLink();
        created.active = true;
        // 0 when the local address is the server side, 1 otherwise.
        created.direction = localAddress.equals(server) ? 0 : 1;
        created.owner = this;
        created.queue = new PacketQueue(4096);
        return created;
    }

    private ReliableChannel findConnection(SocketAddress address, int sessionId) {
        for (int i = 0, n = connCount; i < n; i++) {
            ReliableChannel slot = connections[i];
            // A slot matches only if active, with the same channel id and remote address.
            if (slot.active && slot.channelId == sessionId && address.equals(slot.remoteAddress)) {
                return slot;
            }
        }
        return null;
    }

    private ReliableChannel acquireConnection(SocketAddress address, int sessionId) {
        ReliableChannel slot = null;
        // Returns null when all eight slots are in use; relies on the table having been compacted.
        if (connCount < 8) {
            slot = connections[connCount];
            connCount++;
            slot.open(netInfo, unicastChannel,
                    (InetSocketAddress) address, sessionId);
        }
        return slot;
    }

    private void closeConnection(ReliableChannel slot) {
        // Notifies before closing, so an active link hears the loss and needsCompact is set.
        onSlotClosed(slot, true);
        slot.close(true);
    }

    private void compactConnections() {
        if (!needsCompact) {
            return;
        }
        // Swaps each inactive slot to the end. For [A, x, B] with x inactive: x swaps with B,
        // giving [A, B, x], B stays, and connCount becomes 2.
        int pos = 0;
        int remain = connCount - 1;
        while (pos <= remain) {
            ReliableChannel slot = connections[pos];
            if (slot.active) {
                pos++;
            } else {
                ReliableChannel rslot = connections[remain];
                connections[remain] = slot;
                connections[pos] = rslot;
                remain--;
            }
        }
        connCount = remain + 1;
    }

    private void releaseInactive() {
        // Closes every slot still active and then empties the table; with activeConn already null,
        // the closes only mark compaction.
        for (int i = 0, n = connCount; i < n; i++) {
            ReliableChannel slot = connections[i];
            if (slot.active) {
                closeConnection(slot);
            }
        }
        connCount = 0;
    }

    @Override
    protected final void onSlotClosed(ReliableChannel slot, boolean error) {
        needsCompact = true;
        if (slot == activeConn) {
            // A connected link is reset and told 3 on error or 2 otherwise; reset leaves state
            // idle, so the next run closes the sockets. A waiting side goes back to listening and
            // announces on the next tick.
            switch (state) {
                case ST_CONNECTED: {
                    reset();

                    int msg = error ? 3 : 2;
                    link.dispatch(msg, null);
                    break;
                }
                case ST_WAIT: {
                    state = ST_LISTEN;
                    nextBroadcast = 0;
                    break;
                }
            }
        }
    }
}
