/*
 * Serves one client connection over the MySQL wire protocol: it builds the greeting, checks and
 * authenticates the client's handshake reply, then turns each parsed command into result objects
 * and encodes them as packets. handleCommand is the main path: dispatchCommand maps a command code
 * to a result or an array of results, and the writer methods serialize each one, with rising
 * sequence ids, into one byte array. State shared across commands is the current database and
 * default schema, which only selectDatabase sets, and the list of prepared statements looked up by
 * id. createHandshakePacket must run before processHandshakeResponse, because it stores the seed
 * that authentication uses.
 */
package DorreDor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

// MYSQL协议命令处理程序。
class ProtocolHandler extends ProtocolBase {
     
    /**
     * Fixed bytes that createOkPacketWithInfo returns when writing fails, so that method never
     * throws; they carry their own sequence id and ignore the requested id and the more-results
     * flag.
     */
    private static byte[] emptyOkPacket = new byte[] { 7, 0, 0, 2, 0, 0, 0, 2, 0,
    		0, 0 };

   
    /**
     * Fixed bytes that createErrorPacket returns when writing fails; like emptyOkPacket, they
     * carry their own sequence id, not the one requested.
     */
    private static byte[] errorPacketBytes = new byte[] { 10, 0, 0, 1, -1,
    		23, 4, 35, 48, 56, 83, 48, 49, 0 };

   
    public static String singleCharWildcard = "_";

   
    public static String anyCharWildcard = "%";

    private static String selectKeyword = "SELECT";

    private static String insertKeyword = "INSERT";

    private static String updateKeyword = "UPDATE";

    private static String deleteKeyword = "DELETE";

    private static String metadataKeyword = "METADATA";

   
    private static final int protocolVersion = 10;

   
    /**
     * Capability bits advertised in the handshake before the transaction and SSL bits are added;
     * the low and high 16 bits are written to separate fields.
     */
    private static final int defaultCapabilities = 565768;

   
    /**
     * ORed into every OK and EOF packet; the more-results bit 0x0008 is added on top of it for
     * each packet.
     */
    private static final int statusFlags = 0x0002;

   
    private static MysqlCharset utf8Charset = MysqlCharset.forName("utf8");

   
    /**
     * Fallback when a session charset name doesn't resolve, and the encoding of the server version
     * and plugin name in the handshake.
     */
    private static MysqlCharset latin1Charset = MysqlCharset.forName("latin1");

    /**
     * Required non-null; the source of session variables, permissions, the seed and database
     * lookups.
     */
    private ServerConnection connection;

    /**
     * Holds the statements that prepareStatement registers; they are found by getId() and removed
     * on close.
     */
    private Vector preparedStatements;

    /**
     * Capability bits from the client's handshake response; 0 until processHandshakeResponse has
     * read them.
     */
    private int clientCapabilities;

    private String username;

    /**
     * Passed to authenticate; starts as SERVER_AUTH_PLUGIN and is replaced only by a plugin name
     * found in the handshake response.
     */
    private String authPluginName;

    /**
     * Set only by selectDatabase, to the name that DatabaseInfo reports; null until a database is
     * selected.
     */
    private String database;

    /**
     * Schema of the current database; createSessionContext uses it for INFORMATION_SCHEMA.
     */
    private String defaultSchema;

    /**
     * The last command passed to handleCommand.
     */
    Command command;

