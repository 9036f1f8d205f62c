/*
 * Runs a line-based chat server. The constructor loads configuration, bans, rooms and history from
 * files, compares a value read from a file with a hash of the local address prefix (a mismatch can
 * lower the user limit), then starts this thread as a two-minute maintenance loop and creates a
 * ConnectionListener with the configured port. Sockets passed to acceptSocket become
 * ClientHandlers in the lobby Channel; only a successful login (code 100) records the nick in
 * onlineUsers and places the client in its room. Each incoming line goes through processCommand,
 * which parses a numeric code and routes it by range to handleCommand, handleRequest,
 * handleExtendedRequest or handleControl. All of these read and change the shared rooms Vector and
 * onlineUsers Hashtable.
 */
package drameno.okchat.server;

import drameno.okchat.common.Marker;
import drameno.okchat.db.ConnectionPool;
import drameno.okchat.logging.FileLogger;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Main chat server class. Handles connections and dispatches commands to the appropriate handlers.
 */
public final class ChatServer extends Thread implements Marker {

    // Server configuration
    protected static int port;
    /**
     * Opened in the constructor and rewritten from offset zero by writeHeader, so the start of the
     * file holds the last online count written.
     */
    private RandomAccessFile headerFile;
    private String serverHost;
    private int lastClientCount;
    private boolean enabled = false;
    private ConnectionListener acceptor;
    /**
     * Vector of Channel objects. The constructor makes sure it holds at least one entry and takes
     * the lobby name from the first one. Closed rooms are removed from it once their last member
     * leaves.
     */
    private Vector rooms;
    private String defaultGroup;
    /**
     * Filled from several configuration keys. A control command whose argument equals any of these
     * values sets the client hidden, which unlocks locate, remove, kick and broadcast commands.
     */
    private Vector allowedNames;
    /**
     * When this value is given with its control command, the client is set both hidden and muted.
     * Muted clients may shut the server down and manage temporary bans.
     */
    private String adminName;
    private String lobbyName;
    /**
     * Lines loaded at start by loadUsers or loadUsersBinary. Request 380 replays them to the
     * client, one 380 reply per entry.
     */
    private Vector history;
    private int userCount = 1;
    private String lastRoomInfo = "";
    private String lastRoomName = "";

    // Tracking
    private Thread worker = null;
    public boolean verbose = false;
    /**
     * Upper bound on logged-in users, checked in acceptSocket. It is set from configuration, and
     * verifyLicense lowers it to at most 10 when its check fails.
     */
    private int maxUsers = 10;
    /**
     * Appended to the address prefix before hashing in verifyLicense, so changing it changes the
     * value the check expects.
     */
    private int minVersion = 10;
    /**
     * Path handed to readHeaderValue during verifyLicense.
     */
    private static String secret = decryptString("");
    private String serverTitle = decryptString("");
    /**
     * Highest room number handed out so far; createRoom gives its new room lastRoomNumber + 1.
     */
    private int lastRoomNumber = 1;
    private boolean echoBack = false;

    // Database config
    private String dbUrl = decryptString("");
    private String dbUser = "";
    private File logFile;
    /**
     * Each login writes the parsed seccode here and copies it into the client's level. The field
     * is shared by all logins, so it holds the value from the most recent one.
     */
    int currentLevel = 0;
    private String dbPassword = decryptString("");
    private String dbDriver = decryptString("");
    /**
     * Set by each room-creation control command from its second token, then passed into
     * createRoom.
     */
    private boolean isPrivate;
    private FileWriter logWriter;
    private String suffix = decryptString("");
    private String prefix = decryptString("");
    private static int instanceCount;
    public FileLogger store = null;

    // Logging
    private boolean usesDatabase = false;
    /**
     * Decides what happens when a nick that is already online logs in again. When true, it also
     * turns off the nick-change command.
     */
    private boolean autoJoin = false;
    private Channel defaultRoom;

    // Online users
    public Hashtable onlineUsers;

    private static final boolean debugMode = false;
    protected static final boolean strictMode = true;
    private static final String separator;
    private static ChatServer instance;
    private static String launchArg;
    private static boolean isLocal;

    // DB stuff
    private static final boolean traceEnabled = false;
    /**
     * Created in the constructor only when verbose is set, and used only in the verbose branch of
     * login; otherwise it stays null.
     */
    private ConnectionPool pool;
    private static PreparedStatement lastStatement;

    /**
     * Temporary bans keyed by Event.source. expireTempBans drops entries older than timeoutMinutes
     * on each maintenance tick.
     */
    public Hashtable tempBans = new Hashtable();

    /**
     * Example: 15 minutes is 900000 ms. Ticks come every two minutes, so a ban is removed at the
     * first tick after that age, roughly 15 to 17 minutes after its timestamp.
     */
    private int timeoutMinutes = 15;

    /**
     * Bans read from file by loadBans, keyed by Event.source. No method shown removes entries from
     * this table.
     */
    public Hashtable bans = new Hashtable();
    public static int totalConnections;

    static {
        separator = decryptString("");
        lastStatement = null;
    }

    /**
     * Order matters here. Configuration, bans, rooms and history load before verifyLicense, so a
     * failed check can cap the configured maxUsers. The header file is opened before the first
     * writeHeader. start() launches the maintenance loop in run.
     */
    public ChatServer(boolean enabledOnStart) {
        enabled = enabledOnStart;
        port = 5347;

        serverHost = decryptString("");
        defaultGroup = decryptString("");
        adminName = decryptString("");
        lobbyName = decryptString("");

        logMessage(decryptString(""));
        logMessage(decryptString(""));
        logMessage(decryptString(""));

        logMessage(decryptString(""));
        logMessage(decryptString(""));
        logMessage(decryptString("") + new Date());

        logMessage(decryptString("") + enabledOnStart);

        rooms = new Vector(10);  // initial capacity of 10 rooms
        history = new Vector();
        allowedNames = new Vector();

        // loadConfig sets port, maxUsers, usesDatabase, autoJoin and verbose, so every later step
        // that reads them has to come after this call.
        loadConfig();

        logMessage(suffix + decryptString("") + prefix);
        instanceCount = 0;
        usesDatabase = false;

        onlineUsers = new Hashtable(20);

        try {
            store = new FileLogger();
        } catch (Exception e) {
            System.out.println(decryptString(""));
        }

        // Any IOException while opening this file goes to logException, which exits with status 1,
        // so the server does not start without it. The seek to the end has no lasting effect on
        // the count, because writeHeader seeks back to zero.
        try {
            headerFile = new RandomAccessFile(decryptString(""), decryptString(""));
            headerFile.seek(headerFile.length());
        } catch (IOException e) {
            logException(e, decryptString(""));
        }

        // Runs after loadConfig, so on a failed check maxUsers becomes min(10, configured value).
        // The boolean it returns is not used.
        verifyLicense();
        // need at least one room to get started
        if (rooms.size() == 0) {
            // Fallback lobby numbered 1, added when the room loaders produced no room at all.
            rooms.add(new Channel(this, decryptString(""), 1, decryptString(""), false));
        }

        // The lobby now becomes the first room in the Vector, replacing any name loadRooms took
        // from the room numbered 1.
        lobbyName = ((Channel) rooms.firstElement()).getName();

        sendRaw(decryptString(""));
        writeHeader(onlineCount() + "");

        // worker keeps a reference to the listener so that shutdown and finalize can stop it.
        // start() then runs this object's own run loop on a separate thread.
        acceptor = new ConnectionListener(this, port);
        worker = acceptor;
        start();

        // The database pool exists only when configuration set verbose. Login queries the database
        // under the same flag, so both depend on this one setting.
        if (verbose) {
            try {
                pool = new ConnectionPool(this.dbDriver, this.dbPassword, this.dbUrl, this.dbUser, 2, 10, decryptString(""), 0.01);
            } catch (IOException e) {
                logMessage(decryptString(""));
            }
        }
    }

