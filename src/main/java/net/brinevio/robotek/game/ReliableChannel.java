package net.brinevio.robotek.game;

import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A reliable, ordered message channel to one remote peer over UDP.
 *
 * Every outgoing datagram has this layout:
 *
 * 1.  channel id (2 bytes)
 * 2.  sequence number up to which messages of the peer have been received (4 bytes)
 * 3.  sequence number of the first unacknowledged outgoing message (4 bytes)
 * 4.  number of messages that follow (2 bytes)
 * 5.  the messages, each as type (1 byte), length (1 byte) and payload.
 *
 * Unacknowledged messages stay in the send buffer and are sent again with
 * every datagram until the peer acknowledges them. A channel that receives
 * nothing for too long, or receives sequence numbers beyond what it knows,
 * is closed.
 */
public final class ReliableChannel {
	private AbstractDiscovery host;
	private DatagramTransport transport;
	public InetSocketAddress remoteAddress;
	public int channelId;
	public boolean active;

	private byte[] scratch;
	private ByteBuffer outBuffer;
	private int state;
	private int budget;
	private int nextSendTime;
	private int pendingBytes;
	private int ackedSeq;
	private int pendingCount;
	private int lastHeard;
	private int deliveredSeq;
	private PacketBuffer payload;

	private static final int OUT_BUFFER_SIZE = 2048;
	private static final int PACKET_HEADER_LENGTH = 12;
	private static final int MESSAGE_HEADER_LENGTH = 2;
	private static final int MAX_DELAY_MS = 10;
	private static final int MIN_DELAY_MS = 4;

	private static final int OPEN = 1;
	private static final int CLOSED = 2;

	public ReliableChannel(AbstractDiscovery host) {
		this.host = host;  
	}
	
	@Override
	public final String toString() {
		StringBuilder buf = new StringBuilder();
		String typeName = this.getClass().getName();
		
		/* Format: <className@hexHashCode ... >
		 */
		buf.append('<').append(typeName);
		buf.append('@').append(Integer.toHexString(System.identityHashCode(this)));
		buf.append(" active=").append(this.active);
		buf.append(" channelId=").append(this.channelId);
		buf.append(" remoteAddress=").append(this.remoteAddress);
		buf.append('>');  // end of tag
		
		return buf.toString();
	}
	
	public final void open(NetworkInfo netInfo, DatagramTransport workerTransport, InetSocketAddress targetAddress, int openChannelId) {
		// The buffers are allocated on the first open and reused by later opens of the same
		// channel.
		if (this.scratch == null) {
			this.scratch = new byte[OUT_BUFFER_SIZE];
			this.outBuffer = ByteBuffer.allocateDirect(OUT_BUFFER_SIZE);
			this.payload = new PacketBuffer();
		}
		
		this.active = true;
		this.transport = workerTransport;
		this.remoteAddress = targetAddress;
		this.channelId = openChannelId;		
		this.state = OPEN;
		// Example: a ttl of 60 gives a budget of 60 * 1024 / 30 = 2048. Without a positive ttl the
		// budget is unlimited, so every send delay with pending data falls to the minimum.
		this.budget = netInfo.ttl > 0 ? netInfo.ttl * 1024 / 30 : Integer.MAX_VALUE;
		this.nextSendTime = 0;
		this.pendingBytes = 0;
		this.ackedSeq = 0;
		this.pendingCount = 0;
		// The channel times out once host.tickCount passes lastHeard by more than 180, and receive
		// moves lastHeard to the current host.tickCount. The first packet therefore has 360 units to
		// arrive.
		this.lastHeard = this.host.tickCount + 180;
		this.deliveredSeq = 0;
		((Buffer) this.outBuffer).clear();
		((Buffer) this.outBuffer).position(0);
		// The channel id is written only once. Bytes 2 to 11 are filled in by update before every
		// send, and messages are appended from byte 12 on.
		this.outBuffer.putShort((short) openChannelId);
		((Buffer) this.outBuffer).position(PACKET_HEADER_LENGTH);
	}

	public final void close(boolean withSignal) {
		/* Send a goodbye packet to the peer, but only if the
		 * flag is set. Then mark the channel as closed.
		 */
		if (withSignal) {
			// The goodbye packet reuses the send buffer, which discards the pending messages. It
			// holds only the channel id and a fixed marker.
			ByteBuffer buf = this.outBuffer;
			((Buffer) buf).clear();
			buf.putShort((short) this.channelId);
			buf.putShort((short) -8531);
			((Buffer) buf).flip();
			try {
				this.transport.send(buf, this.remoteAddress);
			} catch (Exception ignored) {
			}
		}
		this.active = false;
		// update, enqueue and receive act only in OPEN, so after this a closed channel
		// ignores all three.
		this.state = CLOSED;
		this.remoteAddress = null;
	}

