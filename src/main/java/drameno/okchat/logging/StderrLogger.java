package drameno.okchat.logging;

/**
 * Simple logger that sends all output to standard error.
 */
public final class StderrLogger extends AbstractLogger { 
	protected static final String tag3;
	static { tag3                                             = xorText3("");	}
	
	/**
	 * Default constructor.
	 */
	public StderrLogger() {
	}

	/**
	 * Implement the log method by writing the message to standard error. 
	 */
	public void log(String message) {
		System.err.println(message);
	}

	// The XOR transform is symmetric.
	private static String xorText3(String in) {
		char[] buf                                            = in.toCharArray();

		for (int i = 0; i < buf.length; i++) {
			switch (i%5) {
			case 0:                                               buf[i] ^=  (83);
				break;	
			case 1:                                               buf[i] ^=  (15);
				break;
			case 2:                                               buf[i] ^=  (92);
				break;
			case 3:                                               buf[i] ^=  (121);
				break;
			default:                                              buf[i] ^=  (83);
				break;	
			}
		}

		return new String(buf);
	}
}