    /**
     * Volatile, so a cancel() from another thread is seen by the row loop in writeRowsPackets.
     */
    private volatile boolean cancelled;

   
    /**
     * Decides whether the handshake advertises the SSL capability bit.
     */
    private boolean sslEnabled;

   
    /**
     * Rejects a null connection with code 3 before any field is set; the other fields start empty
     * until the handshake and later commands fill them.
     */
    public ProtocolHandler(boolean sslEnabled, ServerConnection connection)
            throws ProtocolException {
        if (connection == null) {
            throw new ProtocolException(3,
                    Messages.get("The connection cannot be null."));
        }
        this.connection = connection;
        this.preparedStatements = new Vector();
        this.defaultSchema = null;
        this.clientCapabilities = 0;
        this.username = null;
        this.authPluginName = SERVER_AUTH_PLUGIN;
        this.database = null;
        this.command = null;
        this.cancelled = false;
        this.sslEnabled = sslEnabled;
    }

   
    public String getDatabase() {
        return database;
    }

   
    public Command getCommand() {
        return command;
    }

   
    public int getClientCapabilities() {
        return clientCapabilities;
    }

   
    /**
     * Only sets a flag; a streaming row loop already in progress checks it per row and stops
     * early. Each command starts with the flag cleared.
     */
    public void cancel() {
        synchronized (this) {
            cancelled = true;
        }
    }

   
    public Command parseCommand(byte[] packet) throws ProtocolException {
        // Decodes the packet with the charset from getConnectionCharsetId: the result charset,
        // else the default charset, else latin1.
        return Command.parse(packet, getConnectionCharsetId());
    }

   
    /**
     * Runs one command and returns the whole reply, or null when there is nothing to send. Every
     * failure (an ErrorResult from dispatch, an exception, or an encoding error) becomes a single
     * error packet with the incoming packetId.
     */
    public byte[] handleCommand(byte packetId, Command cmd) {
        command = cmd;
        cancelled = false;

        ErrorResult error = null;
        int charsetId = getConnectionCharsetId();

        Object result = null;
        try {
            result = dispatchCommand(command, charsetId);
            if (result instanceof ErrorResult) {
                error = (ErrorResult) result;
            }
        } catch (Exception ex) {
            // An exception that escapes dispatch becomes an internal error, with its message from
            // CryptoException.describe.
            error = ErrorResult.INTERNAL_ERROR
                    .withMessage(CryptoException.describe(ex));
        }

        if (error == null) {
            try {
                Object[] results;
                // A multi-statement query returns an array; any other result is wrapped, so the
                // loop below handles one item or many the same way.
                if (result instanceof Object[]) {
                    results = (Object[]) result;
                } else {
                    results = new Object[] { result };
                }

                PacketBuffer writer = new PacketBuffer(connection);
                // A one-element array, so that writeRowsPackets can advance the shared counter;
                // the field and prepare writers get a copy, and the extra ids they use are not
                // carried back.
                byte[] id = new byte[] { packetId };
                for (int i = 0; i < results.length; i++) {
                    // Every item except the last sets the more-results flag; for example, three
                    // items give true, true, false.
                    boolean serverMoreResults = (i + 1) < results.length;
                    Object resultItem = results[i];

                    logResult(resultItem);

                    if (resultItem instanceof OkResult) {
                        writer.add(createOkPacket(id[0],
                                (OkResult) resultItem, serverMoreResults));
                    } else if (resultItem instanceof EofResult) {
                        EofResult eof = (EofResult) resultItem;
                        writer.add(createEofPacket(id[0], eof
                                .getWarningCount(), eof.getStatusFlags(), serverMoreResults));
                    } else if (resultItem instanceof ResultSetData) {
                        writeRowsPackets(writer, id, (ResultSetData) resultItem,
                                serverMoreResults);
                    } else if (resultItem instanceof FieldList) {
                        FieldList fields = (FieldList) resultItem;
                        writeFieldPackets(writer, id[0], fields,
                                serverMoreResults);
                    } else if (resultItem instanceof ErrorResult) {
                        writer.add(createErrorPacket(id[0],
                                (ErrorResult) resultItem));
                    } else if (resultItem instanceof PrepareResult) {
                        writePrepareResultPackets(writer, id[0],
                                (PrepareResult) resultItem, serverMoreResults);
                    } else if (resultItem instanceof NoResponse) {
                    }

                    // Each item advances the id once more. A non-streaming ResultSetData with 2
                    // columns and 3 rows, starting at id 1, gives header 1, columns 2-3, EOF 4,
                    // rows 5-7 and final EOF 8. writeRowsPackets leaves id[0] at 8, and this step
                    // makes it 9 for the next item.
                    id[0]++;
                }
                byte[] bytes = writer.toByteArray();
                // Only NoResponse items, such as statement close or long data, add no bytes; null
                // is returned then instead of an empty array.
                if (bytes.length == 0) {
                    return null;
                }
                return bytes;
            } catch (ProtocolException ex) {
                error = ErrorResult.PACKET_ERROR.withMessage(CryptoException
                        .describe(ex));
            } catch (IOException ex) {
                error = ErrorResult.PACKET_ERROR.withMessage(CryptoException
                        .describe(ex));
            }
        }

        // Reached only when encoding failed, since the success path returns above, or when
        // dispatch gave an error; a single ResultSetData is closed before the error reply.
        if (result instanceof ResultSetData) {
            ((ResultSetData) result).close();
        }

        if (error == null) {
            error = ErrorResult.INTERNAL_ERROR;
        }
        logResult(error);
        // The error packet reuses the incoming packetId, not the counter advanced by a partial
        // write.
        return createErrorPacket(packetId, error);
    }

   
    /**
     * Decodes a 4-byte header: output[0] gets the 3-byte length and output[1] the sequence number,
     * so output needs at least two slots. A size above the session MAX_ALLOWED_PACKET fails; the
     * lookup falls back to 0, which rejects every nonzero size. Every exception, including this
     * check's own, is rethrown with code 1 and the described message.
     */
    public void readPacketHeader(byte[] header, int[] output)
            throws ProtocolException {
        PacketReader reader = new PacketReader(header);
        SessionVariables session = getSession();
        try {
            int size = reader.readInt3();
            long maxSize = session.getLong(
                    SessionVariables.MAX_ALLOWED_PACKET, 0);
            if (size < 0 || size > maxSize) {
                throw new ProtocolException(1,
                        Messages.get("Invalid packet size."));
            }
            int no = reader.readInt1();

            output[0] = size;
            output[1] = no;
        } catch (Exception ex) {
            throw new ProtocolException(1,
                    CryptoException.describe(ex));
        }
    }

   
    /**
     * Returns false when the reply is only an SSL request, and true once the client is
     * authenticated and any requested database is selected. Authentication comes before the
     * database and 4.1 checks, so a client that fails those checks has already authenticated.
     */
    public boolean processHandshakeResponse(byte[] data) throws ProtocolException, AuthenticationException {
        PacketReader reader = new PacketReader(data);
        SessionVariables session = getSession();
        try {
            // The data begins with the 4-byte packet header, which is skipped.
            reader.readInt3();
            reader.readInt1();

            clientCapabilities = reader.readInt4();
            long packetMaxSize = reader.readUnsignedInt4();
            // A zero limit becomes DEFAULT_MAX_PACKET_SIZE; storing 0 would make readPacketHeader
            // reject every nonzero size.
            if (packetMaxSize <= 0) {
                packetMaxSize = DEFAULT_MAX_PACKET_SIZE;
            }
            session.set(SessionVariables.MAX_ALLOWED_PACKET, ""
                    + packetMaxSize);
            int charsetId = reader.readInt1();
            String charset = MysqlCharset.nameOf(charsetId);
            // An unknown charset id leaves both session charsets as they were, but the raw id is
            // still used to decode the strings below.
            if (charset != null) {
                session.set(SessionVariables.CLIENT_CHARSET, charset);
                session.set(SessionVariables.RESULT_CHARSET, charset);
            }
            // Skips the 23 filler bytes that follow the charset.
            reader.readBytes(23);

            // SSL request without further data
            if (!reader.hasRemaining()
                    && ((clientCapabilities & 0x0800) == 0x0800)) {
               
                return false;
            }

            username = reader.readNullTerminatedString(charsetId);

            // The password is length-prefixed and kept as raw bytes for authenticate.
            byte[] password = reader.readBytes((int) reader.readLengthEncodedInt());

            // The seed that createHandshakePacket stored with setSeed.
            byte[] seed = connection.getSeed();
            // This local shadows the field; the field changes only through selectDatabase below.
            String database = null;
            if (reader.hasRemaining()) {
                database = reader.readNullTerminatedString(charsetId);
            }

            // A database value that matches a known plugin name is taken as the plugin name; the
            // database, if there is one, is then read from the remaining bytes below.
            if (isAuthPlugin(database)) {
                authPluginName = database;
                database = null;
            } else if (database != null && reader.hasRemaining()) {
                // The plugin name follows the database.
                authPluginName = reader.readNullTerminatedString(charsetId);
            }

            String cleartextPassword = null;
            // For the cleartext plugin, the password bytes are decoded up to their zero
            // terminator; other plugins get null here and only the raw bytes.
            if (password != null && authPluginName != null
                    && CLEARTEXT_AUTH_PLUGIN.equalsIgnoreCase(authPluginName)) {
                cleartextPassword = new PacketReader(password).readNullTerminatedString(charsetId);
            }

            connection.authenticate(authPluginName, username, cleartextPassword, password,
                    seed);

            // If the database slot held a plugin name, a further string, if present, is read as
            // the database.
            if (database != null || reader.hasRemaining()) {
                String currentDb = null;
                if (database != null) {
                    currentDb = database;
                } else {
                    currentDb = reader.readNullTerminatedString(charsetId);
                }

                // An empty name skips selection. Access is checked with the METADATA keyword
                // first; a denial or an unknown database fails the handshake with code 4.
                if (currentDb != null && currentDb.length() > 0) {
                    if (!connection.isAllowed(metadataKeyword,
                            currentDb, null)) {
                        throw new ProtocolException(4,
                                Messages.get(
                                        "The operation '{0}' is denied by server.",
                                        new Object[] { metadataKeyword }));
                    }

                    String msg = selectDatabase(currentDb);
                    if (msg != null) {
                        throw new ProtocolException(4,
                                msg);
                    }
                }
            }

            // Checked only after authentication and database selection, so the database field may
            // already be set when this rejects the client.
            if ((clientCapabilities & 0x0200) == 0) {
               
                throw new ProtocolException(4,
                        Messages.get(
                                "The protocol version must greater than 4.1."));
            }

            return true;
        } catch (IOException ex) {
            // Read errors become code 3 with a generic message.
            throw new ProtocolException(3,
                    Messages.get(
                            "Invalid handshake authentication packet."));
        }
    }

   
    /**
     * Builds the greeting and stores the 20 random seed bytes on the connection for
     * processHandshakeResponse. The seed is sent as 8 bytes early and 12 bytes later, and the
     * stored copy is the two parts joined in that order.
     */
    public byte[] createHandshakePacket(byte packetId, int connectionId)
            throws ProtocolException {
        PacketWriter writer = new PacketWriter();
        try {
            writer.writeByte(protocolVersion);

            writer.writeNullTerminatedString(ServerInfo.VERSION, latin1Charset.getId());

            writer.writeInt4(connectionId);

            byte[] seed1 = createSeedPart1();

            byte[] seed2 = createSeedPart2();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(seed1);
            bos.write(seed2);

            connection.setSeed(bos.toByteArray());

          	  writer.writeBytes(seed1);

            writer.writeByte(0);

            // Capabilities are a 32-bit value split over two 2-byte fields: the lower half goes
            // before the charset and the upper half after the status flags.
            int flags = defaultCapabilities;
            if (connection.supportsTransactions()) {
                flags |= 0x2000;
            }

            if (sslEnabled) {
                flags |= 0x800;
            }

            writer.writeInt2(flags & 0xFFFF);

            writer.writeByte(utf8Charset.getId());

            writer.writeInt2(statusFlags);

            // Upper 16 bits of the same flags; for example, flags 0x12345 send 0x2345 above and
            // 0x0001 here.
            writer.writeInt2((flags >>> 16) & 0xFFFF);

            writer.writeByte(0x15);

            // Ten zero bytes of reserved space.
            writer.writeBytes(new byte[10]);

            // Second part of the seed
         	  writer.writeBytes(seed2);

            writer.writeByte(0);

            writer.writeNullTerminatedString(SERVER_AUTH_PLUGIN, latin1Charset.getId());

            return writer.toPacket(packetId);
        } catch (IOException ex) {
            throw new ProtocolException(3,
                    Messages.get(
                            "Error creating handshake initialization packet."));
        }
    }

   
    /**
     * Copies the OkResult fields; a null info gets the generated Records text.
     */
    public byte[] createOkPacket(byte packetId, OkResult packet,
            boolean serverMoreResults) {
        return createOkPacketWithInfo(packetId, packet.getAffectedRows(), packet
                .getLastInsertId(), packet.getWarningCount(), packet.getInfo(), serverMoreResults);
    }

   
    /**
     * The empty string is written as it is; only a null info is replaced by the Records text.
     */
    public byte[] createEmptyOkPacket(byte packetId, boolean serverMoreResults) {
        return createOkPacketWithInfo(packetId, 0, 0, 0, "", serverMoreResults);
    }

   
    /**
     * Never throws: if writing fails, it returns the fixed emptyOkPacket.
     */
    public byte[] createOkPacketWithInfo(byte packetId, int affectedRows,
            int lastInsertId, int warningCount, String info,
            boolean serverMoreResults) {
        PacketWriter writer = new PacketWriter();
        int charsetId = getConnectionCharsetId();

        try {
            // The leading 0 marks the packet as OK.
            writer.writeLengthEncodedInt(0L);
            writer.writeLengthEncodedInt((long) affectedRows);
            writer.writeLengthEncodedInt((long) lastInsertId);

            int flags = statusFlags;
            if (serverMoreResults) {
                // SERVER_MORE_RESULTS_EXISTS
                flags |= 0x0008;
            }
            writer.writeInt2(flags);

            writer.writeInt2(warningCount);

            if (info == null) {
                // For example, affectedRows 3 and warningCount 1 give "Records: 3 Warnings: 1".
                info = String.format("Records: %d Warnings: %d", affectedRows,
                        warningCount);
            }
            writer.writeLengthEncodedString(info, charsetId);

            return writer.toPacket(packetId);
        } catch (IOException ex) {
        }

        return emptyOkPacket;
    }

   
    /**
     * Writes the 255 marker, a 2-byte code, '#' with the SQL state, then the message, using
     * writeString rather than the length-encoded form. Never throws: on failure it returns
     * errorPacketBytes.
     */
    public byte[] createErrorPacket(byte packetId, ErrorResult packet) {
        PacketWriter writer = new PacketWriter();
        int charsetId = getConnectionCharsetId();
       
        try {
            writer.writeByte(255);

            // ERROR_CODE
            writer.writeInt2(packet.getCode());

            writer.writeByte('#');
            writer.writeString(packet.getSqlState(), charsetId);

            writer.writeString(packet.getMessage(), charsetId);

            return writer.toPacket(packetId);
        } catch (IOException ex) {
        }

        return errorPacketBytes;
    }

   
    /**
     * Writes one definition per field, with ids counting up from packetId, then an EOF; for
     * example, 3 fields from id 5 give 5, 6, 7 and EOF 8. The ids advance on a local copy, so
     * handleCommand sees one step only. Each definition carries the default-value bytes and uses
     * the session database.
     */
    private void writeFieldPackets(PacketBuffer writer, byte packetId,
            FieldList fields, boolean serverMoreResults) throws ProtocolException {
        try {
            // Field packets
            int i = 0;
            while (i < fields.size()) {
                ColumnInfo field = fields.get(i);
                byte[] fieldBytes = createFieldPacket(packetId++, field, null,
                        true);
                writer.add(fieldBytes);
                i++;
            }

            // EOF packet
            byte[] eofBytes = createEofPacket(packetId, 0, 0,
                    serverMoreResults);
            writer.add(eofBytes);
        } catch (IOException ex) {
            throw new ProtocolException(3,
                    Messages.get("Error creating field packet."));
        }
    }

   
    /**
     * Writes a fixed-size OK packet, then parameter definitions and an EOF if there are
     * parameters, then column definitions and an EOF if there are columns. For example, 2
     * parameters and 1 column from id 1 give OK 1, parameters 2-3, EOF 4, column 5, EOF 6.
     */
    public void writePrepareResultPackets(PacketBuffer writer, byte packetId,
            PrepareResult packet, boolean serverMoreResults) throws ProtocolException {
        PacketWriter okWriter = new PacketWriter();

        getConnectionCharsetId();

        byte nextId;
        try {
            // OK body: 0, a 4-byte statement id, the column and parameter counts, a 0 filler byte
            // and a 2-byte zero warning count.
            okWriter.writeByte(0);
            okWriter.writeInt4(packet.getStatementId());

            okWriter.writeInt2(packet.getColumnCount());
           	  okWriter.writeInt2(packet.getParameterCount());

            okWriter.writeByte(0);
            okWriter.writeInt2(0);

            // nextId is set only after the header is built; every later packet counts up from it.
            nextId = (byte) (packetId + 1);
            writer.add(okWriter.toPacket(packetId));
        } catch (IOException ex) {
            throw new ProtocolException(3,
                    CryptoException.describe(ex));
        }
        
        try {
            // Parameters
            if (packet.getParameterCount() > 0) {
                int i = 0;
                while (i < packet.getParameterCount()) {
                    ColumnInfo param = packet.getParameter(i);
                    // An empty database name is written for these definitions, because only null
                    // selects the session database in createFieldPacket.
                    byte[] paramBytes = createFieldPacket(nextId++, param, "",
                            false);
                    writer.add(paramBytes);
                    i++;
                }

              	 byte[] eofBytes = createEofPacket(nextId++, 0, 0, serverMoreResults);
                writer.add(eofBytes);
            }

            // Columns
            if (packet.getColumnCount() > 0) {
                int i = 0;
                while (i < packet.getColumnCount()) {
                    ColumnInfo column = packet.getColumn(i);
                    byte[] columnBytes = createFieldPacket(nextId++, column,
                            "", false);
                    writer.add(columnBytes);
                    i++;
                }

                byte[] eofBytes = createEofPacket(nextId, 0, 0, serverMoreResults);
                writer.add(eofBytes);
            }
        } catch (IOException ex) {
            throw new ProtocolException(3,
                    CryptoException.describe(ex));
        }
    }

