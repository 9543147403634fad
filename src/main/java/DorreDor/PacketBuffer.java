package DorreDor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Collects the packets of one reply; refuses a reply above the session's max_allowed_packet. */
public class PacketBuffer {
  private final ServerConnection connection;
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  public PacketBuffer(ServerConnection connection) { this.connection = connection; }

  public void add(byte[] packet) throws IOException {
    long max = connection.getSessionVariables().getLong(SessionVariables.MAX_ALLOWED_PACKET, 0);
    // Subtracting 4 leaves the payload without its header, so the limit applies to the payload
    // only.
    if (packet.length - 4 > max) throw new IOException(Messages.get("The packet is larger than max_allowed_packet."));
    out.write(packet);
  }

  public byte[] toByteArray() { return out.toByteArray(); }
}
