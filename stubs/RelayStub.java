package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in of the UDP relay for internet matches, on 127.0.0.1: speaks RelayClient's reliable
 * framing (u16 channel | i32 ack | i32 first seq | i16 count | count x (u8 type, u8 len, bytes)),
 * answers every packet, and pairs two hellos (type 1) with equal kind, sub-kind and session id by
 * sending each an answer (type 2): its direction, a shared link channel id and both players'
 * reported and seen addresses. The players then talk directly. Every packet is logged to stdout.
 * App setting "relay" = {@link #address()}.
 */
public final class RelayStub implements Runnable {
	private final DatagramSocket socket;
	private final Map<String, Client> clients = new HashMap<>();
	private final Map<String, Client> waiting = new HashMap<>();
	private final Random random = new Random();

	/** One relay channel of one player. */
	static final class Client {
		InetSocketAddress source;
		int channel;
		int received;
		int firstPending;
		final List<byte[]> pending = new ArrayList<>();
		InetSocketAddress reported;
	}

	public RelayStub(int port) throws SocketException {
		socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
		Thread t = new Thread(this, "relay-stub");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return socket.getLocalPort();
	}

	public String address() {
		return "127.0.0.1:" + port();
	}

	public void stop() {
		socket.close();
	}

	@Override
	public void run() {
		byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				handle((InetSocketAddress) p.getSocketAddress(), new DataInputStream(new ByteArrayInputStream(buf, 0, p.getLength())), p.getLength());
			} catch (IOException e) {
				if (!socket.isClosed()) {
					System.out.println("[relay] " + e);
				}
			}
		}
	}

	private synchronized void handle(InetSocketAddress from, DataInputStream in, int length) throws IOException {
		int channel = in.readUnsignedShort();
		String key = from + "/" + channel;
		if (length == 4) {
			if (in.readUnsignedShort() == 0xDEAD) {
				System.out.println("[relay] goodbye from " + key);
				waiting.values().remove(clients.remove(key));
			}
			return;
		}
		if (length < 12) {
			return;
		}
		Client c = clients.get(key);
		if (c == null) {
			c = new Client();
			c.source = from;
			c.channel = channel;
			clients.put(key, c);
		}
		int ack = in.readInt();
		int seq = in.readInt();
		int count = in.readShort();
		while (c.firstPending < ack && !c.pending.isEmpty()) {
			c.pending.remove(0);
			c.firstPending++;
		}
		for (int k = 0; k < count; k++) {
			int type = in.readUnsignedByte();
			byte[] msg = new byte[in.readUnsignedByte()];
			in.readFully(msg);
			if (seq + k == c.received) {
				c.received++;
				System.out.println("[relay] " + key + " message type " + type + " (" + msg.length + " bytes)");
				if (type == 1) {
					hello(c, msg);
				}
			}
		}
		send(c);
	}

	private void hello(Client c, byte[] msg) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(msg));
		int magic = in.readInt();
		in.readUnsignedByte();
		String clientId = in.readUTF();
		String device = in.readUTF();
		int subKind = in.readUnsignedByte();
		int kind = in.readUnsignedByte();
		int sessionId = in.readInt();
		int flags = in.readInt();
		in.readInt();
		byte[] ip = new byte[in.readUnsignedShort()];
		in.readFully(ip);
		c.reported = new InetSocketAddress(InetAddress.getByAddress(ip), in.readUnsignedShort());
		System.out.println("[relay] hello magic=" + Integer.toHexString(magic) + " client=" + clientId + " device=" + device
			+ " kind=" + kind + "/" + subKind + " session=" + sessionId + " flags=" + flags + " local=" + c.reported);
		String match = kind + "/" + subKind + "/" + sessionId;
		Client other = waiting.remove(match);
		if (other == null || other == c) {
			waiting.put(match, c);
			return;
		}
		int link = random.nextInt(0xFFFF) + 1;
		System.out.println("[relay] pairing " + other.source + " (0) with " + c.source + " (1) on link " + link);
		other.pending.add(answer(0, link, other, c));
		c.pending.add(answer(1, link, other, c));
		send(other);
	}

	/** Type 2 answer: direction, link channel, then A reported, A seen, B reported, B seen. */
	private static byte[] answer(int direction, int link, Client a, Client b) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(2);
		out.writeByte(direction);
		out.writeShort(link);
		for (InetSocketAddress addr : new InetSocketAddress[] {a.reported, a.source, b.reported, b.source}) {
			byte[] ip = addr.getAddress().getAddress();
			out.writeShort(ip.length);
			out.write(ip);
			out.writeShort(addr.getPort());
		}
		return bytes.toByteArray();
	}

	private void send(Client c) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(c.channel);
		out.writeInt(c.received);
		out.writeInt(c.firstPending);
		out.writeShort(c.pending.size());
		for (byte[] m : c.pending) {
			out.writeByte(m[0]);
			out.writeByte(m.length - 1);
			out.write(m, 1, m.length - 1);
		}
		byte[] data = bytes.toByteArray();
		socket.send(new DatagramPacket(data, data.length, c.source));
	}
}
