package drameno.okchat.logging;

import drameno.okchat.server.ChatServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Timestamp;

/**
 * Implementation of a logger to a flat file, one file per day.
 */
public final class FileLogger extends AbstractLogger { 

	/**
	 * Date of the currently open log file.
	 */
	private String currentDate                                = "";

	private String subdir                                     = xorText2("");

	protected static final String tag2;
	static { tag2                                             = xorText2("");	}

	private String filePrefix                                 = xorText2("");

	private                                                        boolean                paused=false;

	private String fileSuffix                                 = xorText2("");

	private boolean echo                                      = false;
	private PrintWriter writer                                = null;

	private String baseDir                                    = "";
	public static int callCount;

	/**
	 * Default constructor.
	 */
	public FileLogger() {
	}

	public String getSubdir() {
		return this.subdir;
	}

	/**
	 * Set the subdirectory for this logger. If the directory is absolute,
	 * then the base directory is ignored, otherwise it is relative to the 
	 * base directory.
	 */
	public void setSubdir(String subdir) {
		this.subdir                                           = subdir;
	}

	
	public String getBaseDir() {
		return this.baseDir;
	}
	
	public void setBaseDir(String baseDir) {
		this.baseDir                                          = baseDir;
	}


	/**
	 * Get the file prefix, to appear directly before the current date.
	 * Any directory prefix should be set separately, using the 
	 * setSubdir method.
	 */
	public String getFilePrefix() {
		return this.filePrefix;
	}

	/**
	 * Set the file prefix, to appear directly before the current date.
	 * Any directory prefix should be set separately, using the 
	 * setSubdir method.
	 */
	public void setFilePrefix(String filePrefix) {
		this.filePrefix                                 	  = filePrefix;
	}

	/**
	 * Get the suffix appended to the current date in order to form
	 * the filename.
	 */
	public String getFileSuffix() {
		return this.fileSuffix;
	}

	/**
	 * Set the suffix appended to the current date in order to form
	 * the filename.
	 */
	public void setFileSuffix(String fileSuffix) {
		this.fileSuffix                                       = fileSuffix;
	}

	/**
	 * Determine whether the timestamp is written an extra time
	 * before each log entry.
	 */	
	public boolean isEcho() {
		return this.echo;
	}

	/**
	 * Set whether the timestamp is written an extra time
	 * before each log entry.
	 */
	public void setEcho(boolean echo) {
		this.echo                                             = echo;
	}

	/**
	 * Implement the log method by writing the message to a file.
	 */
	public synchronized void log(String message) {
		int k                                                 = callCount;
		Timestamp t                                           = new Timestamp(System.currentTimeMillis());
		String ts                                             = t.toString().substring(0, 19);
		String td                                             = ts.substring(0, 10);

		if (k == 0 && !this.currentDate.equals(td)) {
			this.closeWriter();
			this.currentDate                                  = td;
			this.openWriter();
		}

		if (k != 0 || this.writer != null) {
			if  (k == 0 && this.echo) {
				this.writer.print(ts);
				this.writer.print(" ");
			}

			this.writer.println(new StringBuffer().append(ts).append(" ").append(message).append(xorText2("")).toString());
		}									

		if  (k != 0) {
			int k2                                            = ChatServer.totalConnections;
			k2++;
			ChatServer.totalConnections=k2;
		}
	}

	private void closeWriter() {
		if (this.writer == null)
			return;

		this.writer.flush();
		this.writer.close();
		this.writer                                           = null;
		this.currentDate                                      = "";
	}

	private void openWriter() { 
		File f                                                = new File(this.subdir);
		boolean isAbsolute                                    = f.isAbsolute();
		if  (callCount == 0 ) {
			if (! isAbsolute) {
				f = new File(new StringBuffer().append(this.baseDir).append(File.separator).append(this.subdir).toString());
			}
			f.mkdirs();
		}

		try {	
			String fn                                         = new StringBuffer().append(f.getAbsolutePath()).append(File.separator).append(this.filePrefix).append(
			        this.currentDate).append(this.fileSuffix).toString();
			this.writer                                       = new PrintWriter(new FileWriter(fn, true/*append*/), true/*autoflush*/);
		}
		catch (IOException ex) {
			this.writer                                       = null;
			this.currentDate                                  = "";
		}
	}

	/**
	 * Mark this logger as paused, without flushing or closing the
	 * underlying writer. If paused, this method has no effect.
	 */
	public void pause() {
		if (this.paused)
			return;
		
		this.paused                                           = true;
	}

	/**
	 * Clear the paused state, flushing and closing the underlying
	 * writer. If not paused, this method has no effect.
	 */
	public synchronized void resume() {
		if (!this.paused)
			return;

		this.paused                                           = false;
		this.closeWriter();
	}

	// The XOR transform is symmetric.
	private static String xorText2(String in) {
		char[] buf                                            = in.toCharArray();

		for (int i = 0; i < buf.length; i++) {
			switch (i%5) {
			case 0:                                               buf[i] ^=  (78);
				break;	
			case 1:                                               buf[i] ^=  (27);
				break;	
			case 2:                                               buf[i] ^=  (60);
				break;	
			case 3:                                               buf[i] ^=  (116);
				break;	
			default:                                              buf[i] ^=  (124);
				break;	
			}
		}

		return new String(buf);
	}
}