    // 写入rows数据
    private void writeRowsPackets(PacketBuffer writer, byte[] packetId,
            ResultSetData packet, boolean serverMoreResults) throws ProtocolException {
        // packetId is the counter shared with handleCommand; every packet except the final EOF
        // advances it, and the caller's own increment covers that EOF. An early return on cancel
        // writes no final EOF.
        if (packet == null) {
            throw new ProtocolException(3,
                    Messages.get("The data packet cannot be null."));
        }

        try {
            // The header holds only the column count.
            byte[] headerBytes = createResultSetHeader(packetId[0]++, packet.getColumnCount(),
                    null);
            writer.add(headerBytes);

            int i = 0;
            while (i < packet.getColumnCount()) {
                ColumnInfo column = packet.getColumn(i);
                byte[] columnBytes = createFieldPacket(packetId[0]++, column,
                        packet.getDatabase(), false);
                writer.add(columnBytes);
                i++;
            }

            byte[] eofBytes = createEofPacket(packetId[0]++, 0, 0,
                    serverMoreResults);
            writer.add(eofBytes);

            // Streaming sets read one row at a time with next() and pass row -1 instead of an
            // index; otherwise rows are indexed from 0 to getRowCount() - 1.
            if (packet.isStreaming()) {
               	  while (packet.next()) {
                    // Checked before each row, so a cancel stops output between rows; rows already
                    // added stay in the buffer.
                    if (cancelled) {
                        return;
                    }

                    byte[] rowBytes = createRowPacket(packetId[0]++, packet, -1);
                    writer.add(rowBytes);
                }
            } else {
                int row = 0;
                while (row < packet.getRowCount()) {
                    byte[] rowBytes = createRowPacket(packetId[0]++, packet, row);
                    writer.add(rowBytes);
                    row++;
                }
            }

            eofBytes = createEofPacket(packetId[0], 0, 0, serverMoreResults);
            writer.add(eofBytes);
        } catch (IOException ex) {
            throw new ProtocolException(3,
                    Messages.get("Error creating EOF packet."));
        }
    }

   
    /**
     * extraInfo is appended only when it has exactly one element; the one caller here passes null.
     */
    private byte[] createResultSetHeader(byte packetId, int count,
            int[] extraInfo) throws ProtocolException {
        PacketWriter writer = new PacketWriter();
        try {
            writer.writeLengthEncodedInt((long) count);

            if (extraInfo != null && extraInfo.length == 1) {
                writer.writeLengthEncodedInt((long) extraInfo[0]);
            }

            return writer.toPacket(packetId);
        } catch (IOException ex) {
            throw new ProtocolException(3,
                    Messages.get(
                            "Error creating result set header packet."));
        }
    }

   
    /**
     * originalDatabase null means the session database; any other value, empty included, is
     * written as given. hasDefaults appends a default value after the fixed fields.
     */
    private byte[] createFieldPacket(byte packetId, ColumnInfo field,
            String originalDatabase, boolean hasDefaults) throws ProtocolException {
        PacketWriter writer = new PacketWriter();

        int charsetId = getConnectionCharsetId();
        String db = (originalDatabase == null) ? this.database
                : originalDatabase;

        // Six length-encoded names come first, then 0x0c, which equals the 12 bytes of fixed
        // fields after it: 2 charset, 4 length, 1 type, 2 flags, 1 decimals, 2 filler.
        try {
           	 // Catalog
            writer.writeLengthEncodedString("def", charsetId);

           	 // Database
            writer.writeLengthEncodedString(db, charsetId);

           	 // Table
            writer.writeLengthEncodedString(field.getTable(), charsetId);

            // Original table
            writer.writeLengthEncodedString(field.getOriginalTable(), charsetId);

            // Name
            writer.writeLengthEncodedString(field.getName(), charsetId);

            // Original name
            writer.writeLengthEncodedString(field.getOriginalName(), charsetId);

            // Filler
            writer.writeByte(0x0c);

            // Character set
            writer.writeInt2(field.getCharset());

            // Column length
            writer.writeInt4(field.getLength());

            // Type
            int type = field.getType();
            // Type code 16 is sent as 3; every other code passes through unchanged.
            if (type == 16) {
                type = 3;
            }

            writer.writeByte(type);

            // Flags
            writer.writeInt2(field.getFlags());

            // Decimals
            writer.writeByte(field.getDecimals());

            // Filler
            writer.writeInt2(0);

            // Byte 1 followed by '0' forms a length-prefixed one-character default value, "0".
            if (hasDefaults) {
                writer.writeByte(1);
                writer.writeByte('0');
            }

            return writer.toPacket(packetId);
        } catch (IOException ex) {
            throw new ProtocolException(3,
                    Messages.get("Error creating field packet."));
        }
    }

   
    /**
     * The flags argument is ORed with statusFlags and, when more results follow, with 0x0008; for
     * example, flags 0 with more results sends 0x000A.
     */
    private byte[] createEofPacket(byte packetId, int warningCount, int flags,
            boolean serverMoreResults) throws ProtocolException {
        PacketWriter writer = new PacketWriter();

        try {
            writer.writeByte(0xFE);

            writer.writeInt2(warningCount);

            if (serverMoreResults) {
                flags |= 0x0008;
            }
            writer.writeInt2(flags | statusFlags);

            return writer.toPacket(packetId);
        } catch (IOException ex) {
            throw new ProtocolException(3,
                    Messages.get("Error creating EOF packet."));
        }
    }

   
    /**
     * Binary rows always read values with getValue(-1, ...) and ignore rowNumber; text rows read
     * rowNumber, which is -1 for streaming sets.
     */
    private byte[] createRowPacket(byte packetId, ResultSetData packet,
            int rowNumber) throws ProtocolException {
        PacketWriter writer = new PacketWriter();
        int charsetId = getConnectionCharsetId();
        boolean binaryRow = packet.isBinary();
        try {
            if (binaryRow) {
            	  writer.writeByte(0);

                // NULL Bitmap
                byte[] nullBitmap = new byte[(7 + 2 + packet.getColumnCount()) / 8];
                // NULL bits start at bit 2, so the map has (columns + 9) / 8 bytes; for example, 7
                // columns need 2 bytes, and a null in column 6 sets bit 0 of byte 1.
                for (int c = 0; c < packet.getColumnCount(); c++) {
                    if (packet.getValue(-1, c) == null) nullBitmap[(c + 2) / 8] |= 1 << ((c + 2) % 8);
                }
               	  writer.writeBytes(nullBitmap);
            }

            int i = 0;
            while (i < packet.getColumnCount()) {
                ColumnInfo column = packet.getColumn(i);
                if (binaryRow) {
                    String data = packet.getValue(-1, i);
                    BinaryValues.write(column.getType(), writer, charsetId,
                            data);
                } else {
                    String data = packet.getValue(rowNumber, i);
                    // A null value is written with writeNull, not as an empty length-encoded
                    // string.
                    if (data == null) {
                        writer.writeNull();
                    } else {
                        writer.writeLengthEncodedString(data, charsetId);
                    }
                }
                i++;
            }

            return writer.toPacket(packetId);
        } catch (IOException ex) {
            throw new ProtocolException(3,
                    Messages.get("Error creating data packet."));
        }
    }

   
    /**
     * The 8 random bytes sent before the capability flags.
     */
    private byte[] createSeedPart1() {
        return RandomBytes.generate(8);
    }

   
    /**
     * The 12 random bytes sent after the reserved block; together with part 1 they form the
     * 20-byte seed.
     */
    private byte[] createSeedPart2() {
        return RandomBytes.generate(12);
    }

   
    /**
     * Resolves the charset the client sent in its handshake, falling back to latin1 when the
     * session name doesn't resolve; used to decode prepared-statement parameters.
     */
    private int getClientCharsetId() {
        MysqlCharset charset = MysqlCharset.forName(getSession()
                .get(SessionVariables.CLIENT_CHARSET));
        if (charset == null) {
            charset = latin1Charset;
        }

        return charset.getId();
    }

   
    /**
     * Tries the result charset, then the default charset when the first is null or empty, then
     * latin1 when the name doesn't resolve. Used for command parsing and every string this handler
     * writes.
     */
    private int getConnectionCharsetId() {
        SessionVariables session = getSession();

        String charsetName = session.get(SessionVariables.RESULT_CHARSET);
        if (charsetName == null || charsetName.length() <= 0) {
            charsetName = session.get(SessionVariables.DEFAULT_CHARSET);
        }

        MysqlCharset charset = MysqlCharset.forName(charsetName);
        if (charset == null) {
            charset = latin1Charset;
        }

        return charset.getId();
    }

   
    private SessionVariables getSession() {
        return connection.getSessionVariables();
    }

   
    /**
     * Returns a result object, an array of them for multi-statement queries, or a NoResponse. Any
     * exception, including StatementException from the prepared-statement helpers, becomes
     * COMMAND_ERROR.
     */
    private Object dispatchCommand(Command cmd, int charsetId) {
        int code = cmd.getCode();
        try {
                       
            switch (code) {
            // Code 0 and codes 11, 14, 15, 16 and 20 below answer OK without doing anything; code
            // 1 closes the connection first and still answers OK.
            case 0:
                return new OkResult();
            case 1:
                this.connection.close();
                return new OkResult();
            case 2 :
                return this.changeDatabase(cmd.getArgument());
            // Runs each parsed statement with its own executor. The database is read from the
            // field inside the loop, so a USE earlier in the batch changes the database of the
            // statements after it.
            case 3 : {
                ParsedStatement[] parsedStatements = ParsedStatement.parseAll(cmd.getArgument(),
                        this.connection.getCatalog(), this.database);
                Object[] results = new Object[parsedStatements.length];
                for (int i = 0; i < parsedStatements.length; i++) {
                    QueryExecutor executor = this.connection.createQueryExecutor();
                    DeclarationBase declaration = parsedStatements[i].statement;
                    String commandKeyword = getCommandKeyword(declaration);
                    String table = declaration.table;
                    String targetDatabase = this.database;
                    DatabaseInfo schemaDatabase = null;
                    if (declaration instanceof DatabaseAwareStatement) {
                        String statementDatabase = ((DatabaseAwareStatement) declaration).getDatabase();
                        if (statementDatabase != null && statementDatabase.length() > 0) {
                            // A database named in the statement overrides the session database for
                            // this statement only.
                            targetDatabase = statementDatabase;
                        }
                        if (StringUtil.isNullOrEmpty(targetDatabase)
                                && ((DatabaseAwareStatement) declaration).requiresDatabase()) {
                            // Returns directly, so the results of earlier statements in the batch
                            // are dropped and only this error is sent.
                            return ErrorResult.COMMAND_ERROR.withMessage(Messages.get("No database selected."));
                        }
                        // INFORMATION_SCHEMA queries may name the schema in their condition
                        if (statementDatabase != null && statementDatabase.equalsIgnoreCase("INFORMATION_SCHEMA")
                                && parsedStatements[i].statement != null) {
                            // If the table_schema condition names a known database, that database
                            // replaces the context's database below and supplies its schema when
                            // the context has none.
                            String schemaName = ConditionUtil.findValue(parsedStatements[i].statement.condition,
                                    "table_schema", null);
                            if (schemaName != null) {
                                schemaDatabase = this.connection.findDatabase(schemaName);
                            }
                        }
                    }
                    if (declaration instanceof CommandStatement
                            && ((CommandStatement) declaration).getKind() == 10) {
                        // Statements of kind 10 refresh the session before the context is built
                        // from it.
                        this.connection.refreshSession();
                    }
                    ExecutionContext context = this.createSessionContext(targetDatabase);
                    if (schemaDatabase != null) {
                        if (context.getSchema() == null) {
                            context.setSchema(schemaDatabase.getSchema());
                        }
                        context.setDatabase(schemaDatabase.getName());
                    }
                    executor.init(this.connection, context);
                    if (declaration instanceof UseStatement) {
                        results[i] = this.changeDatabase(((UseStatement) declaration).getDatabase());
                    } else if (declaration instanceof ServerStatement) {
                        results[i] = executor.executeServerStatement(parsedStatements[i].getContext(),
                                (ServerStatement) declaration);
                    }
                    // Only statements that were neither USE nor server statements, or whose server
                    // handling returned null, are permission-checked and executed here;
                    // INFORMATION_SCHEMA skips the check.
                    if (results[i] == null) {
                        boolean metaCommand = false;
                        if (targetDatabase != null && targetDatabase.equalsIgnoreCase("INFORMATION_SCHEMA")) {
                            metaCommand = true;
                        }
                        if (!metaCommand
                                && !this.connection.isAllowed(commandKeyword, targetDatabase, table)) {
                            return ErrorResult.ACCESS_DENIED.withMessage(Messages.get(
                                    "The operation '{0}' is denied by server.",
                                    new Object[] { commandKeyword }));
                        }
                        results[i] = executor.execute(parsedStatements[i], charsetId);
                    }
                    if (results[i] instanceof ErrorResult) {
                        // The client reads nothing after an error: the statements after it do not run.
                        results = java.util.Arrays.copyOf(results, i + 1);
                        break;
                    }
                }
                // A single statement's result is returned on its own, not as a one-element array.
                if (results.length == 1) {
                    return results[0];
                }
                return results;
            }
            case 4:
                String table = cmd.getArgument();
                // Checks access with the METADATA keyword, against the session database and the
                // table named in the argument.
                if (this.connection.isAllowed(metadataKeyword, database, table)) {
                	 QueryExecutor metadataHelper = this.connection.createQueryExecutor();
                    metadataHelper
                            .init(connection, createSessionContext(database));
                    return metadataHelper.listFields(table, cmd.getFieldWildcard(), charsetId);
                } else {
                    return ErrorResult.ACCESS_DENIED.withMessage(Messages.get(
                                    "The operation '{0}' is denied by server.",
                                    new Object[] { metadataKeyword }));
                }
            case 11:
                return new OkResult();
            case 14:
                return new OkResult();
            case 15:
                return new OkResult();
            case 16:
                return new OkResult();
            case 20:
                return new OkResult();
            case 22:
                return this.prepareStatement(cmd.getArgument(), charsetId);
            case 23:
                return this.executePreparedStatement(cmd, charsetId);
            case 24:
                return this.sendLongData(cmd.getStatementId(), (int) cmd
                        .getParameterIndex(), cmd.getPayload(), charsetId);
            case 25:
                return this.closePreparedStatement(cmd.getStatementId(), charsetId);
            case 26:
                return this.resetPreparedStatement(cmd.getStatementId());
            case 27:
                // Every option gets the same EOF result, with zero warnings and flags.
                return this.setOption(cmd.getOption());
            default:
                return ErrorResult.COMMAND_ERROR.withMessage(Messages.get(
                        "The command '{0}' is not supported.", Integer.valueOf(code)));
            }
        } catch (Exception x) {
            return ErrorResult.COMMAND_ERROR.withMessage(CryptoException
                    .describe(x));
        }
    }

   
    /**
     * The schema is chosen from the given name before a null name is replaced by the session
     * database: a known database gives its own schema, INFORMATION_SCHEMA gives defaultSchema, and
     * anything else gives null.
     */
    private ExecutionContext createSessionContext(String db) {
        String schema = this.defaultSchema;
        DatabaseInfo dbInfo = this.connection.findDatabase(db);
        if (dbInfo != null) {
            schema = dbInfo.getSchema();
        } else if (db != null && db.equalsIgnoreCase("INFORMATION_SCHEMA")) {
            schema = this.defaultSchema;
        } else {
            schema = null;
        }

        if (db == null) {
            db = this.database;
        }

        return new ExecutionContext(this.connection.getServer(), this.connection.getCatalog(), db, schema,
                this.connection.getUser(), this.connection.getSessionVariables(),
                this.connection.getPermissions(), this.connection.getProperties());
    }

   
    /**
     * Anything that is not a select, union, delete, insert or update, a null declaration included,
     * maps to METADATA, so such statements are permission-checked as metadata access.
     */
    private String getCommandKeyword(DeclarationBase declaration) {
        if (declaration instanceof SelectStatement || declaration instanceof UnionStatement) {
            return selectKeyword;
        } else if (declaration instanceof DeleteStatement) {
            return deleteKeyword;
        } else if (declaration instanceof InsertStatement) {
            return insertKeyword;
        } else if (declaration instanceof UpdateStatement) {
            return updateKeyword;
        } else {
            return metadataKeyword;
        }
    }

   
    /**
     * Parses, checks the database and permission, then prepares. Only a PrepareResult registers
     * the statement for later execute and close calls; any other outcome, an error included, is
     * reported as an unsupported statement.
     */
    private Object prepareStatement(String sql, int charsetId) throws StatementException {
        Object result = null;
        ParsedStatement parsed = null;
        try {
            parsed = ParsedStatement.parse(sql, this.connection
                    .getCatalog(), this.database);
        } catch (Exception ex) {
            // A parse failure returns a syntax error that names the product and the SQL text.
            return ErrorResult.SYNTAX_ERROR.withMessage(
            		 Messages.get(
                            "There is an error in the SQL syntax; check the manual that corresponds to your '{0}' for the right syntax for SQL '{1}'",
                            new Object[] { ServerInfo.PRODUCT_NAME,
                                    sql }));
        }

        DeclarationBase declaration = (parsed == null) ? null : parsed.statement;
        String commandKeyword = getCommandKeyword(declaration);
        String table = (declaration == null) ? null : declaration.table;

        boolean metaCommand = false;
     	 // parsed is non-null here, since a parse failure has already returned.
     	 String db = parsed.getDatabase();
        // Statements on INFORMATION_SCHEMA skip the permission check below.
        if (db != null && db.equalsIgnoreCase("INFORMATION_SCHEMA")) {
            metaCommand = true;
        }

        String originalDatabase = this.database;
        if (db != null && db.length() > 0) {
            originalDatabase = db;
        }

        if (declaration instanceof DatabaseAwareStatement
                && StringUtil.isNullOrEmpty(originalDatabase)
                && ((DatabaseAwareStatement) declaration).requiresDatabase()) {
            return ErrorResult.COMMAND_ERROR.withMessage(Messages.get("No database selected."));
        }

        // The statement is created and initialised before the permission check, so a denied
        // statement is dropped without being registered.
        ServerPreparedStatement statement = this.connection.createPreparedStatement();
        ExecutionContext context = this
                .createSessionContext(originalDatabase);

        statement.init(this.connection, context);
        if (!metaCommand
                && !this.connection.isAllowed(commandKeyword,
                        originalDatabase, table)) {
            return ErrorResult.ACCESS_DENIED.withMessage(Messages.get(
                            "The operation '{0}' is denied by server.",
                            new Object[] { commandKeyword }));
        }

        result = statement.prepare(parsed, charsetId);

       	 if (result instanceof PrepareResult) {
            this.preparedStatements.add(statement);
        } else {
            return ErrorResult.UNSUPPORTED_STATEMENT.withMessage(Messages.get(
                            "The SQL statement '{0}' is not supported.", new Object[] { sql }));
        }

        return result;
    }

