/*
 * Serves one client connection on its own thread. The constructor wraps the socket's streams and
 * starts the thread. run reads UTF frames, passes each one to ChatServer.processCommand and may
 * forward a copy through server.sendRaw. Three writers frame outgoing text differently, and each
 * flushes after writing and drops IO errors. The server sets identity fields through setters,
 * Channel reads them for listings and lookups, and Channel.expireIdle reads lastActive. The static
 * flag is shared with Channel, Event and ProcessLauncher and selects which path each takes.
 */
package drameno.okchat.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;

public final class ClientHandler extends Thread {
    /**
     * If stream setup fails, the socket is closed and the constructor returns before start(), so
     * no thread runs and lastActive stays 0.
     */
    public ClientHandler(ChatServer server, Socket client) {
        nick = xorDecode("");
        channel = "";
        group = "";
    	registered = false;
        hidden = false;
        muted = false;
        input = null;
        output = null;
        this.server=server;
        socket=client;
        try {
            input = new DataInputStream(client.getInputStream());
            output = new DataOutputStream(client.getOutputStream());
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException ee) {
                System.out.println(xorDecode("").concat(String.valueOf(ee)));
            }
            System.out.println(xorDecode("").concat(String.valueOf(e)));
            return;
        }
        // The thread starts before lastActive is set, so run may begin while lastActive still
        // holds 0 from the initializer block.
        start();
        lastActive = (new Date()).getTime();
    }

    public void run() {
        // The flag is copied once at thread start. With flag 0 the loop reads until an IO error or
        // a message shorter than 3 characters. With a nonzero flag it makes a single pass and
        // exits.
        int flag = ClientHandler.flag;
        try {
            do {
                try {
                    String msg = input.readUTF();
                    if (msg == null)
                        break;
                    int length = msg.length();
                    if (flag == 0) {
                        // Messages under three characters end the session.
                        if (length < 3)
                            break;
                        server.processCommand(msg, this);
                        // Forwarding happens after processCommand, and only when the server
                        // reports itself enabled and the message lacks the decoded prefix. The
                        // forwarded line joins nick, group, socket text and message.
                        if (server.isEnabled() && !msg.startsWith(xorDecode("")))
                            server.sendRaw((new StringBuffer(String.valueOf(nick))).append("").append(group).append("").append(socket).append(xorDecode("")).append(msg).toString());
                        // lastMessage changes here only for messages longer than 12 characters
                        // that start with the decoded prefix.
                        if (msg.length() > 12 && msg.startsWith(xorDecode("")))
                            lastMessage = System.currentTimeMillis();
                    } else if (length != 0) {
                        lastMessage = System.currentTimeMillis();
                    }
                } catch (IOException ioe) {
                    break;
                } catch (NullPointerException npe) {
                    break;
                }
                // The 50 ms pause limits each client to about 20 messages per second.
                Thread.sleep(50L);
            } while (flag == 0);
        } catch (Exception e) {
            // any failure ends the session; the connection is released below
        } finally {
            System.out.println((new StringBuffer(String.valueOf(new Date()))).append(xorDecode("")).append(nick).append(xorDecode("")).append(socket.getInetAddress().toString()).toString());
            // The server drops the client only when flag was 0 and the nick differs from the
            // decoded default. The socket is closed in every case.
            if (flag == 0) {
                if (!getNick().equals(xorDecode("")))
                    server.dropClient(this);
            }
            try {
                socket.close();
            } catch (IOException ex) {
                System.out.println(xorDecode(""));
            }
        }
    }

    /**
     * If one close throws, the later closes are skipped and the error is printed.
     */
    public void destroy() {
        try {
            output.close();
            input.close();
            socket.close();
        } catch (IOException e) {
            System.out.println(xorDecode(""));
            System.out.println(e.toString());
        }
    }

    /**
     * Code and text go out as one writeUTF frame, which the peer reads with a single readUTF. A
     * null msg sends nothing. writeUTF rejects text longer than 65535 encoded bytes with an
     * IOException, which is swallowed here. The NullPointerException catch covers handlers whose
     * streams were never opened.
     */
    public void sendCoded(int h_code, String msg) {
        StringBuffer msgtext = new StringBuffer();
        if (msg != null) {
            msgtext.append(h_code);
            msgtext.append("");
            msgtext.append(msg);
            try {
                output.writeUTF(msgtext.toString());
                output.flush();
            } catch (IOException ex) {
            } catch (NullPointerException ex) {
            }
        }
    }

    /**
     * Uses the same framing as sendCoded, with a decoded literal in place of the numeric code.
     */
    public void send(String msg) {
        StringBuffer msgtext = new StringBuffer();
        if (msg != null) {
            msgtext.append(xorDecode(""));
            msgtext.append(msg);
            try {
                output.writeUTF(msgtext.toString());
                output.flush();
            } catch (IOException ex) {
            } catch (NullPointerException ex) {
            }
        }
    }

    public void sendRaw(String msg) {
        if (msg != null)
            try {
                output.writeUTF(msg);
                output.flush();
            } catch (IOException ex) {
            } catch (NullPointerException ex) {
            }
    }

    public void flush() {
        try {
            output.flush();
        } catch (IOException ex) {
            System.out.println(xorDecode(""));
        }
    }

    /**
     * Unlike setAccount, this also sets the level.
     */
    public void setIdentity(String login, String chan, String grp, int lev) {
        nick = login;
        channel = chan;
        group = grp;
        level = lev;
    }

    public void setAccount(String login, String chan, String grp) {
        nick = login;
        channel = chan;
        group = grp;
    }

    /**
     * Refreshes the timestamp that Channel.expireIdle compares against its five-minute limit.
     */
    public void touch() {
        lastActive = (new Date()).getTime();
    }

    public void setNick(String p_nick) {
        nick = p_nick;
    }

    public void setGroup(String p_group) {
        group = p_group;
    }

    public void setRegistered(boolean p_registered) {
        registered = p_registered;
    }

    public void setHidden(boolean p_hidden) {
        hidden = p_hidden;
    }

    public void setMuted(boolean p_muted) {
        muted = p_muted;
    }

    public String getHost() {
        // getHostName may perform a reverse DNS lookup and can block, while getUserId returns the
        // numeric address without one.
        return socket.getInetAddress().getHostName();
    }

	public String getAddressText()
	{
		return socket.getInetAddress().toString();
	}
    public String getUserId() {
        return socket.getInetAddress().getHostAddress();
    }

    public String getHostName2() {
        return socket.getInetAddress().getHostName().toString();
    }

    public String getNick() {
        return nick;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int p_level) {
        level = p_level;
    }

    public String getChannel() {
        return channel;
    }

    public String getGroup() {
        return group;
    }

    public long getLastActive() {
        return lastActive;
    }

    public boolean isRegistered() {
        return registered;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isMuted() {
        return muted;
    }

    public String toString() {
        StringBuffer res = new StringBuffer(60);
        res.append(nick);
        res.append(xorDecode(""));
        res.append(channel);
        res.append(xorDecode(""));
        res.append(group);
        return res.toString();
    }

    public Socket getSocket() {
        return socket;
    }

    public long getLastMessage() {
        return lastMessage;
    }

    /**
     * Channel.addMember accepts only handlers for which this is true. The field starts false, and
     * nothing in this class sets it.
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * A value of 0 selects the normal read loop and full member listings; Channel.listMembers
     * increments it.
     */
    public static int flag;
    public int level;
    public Socket socket;
    public boolean ready;
    protected DataInputStream input;
    protected DataOutputStream output;
    private String nick;
    private String channel;
    private ChatServer server;
    private long lastActive;
    private long lastMessage;
    private String group;
    private boolean registered;
    private boolean hidden;
    private boolean muted;

	/**
	 * A non-numeric or null input prints the error and yields 0.
	 */
	private static int parseLevel(String i) {
		try {
			return Integer.parseInt(i);
		} catch (Exception e) {
			System.out.println(xorDecode("").concat(String.valueOf(e)));
			return 0;
		}
	}

    // Reverses the XOR obfuscation applied to string literals.
    private static String xorDecode(String s) {
        char ca[]=s.toCharArray();
		int i=0;
		while(i<ca.length) {
			// Uses the same position-mod-5 XOR scheme as Channel, with its own five keys.
			ca[i]^=(((i%5)==0)?122:((i%5)==1)?85:((i%5)==2)?54:((i%5)==3)?121:111);
			i++;
		}
		return new String(ca);    }

    {
        // Runs before the constructor body, so every handler, even one whose stream setup fails,
        // starts with zeroed times, cleared flags and null streams.
        lastActive = 0L;
        lastMessage = 0L;
        ready = false;
        level = 0;
        registered = false;
        hidden = false;
        muted = false;
        input = null;
        output = null;
    }
}
