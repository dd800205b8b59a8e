package net.brinevio.robotek.game;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import mojo.Config;
import mojo.GameActivity;

/**
 * A multiplayer relay client for simultaneous multiplayer games.
 */
public final class RelayClient extends AbstractDiscovery
{
   /** indicates a link is being prepared. */
   private static final int LINK_PREPARED = 3;

   /** indicates a link is established. */
   private static final int LINK_ESTABLISHED = 4;
   
   /** connection state: 1 idle, 2 waiting for the server, then link prepared and established. */
   private int state;

   /** the link to the other player. */
   private DiscoveryLink stream;

   /** relay server host to connect. */
   private InetSocketAddress serverAddress;
   
   /** output packet buffer to transfer data to the server. */
   private PacketBuffer outPacket;

   /** buffer to receive datagrams into. */
   private ByteBuffer buffer;
   
   /** transport channel for game data.  */
   private ReliableChannel primaryChannel;

   /** transport channel to the relay server. */
   private ReliableChannel secondaryChannel;
   
   /** the single unique instance of relay client. */
   private static RelayClient instance;

   /** network information, null while no socket is open. */
   private NetworkInfo network;

   /** socket to exchange datagrams. */
   private DatagramTransport channel;

   /** local address the socket is bound to, sent to the relay server. */
   private InetSocketAddress localAddress;

   /** the client request parameters. */
   private DiscoveryParams request;

   /** the client id sent to the relay server. */
   private String clientId;
   
