/*
 * Runs the pool against an in-memory H2 database with a minimum of 1 and a maximum of 2. The tests
 * check reuse of a released connection, refusal past the maximum, the validity check on a closed
 * connection, and a failed start on an unknown driver class.
 */
package drameno.okchat.db;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnectionPoolTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ConnectionPool pool(String driver) throws IOException {
        String log = new File(tmp.getRoot(), "pool.log").getPath();
        // The user is sa with an empty password, and the log goes into the temporary folder.
        return new ConnectionPool(driver, "", "jdbc:h2:mem:okchat", "sa", 1, 2, log, 0.01);
    }

    @Test
    public void handsOutTakesBackAndKeepsTheMaximum() throws Exception {
        ConnectionPool pool = pool("org.h2.Driver");
        Connection first = pool.getConnection();
        pool.checkConnection(first);
        pool.releaseConnection(first);
        // The released connection is the only idle one, so the same object comes back.
        assertSame(first, pool.getConnection());
        Connection second = pool.getConnection();
        // Two connections are busy and the maximum is 2, so a third request fails.
        assertThrows(SQLException.class, pool::getConnection);
        pool.releaseConnection(second);
        assertSame(second, pool.getConnection());

        first.close();
        // Once closed, the connection fails isValid and checkConnection throws.
        assertThrows(SQLException.class, () -> pool.checkConnection(first));
    }

    @Test
    public void unknownDriverFailsTheStart() {
        // Class.forName fails inside the constructor, and that failure surfaces as an IOException.
        assertThrows(IOException.class, () -> pool("no.such.Driver"));
    }
}
