/*
 * Holds one chat channel's membership: a Vector of ClientHandler objects plus a name, number,
 * description, privacy and closed flags, and a reference to the ChatServer. Members are changed
 * through addMember, which accepts only ready handlers, removeMember, which also closes the
 * handler, detach, pruneDead and expireIdle. Messages reach members by walking the vector and
 * calling send, sendCoded or flush on each handler. listMembers reads, and may advance, the static
 * ClientHandler.flag, so its output depends on that shared counter.
 */
package drameno.okchat.server;

import java.util.Date;
import java.util.Vector;

public final class Channel {

    /**
     * Starts open with an empty member vector of initial capacity 10, which grows as members join.
     */
    public Channel(ChatServer p_server, String c_name, int p_number, String p_descr, boolean p_isprivate) {
        number = p_number;
        closed = false;
        server = p_server;
        name = c_name;
        members = new Vector(10);
        isPrivate = p_isprivate;
        description = p_descr;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public String getDescription() {
        return description;
    }

    public String getDetails() {
        // Private channels report an empty string here; public ones report the same text as
        // getDescription.
        return isPrivate ? "" : description;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int p_number) {
        number = p_number;
    }

    public String getDelimiter() {
        String delim = "";
        // The chosen separator depends only on the privacy flag.
        if (isPrivate)
            delim = xorDecode("");
        else
            delim = xorDecode("");
        return delim;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean toClose) {
        closed = toClose;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return members.size();
    }

    public String listMembers() 
	{
        // The flag is copied once, so this call uses one value throughout even if the shared field
        // changes.
        int flag=ClientHandler.flag;
		String str = "";
		StringBuffer sb;
		int i = members.size();
		sb = new StringBuffer(i * 20);
		// With flag 0 the first member is written without a leading separator and i moves to 1.
		// With a nonzero flag i stays at members.size(), so the loop below never runs and the
		// result is empty. Example: with flag 0 and three members, member 0 is written here and
		// the loop writes members 1 and 2.
		if(flag==0)
			if (i > 0) {
				sb.append(((ClientHandler) members.elementAt(0)).getNick());
				sb.append("");
				sb.append(((ClientHandler) members.elementAt(0)).getLevel());
				i = 1;
			}
		for (; i < members.size(); i++) {
			sb.append("").append(((ClientHandler) members.elementAt(i)).getNick()).append("").append(((ClientHandler) members.elementAt(i)).getLevel());
			if(flag!=0)
				break;
		}

		str = sb.toString();
		// The shared flag is advanced only once ChatServer.totalConnections is nonzero; after
		// that, later calls in any thread see a nonzero flag.
		if(ChatServer.totalConnections!=0)
			ClientHandler.flag = flag + 1;
		return str;

	}

    public String listNames() {
        StringBuffer res;
        res = new StringBuffer(members.size() * 20);
        // n members give n-1 separators; an empty channel yields an empty string.
        if (members.size() > 0) {
            res.append(((ClientHandler) members.elementAt(0)).getNick());
            for (int i = 1; i < members.size(); i++)
                res.append(xorDecode("")).append(((ClientHandler) members.elementAt(i)).getNick());

        }
        return res.toString();
    }

    /**
     * There is no duplicate check, so adding a handler twice stores it twice. A handler that is
     * not ready is skipped silently.
     */
    void addMember(ClientHandler p_member) {
        if (p_member.isReady())
            members.addElement(p_member);
    }

    public boolean isAbsent(ClientHandler p_member) {
        if (members.indexOf(p_member) < 0)
            return true;
        else
            return false;
    }

    /**
     * Exceptions from destroy are swallowed, so the member is still removed. Only the first
     * occurrence is removed.
     */
    boolean removeMember(ClientHandler p_member) {
        if (members.contains(p_member)) {
            try {
                p_member.destroy();
            } catch (Exception e) {
            }
            members.removeElement(p_member);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes the first occurrence without closing streams or the socket, unlike removeMember.
     */
    boolean detach(ClientHandler p_member) {
        if (members.removeElement(p_member))
            return true;
        else
            return false;
    }

    /**
     * Each send has its own try, so a failure for one member does not stop delivery to the rest.
     */
    public synchronized void broadcastCoded(int h_code, String msg) {
        for (int i = 0; i < members.size(); i++)
            try {
                ((ClientHandler) members.elementAt(i)).sendCoded(h_code, msg);
            } catch (Exception e) {
            }

    }

    public void broadcast(String str) {
        for (int i = 0; i < members.size(); i++)
            ((ClientHandler) members.elementAt(i)).send(str);

    }

    public void flushAll() {
        for (int i = 0; i < members.size(); i++)
            ((ClientHandler) members.elementAt(i)).flush();

    }

    /**
     * Uses an exact, case-sensitive match on the nick.
     */
    public boolean hasMember(String nick) {
        for (int i = 0; i < members.size(); i++)
            if (((ClientHandler) members.elementAt(i)).getNick().equals(nick))
                return true;

        return false;
    }

    /**
     * Returns the first member with that nick, or null if there is none.
     */
    public ClientHandler findMember(String nick) {
        for (int i = 0; i < members.size(); i++)
            if (((ClientHandler) members.elementAt(i)).getNick().equals(nick))
                return (ClientHandler) members.elementAt(i);

        return null;
    }

    /**
     * The i-- after a removal rechecks the element that shifted into the freed slot. Example: with
     * dead members at 2 and 3, removing index 2 moves the second one to index 2, and it is checked
     * next.
     */
    public void pruneDead() {
        for (int i = 0; i < members.size(); i++)
            if (!((ClientHandler) members.elementAt(i)).isAlive())
                members.removeElementAt(i--);

    }

    /**
     * A member is expired when time - getLastActive() exceeds 300000 ms (five minutes). Example:
     * with time 1000000 and lastActive 650000 the difference is 350000, so the member is expired.
     * Expiry detaches the member, removes its nick from server.onlineUsers and closes its socket.
     */
    public void expireIdle(long time, Date cutoff) {
        for (int i = 0; i < members.size(); i++) {
            ClientHandler member = (ClientHandler) members.elementAt(i);
            if (time - member.getLastActive() > 300000L)
                try {
                    detach(member);
                    // Compensates for the element detach just removed, so the next member is not
                    // skipped.
                    i--;
                    server.onlineUsers.remove(member.getNick());
                    member.socket.close();
                } catch (Exception e) {
                    System.out.println(xorDecode("").concat(String.valueOf(e)));
                }
        }

    }

    private boolean isPrivate;
    private String description;
    private int number;
    private String name;
    /**
     * Holds ClientHandler instances in join order.
     */
    private Vector members;
    private ChatServer server;
    private boolean closed;

    // Reverses the XOR obfuscation applied to string literals.
    private static String xorDecode(String s) {
        char ac[] = s.toCharArray();
        int i = 0;
        while (i < ac.length) {
            // Each char is XORed with one of five fixed keys chosen by its position mod 5. XOR
            // with the same key undoes itself, so applying this twice returns the input.
            ac[i] ^= (i%5) == 0 ? 1 : (i%5) == 1 ? 77 : (i%5) == 2 ? 49 : (i%5) == 3 ? 3 : 50;
            i++;
        }
        return new String(ac);
    }
}
