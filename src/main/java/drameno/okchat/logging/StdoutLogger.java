package drameno.okchat.logging;

/**
 * Simple logger that sends all output to standard output.
 */
public final class StdoutLogger extends AbstractLogger { 	
	protected static final String tag4;
	static { tag4                                             = xorText4("");	}

	
	/**
	 * Default constructor.
	 */
	public StdoutLogger() {
	}

	/**
	 * Implement the log method by writing the message to standard output. 
	 */
	public void log(String message) {
		System.out.println(message);
	}
	
	// The XOR transform is symmetric.
	private static String xorText4(String in) {
		char[] buf                                            = in.toCharArray();

		for (int i = 0; i < buf.length; i++) {
			switch (i%5) {
			case 0:                                               buf[i] ^=  (87);
				break;	
			case 1:                                               buf[i] ^=  (82);
				break;	
			case 2:                                               buf[i] ^=  (74);
				break;	
			case 3:                                               buf[i] ^=  (125);
				break;
			default:                                              buf[i] ^=  (97);
				break;	
			}
		}

		return new String(buf);
	}
}
