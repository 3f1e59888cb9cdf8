/*
 * One-character command codes that ColdServer dispatches on as the first character of a message,
 * plus fixed tag and response strings.
 */
package com.lanvivik.dao.replication.ipc;

public interface INTENT {

	static char PLUG = 'P';
	static char STOP = 'S';
	static char CAPTURE = 'C';
	static char HOLD = 'H';
	static char MONITOR = 'M';
	
	static byte[] RES_REJECTED = "<f>100</f>".getBytes();
	static byte[] RES_STOPNOW = "<f>300</f>".getBytes();
	
	static String CONTENT_START_TAG = "<r>";
	static String CONTENT_END_TAG = "</r>";
	static String COMMAND_START_TAG = "<f>";
	static String COMMAND_END_TAG = "</f>";
	
	static String PASSCODE = "<PASSCODE>";
}
