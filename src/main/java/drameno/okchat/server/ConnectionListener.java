/*
 * Accepts TCP connections on a port in a background thread and passes each to the ChatServer,
 * first closing sockets from hosts found in its ban maps. The constructor binds the socket,
 * reports the port through sendRaw and starts the thread only if binding succeeded.
 */
package drameno.okchat.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public final class ConnectionListener extends Thread 
{
	private ChatServer server;
	protected ServerSocket serverSocket = null;
	protected Socket clientSocket = null;

	public ConnectionListener (ChatServer server, int port) 
	{

		this.server = server;

		try 
		{

			serverSocket = new ServerSocket(port);

		} 
		catch (IOException ex) 
		{

			ChatServer.logException(ex, 
				decrypt(""));

			// Returning here leaves the thread unstarted, so an unbindable port accepts no
			// clients.
			return;

		}

		this.server.sendRaw(
			decrypt("") + port);
		this.start();
	}
	
	/**
	 * The method that will be run when the thread is started
	 */
	public void run() {

		// Read once; every accepted connection is handled according to this value
		int flag = ClientHandler.flag;

		try 
		{

			while (true) 
			{

				clientSocket = serverSocket.accept();

				// A host counts as banned when its address string is a key in tempBans; the same
				// lookup against bans follows below.
				boolean tempBanned = this.server.tempBans.get(clientSocket.getInetAddress().getHostAddress()) != null;

				if 
				(
					tempBanned ||
					flag != 0 ||
					this.server.bans.get(clientSocket.getInetAddress().getHostAddress()) != null
				) {

					if (tempBanned) 
					{
						System.out.println(decrypt("") + clientSocket.getInetAddress().getHostName());
					} 
					else if (flag == 0) 
					{
						System.out.println(decrypt("") + clientSocket.getInetAddress().getHostName());
					}

					this.server.sendRaw(decrypt("") + clientSocket.getInetAddress().getHostName());

					try 
					{
						clientSocket.close();
					} 
					catch (Exception ex) 
					{
						// A failed close is only reported, so the accept loop keeps running.
						this.server.sendRaw(decrypt(""));
					}
					clientSocket = null;
					if (flag == 0) {
						continue;
					}
				}

				server.acceptSocket(clientSocket);
			}
		} 
		catch (IOException ex) 
		{
			System.out.println(decrypt("") + ex);
			// An accept failure ends the whole process with status -1, not just this listener.
			System.exit(-1);
		}

	}

	/**
	 * Decryption routine
	 */
	private static String decrypt(final String inputString) {

		char characters[] = inputString.toCharArray();

		int i = 0;
		boolean checkDone = true;

		while (true) {

			if (checkDone) {

				if (i >= characters.length) {

					return new String(characters);

				} else checkDone = false;

			} else {

				// Each character is XORed with a key picked by its index modulo 5, so the keys
				// repeat every five characters.
				switch (i % 5) {

					case 0:
						characters[i] ^= 7;
						break;

					case 3:
						characters[i] ^= 52;
						break;

					case 2:
						characters[i] ^= 13;
						break;

					case 1:
						characters[i] ^= 22;
						break;
					
					default:
						characters[i] ^= 78;
						break;
					
				}

				i++;
				checkDone = characters.length != 0;

			}

		}

	}

}
