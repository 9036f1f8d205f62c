/*
 * Holds one public string constant, set once in a static initializer by passing a literal through
 * a private character-by-character XOR transform.
 */
package drameno.okchat.logging;

public class Strings {
	// XOR-encoded string constant.
	public static final String     text;
	static { text                                             = xorText("");	}

	// The XOR transform is symmetric.
	private static String xorText(String in) {
		char[] buf                                            = in.toCharArray();

		for (int i = 0; i < buf.length; i++) {
			// Each character's key depends only on its index modulo 5, so the five keys repeat in
			// a cycle; for example, index 7 gives 7 % 5 = 2 and is XORed with 118.
			switch (i%5) {
			case 0:                                               buf[i] ^=  (123);
				break;
			case 1:                                               buf[i] ^=  (75);
				break;
			case 2:                                               buf[i] ^=  (118);
				break;	
			case 3:                                               buf[i] ^=  (112);
				break;	
			default:                                              buf[i] ^=  (100);
				break;	
			}
		}

		return new String(buf);
	}
}