    /**
     * Payload: 1 flag byte and a 4-byte iteration count, then, for statements with parameters, a
     * NULL bitmap, a new-types flag, the types when the flag is 1, and the values. An unknown
     * statement id throws, and dispatchCommand turns that into COMMAND_ERROR.
     */
    private Object executePreparedStatement(Command cmd, int charsetId)
            throws StatementException {
        ServerPreparedStatement statement = findPreparedStatement(cmd.getStatementId());
        if (statement == null) {
            throw new StatementException(3,
                    Messages.get("No prepared SQL statement."));
        }

        PacketReader reader = new PacketReader(cmd.getPayload());

        int numberOfParameters = statement.getParameterCount();

        int clientCharset = this.getClientCharsetId();

        try {
            // Flags
            reader.readInt1();

            // Iteration count
            reader.readInt4();
            int[] types = null;
            Object[] values = null;

            // Bitmap length example: 10 parameters need (10 + 7) / 8 = 2 bytes, and parameter 9 is
            // bit 1 of byte 1.
            if (numberOfParameters > 0) {
	            // NULL-bitmap, length: (paramsCount + 7) / 8
                int bitmapLen = (numberOfParameters + 7) / 8;
	            // Bit i marks parameter i as NULL.
	            byte[] nullBitmap = reader.readBytes(bitmapLen);

	            // New-parameter-bound-flag
	            int flag = reader.readInt1();

                // Type
                types = statement.getParameterTypes();

                // Any flag other than 1 keeps the types the statement already holds.
                if (flag == 1) {
                    // 客户端发送了新的参数类型
                    types = new int[numberOfParameters];
	                int i = 0;
                    while (i < numberOfParameters) {
                        // Clears the top bit of each 2-byte type before storing it.
                        types[i] = 0x7FFF & reader.readInt2();
	                    i++;
                    }
	            }

                values = new Object[numberOfParameters];
                int i = 0;
                while (i < numberOfParameters) {
                    boolean isNull = (nullBitmap[i / 8] >> (i % 8) & 1) > 0;
                    // A parameter with appended long data reads nothing from the payload and stays
                    // null in values.
                    if (!statement.hasLongData(i)) {
                        values[i] = isNull ? null : BinaryValues.read(types[i],
                                reader, clientCharset);
                    }
                    i++;
                }
            }

            // Both the client charset and the connection charset are passed to execute.
            return statement.execute(types, values,
                    this.getClientCharsetId(), charsetId);
        } catch (IOException ex) {
            throw new StatementException(-1,
                    CryptoException.describe(ex));
        }
    }