   /**
    * Get the unique available instance of the {@link RelayClient} class. The client id is only
    * used when the instance is created.
    *
    * @param uniqueClientId
    *           a client id.
    *
    * @return an instance of the {@link RelayClient} class.
    */
   public static RelayClient getInstance(String uniqueClientId)
   {
      // There is no locking here, so the first call must come from a single thread; later calls
      // ignore their client id.
      if(instance == null)
      {
         RelayClient d = instance = new RelayClient();
         d.clientId = uniqueClientId;
         d.state = 1;
         d.outPacket = new PacketBuffer(256);
         d.buffer = ByteBuffer.allocate(2048);
         // Both channels report back into this client through onMessage and onSlotClosed.
         d.primaryChannel = new ReliableChannel(d);
         d.secondaryChannel = new ReliableChannel(d);
         
         // Relay server address.
         String relay = GameActivity.getProperty("relay", "203.0.113.10:35499");
         int colon = relay.lastIndexOf(':');
         d.serverAddress = new InetSocketAddress(relay.substring(0, colon), Integer.parseInt(relay.substring(colon + 1)));
      }
      return instance;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isAvailable()
   {
      // This only probes the network; it opens no socket.
      return NetworkInfo.detect() != null;
   }

   /**
    * Make sure UDP socket is created and available to use.
    *
    * @return true on success, false when error occurred.
    */
   private boolean openSocket()
   {
      boolean opened = true;
      // network doubles as the open flag: non-null means the socket is bound and the receive loop
      // is posted.
      if(network == null)
      {
         // Detect the current network.
         NetworkInfo n = NetworkInfo.detect();
         if(n == null)
         {
            dispatch(2, "Networking is not available");
            opened = false;
         }
         else
         {
            // Create and open a datagram socket.
            try
            {
               channel = new DatagramTransport();
               // Port 0 lets the system choose a port. The address returned here is what start()
               // writes into the hello packet.
               localAddress = channel.bind(new InetSocketAddress(n.localAddress, 0), true, false, n.useBroadcast);
            }
            catch(Exception ioe)
            {
               ioe.printStackTrace();
               // closeSocket leaves network null, so the next openSocket call tries again from
               // scratch.
               closeSocket();
               dispatch(2, "Local network is not available");
               return false;
            }

            // Schedule the receiving loop.
            network = n;
            // The receive loop is posted only here. run() then reposts itself until the state
            // returns to 1.
            GameActivity.post(this);
         }
      }
      return opened;
   }

   /**
    * Closes the network channel and set network info to null.
    */
   private void closeSocket()
   {
      // This can be called repeatedly; a null channel is skipped.
      if(channel != null)
      {
         channel.close();
         channel = null;
      }
      network = null;
   }

   /**
    * {@inheritDoc}
    *
    * @param params
    *           the discovery request params.
    */
   @Override
   public void start(DiscoveryParams params)
   {
      // Always reset channel to prepare new packet traffic.
      resetChannels();
      if(openSocket())
      {
         String deviceInfo = Config.gameName + "/" + Config.gameVersion + "/" + GameActivity.getDeviceName();
         outPacket.clear();
         // Hello packet order: this int, the byte 2, clientId, deviceInfo, subKind, kind,
         // sessionId, flags, a zero int, the local IP bytes and the local port.
         outPacket.writeInt(426976561);
         outPacket.writeByte(2);
         outPacket.writeString(clientId);       // [clientId:string]
         outPacket.writeString(deviceInfo);     // [deviceInfo:string]
         // The casts keep only the low 8 bits, so a kind of 300 is sent as 44.
         outPacket.writeByte((byte) params.subKind);
         outPacket.writeByte((byte) params.kind);
         outPacket.writeInt(params.sessionId);
         outPacket.writeInt(params.flags);
         outPacket.writeInt(0);
         // getAddress() yields 4 bytes for IPv4 and 16 for IPv6; writeBytes puts a short length
         // before them.
         byte[] data = localAddress.getAddress().getAddress();
         outPacket.writeBytes(data);
         // Ports up to 65535 fit in the 16 bits; readers must mask with 0xFFFF, as run() does with
         // channel ids.
         outPacket.writeShort(localAddress.getPort());     // [local_port:short]
         outPacket.flip();

         // Open the secondary channel to the relay server and send the hello packet.
         int id = (int)GameActivity.getTime() & 0xFFFF;
         secondaryChannel.open(network, channel, serverAddress, id);
         secondaryChannel.enqueue(1, outPacket);
         // The state becomes 2 only once the hello is queued. If openSocket fails, the state is
         // unchanged and error event 2 has already been dispatched.
         state = 2;
         request = params;
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isRunning()
   {
      // This is false again once the relay server has answered and the link is prepared or
      // established.
      return state == 2;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void stop()
   {
      // State 1 makes the next run() pass close the socket instead of reposting.
      state = 1;
      request = null;
      resetChannels();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void reset()
   {
      state = 1;

      // Close all channels.
      resetChannels();
      // This requires a stream, which is assigned only when the relay server answers in onMessage.
      stream.active = false;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void sendData(PacketBuffer data)
   {
      // Message id 4 is the one onMessage accepts as game data, and only on the primary channel.
      primaryChannel.enqueue(4, data);
   }

   /**
    * Receives all pending datagrams, updates the channels and schedules itself again unless the
    * client is stopped.
    */
   @Override
   public void run()
   {
      tickCount++;
      
      ByteBuffer buffer = this.buffer;
      try
      {
         // Receive datagrams until none is left.
         SocketAddress address;
         // clear() and flip() below are called through Buffer, which keeps the calls valid on
         // runtimes where ByteBuffer does not override them. A null address is the only normal
         // exit, so receive must not block.
         while(true)
         {
            ((Buffer) buffer).clear();
            address = channel.receive(buffer);
            if(address == null)
            {
               break;
            }
            ((Buffer) buffer).flip();

            if(buffer.remaining() < 4)
            {
               // Ignore datagrams too short for a header.
               continue;
            }
            
            // The first short is the channel id; the source address must match the channel too.
            int channelId = buffer.getShort() & 0xFFFF;
            ReliableChannel c;
            if(primaryChannel.channelId == channelId && address.equals(primaryChannel.remoteAddress))
            {
               c = primaryChannel;
            }
            else if(secondaryChannel.channelId == channelId && address.equals(secondaryChannel.remoteAddress))
            {
               c = secondaryChannel;
            }
            else
            {
               // Skip datagrams not related to the current session.
               c = null;
            }
            if(c != null)
            {
               // The buffer is handed over positioned just after the 2-byte channel id.
               c.receive(buffer);
            }
         }

         // The channels are updated once per pass, after all pending datagrams are drained. An
         // exception while receiving skips these updates for that pass.
         primaryChannel.update();
         secondaryChannel.update();
      }
      catch(Exception ioe)
      {
         // An exception does not end the loop; the state check below still decides whether to
         // repost.
         ioe.printStackTrace();
      }
      
      // Make sure no data is received when client is stopped.
      if(state == 1)
      {
         closeSocket();
      }
      else
      {
         GameActivity.post(this);
      }
   }

   /**
    * {@inheritDoc}
    *
    * @param channel
    *           a channel the message was read from.
    * @param what
    *           a message id.
    * @param data
    *           a message data.
    */
   @Override
   protected void onMessage(ReliableChannel channel, int what, PacketBuffer data)
   {
      // Message 2 is the relay answer, 3 the peer handshake and 4 game data. Each one is ignored
      // when it arrives on the other channel.
      switch(what)
      {
         case 2:
         {
            // The relay server answered on the secondary channel.
            if(channel != secondaryChannel)
            {
               break;
            }

            switch(state)
            {
               default:
                  // The answer came at an improper stage of the connection.
                  channel.close(true);
                  onSlotClosed(channel, true);
                  break;
   
               case 2:
               {
                  // The secondary channel is no longer needed.
                  secondaryChannel.close(true);

                  // Choose the peer address depending on whether both players share a network.
                  int direction = data.readByte();
                  // This value goes to open() in the same position as the time-based id in
                  // start().
                  int channelId = data.readShort() & 0xFFFF;
                  InetSocketAddress target0 = AuthDialogListener.toSocketAddress(data);
                  InetSocketAddress target1 = AuthDialogListener.toSocketAddress(data);
                  InetSocketAddress alternate0 = AuthDialogListener.toSocketAddress(data);
                  InetSocketAddress alternate1 = AuthDialogListener.toSocketAddress(data);
                  InetSocketAddress target;
                  if(target1.getAddress().equals(alternate1.getAddress()))
                  {
                     // Both players are behind the same public address.
                     target = direction == 0 ? alternate0 : target0;
                  }
                  else
                  {
                     target = direction == 0 ? alternate1 : target1;
                  }
                  String[] nodes = new String[] { AuthDialogListener.formatAddress(target1), AuthDialogListener.formatAddress(alternate1) };
                  
                  // Create new stream based on the request data.
                  DiscoveryLink stream = new DiscoveryLink();
                  stream.active = true;
                  stream.direction = direction;
                  stream.owner = this;
                  stream.queue = new PacketQueue(4096);
                  this.stream = stream;

                  // Open the primary channel to the peer.
                  state = LINK_PREPARED;
                  this.primaryChannel.open(network, this.channel, target, channelId);
                  
                  // Send an empty packet over the primary channel.
                  outPacket.clear();
                  outPacket.flip();
                  // This empty id-3 packet is the handshake; the peer's id-3 reply moves the state
                  // to LINK_ESTABLISHED.
                  this.primaryChannel.enqueue(3, outPacket);
                  break;
               }
            }
            break;
         }
         case 3:
         {
            // The primary channel answered.
            if(channel != this.primaryChannel)
            {
               break;
            }
            switch(state)
            {
               default:
                  // Data was received at an improper stage.
                  channel.close(true);
                  onSlotClosed(channel, true);
                  break;
   
               case LINK_PREPARED:
                  // Good link established. Continue.
                  state = LINK_ESTABLISHED;
                  // The stream is announced only after the peer has answered the handshake.
                  dispatch(1, stream);
                  break;
            }
            break;
         }
         case 4:
         {
            if(channel != this.primaryChannel)
            {
               break;
            }
            
            // The data is both queued on the stream and dispatched at once.
            this.stream.queue.push(data);
            this.stream.dispatch(1, data);
            break;
         }
      }
   }

   /**
    * A channel has been closed.
    */
   @Override
   protected void onSlotClosed(ReliableChannel channel, boolean reset)
   {
      switch(state)
      {
         default:
            // Nothing to do here.
            break;

         case 2:
            // The relay server did not answer.
            if(channel == this.secondaryChannel)
            {
               state = 1;
               dispatch(2, "Connection lost");
            }
            break;

         case LINK_PREPARED:
            // The peer link could not be established, start over.
            if(channel == this.primaryChannel)
            {
               state = 1;
               // request is still set here: stop() clears it, but stop() also sets state 1, which
               // skips this branch. Restarting sends a new hello with a new time-based id.
               start(this.request);
               break;
            }
            break;

         case LINK_ESTABLISHED:
            if(channel == this.primaryChannel)
            {
               // The established link was closed.
               reset();
               // Reason 3 reports a reset channel and 2 any other close; reset() runs first, so
               // listeners see the client already in state 1.
               int reason = reset ? 3 : 2;
               stream.dispatch(reason, null);
            }
            break;
      }
   }

   /**
    * Closes all active channels.
    */
   private void resetChannels()
   {
      // Only the channels are closed; the socket stays open until run() sees state 1.
      if(primaryChannel.active)
      {
         primaryChannel.close(true);
      }
      if(secondaryChannel.active)
      {
         secondaryChannel.close(true);
      }
   }
}
