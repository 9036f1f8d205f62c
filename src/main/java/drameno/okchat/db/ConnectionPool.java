/*
 * Hands out JDBC connections from a list of idle ones, opening new ones through DriverManager
 * while fewer than the maximum are handed out, and takes them back into that list on release. Two
 * Vectors hold the shared state: free keeps idle connections and busy keeps those given out, and a
 * connection sits in at most one of them. The constructor must load the driver and open the
 * minimum count before any call. getConnection and releaseConnection lock the pool while they move
 * connections between the lists, and each open adds a timestamped line to the log file.
 */
package drameno.okchat.db;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

/**
 * A pool of JDBC connections over DriverManager. It keeps between the minimum
 * and maximum count of connections and notes each one it opens in its log file.
 */
public final class ConnectionPool {

    public ConnectionPool(String p_driver, String p_password, String p_url, String p_user, int p_min, int p_max, String p_logFile, double p_maxConnTime) throws IOException {
        password = p_password;
        url = p_url;
        user = p_user;
        max = p_max;
        free = new Vector(p_max);
        busy = new Vector(p_max);
        // The writer appends to an existing file and flushes on every println, so each line
        // reaches the file at once.
        log = new PrintWriter(new FileWriter(p_logFile, true), true);
        try {
            Class.forName(p_driver);
            for (int i = 0; i < p_min; i++)
                free.addElement(open());
        } catch (Exception e) {
            // A failure to load the driver or to open a starting connection is logged and rethrown
            // as an IOException, the one checked type the constructor declares.
            log.println(new Date() + " " + e);
            throw new IOException(e);
        }
    }

    public synchronized Connection getConnection() throws SQLException {
        Connection conn;
        if (free.size() > 0) {
            // Index 0 is the longest idle connection, because releaseConnection appends to the
            // end.
            conn = (Connection) free.elementAt(0);
            free.removeElementAt(0);
        } else if (busy.size() < max) {
            conn = open();
        } else {
            throw new SQLException("all " + max + " connections are in use");
        }
        busy.addElement(conn);
        return conn;
    }

    public void checkConnection(Connection conn) throws SQLException {
        // isValid waits up to 5 seconds and returns false for a closed connection.
        if (!conn.isValid(5))
            throw new SQLException("connection is no longer usable");
    }

    public synchronized void releaseConnection(Connection conn) {
        // A connection that is not in busy, whether unknown or already released, is ignored, so a
        // second release cannot put it into free twice.
        if (busy.removeElement(conn))
            free.addElement(conn);
    }

    private Connection open() throws SQLException {
        Connection conn = DriverManager.getConnection(url, user, password);
        log.println(new Date() + " opened " + url);
        return conn;
    }

    private String password;
    private String url;
    private String user;
    private int max;
    private Vector free;
    private Vector busy;
    private PrintWriter log;
}