	public final void update() {
		/* Check timeout, and send the pending messages when it is time to.
		 */
		if (this.state == OPEN)
		{			
			final int mode = this.host.tickCount;

			/* Nothing has been received for too long: close the channel.
			 */
			if (mode - this.lastHeard > 180) {
				// A timeout closes without a goodbye packet.
				this.close(false);
				this.host.onSlotClosed(this, false);
				return;
			}

			if (mode >= this.nextSendTime) {
				/* Fill in the header and send it together with all
				 * unacknowledged messages.
				 */
				ByteBuffer buf = this.outBuffer;
				// The write position marks the end of the pending messages, so the datagram spans
				// the header plus all of them.
				int bodyPos = buf.position();
				assert bodyPos == PACKET_HEADER_LENGTH + this.pendingBytes;
				((Buffer) buf).position(2);
				// deliveredSeq counts the peer's messages delivered so far and serves as the
				// acknowledgement. ackedSeq is the sequence number of the first pending message.
				buf.putInt(this.deliveredSeq);
				buf.putInt(this.ackedSeq);
				buf.putShort((short) this.pendingCount);
				((Buffer) buf).position(bodyPos);
				((Buffer) buf).flip();
				// send consumes the buffer up to its limit. Afterwards the position goes back to
				// bodyPos so that enqueue appends after the pending messages.
				try {
					this.transport.send(buf, this.remoteAddress);
				} catch (Exception ignored) {
				}
				((Buffer) buf).clear();
				((Buffer) buf).position(bodyPos);
				/* Without pending data the next packet is a plain keep-alive.
				 * Otherwise the delay follows from the pending size and the
				 * budget, kept between MIN_DELAY_MS and MAX_DELAY_MS.
				 */
				int delay = this.pendingBytes == 0 ? 30 : Math.min(Math.max((this.pendingBytes + 40) * 8 / this.budget, MIN_DELAY_MS), MAX_DELAY_MS);
				// Example with a budget of 2048: 100 pending bytes give 140 * 8 / 2048 = 0, raised
				// to 4 ms. 2000 pending bytes give 16320 / 2048 = 7 ms.
				this.nextSendTime = mode + delay;
			}
		}
	}
	
	public final void enqueue(int msgType, PacketBuffer message) {
		if (this.state == OPEN) {
			int len = message.limit - message.position;
			// Determine remaining bytes in the outbuffer buffer and compare with 2 plus len:
			int remaining = OUT_BUFFER_SIZE;
			remaining -= PACKET_HEADER_LENGTH;
			remaining -= this.pendingBytes;
			remaining -= MESSAGE_HEADER_LENGTH;
			// remaining is what fits after the header, the pending messages and this message's own
			// 2-byte header. A message that does not fit, or whose length exceeds the 255 that its
			// one length byte holds, closes the channel and notifies the peer.
			if (len > remaining || len > 255) {
				this.close(true);
				this.host.onSlotClosed(this, false);
			} else {
				/* Append type, length and payload of the message to the
				 * send buffer.
				 */
				this.outBuffer.put((byte) msgType);
				this.outBuffer.put((byte) len);
				this.outBuffer.put(message.data, message.position, len);
				/* The first pending message is sent right away.
				 */
				if (this.pendingBytes == 0) {
					// nextSendTime 0 makes the next update send at once. While messages are
					// already pending, the paced delay is kept.
					this.nextSendTime = 0;
				}
				this.pendingBytes += MESSAGE_HEADER_LENGTH + len;
				this.pendingCount += 1;
			}
		}
	}
	
