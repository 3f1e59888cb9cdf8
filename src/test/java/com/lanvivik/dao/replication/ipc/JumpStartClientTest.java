/*
 * Starts a broadcast server and a ColdServer as separate JVMs, then runs JumpStartClient. A marker
 * file touched by its wake-up script shows whether it woke. The tests check that it wakes from the
 * cold server's snapshot and then applies only units appended later, and that a failed backup
 * never wakes it.
 */
package com.lanvivik.dao.replication.ipc;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class JumpStartClientTest {

	private Process broadcastServer = null;
	private Process coldServer = null;

	@After
	public void stopServers() {
		// Both tests start both servers, so both fields are set here.
		broadcastServer.destroy();
		coldServer.destroy();
	}

	@Test
	public void wakesUpFromTheSnapshotThenAppliesOnlyLaterUnits() throws Exception {
		File units = File.createTempFile("units", ".txt");
		Programs.append(units, "create table item (id int)");
		Programs.append(units, "insert into item values (1)");
		Programs.append(units, "insert into item values (2)");
		int broadcastPort = Programs.freePort();
		// Passing true as the backup script lets the backup succeed, unlike the exit 1 script
		// below.
		int coldPort = startServers(units, broadcastPort, "true");

		String url = "jdbc:h2:mem:jump;DB_CLOSE_DELAY=-1";
		/* What the wake-up script restores from the cold server's backup. */
		try (Connection con = DriverManager.getConnection(url, "sa", "")) {
			// The wake-up script only touches a file, so the table it would restore is created
			// here.
			con.createStatement().execute("create table item (id int)");
		}
		File woken = new File(units.getPath() + ".woken");
		String[] args = { "org.h2.Driver", url, "sa", "", "127.0.0.1", "" + coldPort, "127.0.0.1", "" + broadcastPort,
				Programs.script("touch " + woken).getPath() };
		Thread main = new Thread(() -> JumpStartClient.main(args));
		main.setDaemon(true);
		main.start();

		Programs.waitFor(woken::exists);
		Programs.append(units, "insert into item values (3)");
		// The rows inserted before the snapshot must not be replayed, so only row 3 appears.
		Programs.waitFor(() -> Programs.ids().equals(Arrays.asList(3)));
	}

	@Test
	public void aFailedBackupIsNotWokenUp() throws Exception {
		File units = File.createTempFile("units", ".txt");
		Programs.append(units, "create table item (id int)");
		int broadcastPort = Programs.freePort();
		int coldPort = startServers(units, broadcastPort, Programs.script("exit 1").getPath());
		File woken = new File(units.getPath() + ".woken");
		Process client = Programs.java(JumpStartClient.class.getName(), "org.h2.Driver", "jdbc:h2:mem:jump", "sa", "",
				"127.0.0.1", "" + coldPort, "127.0.0.1", "" + broadcastPort, Programs.script("touch " + woken).getPath()).start();
		// The exit status 1 is expected to come from the client quitting on its own within the 20
		// s wait, and the wake-up script must never have run.
		client.waitFor(20, TimeUnit.SECONDS);
		client.destroy();
		assertFalse(woken.exists());
		assertEquals(1, client.waitFor());
	}

	/* Starts the broadcast server on its port and a cold server with the backup script; returns the cold server's port. */
	private int startServers(File units, int broadcastPort, String backupScript) throws Exception {
		int coldPort = Programs.freePort();
		broadcastServer = Programs.broadcastServer(broadcastPort, units);
		coldServer = Programs.java(ColdServer.class.getName(), "org.h2.Driver", "jdbc:h2:mem:cold", "sa", "", "127.0.0.1",
				"" + coldPort, "127.0.0.1", "" + broadcastPort, backupScript).start();
		// Readiness is taken as the cold server answering X with -1#.
		Programs.waitFor(() -> Programs.command(coldPort, "X").equals("-1#"));
		return coldPort;
	}
}
