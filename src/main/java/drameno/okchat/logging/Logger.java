package drameno.okchat.logging;

/**
 * Simple logging abstraction.
 */
public interface Logger {
	/**
	 * Logging level that suppresses all conditional logging output.
	 */
	public static final int LEVEL_OFF                         = Integer.MIN_VALUE;

	public static final int LEVEL_ERROR                       = 1;

	public static final int LEVEL_WARN                        = 2;

	public static final int LEVEL_INFO                        = 3;

	public static final int LEVEL_DEBUG                       = 4;

	/**
	 * Get the name used to identify this logger.
	 */
	public String getName();
	
	/**
	 * Get the level of this logger, 1 through N, where
	 * the larger values represent greater verbosity.
	 */
	public int getLevel();
	
	/**
	 * Set the level of this logger, through the level
	 * constants provided as part of this interface.
	 */
	public void setLevel(int level);
	

	/**
	 * Log a message.
	 */
	public void log(String message);

	/**
	 * Log an exception associated with the given message.
	 */
	public void logException(Exception ex, String message);

	/**
	 * Log a throwable (usually an error) associated with the given message.
	 */
	public void logThrowable(String message, Throwable th);

	/**
	 * Conditionally log a message at the given level.
	 */
	public void logIfEnabled(String message, int level);
	
	/**
	 * Conditionally log the stack trace of a throwable, with 
	 * associated message, at the given level, 1..N.
	 */
	public void logThrowableIfEnabled(String message, Throwable th, int level);
}
