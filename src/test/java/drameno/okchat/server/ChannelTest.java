/*
 * Tests Channel with real ClientHandlers, each built on the server side of a loopback socket pair
 * so that it has a working connection. The tests check that only ready handlers join, as well as
 * lookup by nick, the name list, detaching, and that a coded broadcast reaches each member once.
 * The far ends and the listener are closed after every test.
 */
package drameno.okchat.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;

public class ChannelTest {
    private ServerSocket listener;
    /**
     * These are the client ends of the loopback pairs, in connect order, so index i belongs to the
     * i-th handler.
     */
    private Vector sockets = new Vector();

    @After
    public void close() throws Exception {
        for (int i = 0; i < sockets.size(); i++)
            ((Socket) sockets.elementAt(i)).close();
        if (listener != null)
            listener.close();
    }

    // a handler on the server side of a loopback connection; the far end is kept in sockets
    private ClientHandler connect(String nick) throws Exception {
        if (listener == null)
            listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // The backlog holds this pending connection, so accept on the same thread returns it
        // without blocking.
        Socket far = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
        sockets.addElement(far);
        // The handler gets the accepted server-side socket; its first argument is null here, as is
        // the Channel's.
        ClientHandler handler = new ClientHandler(null, listener.accept());
        handler.setNick(nick);
        return handler;
    }

    @Test
    public void membersJoinWhenReadyAndLeave() throws Exception {
        Channel room = new Channel(null, "lobby", 1, "", false);
        ClientHandler alice = connect("alice");
        ClientHandler bob = connect("bob");

        room.addMember(alice);
        // alice is not ready yet, so addMember leaves her out.
        assertTrue(room.isAbsent(alice));
        alice.ready = true;
        bob.ready = true;
        // Once ready is set, the same call adds her.
        room.addMember(alice);
        room.addMember(bob);
        assertFalse(room.isAbsent(alice));
        assertEquals(2, room.getSize());
        assertSame(bob, room.findMember("bob"));
        assertNull(room.findMember("carol"));
        String names = room.listNames();
        // The list is expected in join order, alice first and bob last.
        assertTrue(names, names.startsWith("alice") && names.endsWith("bob"));

        assertTrue(room.detach(alice));
        // detach returns true only for a current member, so a second detach of alice returns
        // false.
        assertFalse(room.detach(alice));
        assertTrue(room.isAbsent(alice));
        assertFalse(room.isAbsent(bob));
    }

    @Test
    public void broadcastCodedReachesEveryMemberOnce() throws Exception {
        Channel room = new Channel(null, "lobby", 1, "", false);
        for (int i = 0; i < 2; i++) {
            ClientHandler member = connect("user" + i);
            member.ready = true;
            room.addMember(member);
        }
        room.broadcastCoded(220, "hello");
        for (int i = 0; i < 2; i++) {
            Socket far = (Socket) sockets.elementAt(i);
            DataInputStream in = new DataInputStream(far.getInputStream());
            // readUTF reads one string prefixed by a two-byte length, and the frame is expected to
            // hold the code followed by the text.
            String frame = in.readUTF();
            assertTrue(frame, frame.startsWith("220") && frame.endsWith("hello"));
            // No further bytes are waiting, so this member received the frame only once.
            assertEquals(0, in.available());
        }
    }
}
