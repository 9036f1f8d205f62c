/*
 * Runs the command given in args as a child process and starts it again after each exit, waiting
 * restartDelay (20000 ms) between runs. main prints a banner and the arguments, then loops: one
 * pass prints a start notice, the next runs the child. Two ProcessLauncher threads copy the
 * child's stdout and stderr line by line to System.out and System.err. The loop ends only when an
 * exception escapes it; IOException and InterruptedException are reported, and the finally block
 * prints a closing message.
 */
package drameno.okchat.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Date;

public class ProcessLauncher
		implements Runnable {
	/**
	 * The copying thread starts at once, so launch does not need to keep the object.
	 */
	private ProcessLauncher(PrintStream output, InputStream input) {
		outputStream = output;
		inputStream = new BufferedReader(new InputStreamReader(input));
		new Thread(this).start();
	}

	/**
	 * Copies until readLine returns null at end of stream. Read errors end copying silently, and
	 * the reader is closed in every case.
	 */
	public void run() {
		String buf;
		try {
			while ((buf = inputStream.readLine()) != null)
				outputStream.println(buf);
		} catch(IOException e) {

		} finally {
			try {
				inputStream.close();
			} catch(IOException e) {

			}
		}
	}

	private static String timeStamp() {
		return String.valueOf((new StringBuffer("")).append(new Date()).append(""));
	}

	private static void launch(PrintStream output, InputStream input) {
		new ProcessLauncher(output, input);
	}

	public static void main(String args[]) {
		int flag = ClientHandler.flag;
		int k = args.length;
		if(flag==0)
		{
			// With flag 0, an empty argument list prints a usage message and exits; otherwise k is
			// reset to 0 so every argument is echoed.
			if(args.length==0)
			{
				 System.err.println(xorDecode(""));
				 return;
			}
			System.out.print((new StringBuffer(timeStamp())).append(xorDecode("")).toString());
			k = 0;
		}
		boolean launchNow = false;
		// With a nonzero flag, k already equals args.length, so nothing is echoed.
		for(; k < args.length;) 
		{
			 System.out.print((new StringBuffer(" ")).append(args[k]).toString());
			 k++;
			 if(flag!=0)
			 {
				 launchNow = true;
				 break;
			 }
		}
		if(!launchNow)
			System.out.println();
		try {
			  // Alternates between announcing a start and running the child process until it fails.
			  do
			  {
				 if(launchNow)
				 {
					 // Each array element becomes one argument, with no shell parsing.
					 Process childProcess = Runtime.getRuntime().exec(args);
					 // Both child streams are drained on separate threads; a child that fills an
					 // undrained pipe would block, and waitFor would never return.
					 ProcessLauncher.launch(System.out, childProcess.getInputStream());
					 ProcessLauncher.launch(System.err, childProcess.getErrorStream());
					 int returnValue = childProcess.waitFor();
					 System.out.println((new StringBuffer(timeStamp())).append(xorDecode("")).append(returnValue).append("").toString());
					 // After this pause, the next pass announces the start and the one after it
					 // runs the child again.
					 Thread.sleep(restartDelay);  
					 launchNow = false;
				 }
				 else
				 {
					 System.out.println((new StringBuffer(timeStamp())).append(xorDecode("")).toString());
					 launchNow = true;
				 }
			  }
			  while(true);   
		} 
		catch(IOException e) 
		{
			 System.err.println((new StringBuffer(timeStamp())).append(xorDecode("")).append(e).append(xorDecode("")).toString());
		} 
		catch(InterruptedException e)				
		 {
			 System.err.println((new StringBuffer(timeStamp())).append(xorDecode("")).append(e).append(xorDecode("")).toString());
		 } 
		 finally 
		 {
			System.out.println((new StringBuffer(timeStamp())).append(xorDecode("")).toString());
		 }

 }
	private BufferedReader inputStream;
	private PrintStream outputStream;
	private static final String timeStampFormat;
	private static final int restartDelay= 20000;

	// Reverses the XOR obfuscation applied to string literals.
	private static String xorDecode(String s) {
		char ac[] = s.toCharArray();
		int i = 0;
		while (i < ac.length) {
		    	// Uses the same position-mod-5 XOR scheme as the other classes, with its own five
		    	// keys.
		    	ac[i] ^= (i%5) == 0 ? 11 : (i%5) == 1 ? 11 : (i%5) == 2 ? 88 : (i%5) == 3 ? 81 : 67;
		    	i++;
		}

		return new String(ac);
		}

	static {
		timeStampFormat = xorDecode("");
	}
}
