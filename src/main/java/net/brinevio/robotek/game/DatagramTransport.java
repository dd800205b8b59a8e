package net.brinevio.robotek.game;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * Manages the underlying non-blocking UDP datagram channel, optionally
 * accompanied by a selector that is polled before reading.
 *
 */
public final class DatagramTransport {
	private DatagramChannel channel;
	private InetSocketAddress localAddress;
	/* If selector is non-null, it must be used to determine if the channel
	 * has got something to read.
	 */
	private Selector selector;

	public final InetSocketAddress bind(InetSocketAddress addr, boolean broadcast, boolean reuse, boolean nonBlocking) throws IOException {
		this.channel = DatagramChannel.open();
		// Registering with a selector needs a non-blocking channel, and receive relies on getting
		// null when no datagram is waiting.
		this.channel.configureBlocking(false);

		DatagramSocket socket = this.channel.socket();
		if (broadcast) {
			socket.setBroadcast(true);
		}
		if (reuse) {
			socket.setReuseAddress(true);
		}
		socket.setSendBufferSize(16384);
		socket.setReceiveBufferSize(16384);
		socket.bind(addr);
		
		// Register a selector that receive() polls before reading
		if (nonBlocking) {
			this.selector = Selector.open();
			this.channel.register(selector, SelectionKey.OP_READ);
		}
		
		// Returns the address actually bound, for example the port the system picked when addr has
		// port 0.
		return this.localAddress = (InetSocketAddress) socket.getLocalSocketAddress();
	}

	public final void close() {
		if (this.channel != null) {
			try {
				this.channel.close();
			} catch (Exception ignored) {				
			}
			// The fields are nulled so a second close does nothing, and receive then returns null.
			this.channel = null;
		}		
		if (this.selector != null) {
			try {
				this.selector.close();
			} catch (Exception ignored) {				
			}
			this.selector = null;
		}		
	}

	public final void send(ByteBuffer datagram, SocketAddress remote) throws IOException {
		// A non-blocking send transmits the whole datagram or nothing. ReliableChannel resends
		// pending messages with every packet.
		this.channel.send(datagram, remote);		
	}

	/**
	 * Receives a single datagram into the given buffer if one is available
	 * and returns the packet's address.
	 * 
	 * @param buf Buffer the datagram will be copied to.
	 * @return The datagram's source address or null if no datagram is
	 *  available.
	 * @throws IOException If a network error has occurred.
	 */
	public final SocketAddress receive(ByteBuffer buf) throws IOException {
		SocketAddress source = null;
		if (this.channel != null) {
			if (this.selector != null) {
				if (this.selector.selectNow() == 0) {
					return null;
				}
				/* Clear the selected keys so that the next selectNow()
				 * reports new events.
				 */
				this.selector.selectedKeys().clear();				
			}
			
			// A datagram longer than the space left in buf is truncated.
			source = this.channel.receive(buf);
		}
		return source;
	}
}