    /**
     * Called from run on every tick with the current time. It recreates the log file when the file
     * has gone but a writer exists, then writes one timestamp line and flushes it so the entry
     * reaches disk straight away.
     */
    void writeLog(Date when) {
        if (!logFile.exists() && logWriter != null) {
            try {
                logFile = new File(decryptString(""));
                logWriter = new FileWriter(logFile);
            } catch (IOException e) {
                System.out.println(decryptString("") + e.toString());
            }
        }
        try {
            logWriter.write(decryptString("") + when + decryptString(""));
            logWriter.flush();
        } catch (IOException e) {
            System.out.println(decryptString("") + e.toString());
        }
    }

    /**
     * Each kept line is split into a key (first token) and a value (second token, or empty when
     * absent); any later tokens are ignored. A repeated key overwrites the earlier value, except
     * the allowed-name keys, which accumulate. If the file cannot be opened, the defaults stay and
     * loading still continues with bans, rooms and history.
     */
    void loadConfig() {
        try {
            RandomAccessFile in = new RandomAccessFile(decryptString(""), "r");
            String data;
            while ((data = in.readLine()) != null) {
                data.trim();
                if (data.length() > 0 && !data.startsWith(decryptString("")) && data.indexOf("") != -1) {
                    StringTokenizer stk = new StringTokenizer(data, decryptString(""));
                    String key = stk.nextToken();
                    String value = "";
                    if (stk.hasMoreTokens()) {
                        value = stk.nextToken();
                    }

                    if (key.equals(decryptString(""))) {
                        adminName = value;
                    }

                    else if (key.equals(decryptString(""))) {
                        allowedNames.addElement(value);
                    } else if (key.equals(decryptString(""))) {
                        allowedNames.addElement(value);
                    } else if (key.equals(decryptString(""))) {
                        allowedNames.addElement(value);
                    }else if (key.equals(decryptString(""))) {
                        allowedNames.addElement(value);
                    }else if (key.equals(decryptString(""))) {
                        allowedNames.addElement(value);
                    }
                    else if (key.equals(decryptString(""))) {
                        if (value.equals(decryptString(""))) {
                            verbose = true;
                        }
                        System.out.println(decryptString("")+value);
                    }
                    else if (key.equals(decryptString(""))) {
                        dbPassword = value;
                    }
                    else if (key.equals(decryptString(""))) {
                        dbUrl = value;
                    }
                    else if (key.equals(decryptString(""))) {
                        dbUser = value;
                    }
                    else if (key.equals(decryptString(""))) {
                        dbDriver = value;
                    }
                    else if (key.equals(decryptString(""))) {
                        serverHost = value;
                    }
                    else if (key.equals(decryptString(""))) {
                        try {
                            // Example: a port value of "abc" fails to parse and falls back to
                            // 5347, the same as the constructor default.
                            port = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            port = 5347;
                        }
                    }
                    else if (key.equals(decryptString(""))) {
                        if (value.trim().equals(decryptString(""))) echoBack = true;
                    } else if (key.equals(decryptString(""))) {
                        try {
                            // A non-numeric value resets maxUsers to 10. verifyLicense may lower
                            // the limit further but never raises it.
                            maxUsers = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            maxUsers = 10;
                        }
                    }else if (key.equals(decryptString(""))) {
                        if (value.trim()!=null ) {
                            this.suffix=value.trim();
                        } else {
                            suffix = decryptString("");
                        }
                    }else if (key.equals(decryptString(""))) {
                        if (value.trim()!=null) {
                            this.prefix=value.trim();
                        } else {
                            this.prefix = decryptString("");
                        }
                    }else if (key.equals(decryptString(""))) {
                        if (value.trim()!=null && value.trim().equals(decryptString(""))) {
                            this.usesDatabase = true;
                        } else {
                            this.usesDatabase = false;
                        }
                    }  else if (key.equals(decryptString(""))) {
                        if (value.equals(decryptString(""))) {
                            this.autoJoin = true;
                        } else {
                            this.autoJoin = false;
                        }
                    }
                }
            }
            in.close();
        } catch (IOException e) {
            logMessage(decryptString(""));
        }

        System.out.println(decryptString(""));
        // Bans load in both storage modes. usesDatabase only chooses between the text loaders and
        // the binary loaders, and each binary loader falls back to its text counterpart when its
        // file cannot be opened.
        loadBans();
        if (!usesDatabase) {
            loadRooms();
            loadUsers();
        } else {
            loadRoomsBinary();
            loadUsersBinary();
        }
    }

    /**
     * Fills history, not a user table. Each kept line, minus any trailing line-end sequence
     * matched by the checks below, becomes one history entry in file order. When the file cannot
     * be opened, a single fallback entry is added so that request 380 still returns a line.
     */
    private void loadUsers() {
        try {
            RandomAccessFile in = new RandomAccessFile(decryptString(""), "r");
            String line = "";
            String tmp = "";
            while ((line = in.readLine()) != null) {
                line.trim();
                if (line.length() > 0 && !line.startsWith(decryptString(""))) {
                    tmp = line;
                    if (line.endsWith(decryptString(""))) tmp = line.substring(0, line.length() - 2);
                    else
                    if (line.endsWith(decryptString(""))) tmp = line.substring(0, line.length() - 2);
                    else
                    if (line.endsWith("\n")) tmp = line.substring(0, line.length() - 1);
                    else
                    if (line.endsWith("\r")) tmp = line.substring(0, line.length() - 1);

                    if (tmp.length() > 0) {
                        history.addElement(tmp);
                    }
                }
            }
            in.close();
            System.out.println(decryptString(""));
        } catch (IOException e) {
            logMessage(decryptString(""));
            history.addElement(decryptString(""));
        }

    }

    /**
     * Reads writeUTF records until readUTF throws; end of file ends the loop that way, and so does
     * any other exception. Each record's first newline-separated part becomes a history entry.
     * Nothing is kept when launchArg is null, that is, when main has not set it.
     */
    private void loadUsersBinary() {
        try {
            FileInputStream in = new FileInputStream(decryptString(""));
            DataInputStream data = new DataInputStream(in);
            String line = null;
            while (true) {
                try {
                    line = data.readUTF();
                    if (line == null) break;
                    if (launchArg == null) break;
                    line.trim();
                    if (line == null) break;
                    line.trim();
                    if (line.length() > 0 && !line.startsWith(decryptString("")) && line.startsWith("")) {
                        StringTokenizer stk = new StringTokenizer(line, "\n");
                        if (stk.hasMoreTokens()) {
                            String s = stk.nextToken();
                            if (s.length() > 0) {
                                history.addElement(s);
                            }
                        }
                    }
                } catch (Exception e) {
                    break;
                }
            }
            data.close();
            System.out.println(decryptString(""));
        } catch (IOException e) {
            logMessage(decryptString("") + e.toString());
            loadUsers();
        }

    }

    /**
     * Text line format is a room number, a name and an optional key. Three or more tokens give a
     * private room using that key; fewer give a public room. Lines with a non-positive number or
     * no name are skipped, and the room numbered 1 supplies lobbyName. lastRoomNumber starts at 1,
     * rises once per room and drops once at the end, so three rooms leave it at 3 and the next
     * created room gets 4.
     */
    private void loadRooms() {
        try {
            FileInputStream in = new FileInputStream(decryptString(""));
            DataInputStream data = new DataInputStream(in);
            String line = "";
            while ((line = data.readLine()) != null) {
                int number = 0;
                line.trim();
                String roomName = line;
                String key = null;
                int count = 0;
                if (line.length() > 0 && !line.startsWith(decryptString("")) && line.indexOf("") != -1 && !line.startsWith(" ")) {
                    StringTokenizer stk = new StringTokenizer(line, "");
                    count = stk.countTokens();
                    String numberField = stk.nextToken();
                    roomName = null;
                    if (stk.hasMoreTokens()) {
                        roomName = stk.nextToken();
                        number = Integer.parseInt(numberField);
                    }
                    if (stk.hasMoreTokens()) {
                        key = stk.nextToken();
                    }
                }
                if (roomName != null && roomName.length() > 0 && number > 0 && !line.startsWith(decryptString(""))) {
                    if (count > 2) {
                        rooms.addElement(new Channel(this, roomName,number, key,true));
                        System.out.println(decryptString("")+roomName);
                    } else {
                        rooms.addElement(new Channel(this, roomName,number,decryptString(""),false));
                        System.out.println(decryptString("")+roomName);

                    }
                    lastRoomNumber++;
                }
                if (number == 1) {
                    lobbyName = roomName;
                }

            }
            lastRoomNumber--;
            in.close();
            System.out.println(decryptString("")+lobbyName);
        } catch (IOException e) {
            // With no room file, one public room numbered 1 is added. defaultRoom is still looked
            // up from lobbyName afterwards.
            logMessage(decryptString(""));
            rooms.add(new Channel(this, decryptString(""), 1, decryptString(""), false));
        }
        defaultRoom = findChannel(lobbyName);
    }

