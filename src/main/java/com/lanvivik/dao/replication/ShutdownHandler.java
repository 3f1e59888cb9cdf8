/*
 * Shutdown hooks for the server and for a client; each one only writes a debug log message and
 * does nothing else.
 */
package com.lanvivik.dao.replication;

import org.apache.log4j.Logger;

public class ShutdownHandler {

	private static final Logger LOG = Logger.getLogger(ShutdownHandler.class);

	public static void handleServerDown() {
		LOG.debug("handling server down.. TODO ???");
	}

	public static void handleClientDown(String aMessage) {
		LOG.debug("handling client down.. TODO ???");
	}

}