    /**
     * Removes the statement from the list, so its id no longer resolves; NoResponse makes
     * handleCommand send nothing.
     */
    private Object closePreparedStatement(long statementId, int charsetId)
            throws StatementException {
        ServerPreparedStatement statement = findPreparedStatement(statementId);
        if (statement == null) {
            throw new StatementException(3,
                    Messages.get("No prepared SQL statement."));
        }

        this.preparedStatements.remove(statement);

        return new NoResponse();
    }

    /**
     * Appends the bytes to one parameter of the statement; NoResponse means no reply is sent.
     */
    private Object sendLongData(long statementId, int parameter,
            byte[] bytes, int charsetId) throws StatementException {
        ServerPreparedStatement statement = findPreparedStatement(statementId);
        if (statement == null) {
            throw new StatementException(3,
                    Messages.get("No prepared SQL statement."));
        }

        statement.appendLongData(parameter, bytes);

        return new NoResponse();
    }

    /**
     * Resets the statement but leaves it registered, then answers OK.
     */
    private Object resetPreparedStatement(long statementId) throws StatementException {
        ServerPreparedStatement statement = findPreparedStatement(statementId);
        if (statement == null) {
            throw new StatementException(3,
                    Messages.get("No prepared SQL statement."));
        }

        statement.reset();

        return new OkResult();
    }

   
    /**
     * A linear search that returns the first statement with a matching id, or null when none
     * matches.
     */
    private ServerPreparedStatement findPreparedStatement(long statementId) {
        for (int i = 0; i < preparedStatements.size(); i++) {
            ServerPreparedStatement statement = (ServerPreparedStatement) preparedStatements
                    .get(i);
            if (statement.getId() == statementId) {
                return statement;
            }
        }

        return null;
    }

   
    private Object setOption(short option) {
        return new EofResult(0, 0);
    }