    /**
     * Reads writeUTF records until an exception ends the loop. Each record's first newline part is
     * split into a number and a name. A number that fails to parse is left at 0, and a missing
     * name is left null. Every parsed record becomes a public room. This loader has no final
     * decrement of lastRoomNumber, so three records leave it at 4.
     */
    private void loadRoomsBinary() {
        try {
            FileInputStream in = new FileInputStream(decryptString(""));
            DataInputStream data = new DataInputStream(in);
            String line = null;
            while (true) {
                try {
                    line = data.readUTF();
                    if (line == null) break;
                    if (line == null) break;
                    line.trim();
                    // dont load empty records
                    if (line.length() > 0 && !line.startsWith(decryptString("")) && line.indexOf("") != -1 && !line.startsWith(" ")) {
                        StringTokenizer stk = new StringTokenizer(line, "\n");
                        if (stk.hasMoreTokens()) {
                            String s = stk.nextToken();
                            if (s.length() > 0) {
                                StringTokenizer stk2 = new StringTokenizer(s, "");
                                String numberField = stk2.nextToken();
                                int number=0;
                                String roomName = null;
                                try {
                                    number = Integer.parseInt(numberField);
                                } catch (Exception e) {
                                    System.out.println(decryptString(""));
                                }
                                if (stk2.hasMoreTokens()) {
                                    roomName = stk2.nextToken();
                                }
                                rooms.add(new Channel(this, roomName,number, decryptString(""), false));
                                lastRoomNumber++;
                            }
                        }
                    }
                } catch (Exception e) {
                    break;
                }
            }
            data.close();
            System.out.println(decryptString(""));
        } catch (IOException e) {
            logMessage(decryptString(""));
            loadRooms();
        }
    }

    /**
     * Each kept line, trimmed of any trailing line-end sequence matched below, becomes an Event
     * stored in bans under its source. A line whose Event construction throws is printed and
     * skipped, and the remaining lines still load.
     */
    private void loadBans() {
        try {
            RandomAccessFile in = new RandomAccessFile(decryptString(""), "r");
            String line = "";
            String tmp = "";
            while ((line = in.readLine()) != null) {
                line.trim();
                if (line.length() > 0 && !line.startsWith(decryptString(""))) {
                    tmp = line;
                    if (line.endsWith(decryptString(""))) tmp = line.substring(0, line.length() - 2);
                    else
                    if (line.endsWith(decryptString(""))) tmp = line.substring(0, line.length() - 2);
                    else
                    if (line.endsWith("\n")) tmp = line.substring(0, line.length() - 1);
                    else
                    if (line.endsWith("\r")) tmp = line.substring(0, line.length() - 1);

                    if (tmp.length() > 0) {
                        try {

                            System.out.println(decryptString("")+tmp);
                            Event ban = new Event(tmp, decryptString(""), decryptString(""));
                            bans.put(ban.source, ban);
                        } catch (Exception e) {
                            System.out.println(decryptString("")+e);
                        }
                    }
                }
            }
            in.close();
            System.out.println(decryptString(""));
        } catch (IOException e) {
            logMessage(decryptString(""));
        }
    }

    /**
     * Maintenance loop for the server's own thread. It creates the log file once, then every
     * 120000 ms collects garbage, expires temporary bans, writes a timestamp line and lets each
     * room expire idle members. An interrupted sleep is only printed and the tick goes ahead; any
     * other exception ends the loop and, with it, the thread.
     */
    public void run() {
        try {
            logFile = new File(decryptString(""));
            logWriter = new FileWriter(logFile);
            logWriter.write("");
        } catch (Exception e) {
            System.out.println(decryptString("") + e.toString());
        }
        for (;;) {
            try {
                try {
                    sleep(2*60*1000);
                } catch (Exception e) {
                    System.out.println(decryptString("") + e.toString());
                }
                System.gc();
                expireTempBans();
                Date now = new Date();
                writeLog(now);
                long ts = now.getTime();
                // The millisecond value and the Date come from one reading, so every room compares
                // against the same instant.
                for (int i = 0; i < rooms.size(); i++) {
                    ((Channel) rooms.elementAt(i)).expireIdle(ts,now);
                }
            } catch (Exception e) {
                System.out.println(decryptString("")+e.toString());
                break;
            }
        }
    }

    /**
     * Searches the rooms in order and answers with the first match's host and address text. A
     * missing nick, an exception during the search and no match at all each end in a 420 reply.
     */
    public void locateUser(String friendNick, ClientHandler client) {
        if (friendNick == null || friendNick.length() == 0) {
            client.sendCoded(420, decryptString(""));
            return;
        }
        try {
            for (int i = 0; i < rooms.size(); i++) {
                ClientHandler found = ((Channel) rooms.elementAt(i)).findMember(friendNick);
                if (found != null) {
                    client.send("" + friendNick + decryptString("") + found.getHost() + decryptString("") + found.getAddressText());
                    return;
                }
            }
        } catch (Exception e) {
        }
        client.sendCoded(420, decryptString("")+friendNick);
    }

    // create room
    public synchronized void createRoom(String roomName, String key, boolean privateRoom, ClientHandler client) { if (roomName == null || roomName.length() == 0) {
            // Synchronized so that two creations at once cannot take the same number. For example,
            // with lastRoomNumber at 3 the room gets 4 and the counter becomes 4. Rooms made by
            // registered, non-hidden clients are marked closed, so dropClient and room switching
            // delete them once they are empty. Every room then receives a 310 announcement.
            client.sendCoded(420, decryptString(""));
            return;
        }
        if (rooms.contains(roomName)) {
            client.sendCoded(420, decryptString("")+roomName);
            return;
        }
        Channel newRoom = new Channel(this, roomName,lastRoomNumber + 1, key, privateRoom);
        ++lastRoomNumber;
        if (client.isRegistered() && !client.isHidden()) newRoom.setClosed(true);
        rooms.addElement(newRoom);
        if (privateRoom) sendToAll(310, roomName + decryptString(""));
        else sendToAll(310, roomName + decryptString(""));
    }

    private boolean verifyLicense() {
        // make a hash of ip address plus lic key.
        decryptString("");
        String verifyCheck;
        String testIp = "";
        try {
            verifyCheck = readHeaderValue(secret);
        } catch (Exception e) {
            System.out.println(decryptString(""));
            return false;
        }
        try {
            // Java bytes are signed, so 256 is added to negative values: a byte of -64 becomes
            // octet 192. For an IPv4 address, getAddress returns exactly the four bytes this loop
            // reads.
            byte[] ipBytes = InetAddress.getLocalHost().getAddress();
            for (int i = 0; i < 4; i++) {
                int octet = ipBytes[i];
                if (octet < 0) octet += 256;
                testIp += (octet + ".");
            }
            testIp = testIp.substring(0, testIp.length() - 1);
        } catch (Exception e) {
            System.out.println(decryptString(""));
            return false;
        }
        logMessage(decryptString("") + testIp);
        logMessage(decryptString("") + port);

        String testSource = testIp.substring(0, testIp.lastIndexOf((int) '.', testIp.length()));
        System.out.println(decryptString("") + testIp);
        String testDest = computeHash(testSource + "" + minVersion, this.getClass().getName().toLowerCase());
        if (verifyCheck.equalsIgnoreCase(testDest)) {
            logMessage(decryptString("")+maxUsers);
            return true;
        }
        minVersion = 10;
        maxUsers = java.lang.Math.min(minVersion, maxUsers);
        logMessage(decryptString("")+maxUsers);
        return false;
    }

