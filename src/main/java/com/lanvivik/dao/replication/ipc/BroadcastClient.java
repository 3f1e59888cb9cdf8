/*
 * Connects to the broadcast server, sends the plug intent with the passcode and hands the socket
 * to a daemon Receiver thread. The receiver cuts the incoming text into tagged messages. Each
 * message not starting with the command tag goes to a SqlProcessor built from the start
 * transaction, while a rejection or stop-now command calls ShutdownHandler.handleServerDown. hold
 * sets a sleep period that the receiver checks between reads. The 100 ms socket read timeout keeps
 * a blocked read from delaying that check any longer.
 */
package com.lanvivik.dao.replication.ipc;

import com.lanvivik.dao.replication.IProcessor;
import com.lanvivik.dao.replication.ShutdownHandler;
import com.lanvivik.dao.replication.agent.SqlProcessor;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Plugs into the broadcast server and feeds its units to a SqlProcessor.
 */
public class BroadcastClient {

	private static final Logger LOG = Logger.getLogger(BroadcastClient.class);

	/* How often a receiver waiting for a unit looks for a hold. */
	private static final int READ_TIMEOUT_MS = 100;

	private static BroadcastClient thisInstance = null;

	private String host;
	private int port;

	public volatile boolean isRunning = false;

	public Receiver receiver = null;

	private BroadcastClient(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Only the first call's host and port count; later calls, even with null and 0, return the
	 * existing client.
	 */
	public static synchronized BroadcastClient getInstance(String host, int port) throws IOException {
		if (null == thisInstance) {
			thisInstance = new BroadcastClient(host, port);
		}
		return thisInstance;
	}

	/**
	 * hold must wait for start, which creates the receiver that hold writes to.
	 */
	public void start(long startTxn) throws IOException {
		Socket socket = new Socket(host, port);
		socket.setSoTimeout(READ_TIMEOUT_MS);
		ColdServerUtil.write(socket, INTENT.PLUG + INTENT.PASSCODE);
		receiver = new Receiver(socket);
		receiver.processor = new SqlProcessor(startTxn);
		Thread receiverThread = new Thread(receiver, "broadcast-receiver");
		receiverThread.setDaemon(true);
		// Set before the thread starts, so a receiver that ends at once cannot have its false
		// overwritten.
		isRunning = true;
		receiverThread.start();
		LOG.debug("Plugged into " + host + ":" + port + " from transaction " + startTxn);
	}

	public void hold(long checkDuration) {
		receiver.holdWithCheckDuration = checkDuration;
	}

	/**
	 * Reads the server's stream and applies each unit, unless on hold.
	 */
	public class Receiver implements Runnable {

		public volatile boolean isProcessing = true;

		public volatile long holdWithCheckDuration = 0;

		public volatile IProcessor processor = null;

		private Socket socket;

		private StringBuilder received = new StringBuilder();

		Receiver(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			char[] readBuf = new char[16 * 1024];
			try {
				Reader in = new InputStreamReader(socket.getInputStream(), "UTF-8");
				while (true) {
					// While a hold is set, the receiver reports not processing and sleeps in steps
					// of the hold duration; a hold cleared during a sleep turns processing back
					// on.
					if (holdWithCheckDuration > 0) {
						isProcessing = false;
						Thread.sleep(holdWithCheckDuration);
						if (holdWithCheckDuration <= 0) {
							isProcessing = true;
						}
						continue;
					}
					// With no hold set, a false isProcessing ends the loop and closes the socket.
					if (!isProcessing) {
						LOG.debug("Processing is stopped.");
						break;
					}
					// Whole messages already buffered are handled before reading more, since one
					// read may bring several.
					String message = nextMessage();
					if (null == message) {
						read(in, readBuf);
					} else if (!message.startsWith(INTENT.COMMAND_START_TAG)) {
						processor.process(message);
					} else if (Arrays.equals(message.getBytes(), INTENT.RES_REJECTED)
							|| Arrays.equals(message.getBytes(), INTENT.RES_STOPNOW)) {
						LOG.warn("The broadcast server sent " + message);
						ShutdownHandler.handleServerDown();
						break;
					}
				}
			} catch (IOException ex) {
				LOG.fatal(ex);
				ShutdownHandler.handleServerDown();
			} catch (InterruptedException ex) {
				LOG.warn(ex);
			}
			isRunning = false;
			try {
				socket.close();
			} catch (IOException ex) {
				LOG.warn(ex);
			}
		}

		/* Adds what arrives to what was received; nothing arriving is no fault. */
		private void read(Reader in, char[] readBuf) throws IOException {
			try {
				int numCharsRead = in.read(readBuf);
				if (numCharsRead < 0) {
					throw new IOException("The broadcast server closed the connection.");
				}
				received.append(readBuf, 0, numCharsRead);
			} catch (SocketTimeoutException ex) {
				/* Look for a hold again. */
			}
		}

		/* Takes the next whole unit or command out of what was received, if there is one. */
		private String nextMessage() {
			// Whichever start tag comes first wins; its matching end tag is looked for only after
			// it.
			int unit = received.indexOf(INTENT.CONTENT_START_TAG);
			int command = received.indexOf(INTENT.COMMAND_START_TAG);
			boolean isCommand = command >= 0 && (unit < 0 || command < unit);
			int start = isCommand ? command : unit;
			String endTag = isCommand ? INTENT.COMMAND_END_TAG : INTENT.CONTENT_END_TAG;
			int end = received.indexOf(endTag, start);
			if (start < 0 || end < 0) {
				return null;
			}
			end += endTag.length();
			String message = received.substring(start, end);
			// This also discards any text before the start tag.
			received.delete(0, end);
			return message;
		}
	}
}
