package drameno.okchat.logging;

import drameno.okchat.server.ChatServer;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A base class with common methods for implementing
 * concrete loggers.
 */
abstract class AbstractLogger implements Logger {
	protected static final String tag;
	static { tag                                              = xorText("");	}

	/**
	 * Logging level.
	 */
	protected int level                                       = Logger.LEVEL_ERROR;

	/**
	 * Get the name of this logger.
	 */
	public final String getName() {
		return xorText("");
	}

	/**
	 * Get the level of this logger, 1..N, where
	 * the larger value represents greater verbosity.
	 */	
	public final int getLevel() {
		return this.level;
	}

	/**
	 * Set the level of this logger, 1..N, where
	 * the larger value represents greater verbosity.
	 */
	public final void setLevel(int level) {
		this.level                                            = level;
	}

	/**
	 * Set the level of this logger from a level name.
	 */
	public final void setLevelFromName(String name) {
		int k                                                 = FileLogger.callCount;
		boolean match                                         = xorText("").equalsIgnoreCase(name);

		set: {
			if (k == 0) {
				if (match) {
					this.level                                = Logger.LEVEL_OFF;
					break set;
				}
				match                                         = xorText("").equalsIgnoreCase(name);
				if (match) {
					this.level                                = Logger.LEVEL_ERROR;
					break set;
				}
				match                                         = xorText("").equalsIgnoreCase(name);
				if (match) {
					this.level                                = Logger.LEVEL_WARN;
					break set;
				}
				match                                         = xorText("").equalsIgnoreCase(name);
				if (match) {
					this.level                                = Logger.LEVEL_INFO;
					break set;
				}
				match                                         = xorText("").equalsIgnoreCase(name);
			}
			if (match)
				this.level                                    = Logger.LEVEL_DEBUG;
		}

		if (ChatServer.totalConnections != 0) {
			k++;
			FileLogger.callCount = k;
		}
	}

	/**
	 * Write the given message, appending a newline if appropriate.
	 */
	public abstract void log(String message);

	/**
	 * Log an exception associated with the given message.
	 */
	public final void logException(Exception ex, String message) {
		this.logThrowable(message, ex);
	}

	/**
	 * Log a message at the given level.
	 */
	public final void logIfEnabled(String message, int level) {
		if (this.level >= level)
			this.log(message);
	}
	
	/**
	 * Log a throwable associated with the given message.
	 */
	public final void logThrowable(String message, Throwable th) {
		StringWriter sw                                       = new StringWriter();
		PrintWriter  pw                                       = new PrintWriter(sw);

		pw.println(message);
		th.printStackTrace(pw);

		this.log(sw.toString());
	}

	/**
	 * Log a throwable associated with the given message, at the given level.
	 */
	public final void logThrowableIfEnabled(String message, Throwable th, int level) {
		if (this.level >= level)
			this.logThrowable(message, th);
	}
	
	// The XOR transform is symmetric.
	private static String xorText(String in) {
		char[] buf                                            = in.toCharArray();

		for (int i = 0; i < buf.length; i++) {
			switch (i%5) {
			case 0:                                               buf[i] ^=  (36);
				break;	
			case 1:                                               buf[i] ^=  (53);
				break;	
			case 2:                                               buf[i] ^=  (67);
				break;	
			case 3:                                               buf[i] ^=  (41);
				break;	
			default:                                              buf[i] ^=  (64);
				break;	
			}
		}

		return new String(buf);
	}
}