    // remove room
    public synchronized void removeRoom(String roomName, ClientHandler client) {
        // This method refuses the lobby. It takes out the first room whose name matches exactly
        // and sends 320 to every remaining room.
        if (roomName == null || roomName.length() == 0) {
            client.sendCoded(420, decryptString(""));
            return;
        }
        if (roomName.equals(lobbyName)) {
            client.sendCoded(420, decryptString("") + lobbyName);
            return;
        }
        // find matching room name and remove
        for (int i = 0; i < rooms.size(); i++) {
            Channel found = (Channel) rooms.elementAt(i);
            if (found.getName().equals(roomName)) {
                rooms.remove(found);
                sendToAll(320, roomName);
                return;
            }
        }
        client.sendCoded(420, decryptString("")+roomName);
    }

    /**
     * Example: ("ff", 16, 0) returns 255, while ("zz", 16, -1) returns the default -1.
     */
    static int parseRadixOr(String s, int radix, int def) {
        int retval = 0;
        try {
            retval = Integer.parseInt(s, radix);
        }
        catch (NumberFormatException e) {
            retval = def;
        }
        return retval;
    }

    // kicks a user from the server
    public void kickUser(String nick, ClientHandler client) {
        // Acts on the first room that holds the nick. Every room gets a 250 notice, the kicked
        // client gets a 150 message, one log line is written, and the nick leaves onlineUsers,
        // which frees a place under maxUsers.
        if (nick == null || nick.length() == 0) {
            client.sendCoded(420, decryptString(""));
            return;
        }
        StringBuffer sb = new StringBuffer(120/3);
        for (int i = 0; i < rooms.size(); i++) {
            ClientHandler found = ((Channel) rooms.elementAt(i)).findMember(nick);
            if (found != null) {
                sendToAll(250, nick);
                found.sendCoded(150, decryptString(""));
                sb.append(decryptString(""));
                sb.append(nick);
                sb.append(decryptString(""));
                sendRaw(sb.toString());
                onlineUsers.remove(nick);
                return;
            }
        }
        client.sendCoded(420, decryptString("")+nick);
    }

    /**
     * Finds the first room holding the nick and sends that client 350 when flag is true or 360
     * when false. The caller gets a 420 confirmation, and one log line records the action.
     */
    public void broadcastTo(String nick, ClientHandler client, boolean flag) {
        if (nick == null || nick.length() == 0) {
            client.sendCoded(420, decryptString(""));
            return;
        }
        StringBuffer sb = new StringBuffer(120/3);
        for (int i = 0; i < rooms.size(); i++) {
            ClientHandler found = ((Channel) rooms.elementAt(i)).findMember(nick);
            if (found != null) {
                found.sendCoded(flag ? 350  : 360, " ");
                if (flag) {
                    client.sendCoded(420, decryptString("")+nick);
                    sb.append(decryptString(""));
                    sb.append(nick);
                    sb.append(decryptString(""));
                    sendRaw(sb.toString());

                } else {
                    client.sendCoded(420, decryptString("")+nick);
                    sb.append(decryptString(""));
                    sb.append(nick);
                    sb.append(decryptString(""));
                    sendRaw(sb.toString());

                }
                return;
            }
        }
        client.sendCoded(420, decryptString("")+nick);
        return;
    }

    // used to ping user names
    public int queryUser(String nick, ClientHandler client) {
        // Marks the first matching client as registered, which lets it create rooms and move into
        // them, then returns 1. Both the target and the caller are told. With no match it returns
        // 0.
        if (nick == null || nick.length() == 0) {
            client.sendCoded(420, decryptString(""));
            return 0;
        }
        for (int i = 0; i < rooms.size(); i++) {
            ClientHandler found = ((Channel) rooms.elementAt(i)).findMember(nick);
            if (found != null) {
                found.setRegistered(true);
                found.sendCoded(420, decryptString(""));
                client.sendCoded(420, decryptString("")+nick);
                return 1;
            }
        }
        client.sendCoded(420, decryptString("")+nick);
        return 0;
    }

    // extracts the command number and then sends it off to the correct
    // handler for its range
    public void processCommand(String cmd, ClientHandler client) throws Exception {
        // Splits at the first colon. "310:abc" gives code 310 and rest "abc"; "310:" gives rest ""
        // because its length 4 is less than colon index 3 plus 2. Text without a colon is parsed
        // whole, and unparsable text becomes code 0, which handleCommand ignores. Ranges are up to
        // 199, 200–399, 400–450, then 451–499 or exactly 1999; all other codes are dropped.
        if (cmd != null && cmd.length() > 0) {
            int code = 0;
            String rest = "";
            cmd.trim();
            int seperator = cmd.indexOf(':');
            if (seperator != -1) {
                try {
                    code = Integer.parseInt(cmd.substring(0, seperator));
                } catch (NumberFormatException e) {
                    code = 0;
                }
                if (cmd.length() < seperator + 2) rest = "";
                else
                    rest = cmd.substring(seperator + 1);

            } else {
                try {
                    code = Integer.parseInt(cmd);
                } catch (NumberFormatException e) {
                    code = 0;
                }
            }
            if (code <= 199) {
                handleCommand(code, rest, client);
            } else if (code <= 399) {
                handleRequest(client, code, rest);
            } else if (code <= 450) {
                handleExtendedRequest(client, code, rest);
            } else if (code <= 499 || code == 1999) {
                handleControl(client, code, rest);
                if (!rest.startsWith(decryptString("")) && !rest.startsWith("") && rest.indexOf("") != -1) {
                    // After the control handler runs, the last character of rest is parsed and
                    // sent back: a rest ending in "7" sends "7", and a non-digit sends "0".
                    // Whether this happens depends on rest's leading text and contents.
                    client.send(String.valueOf(parseIntSafe(rest.substring(rest.length() - 1))));
                }
            }
        }
    }

