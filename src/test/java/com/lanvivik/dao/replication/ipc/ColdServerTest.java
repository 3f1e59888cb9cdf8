/*
 * Runs ColdServer.main in a daemon thread against a broadcast server process and drives it over
 * its command port with one-letter commands. It checks each answer and the rows applied to the
 * item table. The backup script only sleeps a second, so the snapshot stays in progress long
 * enough to check.
 */
package com.lanvivik.dao.replication.ipc;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class ColdServerTest {

	private Process broadcastServer = null;

	@After
	public void stopBroadcastServer() {
		if (null != broadcastServer) {
			broadcastServer.destroy();
		}
	}

	@Test
	public void snapshotHoldsTheStreamWhileTheBackupRuns() throws Exception {
		File units = File.createTempFile("units", ".txt");
		Programs.append(units, "create table item (id int)");
		Programs.append(units, "insert into item values (1)");
		int broadcastPort = Programs.freePort();
		int coldPort = Programs.freePort();
		broadcastServer = Programs.broadcastServer(broadcastPort, units);
		String[] args = { "org.h2.Driver", "jdbc:h2:mem:cold;DB_CLOSE_DELAY=-1", "sa", "", "127.0.0.1", "" + coldPort,
				"127.0.0.1", "" + broadcastPort, Programs.script("sleep 1").getPath() };
		Thread main = new Thread(() -> ColdServer.main(args));
		main.setDaemon(true);
		main.start();

		// Readiness is taken as X answering -1#; then both units must be applied.
		Programs.waitFor(() -> Programs.command(coldPort, "X").equals("-1#"));
		Programs.waitFor(() -> Programs.ids().equals(Arrays.asList(1)));
		assertEquals("2#", Programs.command(coldPort, "C"));
		Programs.append(units, "insert into item values (2)");
		// While the backup script runs, the unit appended just before must stay unapplied.
		assertEquals("PROCESSING#", Programs.command(coldPort, "M2"));
		Thread.sleep(300);
		assertEquals(Arrays.asList(1), Programs.ids());
		Programs.waitFor(() -> Programs.command(coldPort, "M2").equals("READY#"));
		Programs.waitFor(() -> Programs.ids().equals(Arrays.asList(1, 2)));

		Programs.command(coldPort, "H");
		// getInstance(null, 0) returns the client already made in this JVM, whose receiver must
		// stop processing.
		Programs.waitFor(() -> !BroadcastClient.getInstance(null, 0).receiver.isProcessing);
		Programs.command(coldPort, "S");
		assertEquals("null#", Programs.command(coldPort, "C"));
		assertEquals("-1#", Programs.command(coldPort, "X"));
	}

	@Test
	public void wrongArgumentCountPrintsTheUsage() throws Exception {
		// One argument is the wrong count, so the usage must be printed and the exit status must
		// be 1.
		Process cold = Programs.java(ColdServer.class.getName(), "one").redirectOutput(ProcessBuilder.Redirect.PIPE).start();
		assertTrue(new String(cold.getInputStream().readAllBytes()).contains("Usage"));
		assertEquals(1, cold.waitFor());
	}
}
