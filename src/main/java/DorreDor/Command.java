package DorreDor;

import java.io.IOException;

/** One client command: its code (the first payload byte) and fields, from the payload without header. */
public class Command {
  private int code;
  private String argument;
  private String fieldWildcard;
  private long statementId;
  private long parameterIndex;
  private byte[] payload;
  private short option;

  public static Command parse(byte[] packet, int charsetId) throws ProtocolException {
    // An empty packet is rejected before any code byte is read.
    if (packet == null || packet.length == 0) throw new ProtocolException(3, Messages.get("Empty command packet."));
    Command c = new Command();
    PacketReader r = new PacketReader(packet);
    try {
      c.code = r.readInt1();
      switch (c.code) {
      case 2: // COM_INIT_DB
      case 3: // COM_QUERY
      case 22: // COM_STMT_PREPARE
        c.argument = r.readRest(charsetId);
        break;
      case 4: // COM_FIELD_LIST: table\0 wildcard
        c.argument = r.readNullTerminatedString(charsetId);
        c.fieldWildcard = r.readRest(charsetId);
        break;
      case 23: // COM_STMT_EXECUTE: id, then flags, iterations, parameters
      case 25: // COM_STMT_CLOSE
      case 26: // COM_STMT_RESET
        c.statementId = r.readUnsignedInt4();
        // The rest after the 1-byte code and the 4-byte id: execute flags and parameters, and
        // nothing for close and reset.
        c.payload = r.readBytes(packet.length - 5);
        break;
      case 24: // COM_STMT_SEND_LONG_DATA: id, parameter, data
        c.statementId = r.readUnsignedInt4();
        c.parameterIndex = r.readInt2();
        // The data starts after the code, the id and the 2-byte parameter index, 7 bytes in all.
        c.payload = r.readBytes(packet.length - 7);
        break;
      case 27: // COM_SET_OPTION
        c.option = (short) r.readInt2();
        break;
      default:
        // Any other code keeps everything after the code byte as its payload.
        c.payload = r.readBytes(packet.length - 1);
      }
    } catch (IOException ex) {
      // Any short read becomes protocol error 3, naming the code that was read.
      throw new ProtocolException(3, Messages.get("Invalid command packet {0}.", Integer.valueOf(c.code)));
    }
    return c;
  }

  public int getCode() { return code; }
  public String getArgument() { return argument; }
  public String getFieldWildcard() { return fieldWildcard; }
  public long getStatementId() { return statementId; }
  public long getParameterIndex() { return parameterIndex; }
  public byte[] getPayload() { return payload; }
  public short getOption() { return option; }
}