    // handles commands
    private void handleCommand(int code, String rest, ClientHandler client) {
        // Handles codes 100, 160, 170, 177 and 180. Any other code below 200 leaves the switch
        // without a reply.
        switch (code) {
            case 100: {
                // login command
                StringTokenizer stk = new StringTokenizer(rest, "");
                // Login needs exactly eight tokens, of which seven are read: nick, channel, group,
                // room number, version, seccode and salt. A wrong count or a wrong salt gets 900
                // and the client is dropped. An unknown group becomes the lobby. An unparsable
                // room number becomes 0, which findChannelByNumber matches only if some room
                // carries number 0.
                if (stk.countTokens() != 8) {
                    client.sendCoded(900, decryptString(""));
                    dropClient(client);
                    return;
                }
                String nick = stk.nextToken();
                String channel = stk.nextToken();
                String group = stk.nextToken();
                if (findChannel(group) == null) group = lobbyName;
                String roomNumberStr = stk.nextToken();
                int roomNumber = 0;
                try {
                    roomNumber = Integer.parseInt(roomNumberStr);
                } catch (Exception e) {
                    roomNumber = 0;
                }
                String version = stk.nextToken();
                String seccode = stk.nextToken();
                String salt = stk.nextToken();
                if (!salt.equals(decryptString(""))) {
                    client.sendCoded(900, decryptString("")+salt+decryptString(""));
                    dropClient(client);
                    return;
                }
                String v = "";
                String s = "";
                if (verbose) {
                    try {
                        v = new String(nick.getBytes(decryptString("")));
                        s = new String(version.getBytes(decryptString("")));
                    } catch (Exception e) {
                        System.out.println(decryptString("")+e);
                    }
                }
                try {
                    // An unparsable seccode gives level 0 instead of failing the login.
                    currentLevel = Integer.parseInt(seccode);
                    client.level = currentLevel;

                } catch (Exception e) {
                    System.out.println(decryptString(""));
                    client.level = 0;
                    currentLevel = 0;
                }
                // Only nicks that pass this check get logged in; all others receive 150 and are
                // dropped at the end of this case.
                if (nick.indexOf("") <= 0 && nick.indexOf("") <= 0 && nick.indexOf("") <= 0) {
                    client.ready = true;
                    // With verbose set, the nick is looked up through the pool and the stored
                    // column is compared with the version. No row, a mismatch or an SQLException
                    // each reject the client with 150 and drop it. On every path, including these
                    // early returns, the finally block closes the result set and statement and
                    // releases the connection.
                    if (verbose) {
                        String sql = decryptString("") + "?" + "";
                        Connection conn = null;
                        PreparedStatement stmt = null;
                        ResultSet rs = null;
                        try {
                            conn = pool.getConnection();
                            pool.checkConnection(conn);
                            stmt = conn.prepareStatement(sql);
                            stmt.setString(1, v);
                            rs = stmt.executeQuery();

                            String regver = "";
                            if (rs.next() && !s.equals(decryptString(""))) {

                                regver = rs.getString(decryptString(""));
                                if (!regver.equals(s)) {
                                    client.sendCoded(150, decryptString(""));
                                    dropClient(client);
                                    return;
                                }
                            } else {
                                client.sendCoded(150, decryptString(""));
                                dropClient(client);
                                return;
                            }
                        } catch (SQLException se) {
                            System.out.println(decryptString(""));
                            if (se != null) {
                                System.out.println(decryptString("") + se.getMessage());
                                System.out.println(decryptString("") + se.getSQLState());
                                System.out.println(decryptString("") + se.getErrorCode());
                                System.out.println(decryptString("") + sql + decryptString("") + version);
                                se.getNextException();
                                System.out.println(decryptString(""));
                                client.sendCoded(150, decryptString(""));
                                dropClient(client);
                                return;
                            }
                        } finally {
                            try {
                                if (rs != null) rs.close();
                                if (stmt != null) stmt.close();
                            } catch (SQLException e) {
                            }
                            pool.releaseConnection(conn);
                        }
                    }
                    // For a nick that is already online: with autoJoin, the old session is dropped
                    // and this call returns without logging the new client in; without autoJoin,
                    // the newcomer is rejected.
                    if (onlineUsers.containsKey(nick)) {
                        if (autoJoin) {
                            ClientHandler alreadyLoggedIn = findClient(nick);
                            alreadyLoggedIn.sendCoded(150, decryptString(""));
                            dropClient(alreadyLoggedIn);
                            return;
                        } else if (!autoJoin) {
                            client.sendCoded(150, decryptString(""));
                            dropClient(client);
                            return;
                        }
                    }
                    Channel chan = null;
                    if (!group.equals(lobbyName)) {
                        chan = findChannel(group);
                    } else {
                        chan = findChannel(lobbyName);
                    }
                    Channel lobby = findChannel(lobbyName);
                    // A room matching the number takes priority over the group. A private target
                    // sends the client to the lobby instead. Removing the client from the lobby
                    // first undoes the membership acceptSocket added, before the client joins its
                    // target room.
                    Channel numberedRoom = findChannelByNumber(roomNumber);
                    if (numberedRoom == null) {
                        if (chan != null && !chan.isPrivate()) {
                            group = chan.getName();
                            client.setIdentity(nick, channel, group, currentLevel);
                            lobby.removeMember(client);
                            chan.addMember(client);
                        } else {
                            client.setIdentity(nick, channel, lobbyName, currentLevel);
                            lobby.removeMember(client);
                            lobby.addMember(client);
                            group = lobbyName;
                        }
                    } else {
                        // room given by number exists
                        String roomName = numberedRoom.getName();
                        if (!numberedRoom.isPrivate()) {
                            client.setIdentity(nick, channel, roomName, currentLevel);
                            lobby.removeMember(client);
                            numberedRoom.addMember(client);
                            group = roomName;
                        } else {
                            client.setIdentity(nick, channel, lobbyName, currentLevel);
                            lobby.addMember(client);
                            group = lobbyName;
                        }
                    }
                    // The nick enters onlineUsers only here, so onlineCount and the maxUsers check
                    // count logged-in users, not open sockets.
                    onlineUsers.put(nick, seccode);
                    client.sendCoded(100, nick + "" + group);
                    client.sendCoded(999, "" + onlineCount());
                    client.setIdentity(nick, channel, group, currentLevel);
                    // send room and server message
                    client.sendCoded(1000, serverTitle + "" + decryptString(""));
                    // Only the room the client ended up in receives the 220 join notice.
                    for (int i = 0; i < rooms.size(); i++) {
                        Channel joinedRoom = (Channel) rooms.elementAt(i);
                        if (joinedRoom.getName().equals(group)) {
                            joinedRoom.broadcastCoded(220, nick + "" + currentLevel);
                            break;
                        }
                    }
                    StringBuffer fsb = new StringBuffer(140/2);
                    fsb.append("");
                    fsb.append(client.getNick());
                    fsb.append(decryptString(""));
                    fsb.append(group);
                    sendRaw(fsb.toString());

                    return;
                }
                client.sendCoded(150, decryptString(""));
                dropClient(client);
                return;
            }

            case 160: {
                if (rest.equals(decryptString(""))) {
                    client.touch();
                }
                break;
            }
            case 170: {
                client.sendCoded(1000, serverTitle + "" + decryptString(""));
                break;
            }
            case 177:
                // Removes the client from its rooms and from onlineUsers first, then closes its
                // socket; a failure to close is only printed.
                dropClient(client);
                try {
                    client.socket.close();
                } catch (IOException e) {
                    System.out.println(decryptString("") + e);
                }
                break;
            case 180: {
                client.setRegistered(true);
                break;
            }
        }

    }
    // handles lookup and state querying
    public void handleRequest(ClientHandler client, int code, String rest) {
        // Codes 200 and 330 need exactly one token naming a room, 300 lists every room name with
        // its delimiter text, and 380 replays history. Code 260, and 300 when no rooms exist,
        // break out of the switch into the single-user lookup below, which also needs exactly one
        // token. Other codes return silently.
        StringTokenizer stok = new StringTokenizer(rest, "");
        Channel chan;
        switch (code) {
            case 200:
                // list names the standard, non-verbose way
                if (!stok.hasMoreTokens()) return;
                if (stok.countTokens() < 1 || stok.countTokens() > 1) return;
                chan = findChannel(stok.nextToken());
                if (chan != null) {
                    client.sendCoded(200, chan.listNames());
                }
                return;
            case 260:
                break;
            case 300:
                // list channels
                if (rooms.size() > 0) {
                    StringBuffer roomlist = new StringBuffer();
                    roomlist.append(((Channel) rooms.elementAt(0)).getName());
                    roomlist.append(((Channel) rooms.elementAt(0)).getDelimiter());
                    for (int i = 1; i < rooms.size(); i++)
                    {
                        roomlist.append("");
                        roomlist.append(((Channel) rooms.elementAt(i)).getName());
                        roomlist.append(((Channel) rooms.elementAt(i)).getDelimiter());
                    }
                    client.sendCoded(300, roomlist.toString());
                    return;
                }
                break;
            case 330:
                // stats for a room
                if (!stok.hasMoreTokens()) return;
                if (stok.countTokens() < 1 || stok.countTokens() > 1) return;
                String channameStr = stok.nextToken();
                chan = findChannel(channameStr);
                if (chan != null) {
                    client.send(decryptString("") + chan.getName() + decryptString("") + chan.getSize() + decryptString("") + decryptString("") + chan.isClosed());
                } else {
                    client.sendCoded(420, decryptString("")+channameStr);
                }
                return;
            case 380:
                for (int i = 0; i < history.size(); i++) {
                    client.sendCoded(380, (String) history.elementAt(i));
                }
                return;
            default:
                return;
        }
        // look up a single user
        if (!stok.hasMoreTokens()) return;
        if (stok.countTokens() < 1 || stok.countTokens() > 1) return;
        String nick = stok.nextToken();
        ClientHandler found = findClient(nick);
        if (found != null) {
            client.send(decryptString("") + found.getNick() + decryptString("") + found.getChannel() + decryptString("") + found.getGroup());
            return;
        }
        client.sendCoded(420, decryptString("") + nick);
    }