    /**
     * Checks METADATA access to the name first. Success answers OK with a "Database Changed."
     * message, an unknown name gives UNKNOWN_DATABASE, and a denial gives ACCESS_DENIED.
     */
    private Object changeDatabase(String db) {
        if (connection.isAllowed(metadataKeyword, db, null)) {
            String msg = selectDatabase(db);
            if (msg == null) {
                return new OkResult(0, 0, 0,
                                Messages.get("Database Changed."));
            } else {
                return ErrorResult.UNKNOWN_DATABASE
                        .withMessage(msg);
            }
        } else {
            return ErrorResult.ACCESS_DENIED.withMessage(Messages.get(
                            "The operation '{0}' is denied by server.",
                            new Object[] { metadataKeyword }));
        }
    }

   
    /**
     * Refreshes the connection's database list first, so databases added since the last lookup are
     * found. On success it stores the name as DatabaseInfo reports it, together with its schema,
     * and returns null; otherwise it returns the error message and leaves both fields unchanged.
     */
    private String selectDatabase(String db) {
        connection.refreshDatabases();

        String msg = null;
        DatabaseInfo dbInfo = connection.findDatabase(db);
        if (dbInfo != null) {
            database = dbInfo.getName();
            defaultSchema = dbInfo.getSchema();
        } else {
            msg = Messages.get("Unknown database '{0}'.", new Object[] { db }
            );
        }
        return msg;
    }

   
    private void logResult(Object result) {
        connection.logResult(result);
    }

   
    /**
     * A case-insensitive match against the five known plugin names; null is never a plugin name.
     */
    private boolean isAuthPlugin(String plugin) {
        boolean result = false;
        if (plugin != null) {
            result = plugin.equalsIgnoreCase(SERVER_AUTH_PLUGIN)
                    || plugin.equalsIgnoreCase(CLEARTEXT_AUTH_PLUGIN)
                    || plugin.equalsIgnoreCase(SECONDARY_AUTH_PLUGIN)
                    || plugin.equalsIgnoreCase(TERTIARY_AUTH_PLUGIN)
                    || plugin.equalsIgnoreCase(QUATERNARY_AUTH_PLUGIN);
        }
        return result;
    }
}