	public final void receive(ByteBuffer in) {
		/* Handles a packet of the peer; the channel id has already been
		 * read from the buffer.
		 */		
		if (this.state == OPEN) {
			// Any packet counts as a sign of life for the timeout, even one rejected below.
			this.lastHeard = this.host.tickCount;
			
			// The 2 bytes of the channel id were already consumed, so they are added back to give
			// the full datagram length.
			int packetLen = MESSAGE_HEADER_LENGTH + in.remaining();
			// A packet shorter than a header, or with a body larger than scratch, cannot be
			// parsed. The channel is closed without a goodbye.
			if (packetLen < PACKET_HEADER_LENGTH || packetLen - PACKET_HEADER_LENGTH > this.scratch.length) {
				this.close(false);
				this.host.onSlotClosed(this, true);
				return;
			}
			
			/* Read the acknowledgement, the peer's first sequence number
			 * and the number of messages in this packet.
			 */
			int ackSeq = in.getInt();
			int dataSeq = in.getInt();
			int numMsg = in.getShort();
			int dataEnd = dataSeq + numMsg;
			// The peer may not acknowledge messages that were never sent. Its first pending
			// sequence number may not lie beyond what was delivered here, since that would leave a
			// gap.
			if (ackSeq > this.ackedSeq + this.pendingCount || dataSeq > this.deliveredSeq) {
				/* Sequence numbers beyond what we know:
				 * notify peer and close the channel (in this order!)
				 */
				this.close(true);
				this.host.onSlotClosed(this, false);
				return;
			}

			/* Drop the messages that the peer has acknowledged from the
			 * send buffer.
			 */
			if (ackSeq > this.ackedSeq) {
				int ackedRange = ackSeq - this.ackedSeq;
				if (ackedRange == this.pendingCount) {
					/* Everything has been acknowledged, so just reset
					 * the write position to the start.
					 */
					((Buffer) this.outBuffer).clear();
					((Buffer) this.outBuffer).position(PACKET_HEADER_LENGTH);
					this.pendingBytes = 0;
					this.ackedSeq = ackSeq;
					this.pendingCount = 0;
				} else {
					/* Start reading after the header and skip n segments after
					 * that, where n is ackedRange.
					 */
					byte[] data = this.scratch;
					((Buffer) this.outBuffer).position(PACKET_HEADER_LENGTH);
					// Example: pending messages with 10, 20 and 5 payload bytes take 41 bytes.
					// Acknowledging two of them skips 34 bytes and moves the last 7 to the front.
					this.outBuffer.get(data, 0, this.pendingBytes);
					int nextOffset = skipSegments(data, 0, ackedRange, this.pendingBytes);
					((Buffer) this.outBuffer).position(PACKET_HEADER_LENGTH);
					this.outBuffer.put(data, nextOffset, this.pendingBytes - nextOffset); 
					this.pendingBytes -= nextOffset;
					this.ackedSeq = ackSeq;
					this.pendingCount -= ackedRange;
				}
			}

			/* Deliver the messages that have not been received before,
			 * that is the range [deliveredSeq, dataEnd).
			 */
			if (dataEnd > this.deliveredSeq) {
				// Since dataSeq is at most deliveredSeq, the first numMsg - newReceived messages are
				// duplicates. Example: dataSeq 5, 4 messages and deliveredSeq 7 give dataEnd 9, so two
				// are skipped and two delivered.
				int newReceived = dataEnd - this.deliveredSeq;
				int payloadLen = packetLen - PACKET_HEADER_LENGTH;  

				byte[] data = this.scratch;
				in.get(data, 0, payloadLen);
				/* Skip the messages that have already been delivered.
				 */
				int nextOffset = 0;
				nextOffset = skipSegments(data, nextOffset, numMsg - newReceived, payloadLen);
				// -1 means a message header or payload runs past the end of the packet.
				if (nextOffset < 0) {
					this.close(false);
					this.host.onSlotClosed(this, true);
					return;
				}
				this.deliverSegments(data, nextOffset, payloadLen - nextOffset, newReceived);
				// deliveredSeq moves to dataEnd, which becomes the acknowledgement in the next packet.
				this.deliveredSeq = dataEnd;
				if (this.pendingBytes == 0) {
					/* Acknowledge right away when nothing is pending.
					 */
					this.nextSendTime = 0;
				}
			} else if (dataEnd == this.deliveredSeq && numMsg > 0) {
				/* Only old messages: acknowledge again right away.
				 */
				this.nextSendTime = 0;
			}
			
		}
	}

	/**
	 * Returns the offset just after count messages starting at offset, or -1 when a header or
	 * payload would cross limit. Lengths are read as unsigned bytes.
	 */
	private static int skipSegments(byte[] data, int offset, int count, int limit) {
		int p = offset;
		for (int i = 0; i < count; ++i) {
			if (p + MESSAGE_HEADER_LENGTH > limit) {
				return -1;
			}
			p += (MESSAGE_HEADER_LENGTH + (data[p + 1] & 0xFF));
		}
		return p > limit ? -1 : p;
	}

	/**
	 * Passes up to count messages to the host and returns the bytes not consumed. Delivery stops
	 * early once the channel is no longer active, or when the remaining bytes cannot hold a whole
	 * message.
	 */
	private int deliverSegments(byte[] data, int offset, int dataLen, int count) {
		int p = offset;
		int type;
		int len;
		int rem = dataLen;
		final PacketBuffer wrapper = this.payload;
		
		while (this.active && count > 0 && rem >= MESSAGE_HEADER_LENGTH) {
			type = data[p] & 0xFF;
			len = data[p + 1] & 0xFF;
			if (rem < len + MESSAGE_HEADER_LENGTH) {
				break;
			}

			/* The handler gets a wrapper around the payload of the message;
			 * the wrapper is reused for the next message.
			 */
			wrapper.wrap(data, p + MESSAGE_HEADER_LENGTH, len);
			// An exception from one handler call is swallowed, so the remaining messages are still
			// delivered.
			try {
				this.host.onMessage(this, type, wrapper);
			} catch (Exception ignored) {}
			
			--count;
			p += len + MESSAGE_HEADER_LENGTH;
			rem -= (len + MESSAGE_HEADER_LENGTH);
		}
		return rem;
	}
}