    /**
     * Handles only code 410, and only with exactly two tokens. The second token is forwarded,
     * together with the sender's nick, as a 420 message to the client named by the first; an
     * unknown target gets the sender a 420 not-found reply.
     */
    public void handleExtendedRequest(ClientHandler client, int code, String rest) {
        rest.trim();
        StringTokenizer stok = new StringTokenizer(rest, "");
        switch (code) {
            case 410: {
                if (!stok.hasMoreTokens()) return;
                if (stok.countTokens() < 2 || stok.countTokens() > 2) return;
                String nick = stok.nextToken();
                String theRest = stok.nextToken();
                ClientHandler found = findClient(nick);
                if (found != null) found.sendCoded(420, decryptString("")+client.getNick()+""+theRest);
                else client.sendCoded(420, decryptString("")+nick);
            }
        }
    }

    /**
     * Returns the member from the first room that holds the nick, or null. An exception from any
     * room also ends the search with null.
     */
    ClientHandler findClient(String nick) {
        try {
            for (int i = 0; i < rooms.size(); i++) {
                Channel chan = (Channel) rooms.elementAt(i);
                if (chan.hasMember(nick)) return chan.findMember(nick);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Matches names exactly and case-sensitively, and returns the first room with that name.
     * Returns null when there is no match or when an exception occurs.
     */
    Channel findChannel(String name) {
        try {
            for (int i = 0; i < rooms.size(); i++) {
                Channel chan = (Channel) rooms.elementAt(i);
                if (chan.getName().equals(name)) {
                    return chan;
                }
            }
        } catch (Exception e) {
            System.out.println(decryptString("") + e);
        }
        return null;
    }

    /**
     * Returns the first room carrying the number, so duplicate numbers resolve to the earlier room
     * in the Vector.
     */
    Channel findChannelByNumber(int val) {
        for (int i = 0; i < rooms.size(); i++) {
            Channel chan = (Channel) rooms.elementAt(i);
            if (chan.getNumber() == val) {
                return chan;
            }
        }
        return null;
    }

    /**
     * Counts logged-in nicks only; clients that are connected but have not logged in are not
     * included.
     */
    public int onlineCount() {
        return onlineUsers.size();
    }

    // handles control commands
    public void handleControl(ClientHandler client, int code, String rest) {
        // The first space splits rest into cmd and args: "abc def ghi" gives cmd "abc" and args
        // "def ghi", while "abc " gives empty args. cmd is then compared against a chain of fixed
        // words. Most matching branches return, but the room-join branch, the locate branch for
        // non-hidden clients and a nick change blocked by autoJoin fall through to the later
        // checks. Text reaching the last check may be broadcast as chat to the sender's room, and
        // the sender is dropped if that fails.
        rest.trim();
        String cmd = rest;
        String args = "";
        int index = rest.indexOf(' ');
        if (index != -1) {
            cmd = rest.substring(0, index);
            if (rest.length() < index + 2) args = "";
            else
                args = rest.substring(index + 1);

        }
        // Replies with a set of fixed lines, adding lines when autoJoin is off, when the client is
        // hidden and when it is muted, and ends with one more line.
        if (cmd.equals(decryptString(""))) {
            client.send(decryptString(""));
            client.send(decryptString(""));
            client.send(decryptString(""));
            client.send(decryptString(""));
            client.send(decryptString(""));
            client.send(decryptString(""));
            if (!autoJoin) client.send(decryptString(""));
            client.send(decryptString(""));
            client.send(decryptString(""));
            client.send(decryptString(""));
            if (client.isHidden()) {
                client.send(decryptString(""));
                client.send(decryptString(""));
                client.send(decryptString(""));
                client.send(decryptString(""));
                client.send(decryptString(""));
                client.send(decryptString(""));
                client.send(decryptString(""));
                client.send(decryptString(""));
                client.send(decryptString(""));
                client.send(decryptString(""));
            }
            if (client.isMuted()) {
                client.send(decryptString(""));
                client.send(decryptString(""));
                client.send(decryptString(""));
                client.send(decryptString(""));
                client.send(decryptString(""));
                client.send(decryptString(""));
                client.send(decryptString(""));
                client.send(decryptString(""));
            }
            client.send("");
            return;
        }
        if(cmd.equals(decryptString(""))) {
            client.send(decryptString("") + new Date());
            return;
        }
        if(cmd.equals(decryptString(""))) {
            // A nick change is allowed only with autoJoin off, and only for a name of 1 to 15
            // characters that no room member uses; a 16-character name gets 900, for example. The
            // onlineUsers entry moves to the new nick with its seccode, so the online count stays
            // the same.
            if (!autoJoin) {
                boolean validName = true;
                String newNick = args;
                if (findClient(newNick) != null) validName = false;
                if (newNick.length() == 0) validName = false;
                if (newNick.length() > 15) validName = false;
                if (validName) {
                    sendToAll(230, client.getNick() + "" + client.getLevel() + "" + args + "" + client.getLevel());
                    sendRaw(client.getNick()+decryptString("")+args);
                    Object seccode = onlineUsers.remove(client.getNick());
                    if (seccode != null) onlineUsers.put(args, seccode);
                    client.setNick(args);
                    return;
                } else {
                    client.sendCoded(900, decryptString(""));
                    return;
                }
            }
        }
        if (cmd.equals(decryptString(""))) {
            // Rate-limited: the room list goes out only when the client's last message time is at
            // least 30000 ms in the past. Each room gives one 450 line, and a final 450 carries
            // the online count. lastRoomInfo, userCount and lastRoomName end up holding the last
            // room's values.
            long last = client.getLastMessage();
            long now = System.currentTimeMillis() - 30000;
            if (last < now || last == now) {
                for (int i = 0; i < rooms.size(); i++) {
                    Channel currChan = (Channel) rooms.elementAt(i);
                    lastRoomInfo = currChan.getDetails();
                    userCount = currChan.getSize();
                    lastRoomName = currChan.getName();
                    client.sendCoded(450, decryptString("") + lastRoomName + decryptString("") + userCount + decryptString("") + decryptString("") + lastRoomInfo);
                }
                client.sendCoded(450, decryptString("") + onlineCount());
            }
            return;
        }
        if (cmd.equals(decryptString(""))) {
            // Both this branch and the next send to the room named by the client's group.
            Channel homeChannel = findChannel(client.getGroup());
            homeChannel.broadcast(decryptString("") + client.getNick() + " " + args);
            return;
        }
        if (cmd.equals(decryptString(""))) {
            Channel homeChannel = findChannel(client.getGroup());
            homeChannel.broadcastCoded(1999, cmd + args);

            return;
        }
        if (cmd.equals(decryptString(""))) {
            ClientHandler remoteClient = findClient(args);
            if (remoteClient != null) client.send(decryptString("") + remoteClient.getNick() + decryptString("") + remoteClient.getChannel() + decryptString("") + remoteClient.getGroup());
            else
                client.sendCoded(420, decryptString("") + args);
            return;
        }
        if (cmd.equals(decryptString(""))) {
            // argument holds the room name and the key
            int pos = args.indexOf("");
            if (pos < 0) return;
            String roomName = args.substring(0, pos);
            Channel currentRoom = findChannel(client.getGroup());
            Channel roomToJoin = findChannel(roomName);
            String givenkey = args.substring(pos + 1);
            if (roomToJoin != null && roomToJoin.isPrivate()) {
                if (!roomToJoin.getDescription().equals(givenkey)) {
                    client.sendCoded(900, decryptString(""));
                    return;
                }
            }

            String handle = client.getNick();
            if (currentRoom != null && roomToJoin != null && !roomName.equals(client.getGroup())) {
                currentRoom.broadcastCoded(145, handle + "" + client.getLevel() + "" + roomName);
                currentRoom.detach(client);
                roomToJoin.broadcastCoded(220, handle + "" + client.getLevel());
                roomToJoin.addMember(client);
                client.sendCoded(340, roomName);
                client.setGroup(roomName);
                if (currentRoom.isClosed() && currentRoom.getSize() == 0) {
                    rooms.remove(currentRoom);
                    sendToAll(320, currentRoom.getName());
                }
            }
        }
        // Works for hidden clients only; for anyone else this branch falls through to the
        // remaining checks.
        if (cmd.equals(decryptString(""))) {
            if (client.isHidden()) {
                locateUser(args, client);
                return;
            }
        }
        if (cmd.equals(decryptString(""))) {
            // Needs exactly three tokens (name, open flag, description) and no existing room with
            // that name. Hidden clients only create the room. Registered clients create it and
            // move into it the same way as a join, except that the old room hears 240. Everyone
            // else gets 420.
            StringTokenizer stk = new StringTokenizer(args, "");
            if (stk.countTokens() < 3 || stk.countTokens() > 3) return;
            String name = stk.nextToken();
            if (findChannel(name) != null) return;
            String openString = stk.nextToken();
            if (openString.equals(decryptString(""))) isPrivate = true;
            else isPrivate = false;
            String defaultDesc = stk.nextToken();
            if (client.isHidden()) {
                createRoom(name, defaultDesc, isPrivate, client);
                return;
            }
            else if (client.isRegistered()) {
                createRoom(name, defaultDesc, isPrivate, client);
                Channel currentRoom = findChannel(client.getGroup());
                Channel newRoom = findChannel(name);
                if (currentRoom == null || newRoom == null) return;
                if (name.equals(client.getGroup())) return;
                currentRoom.broadcastCoded(240, client.getNick() + "" + client.getLevel());
                currentRoom.detach(client);
                newRoom.broadcastCoded(220, client.getNick() + "" + client.getLevel());
                newRoom.addMember(client);
                client.sendCoded(340, name);

                client.setGroup(name);
                if (currentRoom.isClosed() && currentRoom.getSize() == 0) {
                    String roomname = currentRoom.getName();
                    rooms.remove(currentRoom);
                    sendToAll(320, roomname);
                }
            } else {
                client.sendCoded(420, decryptString(""));
            }
            return;
        }
        // From here to the admin check, each command is ignored unless the client is hidden
        // (remove, kick, both broadcastTo variants, line broadcast, 610 to all) or muted
        // (shutdown, address ban, kick-and-ban, temporary-ban list).
        if (cmd.equals(decryptString(""))) {
            if (client.isHidden()) {
                removeRoom(args, client);
            }
            return;
        }
        if (cmd.equals(decryptString(""))) {
            if (client.isHidden()) {
                kickUser(args, client);
            }
            return;
        }
        if (cmd.equals(decryptString(""))) {
            if (client.isHidden()) {
                broadcastTo(args, client, true);
            }
            return;
        }
        if (cmd.equals(decryptString(""))) {
            if (client.isHidden()) {
                broadcastTo(args, client, false);
            }
            return;
        }
        if (cmd.equals(decryptString(""))) {
            if (client.isHidden()) {
                broadcastLine(decryptString("") + args);
            }
            return;
        }
        if (cmd.equals(decryptString(""))) {
            if (client.isHidden()) {
                sendToAll(610, args);
            }
            return;
        }
        if (cmd.equals(decryptString(""))) {
            if (client.isMuted()) {
                // shutdown server
                shutdown();
            }
            return;
        }
        if (cmd.equals(decryptString(""))) {
            if (client.isMuted()) {
                banAddress(args);
            }
            return;
        }
        if (cmd.equals(decryptString(""))) {
            if (client.isMuted()) {
                kickAndBan(args);
            }
            return;
        }
        if (cmd.equals(decryptString(""))) {
            if (client.isMuted()) {
                listTempBans(client);
            }
            return;
        }

        if (cmd.equals(decryptString(""))) {
            // A matching adminName sets both hidden and muted; this is the only place in the code
            // that sets muted.
            if (args.equals(adminName)) {
                // a hidden admin
                client.setHidden(true);
                client.setMuted(true);
                client.sendCoded(420, decryptString(""));
                sendRaw(client.getNick()+decryptString(""));
            }
            return;
        }
        if (cmd.equals(decryptString(""))) {
            // Any value in allowedNames grants hidden but does not set muted, so this path alone
            // does not unlock the muted-only commands.
            for (int i = 0; i < this.allowedNames.size(); i++) {
                if (args.equals(allowedNames.elementAt(i))) {
                    client.setHidden(true);
                    client.sendCoded(420, decryptString(""));
                    sendRaw(client.getNick()+decryptString(""));
                    return;
                }
            }
            return;
        }
        if (!cmd.startsWith("")) {
            try {
                Channel currentRoom = findChannel(client.getGroup());
                currentRoom.broadcast("" + client.getNick() + decryptString("") + rest);
            } catch (Exception e) {
                dropClient(client);
            }
        }
    }
    // broadcasts to all channels
    public void sendToAll(int code, String what) {
        // An exception from any room stops the loop and is only printed, so rooms after the
        // failing one miss the message.
        try {
            for (int i = 0; i < rooms.size(); i++) {
                ((Channel) rooms.elementAt(i)).broadcastCoded(code, what);
            }
        } catch (Exception e) {
            System.out.println(decryptString("") + e);
        }
    }
    /**
     * Unlike sendToAll, neither this method nor the next two catch exceptions, so a failure
     * reaches the caller.
     */
    public void broadcastLine(String what) {
        for (int i = 0; i < rooms.size(); i++)
            ((Channel) rooms.elementAt(i)).broadcast(what);
    }

    public void flushAllRooms() {
        for (int i = 0; i < rooms.size(); i++)
            ((Channel) rooms.elementAt(i)).flushAll();
    }
    public void broadcastFrom(ClientHandler client, String what) {
        for (int i = 0; i < rooms.size(); i++)
            ((Channel) rooms.elementAt(i)).broadcast("" + client.getNick() + decryptString("") + what);
    }
    /**
     * Sends 150 to every room, flushes all rooms, writes a log line, runs an empty loop of one
     * million iterations, stops the listener thread and exits with status 1. It never returns to
     * its caller.
     */
    private void shutdown() {
        sendToAll(150, decryptString(""));
        flushAllRooms();
        sendRaw(decryptString(""));
        for (int i = 0; i < 1000000; i++) {
        }
        worker.stop();
        System.exit(1);
    }

    private void forceExit() {
        shutdown();
    }

    // accepts new clients
    void acceptSocket(Socket socket) {
        // Capacity counts the logged-in users plus this new one. With maxUsers 10 and 10 online,
        // 11 exceeds the limit and the socket is closed; with 9 online it is accepted. New clients
        // go into the lobby, and the header file receives the incremented count.
        int current = onlineCount();
        current++;
        if (maxUsers >= current) {
            ClientHandler nclient = new ClientHandler(this, socket);
            Channel newChannel = findChannel(lobbyName);
            newChannel.addMember(nclient);
            writeHeader(current + " ");
        } else {
            System.out.println(decryptString(""));
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }
    /**
     * Removes the client from every room that holds it, broadcasting 240 and clearing its nick
     * from onlineUsers. A closed room left empty is announced with 320 and removed, and i is
     * decremented because Vector.remove shifts the later rooms down by one; without that, the next
     * room would be skipped. The header count is then rewritten and one log line is written, with
     * the address only when echoBack is set.
     */
    void dropClient(ClientHandler clientToDrop) {
        for (int i = 0; i < rooms.size(); i++) {
            Channel currentRoom = (Channel) rooms.elementAt(i);
            if (!currentRoom.isAbsent(clientToDrop)) {
                currentRoom.removeMember(clientToDrop);
                String nick = clientToDrop.getNick();
                currentRoom.broadcastCoded(240, nick);
                onlineUsers.remove(nick);
                if (currentRoom.isClosed() && currentRoom.getSize() == 0) {
                    sendToAll(320, currentRoom.getName());
                    rooms.remove(currentRoom);
                    i--;
                }

            }
        }
        writeHeader(onlineCount() + "");
        if (echoBack) sendRaw(decryptString("")+clientToDrop.getNick()+decryptString("")+clientToDrop.getAddressText());
        else
            sendRaw(decryptString("")+clientToDrop.getNick());
    }

    /**
     * Reads fields in a fixed binary order: boolean, string, int, string, int, long, string,
     * double, float. This matches DataOutputStream writes made in the same order. The result is
     * the fourth field followed by the second, and the seventh replaces serverTitle. On an
     * IOException, whatever was built so far is returned: "" if reading fails before the fourth
     * field, or the fourth field alone if it fails before the concatenation.
     */
    public String readHeaderValue(String path) {
        String header = "";
        try {
            FileInputStream in = new FileInputStream(path);
            DataInputStream data = new DataInputStream(in);
            data.readBoolean();
            String nick = data.readUTF();
            data.readInt();
            header = data.readUTF();
            data.readInt();
            data.readLong();
            header = header + nick;
            serverTitle = data.readUTF();
            data.readDouble();
            data.readFloat();
        } catch (IOException e) {
            System.out.println(decryptString("") + e.getMessage());
        }
        return header;
    }

    // writes to log file
    void sendRaw(String log) {
        // Passes the line to the FileLogger created in the constructor.
        store.log(log);
    }

    /**
     * Overwrites from offset 0 without truncating the file, so when the new text is shorter, the
     * bytes after it keep their earlier values. writeBytes keeps only the low byte of each char.
     */
    void writeHeader(String header) {
        try {
            headerFile.seek(0);
            headerFile.writeBytes(header + decryptString(""));
        } catch (IOException e) {
            logMessage(decryptString("") + (new Date().toLocaleString()) + decryptString("") + e);
        }
    }
    public static void logMessage(String what) {

        System.out.println(what);

    }
    public static void printBanner() {
      System.out.println(decryptString(""));
    }

    /**
     * Prints the message and ends the process with status 1, so no caller continues after this
     * call.
     */
    public static void logException(Exception e, String error) {
        System.out.println(error + decryptString("") + e);
        System.exit(1);
    }

    // used to verify the license
    private static String computeHash(String keystring, String destString) {

        // The lowercased, trimmed key and destination are joined and fitted to 40 characters. A
        // 35-character join gets "01234" appended (i % 10 for i = 0..4), and a longer one is cut
        // to 40. The deprecated getBytes keeps the low byte of each char.
        String otherDest = destString.toLowerCase().trim();
        String key = keystring.toLowerCase().trim();
        key = key + otherDest;
        int len = key.length();
        if (len < 40) for (int i = 0; i < 40 - len; i++) key = key + i % 10;
        if (len > 40) key = key.substring(0, 40);

        byte[] b = new byte[40];
        key.getBytes(0, 40, b, 0);
        // The loop runs upward, so for i of 12 and above b[22 - i] has already been updated; i =
        // 15, for example, adds the new b[7]. Reversing the loop would change every result.
        for (int i = 0; i < 20; i++) {
            b[i] = (byte) ((int) b[i] + (int) b[22 - i]);
        }

        String ret = "";
        int bint = 0;
        // Only bytes 0..9 produce output, each written as signed decimal text, so the result is
        // ten numbers from -128 to 127 run together; "12" followed by "-5" gives "12-5". The byte
        // cast keeps only the low eight bits, which come from b[19 - i] because the shifted b[10 +
        // i] has zero low bits. That value is shifted right by b[i] & 3 bits and XORed into b[i].
        for (int i = 0; i < 10; i++) {
            b[i] = (byte) (b[i] ^ ((byte) ((b[10 + i] << 8) + b[19 - i]) >> (b[i] & 3)));
            bint = b[i];
            ret += Integer.toString(bint, 10);
        }

        return ret;
    }

    // startup method
    public static void main(String[] args) {
        // Exactly one argument becomes launchArg; any other count leaves it empty. isLocal is true
        // only when launchArg equals a fixed word, and the constructor stores it as enabled. The
        // constructor starts the threads itself, so main returns while the server keeps running.
        if (args.length == 1) {
            launchArg = args[0];
            System.out.println(decryptString("")+launchArg+decryptString(""));
        } else {
            launchArg = "";
            System.out.println(decryptString("")+launchArg+decryptString(""));

        }

        if (launchArg.equals(decryptString(""))) {
            isLocal = true;
        }
        else {
            isLocal = false;
        }

        instance = new ChatServer(isLocal);
    }
    private static void discard(String s) {

    }

    /**
     * Any parse failure, null included, gives 0: "42" returns 42 and "x" returns 0.
     */
    private static int parseIntSafe(String s) {
        int retval = 0;
        try {
            retval = Integer.parseInt(s);
        } catch (Exception e) {
            retval = 0;
        }
        return retval;
    }

    /**
     * Stops the listener thread. If stopping it throws, the process exits with status -1.
     */
    protected void finalize() {
        try {
            System.out.println(decryptString("") + new Date());
            worker.stop();
        } catch (Exception e) {
            System.out.println(decryptString(""));
            System.exit(-1);
        }

    }
    public void setEnabled(boolean flag) {
        enabled = flag;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Stores an Event for the address in tempBans under its source, so banning the same source
     * again replaces the earlier entry.
     */
    public void banAddress(String address) {
        try {
            System.out.println(decryptString("")+address);
            Event ban = new Event(address, decryptString(""), decryptString(""));
            tempBans.put( ban.source, ban);

        } catch (Exception e) {
            System.out.println(decryptString("")+address+decryptString("")+e);
        }
    }

    /**
     * Works like kickUser on the first room holding the nick, then adds a temporary ban on the
     * found client's user id. An unknown nick changes nothing and sends no reply.
     */
    public void kickAndBan(String nick) {
        ClientHandler found = null;
        StringBuffer sb = new StringBuffer(120/3);

        for (int i = 0; i < rooms.size(); i++) {
            found = ((Channel) rooms.elementAt(i)).findMember(nick);
            if (found != null) {
                System.out.println(decryptString("") + nick + " " + found.getUserId());
                String address = found.getUserId();
                sendToAll(250, nick);
                found.sendCoded(150, decryptString(""));
                sb.append(decryptString(""));
                sb.append(nick);
                sb.append(decryptString(""));
                sendRaw(sb.toString());

                try {
                System.out.println(decryptString("")+nick);
                Event ban = new Event(address, decryptString(""), decryptString(""));
                tempBans.put( ban.source, ban);

                } catch (Exception e) {
                    System.out.println(decryptString("")+nick+decryptString("")+e);
                }
                return;
            }

        }

    }

    public void expireTempBans() {
        // An entry is removed once now minus its timestamp exceeds timeoutMinutes * 60000, which
        // is 900000 ms by default. An entry exactly at the limit stays until the next tick.
        long now = new Date().getTime();
        Enumeration e = tempBans.keys();
        while ( e.hasMoreElements() ) {
            String temp = (String) e.nextElement();
            Event ex = (Event) tempBans.get(temp);
            if (now - ex.timestamp > timeoutMinutes * 60000) {
                tempBans.remove( ex.source );
            }
        }

    }

    public void listTempBans(ClientHandler client) {
        // Sends nothing when there are no bans or the client is not muted. Otherwise it sends two
        // heading lines and one line per ban source, in Hashtable order.
        if (tempBans.isEmpty()) return;

        if (client.isMuted()) {
            client.send(decryptString(""));
            client.send(decryptString(""));
            for (Enumeration e = tempBans.keys(); e.hasMoreElements(); ) {
                String s = (String) e.nextElement();
                Event ex = (Event) tempBans.get(s);
                client.send(decryptString("")+ex.source);
            }
        }
    }


    // XOR with a repeating five-character key
    private static String decryptString( String message ) {
        // Each char at index i is XORed with one of five fixed values chosen by i % 5; index 7,
        // for example, uses the third value. XOR undoes itself, so applying the method twice
        // returns the input, and the output is always the same length as the input.
        char[] input = message.toCharArray();
        int length = input.length;
        int index = 0;
        boolean checkLength = true;

        while (!checkLength || index < length) {
            char c = input[index];
            int char_i;
            switch ( index % 5 ) {
                case 0: char_i = 0x41; break;
                case 1: char_i = 0x51; break;
                case 2: char_i = 0x58; break;
                case 3: char_i = 0x34; break;
                default: char_i = 0x53; break;
            }
            input[index] = (char) (c ^ char_i);
            index++;
            checkLength = true;
        }

        return new String(input);
    }
}
