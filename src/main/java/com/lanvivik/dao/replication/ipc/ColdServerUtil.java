/*
 * Frames the text protocol between the cold server and its clients: each message is sent with a
 * trailing '#' and read back until a chunk ends in '#'. It also holds the status strings kept in
 * ColdServer.status and txnStatuses.
 */
package com.lanvivik.dao.replication.ipc;

import com.lanvivik.dao.replication.ShutdownHandler;

import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

public class ColdServerUtil {
	
	private static final Logger LOG = Logger.getLogger(ColdServerUtil.class);
	
	public static String STATUS_READY = "READY";
	public static String STATUS_PROCESSING = "PROCESSING";
	public static String STATUS_STOPPED = "STOPPED";
	public static String STATUS_SUSPENDED = "SUSPENDED";
	public static String STATUS_ERROR = "ERROR";
	
	/**
	 * Single-character form used for bare commands such as CAPTURE; unlike the String form, it
	 * then checks whether the socket's input side is shut down and reports that to
	 * ShutdownHandler.
	 */
	public static void write(Socket s, char message) throws IOException{
		/*
		 * Just putting the separator.
		 * Server will split and handle it.
		 */
		String msg = message + "#";
		if(LOG.isDebugEnabled()){
			LOG.debug("Socket Write >" + msg);
		}
		s.getOutputStream().write(msg.getBytes());
		if(s.isInputShutdown()){
			ShutdownHandler.handleClientDown("Server has closed the input stream.");
		}
	}

	public static void write(Socket s, String message) throws IOException{
		/*
		 * Just putting the separator.
		 * Server will split and handle it.
		 */
		message = message + "#";
		LOG.debug("Socket Write >" + message);
		s.getOutputStream().write(message.getBytes());
	}

	public static String read(Socket s, byte[] readBuf) throws IOException{
		StringBuilder sb = new StringBuilder();
		/*
		 * Read until the separator is received.
		 */
		char lastChar = 0;
		// The loop stops only when a chunk ends in '#', so a '#' mid-chunk does not end the
		// message; end of stream throws.
		do {
			int numBytesRead = s.getInputStream().read(readBuf);
			if(numBytesRead <= 0){
				throw new IOException("The connection is corrupted.");
			}
			String data = new String(readBuf, 0, numBytesRead);
			sb.append(data);
			lastChar = data.charAt(data.length() - 1);
		} while('#' != lastChar);
		/*
		 * Remove last char
		 */
		String str = sb.toString(); 
		// A lone "#" is returned as is.
		if(str.length() > 1){
			return str.substring(0, str.length() - 1);
		} else {
			if(LOG.isDebugEnabled()){
				LOG.debug("Socket Read=" + sb.toString());
			}
			return sb.toString();
		}
	}
}
