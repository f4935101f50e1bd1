package com.mimelio.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * This class is used to test sending a command to the
 * running application via a Socket.
 */
public class SocketTester {
	
	/**
	 * Sends SYNC_DONE to the local command port and prints the reply line.
	 */
	public static void main(String args[]) throws Exception {
		System.out.println("Connecting to server");
		// This fails unless something is listening on loopback port 3201.
		Socket s = new Socket("127.0.0.1", 3201);
		System.out.println("Connection established");
		// The command ends in CRLF; readLine then blocks until a reply line arrives or the peer
		// closes.
		s.getOutputStream().write("SYNC_DONE\r\n".getBytes());
		System.out.println("Command sent");
		BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));
		System.out.println(br.readLine());
		s.close();
		System.out.println("Socket closed");
	}
	
}
